/*
 * Interface supplying an Android Context and a Registry through two getters.
 */
package pellevan.saykit.billing;

import android.content.Context;

public interface AppContextProvider {
    Context getContext();
    Registry getRegistry();
}
