/*
 * Interface exposing a BillingConfig, a Tracker and a DataSource through getters.
 */
package pellevan.saykit.billing;

public interface Providers {
    BillingConfig getConfig();
    Tracker getTracker();
    DataSource getDataSource();
}
