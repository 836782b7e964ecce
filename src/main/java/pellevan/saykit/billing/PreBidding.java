/*
 * One shared BiddingType with key "pre_bid" and no rank, since getRank returns null; any
 * PreBidding counts as equal to it, and all share one fixed hash code.
 */
package pellevan.saykit.billing;

public final class PreBidding extends BiddingType {
    public static final PreBidding INSTANCE = new PreBidding();

    @Override
    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof PreBidding);
    }

    @Override
    public final String getKey() {
        return "pre_bid";
    }

    @Override
    public final Integer getRank() {
        return null;
    }

    @Override
    public final int hashCode() {
        return 492752381;
    }

    @Override
    public final String toString() {
        return "PreBidding";
    }
}
