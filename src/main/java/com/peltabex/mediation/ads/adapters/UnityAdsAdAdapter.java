/*
 * Connects the Unity Ads SDK for a single placement to the NetworkWrapper callbacks. init checks
 * the numeric app id and the placement id (the "applifier_zone_id" param) and sets isRewarded.
 * Under a class lock, the first instance to get that far writes mediation metadata, applies
 * consent and calls UnityAds.initialize with itself as listener. loadAd makes no request: it
 * reports loaded or failed from the placement's current state, and later readiness arrives through
 * onUnityAdsReady. Before each show, displayAd writes the number of ads started so far as
 * metadata, and the finish callback turns the outcome into skipped, completed or failed, followed
 * by closed.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.HashMap;
import java.util.Locale;

public class UnityAdsAdAdapter extends NetworkWrapper implements IUnityAdsListener {
    public static final String name = "UnityAds";

    public static boolean pluginAvailable = false;
    /**
     * Set true just before UnityAds.initialize is called, so it marks that initialization has been
     * started rather than finished.
     */
    private static boolean initialized = false;

    static {
        try {
            // we are checking to make sure the plugin class is part of the project
            //noinspection CatchMayIgnoreException
            Class.forName("com.unity3d.ads.UnityAds"); // will throw a ClassNotFoundException if this adapter is being used while the plugin doesn't exist
            pluginAvailable = true;
        } catch (ClassNotFoundException e) {
            pluginAvailable = false;
        }
    }

    /**
     * Counts onUnityAdsStart calls since init; displayAd passes it as the mediation ordinal.
     */
    private int adsShown;
    private Activity currentActivity;
    private String placementId;
    /**
     * Stays null when applifier_id is missing or empty, and initialize is then passed null.
     */
    private String unityAdsAppId = null;
    private boolean isRewarded;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        return pluginAvailable ? UnityAds.getVersion() : null;
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> params, @NonNull final GdprState gdprState) {
        if (!pluginAvailable) {
            return;
        }

        adsShown = 0;
        currentActivity = activity;

        String applifierApplicationId = params.get("applifier_id");
        String applifierZoneId = params.get("applifier_zone_id");
        placementId = applifierZoneId;
        boolean isTestModeEnabled = false;
        // Both flags are fixed at false here.
        boolean isDebugModeEnabled = false; // set to true during development

        HashMap<String, String> errorMetadata = new HashMap<>();
        errorMetadata.put("applifier_id", applifierApplicationId);
        errorMetadata.put("applifier_zone_id", applifierZoneId);

        if (applifierApplicationId != null && applifierApplicationId.length() > 0) {
            try {
                // Parsing and formatting again gives the decimal form of the id, so "0042" becomes
                // "42". A non-numeric value or one outside int range throws, and init fails with
                // both params in the metadata.
                unityAdsAppId = Integer.toString(Integer.parseInt(applifierApplicationId));
            } catch (Exception e) {
                logError("Could not parse id: " + applifierApplicationId);
                onAdInitFailed(errorMetadata, e);
                return;
            }
        }

        // An empty or missing placement id fails init even when the app id parsed.
        if (applifierZoneId == null || applifierZoneId.length() == 0) {
            logError("Could not parse zone id: " + applifierZoneId);
            onAdInitFailed(errorMetadata, null);
            return;
        }

        // A missing or non-"true" value means non-rewarded.
        isRewarded = Boolean.parseBoolean(params.get("isRewarded"));

        synchronized (UnityAdsAdAdapter.class) {
            if (!initialized) {
                // The flag is set before the SDK call, so later instances skip this whole block
                // even if initialization then reports an error.
                initialized = true;
                String peltabexFuseVersion = params.get("fuse_sdk_version");
                MediationMetaData metaData = new MediationMetaData(activity);
                metaData.setName("PeltabexMediation");
                metaData.setVersion(peltabexFuseVersion);
                metaData.commit();
                // Consent is written before initialize; onGdprStateChanged needs currentActivity,
                // which was set at the start of init.
                onGdprStateChanged(gdprState);

                // Only this first instance becomes the listener here; others register themselves
                // in loadAd and displayAd, since setListener replaces the listener.
                UnityAds.initialize(currentActivity, unityAdsAppId, this, isTestModeEnabled);
                UnityAds.setDebugMode(isDebugModeEnabled);
            }
        }
    }

    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        // Both consent branches build MetaData from the activity, so nothing is written without
        // one.
        if (currentActivity == null) {
            logError("Unable to set UnityAds user consent, activity is null");
            return;
        }

        // NON_GDPR counts as consent; other states write nothing.
        if (gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR) {
            MetaData metaData = new MetaData(currentActivity);
            metaData.set("gdpr.consent", true);
            metaData.commit();
        } else if (gdprState == GdprState.GDPR_CONSENT_WITHDRAWN) {
            MetaData metaData = new MetaData(currentActivity);
            metaData.set("gdpr.consent", false);
            metaData.commit();
        }
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> params) {
        currentActivity = activity;
        UnityAds.setListener(this);
        // This reads the state once. A state not listed below produces no callback here, and
        // readiness can still arrive later through onUnityAdsReady.
        UnityAds.PlacementState placementState = UnityAds.getPlacementState(placementId);
        switch (placementState) {
            case NO_FILL:
                log("No fill for placement " + placementId);
                onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, String.format(Locale.US, "UnityAdsAdAdapter.loadAd(): Placement %s. PlacementState (%d) %s", placementId, placementState.ordinal(), placementState.name())));
                break;
            case READY:
                onAdLoaded();
                break;
            case NOT_AVAILABLE:
                log("Ad not available for placement " + placementId);
                onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, String.format(Locale.US, "UnityAdsAdAdapter.loadAd(): Placement %s. PlacementState (%d) %s", placementId, placementState.ordinal(), placementState.name())));
                break;
            case DISABLED:
                logError("Could not load disabled placement " + placementId);
                onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_LOAD_NOT_STARTED, String.format(Locale.US, "UnityAdsAdAdapter.loadAd(): Placement %s. PlacementState (%d) %s", placementId, placementState.ordinal(), placementState.name())));
                break;
        }
    }

    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
            return;
        }

        // The ordinal is the number of ads started since init: 0 before the first start, 1 before
        // the second.
        MediationMetaData mediationMetaData = new MediationMetaData(currentActivity);
        mediationMetaData.setOrdinal(adsShown);
        mediationMetaData.commit();

        // re-register this adapter as the listener before showing
        UnityAds.setListener(this);
        // The adapter becomes the SDK listener again right before showing, so the start and finish
        // events for this show reach this instance.
        UnityAds.show(currentActivity, placementId);
    }

    @Override
    public boolean isAdAvailable() {
        // initialized is static and only shows that some instance has started the SDK; readiness
        // of this placement comes from the SDK.
        return initialized && UnityAds.isReady(placementId);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        AdapterLoadError.Type errorType;

        // Show and video-player errors are reported as display failures and every other error as a
        // load failure; unlisted errors become PROVIDER_UNDEFINED. Errors are not filtered by
        // placement.
        switch (error) {
            case INTERNAL_ERROR:
            case AD_BLOCKER_DETECTED:
            case DEVICE_ID_ERROR:
            case FILE_IO_ERROR:
                errorType = AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR;
                logError("Error: " + message);
                onAdFailedToLoad(new AdapterLoadError(errorType, String.format(Locale.US, "onUnityAdsError: UnityAdsError (%d) %s. Message: %s", error.ordinal(), error.name(), message)));

                return;
            case INVALID_ARGUMENT:
                errorType = AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS;
                logError("Invalid arguments: " + message);
                onAdFailedToLoad(new AdapterLoadError(errorType, String.format(Locale.US, "onUnityAdsError: UnityAdsError (%d) %s. Message: %s", error.ordinal(), error.name(), message)));

                return;
            case INITIALIZE_FAILED:
            case INIT_SANITY_CHECK_FAIL:
            case NOT_INITIALIZED:
                errorType = AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR;
                logError("Init error: " + message);
                onAdFailedToLoad(new AdapterLoadError(errorType, String.format(Locale.US, "onUnityAdsError: UnityAdsError (%d) %s. Message: %s", error.ordinal(), error.name(), message)));

                return;
            case SHOW_ERROR:
            case VIDEO_PLAYER_ERROR:
                logError("Display error: " + message);
                onAdFailedToDisplay();
                return;
        }
        logError("Unknown error: " + message);
        errorType = AdapterLoadError.Type.PROVIDER_UNDEFINED;
        onAdFailedToLoad(new AdapterLoadError(errorType, String.format(Locale.US, "onUnityAdsError: UnityAdsError (%d) %s. Message: %s", error.ordinal(), error.name(), message)));
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        // Any finish state other than skipped or completed counts as a display failure, and closed
        // is reported in every case. The rewarded signal follows completion only in rewarded mode.
        if (result == UnityAds.FinishState.SKIPPED) {
            onAdSkipped();
        } else if (result == UnityAds.FinishState.COMPLETED) {
            onAdCompleted();
            if (isRewarded) {
                onRewardedVideoCompleted();
            }
        } else {
            onAdFailedToDisplay();
        }

        onAdClosed();
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        // Readiness of other placements is ignored.
        if (placementId.equals(this.placementId)) {
            onAdLoaded();
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        // The counter is incremented before the display is reported, so the next displayAd writes
        // the next ordinal; starts are not filtered by placement.
        adsShown++;
        onAdDisplayed();
    }
}
