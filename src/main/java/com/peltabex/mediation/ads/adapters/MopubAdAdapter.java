/*
 * Connects the MoPub interstitial and rewarded-video SDK to the NetworkWrapper callbacks such as
 * onAdLoaded, onAdDisplayed and onAdClosed. init picks an ad unit id from the tablet flag and the
 * screen orientation. It starts the SDK under a class lock, and when the SDK reports it is ready
 * it applies consent and installs a shared static router as the rewarded listener. loadAd then
 * either requests a rewarded video by unit id or keeps one MoPubInterstitial per orientation, and
 * displayAd shows the one that matches the current orientation. Interstitial events are filtered
 * by lastDisplayedInterstitial, and rewarded events are filtered by rewardedAdUnitId, because the
 * router hands every event to every registered adapter.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MopubAdAdapter extends NetworkWrapper implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener {
    public static final String name = "Mopub";
    private static final String TAG = MopubAdAdapter.class.getSimpleName();
    /**
     * Shared by every instance and set true only inside the SDK's completion callback, so loadAd
     * and onGdprStateChanged do nothing useful until that callback has run.
     */
    private static boolean initialized = false;
    /**
     * Set by the static block, which loads a MoPub class by name; when it is false, init and
     * loadAd return at once and getSdkVersion returns null.
     */
    private static boolean pluginAvailable;

    static {
        try {
            //noinspection CatchMayIgnoreException
            Class.forName("com.mopub.mobileads.MoPubInterstitial"); // will throw a ClassNotFoundException if this adapter is being used while the plugin doesn't exist
            pluginAvailable = true;
        } catch (ClassNotFoundException e) {
            pluginAvailable = false;
        }
    }

    /**
     * Both interstitial creations go through this factory rather than calling the
     * MoPubInterstitial constructor directly.
     */
    private final InterstitialFactory interstitialFactory;
    /**
     * The portrait and landscape ids record the unit for which the matching interstitial was last
     * built; rewardedAdUnitId is the id last requested and the key every rewarded callback
     * compares against.
     */
    private String landscapeAdUnitId, portraitAdUnitId, rewardedAdUnitId;
    /**
     * lastDisplayedInterstitial is set only when show() succeeds; the shown, dismissed and clicked
     * callbacks compare against it by identity, so events from the other orientation's
     * interstitial are ignored.
     */
    private MoPubInterstitial lastDisplayedInterstitial, landscapeInterstitial, portraitInterstitial;
    private Activity activity;
    /**
     * Set in init and then used by every load, display and callback method to choose between the
     * rewarded and the interstitial path.
     */
    private boolean isRewarded;
    /**
     * init installs this one static router as the rewarded listener, and it forwards each event to
     * every adapter added by loadRewarded; this is why each rewarded callback below checks the
     * unit id first.
     */
    static final MoPubRewardedVideoListenerRouter rewardedListenerRouter = new MoPubRewardedVideoListenerRouter();

    public MopubAdAdapter() {
        interstitialFactory = new InterstitialFactory();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        // A fixed string rather than a value queried from the SDK.
        return pluginAvailable ? "5.0.0" : null;
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> params, @NonNull final GdprState gdprState) {
        if (!pluginAvailable) {
            return;
        }

        isRewarded = params.get("isRewarded").equals("true");
        boolean isTablet = Boolean.parseBoolean(params.get("is_tablet"));
        String adUnitId, portraitAdUnitId, landscapeAdUnitId;
        // Tablets read the "tp"/"tl" keys and phones read "pp"/"pl". parseBoolean gives false for
        // null, so a missing is_tablet means the phone keys; for example, a tablet in portrait
        // uses params "tp".
        portraitAdUnitId = params.get(isTablet ? "tp" : "pp");
        landscapeAdUnitId = params.get(isTablet ? "tl" : "pl");
        // This id only configures SDK startup; loadAd reads the per-orientation ids again.
        adUnitId = (isPortrait(activity) ? portraitAdUnitId : landscapeAdUnitId);

        // The check fails when the id for the current orientation is missing, even if the other
        // orientation has one. All four keys are reported so the failure shows which ones were
        // supplied.
        if (adUnitId == null) {
            HashMap<String, String> errorMetadata = new HashMap<>();
            errorMetadata.put("tp", params.get("tp"));
            errorMetadata.put("pp", params.get("pp"));
            errorMetadata.put("tl", params.get("tl"));
            errorMetadata.put("pl", params.get("pl"));
            onAdInitFailed(errorMetadata, null);
            return;
        }

        // Locks on the class because initialized is static; once the completion callback has set
        // it, later init calls skip SDK setup.
        synchronized (MopubAdAdapter.class) {
            if (!initialized) {
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).build();
                MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {
                        initialized = true;
                        // onGdprStateChanged has no effect while initialized is false, so consent
                        // can only be applied here, after the flag has been set.
                        onGdprStateChanged(gdprState);
                        MoPubRewardedVideos.setRewardedVideoListener(rewardedListenerRouter);
                    }
                });
            }
        }

    }

    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        PersonalInfoManager pim = MoPub.getPersonalInformationManager();
        if (initialized && pim != null) {
            // NON_GDPR is treated the same as consent given; any other state leaves the SDK's
            // consent unchanged.
            if (gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR) {
                pim.grantConsent();
            } else if (gdprState == GdprState.GDPR_CONSENT_WITHDRAWN) {
                pim.revokeConsent();
            }
        }
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> params) {
        if (!pluginAvailable) {
            return;
        }

        // Reports failure rather than waiting, because the flag becomes true only after init's
        // asynchronous callback.
        if (!initialized) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "MoPub not yet initialized"));
            return;
        }

        // Stored for the orientation checks in isAdAvailable and displayAd and for building
        // interstitials.
        this.activity = activity;
        boolean isTablet = Boolean.parseBoolean(params.get("is_tablet"));
        String portraitAdUnitId = params.get(isTablet ? "tp" : "pp");
        String landscapeAdUnitId = params.get(isTablet ? "tl" : "pl");

        // If an ad for the current orientation is already ready, the method returns without
        // calling onAdLoaded again.
        if (isAdAvailable()) {
            return;
        }

        if (isRewarded) {
            loadRewarded(portraitAdUnitId, landscapeAdUnitId);
        } else {
            loadNonRewarded(portraitAdUnitId, landscapeAdUnitId);
        }

    }

    private void loadRewarded(String portraitAdUnitId, String landscapeAdUnitId) {
        // The router keeps a HashSet, so repeated loads by the same adapter register it only once.
        rewardedListenerRouter.addListener(this);
        // The orientation is read at load time; displayAd shows this id even if the device rotates
        // later.
        rewardedAdUnitId = isPortrait(activity) ? portraitAdUnitId : landscapeAdUnitId;
        if (rewardedAdUnitId == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS, "rewardedAdUnitId not found"));
            return;
        }
        MoPubRewardedVideos.loadRewardedVideo(rewardedAdUnitId);
    }

    private void loadNonRewarded(String portraitAdUnitId, String landscapeAdUnitId) {
        // An interstitial is rebuilt only when the incoming id differs from the one it was built
        // for; a null id keeps the existing one.
        if (portraitAdUnitId != null && !portraitAdUnitId.equals(this.portraitAdUnitId)) {
            setPortraitAdUnitId(portraitAdUnitId, activity);
        }

        if (landscapeAdUnitId != null && !landscapeAdUnitId.equals(this.landscapeAdUnitId)) {
            setLandscapeAdUnitId(landscapeAdUnitId, activity);
        }

        // Only the current orientation's interstitial is loaded. If its id was never supplied, the
        // interstitial is null and no load and no callback happen.
        boolean orientationIsPortrait = isPortrait(activity);

        if (orientationIsPortrait && portraitInterstitial != null) {
            portraitInterstitial.load();
        } else if (!orientationIsPortrait && landscapeInterstitial != null) {
            landscapeInterstitial.load();
        }

    }

    /**
     * Null or empty ids, a null activity, or an unchanged id leave the state as it is. Otherwise
     * the old interstitial is destroyed before the new one is created, so any ad it held is
     * dropped, and the new one reports to this adapter.
     */
    private void setPortraitAdUnitId(final String adUnitId, Activity activity) throws IllegalArgumentException {
        if (adUnitId == null || adUnitId.equals("") || activity == null || adUnitId.equals(this.portraitAdUnitId)) {
            return;
        }
        log("Setting portrait adunit id: " + adUnitId + "; Previous adunit id: " + this.portraitAdUnitId);
        this.portraitAdUnitId = adUnitId;

        if (portraitInterstitial != null) {
            portraitInterstitial.destroy();
        }

        portraitInterstitial = interstitialFactory.createInterstitial(adUnitId, activity);
        portraitInterstitial.setInterstitialAdListener(this);
        log("Created new portrait interstitial with adunit: " + this.portraitAdUnitId + " | " + portraitInterstitial.hashCode());
    }

    /**
     * Works the same way as the portrait setter, using the landscape field and interstitial.
     */
    private void setLandscapeAdUnitId(final String adUnitId, Activity activity) throws IllegalArgumentException {
        if (adUnitId == null || adUnitId.equals("") || activity == null || adUnitId.equals(this.landscapeAdUnitId)) {
            return;
        }
        log("Setting landscape adunit id: " + adUnitId + "; Previous adunit id: " + this.landscapeAdUnitId);
        this.landscapeAdUnitId = adUnitId;

        if (landscapeInterstitial != null) {
            landscapeInterstitial.destroy();
        }

        landscapeInterstitial = interstitialFactory.createInterstitial(adUnitId, activity);
        landscapeInterstitial.setInterstitialAdListener(this);
        log("Created new landscape interstitial with adunit: " + this.landscapeAdUnitId + " | " + landscapeInterstitial.hashCode());
    }

    @Override
    public boolean isAdAvailable() {
        // The orientation is read at call time, so after a rotation this can return false while
        // the other orientation's interstitial is still loaded.
        boolean isReady = true;
        if (activity == null || !initialized) {
            isReady = false;
        } else if (isRewarded) {
            isReady = rewardedAdUnitId != null && MoPubRewardedVideos.hasRewardedVideo(rewardedAdUnitId);
        } else {
            boolean orientationIsPortrait = isPortrait(activity);
            if (orientationIsPortrait) {
                isReady = portraitInterstitial != null && portraitInterstitial.isReady();
            } else {
                isReady = landscapeInterstitial != null && landscapeInterstitial.isReady();
            }
            log("Checking ready status for " + (orientationIsPortrait ? "Portrait" : "Landscape") + ": " + (isReady ? "Ready" : "Not Ready"));
        }
        return isReady;
    }

    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
            return;
        }

        if (isRewarded) {
            MoPubRewardedVideos.showRewardedVideo(rewardedAdUnitId);
            return;
        }

        MoPubInterstitial interstitialToDisplay;
        // isAdAvailable has just confirmed that the interstitial for this same orientation is
        // non-null and ready.
        if (isPortrait(activity)) {
            interstitialToDisplay = portraitInterstitial;
        } else {
            interstitialToDisplay = landscapeInterstitial;
        }

        // Only a successful show records lastDisplayedInterstitial; a refused show reports a
        // display failure at once.
        boolean adDidShow = interstitialToDisplay.show();
        if (adDidShow) {
            lastDisplayedInterstitial = interstitialToDisplay;
        } else {
            onAdFailedToDisplay();
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Interstitial events are ignored in rewarded mode; failures are the exception, since
        // onInterstitialFailed has no such check.
        if (isRewarded) {
            return;
        }

        onAdLoaded();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        AdapterLoadError adapterError;
        // Rewarded load failures also come through here with a null interstitial, which the
        // mapping never reads. For example, NETWORK_TIMEOUT becomes PROVIDER_TIMED_OUT with the
        // message "onInterstitialFailed MoPubErrorCode (n) NETWORK_TIMEOUT", where n is its
        // ordinal.
        switch (errorCode) {
            case NO_FILL:
            case NETWORK_NO_FILL:
            case EXPIRED:
            case WARMUP:
            case VIDEO_NOT_AVAILABLE:
                adapterError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, String.format(Locale.US, "onInterstitialFailed MoPubErrorCode (%d) %s", errorCode.ordinal(), errorCode.name()));
                break;
            case NETWORK_TIMEOUT:
                adapterError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_TIMED_OUT, String.format(Locale.US, "onInterstitialFailed MoPubErrorCode (%d) %s", errorCode.ordinal(), errorCode.name()));
                break;
            default:
                adapterError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, String.format(Locale.US, "onInterstitialFailed MoPubErrorCode (%d) %s", errorCode.ordinal(), errorCode.name()));
                break;
        }

        onAdFailedToLoad(adapterError);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        if (isRewarded) {
            return;
        }

        if (interstitial == lastDisplayedInterstitial) {
            onAdDisplayed();
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        if (isRewarded) {
            return;
        }

        if (interstitial == lastDisplayedInterstitial) {
            // A dismissal reports completion first and then closing, for the interstitial that was
            // displayed.
            onAdCompleted();
            onAdClosed();
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        if (isRewarded) {
            return;
        }

        if (interstitial == lastDisplayedInterstitial) {
            onAdClicked();
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
        // The router delivers every adapter's events to every listener, so events for another unit
        // id or in interstitial mode are dropped.
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) {
            return;
        }

        // Availability is checked again before reporting a load, so success is reported only if
        // the video can be shown.
        if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
            onAdLoaded();
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) {
            return;
        }

        // Reuses the interstitial error mapping so both ad kinds report the same failure types.
        onInterstitialFailed(null, errorCode);
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId) {
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) {
            return;
        }

        onAdDisplayed();
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) {
            return;
        }

        onAdFailedToDisplay();
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) {
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) {
            return;
        }

        onAdClicked();
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) {
            return;
        }

        // A close reports skipped and then closed; a completed view is signalled separately
        // through onRewardedVideoCompleted.
        onAdSkipped();
        onAdClosed();
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
        // Only the adapter whose unit id completed reports the completion and the reward.
        if (isRewarded && adUnitIds.contains(rewardedAdUnitId)) {
            onAdCompleted();
            onRewardedVideoCompleted();
        }
    }

    private static class MoPubRewardedVideoListenerRouter implements MoPubRewardedVideoListener {
        /**
         * Adapters registered through addListener; every event goes to each entry in HashSet
         * iteration order, which is unspecified.
         */
        @NonNull
        HashSet<MoPubRewardedVideoListener> listeners = new HashSet<>();

        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoLoadFailure(adUnitId, errorCode);
            }
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoStarted(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoPlaybackError(adUnitId, errorCode);
            }
        }

        @Override
        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoClicked(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoClosed(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoCompleted(adUnitIds, reward);
            }
        }

        public void addListener(MopubAdAdapter mopubAdAdapter) {
            listeners.add(mopubAdAdapter);
        }
    }

    /**
     * Returns a new MoPubInterstitial on each call, bound to the given activity and unit id.
     */
    public static class InterstitialFactory {
        public MoPubInterstitial createInterstitial(String adUnitId, Activity activity) {
            return new MoPubInterstitial(activity, adUnitId);
        }
    }
}
