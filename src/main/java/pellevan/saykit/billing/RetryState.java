/*
 * Mutable holder for an error string, empty at first, and three ints, retry, reloadConfig and
 * success, that start at zero. The setters store any value as given, with no range check, no null
 * check and no synchronization.
 */
package pellevan.saykit.billing;

public final class RetryState {
    private String error = "";
    private int retry;
    private int reloadConfig;
    private int success;

    public final String getError() {
        return this.error;
    }

    public final int getReloadConfig() {
        return this.reloadConfig;
    }

    public final int getRetry() {
        return this.retry;
    }

    public final int getSuccess() {
        return this.success;
    }

    public final void setError(String str) {
        this.error = str;
    }

    public final void setReloadConfig(int i) {
        this.reloadConfig = i;
    }

    public final void setRetry(int i) {
        this.retry = i;
    }

    public final void setSuccess(int i) {
        this.success = i;
    }
}
