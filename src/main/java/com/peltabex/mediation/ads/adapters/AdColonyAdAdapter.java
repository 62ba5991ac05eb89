/*
 * Wraps the AdColony SDK as a mediation network adapter. init configures the SDK with the app id,
 * comma-separated zone ids and consent options, and only the first instance that reaches that step
 * does so, because networkInitialized is static. loadAd requests an interstitial for one zone, and
 * the anonymous listener stores the filled ad and forwards fill, no-fill, open, click and close
 * events to the NetworkWrapper callbacks. displayAd shows the stored ad only while it is
 * unexpired. For rewarded adapters it first registers this instance to receive onReward.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.HashMap;
import java.util.Locale;

public class AdColonyAdAdapter extends NetworkWrapper implements AdColonyRewardListener
{
    private static final String TAG = AdColonyAdAdapter.class.getSimpleName();
    /**
     * Set by the static block below: true only when the AdColony SDK class can be loaded. When
     * false, init returns at once and getSdkVersion returns null.
     */
    public static boolean pluginAvailable = false;
    public static final String name = "AdColony";
    private static AdColonyAdAdapter rewardedInstance;

    /**
     * Holds the interstitial from the last filled request. It is written by the listener's
     * onRequestFilled and read by isAdAvailable and displayAd.
     */
    private AdColonyInterstitial ad;
    private String allZoneIds;
    private String appId;
    private String adColonyZone;
    private Activity lastActivity;
    
    private boolean isRewarded;
    /**
     * Shared by all instances and set true before configure is tried, so a failed configure is not
     * attempted again by later init calls.
     */
    private static boolean networkInitialized = false;

    static
    {
        try
        {
            Class.forName("com.adcolony.sdk.AdColony");
            pluginAvailable = true;
        }
        catch (ClassNotFoundException ex)
        {
            pluginAvailable = false;
        }
    }

    /**
     * Each adapter owns its own listener, so a fill writes into this instance's ad field and
     * reports through this instance's callbacks.
     */
    private AdColonyInterstitialListener adColonyInterstitialListener = new AdColonyInterstitialListener()
	{
		@Override
		public void onRequestFilled(AdColonyInterstitial ad)
		{
			AdColonyAdAdapter.this.ad = ad;
			onAdLoaded();
		}

		@Override
		public void onRequestNotFilled(AdColonyZone zone)
		{
			// The no-fill error carries the zone id, rewarded flag, zone type and validity in its
			// message for diagnosis.
			onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, String.format(Locale.US, "AdColony request not filled. ZoneID %s, Rewarded: %s, Type: %d, Valid: %s",
					zone.getZoneID(), zone.isRewarded(), zone.getZoneType(), zone.isValid())));
		}

		@Override
		public void onClosed(AdColonyInterstitial ad)
		{
			onAdClosed();
		}

		@Override
		public void onOpened(AdColonyInterstitial ad)
		{
            onAdDisplayed();
        }

		@Override
		public void onClicked(AdColonyInterstitial ad)
		{
		    onAdClicked();
		}
	};

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> adapterParams, @NonNull GdprState gdprState)
    {
        if (!pluginAvailable)
        {
            return;
        }

        lastActivity = activity;
        isRewarded = Boolean.parseBoolean(adapterParams.get("isRewarded"));

        // True here means the SDK has not been configured yet. The same variable is reused below
        // to hold whether configure succeeded.
        boolean isInitialized = !networkInitialized;
        if (isInitialized)
        {
            networkInitialized = true;

            allZoneIds = adapterParams.get("adcolony_zone_ids");
            appId = adapterParams.get("adcolony_app_id");
            
            AdColonyAppOptions options = new AdColonyAppOptions();
            options.setOriginStore("google");

            // Setup the initial gdpr state
            if (gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR)
            {
                options.setOption("forget_device", false);
                options.setOption("disable_processing", false);
                options.setOption("disable_storage", false);
            }
            else if (gdprState == GdprState.GDPR_CONSENT_WITHDRAWN)
            {
                // Any GdprState other than these three sets none of the three options before
                // configure.
                options.setOption("forget_device", true);
                options.setOption("disable_processing", true);
                options.setOption("disable_storage", true);
            }

            // Short-circuits so configure is never called when either parameter is missing. Zone
            // ids are split on commas without trimming, so "z1,z2" yields two zones but "z1, z2"
            // yields " z2".
            isInitialized = allZoneIds != null && appId != null && AdColony.configure(activity, options, appId, allZoneIds.split(","));
            if (!isInitialized)
            {
                HashMap<String, String> msg = new HashMap<>(2);
                msg.put("adcolony_zone_ids", allZoneIds);
                msg.put("adcolony_app_id", appId);
                // The failure report carries both raw values, either of which may be null.
                onAdInitFailed(msg, null);
            }
        }
    }

    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState)
    {
        // True for every state except consent given and non-GDPR. Unlike init, this path sends
        // explicit options even for states init leaves unset.
        boolean deviceForget = !(gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR);
        AdColonyAppOptions options = new AdColonyAppOptions();
        options.setOriginStore("google");

        options.setOption("forget_device", deviceForget);
        options.setOption("disable_processing", deviceForget);
        options.setOption("disable_storage", deviceForget);

        // allZoneIds and appId are only set on the instance that performed the first configure, so
        // other instances skip this reconfiguration.
        if (lastActivity != null && allZoneIds != null && appId != null)
        {
            AdColony.configure(lastActivity, options, appId, allZoneIds.split(","));
        }
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> adapterParams)
    {
		// A load without a zone id fails with an adapter error and makes no request.
		adColonyZone = adapterParams.get("adcolony_zone_id");
        if (adColonyZone == null)
        {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "AdColonyAdAdapter.loadAd() adcolony_zone_id not found"));
        }
        else
        {
            // An unexpired ad from an earlier fill is reported as loaded without a new request.
            if (isAdAvailable())
            {
                onAdLoaded();
            }
            else
            {
                // False means the request was not started. When it is true, the outcome arrives
                // later through the listener callbacks.
                boolean loadAttempt = AdColony.requestInterstitial(adColonyZone, adColonyInterstitialListener);
                if (!loadAttempt)
                {
                    onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS, String.format(Locale.US, "AdColony.requestInterstitial returned false. adColonyZone %s", adColonyZone)));
                }
            }
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getSdkVersion()
    {
    	if (pluginAvailable) {
    		return AdColony.getSDKVersion();
    	}
    	return null;
    }

    /**
     * If the Ad is null or Expired, it is not available for display.
     *
     * @return true if the interstitial has loaded and is available to display, false otherwise.
     */
    @Override
    public boolean isAdAvailable()
    {
        return ad != null && !ad.isExpired();
    }

    @Override
    public void displayAd()
    {
        if (!isAdAvailable())
        {
            onAdFailedToDisplay();
        }
        else
        {
            if (isRewarded)
            {
                // The listener is set through a static SDK call, so the most recent rewarded
                // adapter to display receives onReward.
                AdColony.setRewardListener(this);
            }

            ad.show();
        }
    }

    @Override
    public void onReward(AdColonyReward reward)
    {
        // Any reward callback counts as completion; the reward's contents are not inspected.
        onRewardedVideoCompleted();
    }
}
