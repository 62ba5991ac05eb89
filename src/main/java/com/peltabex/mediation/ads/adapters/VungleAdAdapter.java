/*
 * Wraps the Vungle SDK as a NetworkWrapper. init starts the SDK at most once while a start is
 * pending or done, loadAd fetches one placement's ad, and displayAd plays it. SDK callbacks are
 * posted to the main thread and turned into the base class's events. init must run first: it
 * creates the main-thread Handler that every callback posts to, and loadAd fails while Vungle is
 * not initialized. The static flags pluginAvailable and waitingForInit are shared by all
 * instances, while placementId is set by loadAd and read later by displayAd and isAdAvailable.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.Arrays;
import java.util.HashMap;

public class VungleAdAdapter extends NetworkWrapper {

    public static final String name = "Vungle";
    /**
     * Set by the class-load probe below, and cleared in init when Vungle.init throws a Throwable
     * that is not an Exception; while it is false, the public methods return early, report no SDK
     * version or report no ad.
     */
    public static boolean pluginAvailable;
    static {
        // Class.forName succeeds only when the Vungle SDK is on the classpath, so the adapter can
        // be present in builds without it.
        try {
            Class.forName("com.vungle.warren.Vungle");
            pluginAvailable = true;
        } catch (ClassNotFoundException cnfe) {
            pluginAvailable = false;
        }
    }

    /**
     * Static because the SDK is process-wide; it is true from a started Vungle.init until its
     * callback, so another adapter instance does not start init a second time.
     */
    private static boolean waitingForInit = false;
    private GdprState currentGdprState;
    /**
     * Holds the single placement of the last loadAd call, not the comma-separated list that init
     * reads.
     */
    private String placementId;
    private boolean isRewarded;
    private Handler mainThread;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        return pluginAvailable ? "6.2.5" : null;
    }

    @Override
    public void init(@NonNull final Activity activity, @NonNull HashMap<String, String> params, @NonNull final GdprState gdprState) {
        if (!pluginAvailable) {
            return;
        }

        // Pull the Vungle params and see if we have them
        mainThread = new Handler(Looper.getMainLooper());
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
        // a missing key means not rewarded.
        String strIsRewarded = params.get("isRewarded");
        isRewarded = Boolean.parseBoolean(strIsRewarded);
        currentGdprState = gdprState;
        final String applicationId = params.get("vungle_id");
        // This local shadows the placementId field and holds every placement for init, separated
        // by commas.
        final String placementId = params.get("vungle_placements");
        // Both keys are reported on failure, even when one of them is null, so the report shows
        // which value was missing.
        final HashMap<String, String> initKeys = new HashMap<>();
        initKeys.put("vungle_id", applicationId);
        initKeys.put("vungle_placements", placementId);
        if (applicationId == null || placementId == null || placementId.length() == 0) {
            onAdInitFailed(initKeys, null);
            return;
        }

        // Initialize Vungle and run the callback below when completed
        final InitCallback initCallback = new InitCallback() {
            @Override
            public void onSuccess() {
                // Consent updates are skipped while the SDK is not initialized, so the latest GDPR
                // state is applied again once init succeeds.
                waitingForInit = false;
                onGdprStateChanged(currentGdprState);
            }

            @Override
            public void onError(Throwable throwable) {
                logError("Exception thrown while trying to initialize Vungle.", throwable);
                onAdInitFailed(initKeys, throwable);
                waitingForInit = false;
            }

            @Override
            public void onAutoCacheAdAvailable(String placementReferenceId) {}
        };
        // Locks on the class because the flag is static; when init is already pending or done,
        // this call does nothing and gets no callback of its own.
        synchronized (VungleAdAdapter.class) {
            if (!waitingForInit && !Vungle.isInitialized()) {
                try {
                    // For example, "a,b" becomes the list ["a", "b"].
                    final String[] placements = placementId.split(",");
                    Vungle.init(Arrays.asList(placements), applicationId, activity.getApplicationContext(), initCallback);
                    waitingForInit = true;
                } catch (final Exception e) {
                    logError("Exception thrown while trying to initialize Vungle.", e);
                    onAdInitFailed(initKeys, e);
                } catch (final Throwable t) {
                    pluginAvailable = false;
                    logError("Critical error while trying to initialize Vungle. Disabling VungleAdAdapter.", t);
                    onAdInitFailed(initKeys, t);
                }
            }
        }
    }

    @Override
    public synchronized void onGdprStateChanged(@NonNull GdprState gdprState) {
        currentGdprState = gdprState;
        if (Vungle.isInitialized()) {
            if (gdprState == GdprState.GDPR_CONSENT_GIVEN) {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN);
            } else if (gdprState == GdprState.GDPR_CONSENT_WITHDRAWN) {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT);
            }
        }
    }

    @Override
    public void loadAd(@NonNull final Activity activity, @NonNull HashMap<String, String> params) {
        if (!pluginAvailable) {
            return;
        }

        // Fail the load if Vungle hasn't been initialized yet
        if (!Vungle.isInitialized()) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "VungleAdAdapter.loadAd() adapter not initialized"));
            return;
        }
        // A load uses one placement under the singular key, unlike the plural key read by init.
        placementId = params.get("vungle_placement");
        if (placementId == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS, "VungleAdAdapter.loadAd() vungle_placement not found"));
            return;
        }

        // If Vungle is already cached for the placement just mark it as loaded
        if (Vungle.canPlayAd(placementId)) {
            onAdLoaded();
            return;
        }

        // Otherwise Vungle needs to be told to load the ad
        Vungle.loadAd(placementId, vungleLoadAdCallback);
    }

    /**
     * Both results are posted to mainThread so the base class events run on the main thread,
     * whichever thread the SDK calls from.
     */
    private final LoadAdCallback vungleLoadAdCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String placementReferenceId){
            mainThread.post(new Runnable() {
                public void run() {
                    onAdLoaded();
                }
            });
        }

        @Override
        public void onError(final String placementReferenceId, final Throwable throwable) {
            mainThread.post(new Runnable() {
                public void run() {
                    onAdFailedToLoad(vungleThrowableToError(placementReferenceId, throwable));
                }
            });
        }
    };

    @Override
    public void displayAd() {
        if (!pluginAvailable) {
            return;
        }

        // Make sure Vungle is ready, though we shouldn't be here if we didn't onAdsLoaded
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
            return;
        }

        // Plays muted and in immersive mode, with auto-rotate on and the back button not enabled
        // at once.
        final AdConfig config = new AdConfig();
        config.setAutoRotate(true);
        config.setBackButtonImmediatelyEnabled(false);
        config.setMuted(true);
        config.setImmersiveMode(true);
        Vungle.playAd(placementId, config, vunglePlayAdCallback);
    }

    private final PlayAdCallback vunglePlayAdCallback = new PlayAdCallback() {
        @Override
        public void onAdStart(String placementReferenceId) {
            mainThread.post(new Runnable() {
                public void run() {
                    onAdDisplayed();
                }
            });
        }

        @Override
        public void onAdEnd(String placementReferenceId, final boolean wasSuccessfulView, final boolean wasCallToActionClicked) {
            mainThread.post(new Runnable() {
                public void run() {
                    if (wasCallToActionClicked) {
                        onAdClicked();
                    }
                    if (wasSuccessfulView) {
                        onAdCompleted();
                        if (isRewarded) {
                            onRewardedVideoCompleted();
                        }
                    }
                    onAdClosed();
                }
            });
        }

        @Override
        public void onError(String placementReferenceId, Throwable throwable) {
            mainThread.post(new Runnable() {
                public void run() {
                    onAdFailedToDisplay();
                }
            });
            // The log line is written at once on the SDK's calling thread, before the posted
            // failure runs.
            log("Vungle display failed " + throwable.getMessage());
        }
    };

    @Override
    public boolean isAdAvailable() {
        boolean isAvailable = false;
        if (pluginAvailable) {
            // True only when the SDK is initialized, loadAd has set a placement, and the SDK can
            // play an ad for that placement.
            isAvailable = Vungle.isInitialized();
            isAvailable &= placementId != null && Vungle.canPlayAd(placementId);
        }
        return isAvailable;
    }

    /**
     * Throws the given Throwable again so that the catch clauses sort it by type.
     * IllegalArgumentException means bad parameters, VungleException is mapped by its code, and
     * anything else becomes an adapter error with its message. A null argument makes the throw
     * raise NullPointerException, which the last clause catches.
     */
    private AdapterLoadError vungleThrowableToError(String placementId, Throwable exception) {
        AdapterLoadError loadError;
        try {
            throw exception;
        } catch (IllegalArgumentException e) {
            loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS, "VungleAdAdapter IllegalArgumentException returned for placement " + placementId + ", error: " + e.getMessage());
        } catch (VungleException e) {
            // Code 1 becomes PROVIDER_NO_FILL and code 4 becomes PROVIDER_AD_EXPIRED; codes with
            // no case fall to the default adapter error.
            switch (e.getExceptionCode()) {
                case 0:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS, "VungleAdAdapter Invalid placement " + placementId);
                    break;
                case 1:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, "VungleAdAdapter No fill for placement " + placementId);
                    break;
                case 2:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "VungleAdAdapter Unknown Vungle error for placement " + placementId);
                    break;
                case 3:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "VungleAdAdapter Vungle configuration error for placement " + placementId);
                    break;
                case 4:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_AD_EXPIRED, "VungleAdAdapter Vungle ad expired for placement " + placementId);
                    break;
                case 5:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "VungleAdAdapter Direct download error for placement " + placementId);
                    break;
                case 6:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS, "VungleAdAdapter Init error");
                    break;
                case 7:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS, "VungleAdAdapter Invalid application context");
                    break;
                case 8:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "VungleAdAdapter Vungle ongoing operation for " + placementId);
                    break;
                case 9:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INIT_ERROR, "VungleAdAdapter Vungle not initialized");
                    break;
                case 10:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "VungleAdAdapter Vungle unable to play placement " + placementId);
                    break;
                default:
                    loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "VungleAdAdapter Vungle unknown exception for placement " + placementId);
            }
        } catch (Throwable t) {
            loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "VungleAdAdapter unknown Throwable returned for placement " + placementId + ", error: " + t.getMessage());
        }
        return loadError;
    }
}
