/*
 * Adapts an AppLovin MAX rewarded ad to the AdLoader contract. createAd makes the one
 * MaxRewardedAd instance and registers this object as its listener. Every other method that
 * touches that instance checks it for null first, so calls made before createAd do nothing and
 * isReady returns false. Revenue and expiration listeners are bridged to Kotlin functions, and a
 * reward becomes an event on events.
 */
package pellevan.saykit.billing;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MaxRewardedLoader extends AdLoader implements MaxRewardedAdListener {
    public final String name = "MaxRewardedLoader";
    public MaxRewardedAd rewardedAd;
    /**
     * Set once createAd has made the SDK instance and never cleared, so it marks that an instance
     * exists, not that an ad has finished loading.
     */
    public boolean loaded;

    public MaxRewardedLoader(String str, AdLoadConfig adLoadConfig) {
        super(str, adLoadConfig);
    }

    @Override
    public final void createAd(String str) {
        if (this.loaded) {
            return;
        }
        MaxRewardedAd instance = MaxRewardedAd.getInstance(str);
        instance.setListener(this);
        this.rewardedAd = instance;
        this.loaded = true;
    }

    @Override
    public final void setLocalParameter(String str, Object obj) {
        MaxRewardedAd maxRewardedAd = this.rewardedAd;
        if (maxRewardedAd != null) {
            maxRewardedAd.setLocalExtraParameter(str, obj);
        }
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public final boolean isReady() {
        MaxRewardedAd maxRewardedAd = this.rewardedAd;
        return maxRewardedAd != null && maxRewardedAd.isReady();
    }

    @Override
    public final void loadAd() {
        MaxRewardedAd maxRewardedAd = this.rewardedAd;
        if (maxRewardedAd != null) {
            maxRewardedAd.loadAd();
        }
    }

    @Override
    public final void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        // The MaxReward argument is not forwarded; only the wrapped ad, labelled onUserRewarded,
        // goes into the info built by buildAdInfo.
        events.tryEmit(new EventWrapper(buildAdInfo(new AdWrapper(maxAd), "onUserRewarded")));
    }

    @Override
    public final void setRevenueCallback(final Function1 function1) {
        MaxRewardedAd maxRewardedAd = this.rewardedAd;
        if (maxRewardedAd != null) {
            // Must run after createAd; before it the callback is dropped and no listener is
            // registered.
            maxRewardedAd.setRevenueListener(ad -> MaxRewardedLoader.notifyRevenue(function1, ad));
        }
    }

    public static final void notifyRevenue(Function1 function1, MaxAd maxAd) {
        function1.invoke(maxAd);
    }

    @Override
    public final void setExpirationCallback(final Function2 function2) {
        MaxRewardedAd maxRewardedAd = this.rewardedAd;
        if (maxRewardedAd != null) {
            maxRewardedAd.setExpirationListener((expiredAd, newAd) -> MaxRewardedLoader.notifyExpiration(function2, expiredAd, newAd));
        }
    }

    public static final void notifyExpiration(Function2 function2, MaxAd maxAd, MaxAd maxAd2) {
        function2.invoke(maxAd, maxAd2);
    }

    @Override
    public final void setExtraParameter(String str, String str2) {
        MaxRewardedAd maxRewardedAd = this.rewardedAd;
        if (maxRewardedAd != null) {
            maxRewardedAd.setExtraParameter(str, str2);
        }
    }

    @Override
    public final void showAd(Activity activity, String str) {
        MaxRewardedAd maxRewardedAd = this.rewardedAd;
        if (maxRewardedAd != null) {
            // The first argument is passed as null and str goes second, together with the
            // activity.
            maxRewardedAd.showAd((String) null, str, activity);
        }
    }
}
