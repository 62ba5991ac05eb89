/*
 * Wraps the AppLovin SDK as a mediation network adapter. init registers the instance in a static
 * id-keyed map, applies consent and obtains an SDK instance for the configured key. loadAd
 * preloads either an incentivized interstitial (rewarded) or a plain interstitial by zone or
 * default size, with this object as the load listener. displayAd does not show the ad itself: it
 * starts ALActivity with the instance id and placement id, and getInstance and getAd let that id
 * be turned back into this adapter and its ad. The playback, display, click and reward listener
 * methods translate SDK events into NetworkWrapper callbacks. Flags make sure a loaded ad is
 * reported once per load cycle and a click once per display.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.impl.sdk.AppLovinInternalSdkSettings;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppLovinAdAdapter extends NetworkWrapper implements AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener, AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdRewardListener
{
    private static final String TAG = "AppLovinAdAdapter";
    public static boolean pluginAvailable = false;
    public static final String name = "AppLovin";

    public static final String INSTANCE_ID = "instance_id";
    public static final String PLACEMENT_ID = "placement_id";

    /**
     * Filled in init after the plugin check, so getInstance resolves only adapters whose init ran
     * with the SDK present.
     */
    private static SparseArray<AppLovinAdAdapter> instances = new SparseArray<>();
    /**
     * Both flags are parsed only on loads that find no available ad. isRewarded then decides which
     * ad field isAdAvailable and getAd consult.
     */
    boolean isVideo;
    boolean isRewarded;
    protected AppLovinSdk appLovin;
    private AppLovinAd ad;
    private AppLovinIncentivizedInterstitial rewardedAd;

    private String placementId; // for ALActivity
    /**
     * Ensures onAdLoaded fires once per loaded ad. It is cleared in adHidden so the next ad can be
     * reported.
     */
    private boolean hasAdAvailabilityBeenReported = false;
    private boolean hasDisplayBeenReported = false;
    /**
     * Reset each time displayAd starts the activity, so adClicked reports at most one click per
     * display.
     */
    private boolean hasClickBeenReported;
    Activity lastActivity;

    static
    {
        try
        {
            Class.forName("com.applovin.sdk.AppLovinSdk");
            pluginAvailable = true;
        }
        catch (ClassNotFoundException ex)
        {
            pluginAvailable = false;
        }
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> adapterParams, @NonNull GdprState gdprState)
    {
        if (!pluginAvailable)
        {
            return;
        }

        // Registered before the key check, so even an adapter whose init fails can be looked up by
        // id.
        instances.put(getID(), this);
        lastActivity = activity;

        String key = adapterParams.get("applovin_sdk_key");
        if (key == null)
        {
            HashMap<String, String> msg = new HashMap<>(1);
            msg.put("applovin_sdk_key", key);
            onAdInitFailed(msg, null);
            return;
        }

        // Consent is applied before the SDK instance is created. It relies on lastActivity being
        // set just above; otherwise onGdprStateChanged would log an error and skip.
        onGdprStateChanged(gdprState);
        appLovin = AppLovinSdk.getInstance(key, new AppLovinInternalSdkSettings(activity), activity);
        if (appLovin == null)
        {
            HashMap<String, String> msg = new HashMap<>(1);
            msg.put("applovin_sdk_key", key);
            onAdInitFailed(msg, null);
        }
    }


    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState)
    {
        // Calls made before init has stored an activity only log and change nothing.
        if (lastActivity == null)
        {
            logError("Unable to set Applovin user consent, activity is null");
            return;
        }

        if (gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR)
        {
            AppLovinPrivacySettings.setHasUserConsent(true, lastActivity);
        }
        else if (gdprState == GdprState.GDPR_CONSENT_WITHDRAWN)
        {
            // Other GdprState values leave AppLovin's consent setting as it was.
            AppLovinPrivacySettings.setHasUserConsent(false, lastActivity);
        }
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> adapterParams)
    {
        if (!pluginAvailable)
        {
            return;
        }

        // appLovin is null when init never reached getInstance, the key was missing, or the SDK
        // returned null.
        if (appLovin == null)
        {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, String.format(Locale.US, "AppLovinAdAdapter.loadAd() adapter not initialized. SDKKey %s", adapterParams.get("applovin_sdk_key"))));
            return;
        }

        lastActivity = activity;

        placementId = adapterParams.get("applovin_placement_id");
        String zoneId = adapterParams.get("applovin_zone_id");

        // An ad that is already available is reported at most once and triggers no new request. In
        // that case isVideo and isRewarded keep the values from the earlier load.
        if(isAdAvailable()) {
            if (!hasAdAvailabilityBeenReported) {
                hasAdAvailabilityBeenReported = true;
                onAdLoaded();
            }
        } else {

            // parseBoolean gives false for a missing key or any text other than "true" in any
            // case.
            isVideo = Boolean.parseBoolean(adapterParams.get("isVideo"));
            isRewarded = Boolean.parseBoolean(adapterParams.get("isRewarded"));

            if(isRewarded) {
                // A null or empty zone id falls back to the SDK's default incentivized
                // interstitial.
                if(!StringUtil.isNullOrEmpty(zoneId)) {
                    rewardedAd = AppLovinIncentivizedInterstitial.create(zoneId, appLovin);
                } else {
                    rewardedAd = AppLovinIncentivizedInterstitial.create(appLovin);
                }

                // The preload reports through adReceived or failedToReceiveAd on this object.
                // Availability in rewarded mode comes from rewardedAd.isAdReadyToDisplay, not the
                // ad field.
                rewardedAd.preload(this);
            } else {
                if (!StringUtil.isNullOrEmpty(zoneId))
                {
                    appLovin.getAdService().loadNextAdForZoneId(zoneId, this);
                }
                else
                {
                    // Without a zone id, the next ad of interstitial size is requested.
                    appLovin.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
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
        if (pluginAvailable)
        {
            // A fixed version string is returned rather than one read from the SDK.
            return "8.0.1";
        }
        return null;
    }

    @Override
    public boolean isAdAvailable()
    {
        if(isRewarded) {
            return rewardedAd != null &&
                    rewardedAd.isAdReadyToDisplay();
        } else {
            return ad != null;
        }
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
            // ALActivity finds this adapter again through the instance id passed here.
            Intent intent = new Intent(lastActivity, ALActivity.class);
            intent.putExtra(INSTANCE_ID, getID());
            intent.putExtra(PLACEMENT_ID, placementId);
            lastActivity.startActivity(intent);
            // Cleared only after the activity has been started, so the first click of this display
            // is reported.
            hasClickBeenReported = false;
        }
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd)
    {
        // A video provider rejects a static ad, and a non-video, non-rewarded provider rejects a
        // video ad. A rewarded provider with isVideo false accepts either kind: for example,
        // rewarded=true, isVideo=false and a video ad passes both checks.
        if(isVideo && !appLovinAd.isVideoAd()) {
            log("Provider is video but got static ad");
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "Provider is video but got static ad"));
            return;
        }

        if(!isRewarded && !isVideo && appLovinAd.isVideoAd()) {
            log("Provider is not video but got video ad");
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "Provider is not video but got video ad"));
            return;
        }

        // In rewarded mode this field is also set, but isAdAvailable and getAd use rewardedAd
        // instead.
        ad = appLovinAd;

        if (!hasAdAvailabilityBeenReported)
        {
            hasAdAvailabilityBeenReported = true;
            onAdLoaded();
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode)
    {
        // Clears any earlier ad, so non-rewarded availability is false after a failure.
        ad = null;
        AdapterLoadError result;

        // Maps 204 to no fill, -102 and -500 to timeout, and every other code to undefined. For
        // example, code 0 yields PROVIDER_UNDEFINED with the message "AppLovin error 0".
        if (errorCode == 204)
        {
            log("No Fill");
            result = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, "No fill");
        }
        else if (errorCode == -102 || errorCode == -500)
        {
            result = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_TIMED_OUT, "AppLovin error " + errorCode);
            log("Error: " + errorCode);
        }
        else
        {
            result = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_UNDEFINED, "AppLovin error " + errorCode);
            log("Error: " + errorCode);
        }

        onAdFailedToLoad(result);
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd)
    {
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean isFullyWatched)
    {
        // Only a fully watched video counts as completion, and it is reported as a reward only
        // when isRewarded. Otherwise the ad is reported as skipped, and percentViewed is not
        // consulted.
        if (isFullyWatched)
        {
            onAdCompleted();
            if(isRewarded) {
                onRewardedVideoCompleted();
            }
        }
        else
        {
            onAdSkipped();
        }
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd)
    {
        onAdDisplayed();
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd)
    {
        // Clearing both lets the next load report onAdLoaded again.
        ad = null;
        hasAdAvailabilityBeenReported = false;

        onAdClosed();
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd)
    {
        // The SDK may report several clicks per display; only the first is forwarded.
        if (!hasClickBeenReported) {
            hasClickBeenReported = true;
            onAdClicked();
        }
    }

    //region AppLovinAdRewardListener

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map)
    {
        // Nothing to do; the reward is reported from videoPlaybackEnded.
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map)
    {
        // Each reward failure callback only logs; none of them sends a NetworkWrapper callback.
        log("No Reward - Over Quota");
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map)
    {
        log("No Reward - Rejected, possibly fraudulent");
    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode)
    {
        log("No Reward - Validation Failed");
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd)
    {
        log("No Reward - User Declined");
    }

    //endregion

    public static AppLovinAdAdapter getInstance(int id)
    {
        // SparseArray.get returns null for an id never registered.
        return instances.get(id);
    }

    public Object getAd(){
        // Returns an AppLovinIncentivizedInterstitial when rewarded and an AppLovinAd otherwise,
        // so callers must cast according to the same isRewarded flag.
        return isRewarded ? rewardedAd : ad;
    }
}
