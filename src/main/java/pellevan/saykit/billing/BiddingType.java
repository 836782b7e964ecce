/*
 * Abstract bidding kind; subclasses supply the key and the optional rank.
 */
package pellevan.saykit.billing;

/**
 * A kind of bidding, named by its key. A rank orders kinds that have one; null means no rank.
 */
public abstract class BiddingType {
    public abstract String getKey();

    public abstract Integer getRank();
}
