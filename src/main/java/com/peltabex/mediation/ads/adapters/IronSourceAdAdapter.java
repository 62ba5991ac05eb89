/*
 * Connects the IronSource SDK to the NetworkWrapper callbacks for either interstitial or rewarded
 * video ads, picked by the "isRewarded" network parameter. init sets consent, user id and the SDK
 * app key, then registers this instance as the SDK listener at most once per process for each ad
 * kind, using static flags that loadAd later requires. SDK listener methods update the shared
 * isShowing and availability flags at once, then post the matching wrapper callback to the main
 * thread through handler. Calls run in the order init, loadAd (which stores the placement), then
 * displayAd.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.HashMap;
import java.util.Locale;

public class IronSourceAdAdapter extends NetworkWrapper  implements RewardedVideoListener, InterstitialListener {

    private static final String TAG = "IronSourceAdAdapter";
    public static final String name = "IronSource";

    /**
     * Set by probing for the SDK class when this class loads; when false, init does nothing, so
     * handler stays null and both static flags stay unset.
     */
    public static boolean pluginAvailable = false;
    static {
        try {
            Class.forName("com.ironsource.mediationsdk.IronSource");
            pluginAvailable = true;
        } catch (ClassNotFoundException e) {
            pluginAvailable = false;
        }
    }

    /**
     * There is only ever one IronSource instance so it should be initialised once only for interstitials and again once only for rewarded videos
     */
    private static boolean initialized = false;
    /**
     * Kept apart from the interstitial flag so one instance of each kind can register. A later
     * instance of the same kind skips registration, so SDK events for that kind reach only the
     * first registered instance.
     */
    private static boolean rewardedInitialized = false;

    /**
     * Bound to the main looper and created only in init; every SDK callback posts through it.
     */
    private Handler handler;

    private boolean isRewarded;

    private Activity lastActivity;
    private String placementName;
    /**
     * Written by the SDK availability callback and read by loadAd and isAdAvailable, so it is
     * volatile for visibility across threads.
     */
    private volatile boolean cachedIsRewardedVideoAvailable;
    private volatile boolean isShowing;

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> networkParameters, @NonNull GdprState gdprState) {
        if (pluginAvailable){

            handler = new Handler(Looper.getMainLooper());
            lastActivity = activity;

            // parseBoolean gives false for a missing key or any text other than "true" (any case),
            // so an absent parameter means interstitial.
            isRewarded = Boolean.parseBoolean(networkParameters.get("isRewarded"));
            String supersonicAppKey = networkParameters.get("supersonic_app_key");
            // Without the key, init reports failure and returns before any SDK call, so the static
            // flags stay false and later loads fail as not initialized.
            if (supersonicAppKey == null) {
                HashMap<String, String> errorParams = new HashMap<>();
                errorParams.put("supersonic_app_key", supersonicAppKey);
                onAdInitFailed(errorParams, null);
                return;
            }

            // Consent is applied before IronSource.init runs.
            onGdprStateChanged(gdprState);

            IronSource.setUserId(IronSource.getAdvertiserId(activity));

            IronSource.init(activity, supersonicAppKey);
            // Locks on the runtime class object so two instances cannot both pass the check on a
            // shared static flag.
            synchronized (getClass()) {
                if (isRewarded  && !rewardedInitialized) {
                    rewardedInitialized = true;
                    IronSource.setRewardedVideoListener(this);
                }
                else if (!isRewarded && !initialized) {
                    initialized = true;
                    IronSource.setInterstitialListener(this);
                }
            }
        }

    }

    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        // NON_GDPR counts as consent; any other state leaves the SDK's consent setting as it was.
        if (gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR)
            IronSource.setConsent(true);
        else if (gdprState == GdprState.GDPR_CONSENT_WITHDRAWN)
            IronSource.setConsent(false);
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> networkParameters) {

        // Parsed again on each load, so the kind used here can differ from the one given to init.
        isRewarded = Boolean.parseBoolean(networkParameters.get("isRewarded"));
        placementName = networkParameters.get("supersonic_placement_name");

        // Don't allow loading while showing
        if (isShowing) {
            // Returns without any callback, so the caller gets neither a load nor a failure.
            return;
        }

        if ((!isRewarded && !initialized) || (isRewarded && !rewardedInitialized)) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "IronSource not initialized"));
            return;
        }

        if (placementName == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "supersonic_placement_name not found"));
            return;
        }

        // Tracks the caller's activity and tells the SDK it resumed; resumedAfterAdDisplay later
        // resumes this same stored activity.
        if (lastActivity != activity) {
            lastActivity = activity;
            IronSource.onResume(lastActivity);
        }

        // Rewarded video has no explicit load call. onAdLoaded fires here only if availability is
        // already cached; otherwise it comes later from onRewardedVideoAvailabilityChanged.
        if (isRewarded) {
            if (cachedIsRewardedVideoAvailable)
                onAdLoaded();
        }
        else {
            IronSource.loadInterstitial();
        }
    }

    @Override
    public void resumedAfterAdDisplay() {
        IronSource.onResume(lastActivity);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        if (pluginAvailable)
            return IronSourceUtils.getSDKVersion();
        else
            return null;
    }

    @Override
    public boolean isAdAvailable() {
        // The assignment sits inside the OR, so the SDK is asked only when the cache is false, and
        // a true answer is cached. Example: cache false and SDK returns true, so the cache becomes
        // true and the method returns true.
        if (isRewarded && rewardedInitialized)
            return cachedIsRewardedVideoAvailable || (cachedIsRewardedVideoAvailable = IronSource.isRewardedVideoAvailable());
        else if (!isRewarded && initialized)
            return IronSource.isInterstitialReady();

        return false;
    }

    @Override
    public void displayAd() {

        // Relies on placementName from the last loadAd.
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
            return;
        }

        // Set before showing so that a loadAd arriving meanwhile returns early; the SDK's close
        // and show-failed callbacks clear it.
        isShowing = true;

        if (isRewarded)
            IronSource.showRewardedVideo(placementName);
        else
            IronSource.showInterstitial(placementName);
    }

    @Override
    public void onInterstitialAdReady() {
        // SDK callbacks may arrive off the main thread, so each wrapper callback is posted to it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onAdLoaded();
            }
        });
    }

    @Override
    public void onInterstitialAdLoadFailed(final IronSourceError ironSourceError) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdapterLoadError.Type type;
                String message;
                // Codes not listed here are reported as adapter errors.
                switch (ironSourceError.getErrorCode())
                {
                    // PROVIDER_INVALID_PARAMETERS
                    case 501:
                        type = AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS;
                        message = "onInterstitialAdLoadFailed. IronSourceError (%d) %s";

                        onAdFailedToLoad(new AdapterLoadError(type,  String.format(Locale.US, message, ironSourceError.getErrorCode(), ironSourceError.getErrorMessage())));
                        break;
                    // Same type and message as 501.
                    case 505:
                    case 506:
                        type = AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS;
                        message = "onInterstitialAdLoadFailed. IronSourceError (%d) %s";

                        onAdFailedToLoad(new AdapterLoadError(type,  String.format(Locale.US, message, ironSourceError.getErrorCode(), ironSourceError.getErrorMessage())));
                        break;


                    // PROVIDER_ADAPTER_ERROR
                    case 508:
                    case 510:
                    case 520:
                    // Code 508, 510, 520 and every code matched by no other label end here as
                    // adapter errors.
                    default:
                        type = AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR;
                        message = "onInterstitialAdLoadFailed. IronSourceError (%d) %s";

                        onAdFailedToLoad(new AdapterLoadError(type,  String.format(Locale.US, message, ironSourceError.getErrorCode(), ironSourceError.getErrorMessage())));
                        break;

                    // PROVIDER_NO_FILL
                    case 509:
                    // Java matches case labels regardless of order, so 509, 524 and 526 reach this
                    // group even though it follows default.
                    case 524:
                    case 526:
                        type = AdapterLoadError.Type.PROVIDER_NO_FILL;
                        message = "onInterstitialAdLoadFailed. IronSourceError (%d) %s";

                        onAdFailedToLoad(new AdapterLoadError(type,  String.format(Locale.US, message, ironSourceError.getErrorCode(), ironSourceError.getErrorMessage())));
                        break;
                }
            }
        });
    }

    @Override
    public void onInterstitialAdOpened() {
        // Should implement onDisplayed in onInterstitialAdShowSucceeded()
    }

    @Override
    public void onInterstitialAdClosed() {
        // Cleared at once on the calling thread, before the post, so a new load is no longer
        // blocked.
        isShowing = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Interstitials report completion and close together, since this adapter gets no
                // separate end event for them.
                onAdCompleted();
                onAdClosed();
            }
        });
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onAdDisplayed();
            }
        });
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        isShowing = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                onAdFailedToDisplay();
            }
        });
    }

    @Override
    public void onInterstitialAdClicked() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onAdClicked();
            }
        });
    }

    @Override
    public void onRewardedVideoAdOpened() {
        // Should implement onDisplayed in onRewardedVideoAdStarted()
    }

    @Override
    public void onRewardedVideoAdClosed() {
        isShowing = false;

        // The shown video is used up; wait for a new availability change
        cachedIsRewardedVideoAvailable = false;
        // No completion is posted here; for rewarded video it comes from onRewardedVideoAdEnded.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onAdClosed();
            }
        });
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        // The cache follows both true and false changes, but only true posts onAdLoaded. That call
        // can happen even with no loadAd pending.
        cachedIsRewardedVideoAvailable = available;
        if (available) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onAdLoaded();
                }
            });
        }

    }

    @Override
    public void onRewardedVideoAdStarted() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                onAdDisplayed();
            }
        });
    }

    @Override
    public void onRewardedVideoAdEnded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Signals that playback ended; the reward arrives separately through
                // onRewardedVideoAdRewarded.
                onAdCompleted();
            }
        });
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The placement argument is ignored; only completion of the reward is reported.
                onRewardedVideoCompleted();
            }
        });
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        // Clearing the flag lets loads resume after a failed show.
        isShowing = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                onAdFailedToDisplay();
            }
        });
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onAdClicked();
            }
        });
    }
}
