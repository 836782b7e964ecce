/*
 * Interface exposing a BillingConfig, a Tracker and a Scheduler through getters.
 */
package pellevan.saykit.billing;

public interface AdServices {
    BillingConfig getConfig();
    Tracker getTracker();
    Scheduler getScheduler();
}
