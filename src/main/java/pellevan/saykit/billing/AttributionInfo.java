/*
 * Mutable pair of strings, Attribution and AttributionToken, both empty until set; the setters
 * store whatever they are given, with no null or format check.
 */
package pellevan.saykit.billing;

public final class AttributionInfo {
    private String Attribution = "";
    private String AttributionToken = "";

    public final String getAttribution() {
        return this.Attribution;
    }

    public final String getAttributionToken() {
        return this.AttributionToken;
    }

    public final void setAttribution(String str) {
        this.Attribution = str;
    }

    public final void setAttributionToken(String str) {
        this.AttributionToken = str;
    }
}
