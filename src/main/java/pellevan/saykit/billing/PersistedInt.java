/*
 * Keeps an int both in a field and in SharedPreferences under one key, reading the stored value,
 * or 0 when absent, at construction.
 */
package pellevan.saykit.billing;

import android.content.SharedPreferences;

public final class PersistedInt {
    public final SharedPreferences preferences;
    public final String key;
    public int value;

    public PersistedInt(SharedPreferences sharedPreferences, String str) {
        this.preferences = sharedPreferences;
        this.key = str;
        this.value = sharedPreferences.getInt(str, 0);
    }

    public final void setValue(Object obj) {
        // Non-Number input throws ClassCastException, and fractions are cut, so 7.9 becomes 7;
        // apply() saves asynchronously.
        int i = ((Number) obj).intValue();
        this.value = i;
        this.preferences.edit().putInt(this.key, i).apply();
    }
}
