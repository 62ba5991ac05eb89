/*
 * Runs at most one ad display at a time. displayAd rejects disabled zones and frequency-capped
 * zones, then takes the first available adapter in the zone's waterfall from AdAdapterCollection.
 * It builds a display request from the caller's options and starts it on the activity. Rejections
 * before a request exists go straight to the listener as outcomes. The handler passes itself to
 * the request factory, and onAdDisplayFinished clears the current request so the next displayAd
 * can proceed, while a request older than one minute is treated as dead and aborted.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ISessionTimestampProvider;
import com.peltabex.mediation.util.TimestampProvider;

import java.util.HashMap;

public class AdDisplayHandler {
    private static final String TAG = "AdDisplayHandler";

    /**
     * One minute in milliseconds; a current request whose start time is at least this far back no
     * longer blocks a new display.
     */
    public static final long DISPLAY_REQUEST_CONSIDERED_DEAD_MS = 60 * 1000;

    // Default Button Texts
    public static final String DEFAULT_PREROLL_ACCEPT = "Yes please!";
    public static final String DEFAULT_PREROLL_REJECT = "No thanks";
    public static final String DEFAULT_POSTROLL_CONTINUE = "Continue";

    @NonNull
    private final Activity mActivity;

    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;

    @NonNull
    private final AdDisplayRequest.Factory mAdDisplayRequestFactory;

    @NonNull
    private final TimestampProvider mTimestampProvider;

    @NonNull
    private final FrequencyCapper mFrequencyCapper;

    /**
     * The in-flight request, set when displayAd creates one and cleared by onAdDisplayFinished.
     */
    @Nullable
    private AdDisplayRequest mCurrentDisplay;

    @Nullable
    private Listener mListener;

    @NonNull
    private final ISessionTimestampProvider mSessionTimestampProvider;


    public interface Listener {
        void onAdDisplayFinished(@NonNull AdZone adZone, @NonNull AdDisplayOutcome adDisplayOutcome);
        void reportUrlToOpen(@NonNull String url);
        void onAdDidDisplay(int adapterID, int mediaType);
    }


    public AdDisplayHandler(@NonNull Activity activity,
                            @NonNull AdAdapterCollection adAdapterCollection,
                            @NonNull AdDisplayRequest.Factory adDisplayRequestFactory,
                            @NonNull TimestampProvider timestampProvider,
                            @NonNull ISessionTimestampProvider sessionTimestampProvider) {
        // Supplies a fresh FrequencyCapper, so frequency counts start empty for each handler.
        this(activity, adAdapterCollection,
                adDisplayRequestFactory, timestampProvider,
                sessionTimestampProvider, new FrequencyCapper());
    }

    public AdDisplayHandler(@NonNull Activity activity,
                            @NonNull AdAdapterCollection adAdapterCollection,
                            @NonNull AdDisplayRequest.Factory adDisplayRequestFactory,
                            @NonNull TimestampProvider timestampProvider,
                            @NonNull ISessionTimestampProvider sessionTimestampProvider,
                            @NonNull FrequencyCapper frequencyCapper) {
        mActivity = activity;
        mAdAdapterCollection = adAdapterCollection;
        mAdDisplayRequestFactory = adDisplayRequestFactory;
        mTimestampProvider = timestampProvider;
        mFrequencyCapper = frequencyCapper;
        mSessionTimestampProvider = sessionTimestampProvider;
    }

    public boolean isCurentlyDisplaying() {
        return isCurrentDisplayValid();
    }

    /**
     * Example: a request started at 10,000 ms counts as active while the clock reads below 70,000
     * ms.
     */
    private boolean isCurrentDisplayValid() {
        return mCurrentDisplay != null
                && mTimestampProvider.get() < mCurrentDisplay.getStartTime() + DISPLAY_REQUEST_CONSIDERED_DEAD_MS;
    }

    public void displayAd(@NonNull AdZone adZone, @Nullable HashMap<String, String> options) {
        if (mCurrentDisplay != null) {
            if (isCurrentDisplayValid()) {
                FuseLog.public_w("AdDisplayHandler", "Tried to display an ad while another display request is active, ignoring");
                return;
            } else {
                FuseLog.public_w(TAG, "Tried to display an ad while another display request is active. However the request is older than " + DISPLAY_REQUEST_CONSIDERED_DEAD_MS + " ms.\n" +
                        "This could be caused by a singleTask activity in your app or incorrect SDK integration.\n" +
                        "Proceeding with showing a new ad.");
                // The aborted request stays in the field until this call creates a replacement; if
                // a check below rejects the display, it is not replaced.
                mCurrentDisplay.abort();
            }
        }

        // Each early rejection yields an outcome with a single event at time 0 and its own error,
        // and it is dropped silently when no listener is set.
        if (!adZone.getEnabled()) {
            FuseLog.i(TAG, "Ad display failed due to zone being disabled");
            if (mListener != null) {
                AdDisplayOutcome adDisplayOutcome = new AdDisplayOutcome(mTimestampProvider.get(), mSessionTimestampProvider.getSessionTimestampMS(),
                        new AdDisplayOutcome.Event(0, "ad_failed_to_display", AdDisplayError.ZoneDisabled));
                mListener.onAdDisplayFinished(adZone, adDisplayOutcome);
            }
        } else if (!mFrequencyCapper.shouldDisplayBasedOnFrequency(adZone)) {
            FuseLog.i(TAG, "Ad display blocked due to frequency cap");
            if (mListener != null) {
                AdDisplayOutcome adDisplayOutcome = new AdDisplayOutcome(mTimestampProvider.get(), mSessionTimestampProvider.getSessionTimestampMS(),
                        new AdDisplayOutcome.Event(0, "ad_failed_to_display", AdDisplayError.FrequencyCapped));
                mListener.onAdDisplayFinished(adZone, adDisplayOutcome);
            }
        } else {
            AdAdapter topAdapter = mAdAdapterCollection.getTopAvailableAdapterForZone(adZone);
            if (topAdapter == null) {
                if (mListener != null) {
                    AdDisplayOutcome adDisplayOutcome = new AdDisplayOutcome(mTimestampProvider.get(), mSessionTimestampProvider.getSessionTimestampMS(),
                            new AdDisplayOutcome.Event(0, "ad_failed_to_display", AdDisplayError.ZoneNotLoaded));
                    mListener.onAdDisplayFinished(adZone, adDisplayOutcome);
                }
            } else {
                boolean shouldShowPreRoll = true;
                boolean shouldShowPostRoll = true;
                String preRollYesButtonText = null;
                String preRollNoButtonText = null;
                String postRollContinueButtonText = null;
                boolean displayHyperlinksInApp = false;
                boolean handleMRaidClicks = false;

                // Boolean.parseBoolean accepts only "true" in any case, so URL handling and in-app
                // clickthrough default to off. Pre-roll and post-roll stay on unless their key
                // holds some value other than "true".
                if (options != null) {
                    String shouldHandleUrls = options.get("FuseSDKOption_HandleAdURLs");
                    handleMRaidClicks = Boolean.parseBoolean(shouldHandleUrls);

                    preRollYesButtonText = options.get("FuseRewardedOptionKey_PreRollYesButtonText");
                    preRollNoButtonText = options.get("FuseRewardedOptionKey_PreRollNoButtonText");
                    postRollContinueButtonText = options.get("FuseRewardedOptionKey_PostRollContinueButtonText");

                    String showPreRoll = options.get("FuseRewardedAdOptionKey_ShowPreRoll");
                    if (showPreRoll == null || showPreRoll.equalsIgnoreCase("true")) {
                        shouldShowPreRoll = true;
                    } else {
                        shouldShowPreRoll = false;
                    }

                    String showPostRoll = options.get("FuseRewardedAdOptionKey_ShowPostRoll");
                    if (showPostRoll == null || showPostRoll.equalsIgnoreCase("true")) {
                        shouldShowPostRoll = true;
                    } else {
                        shouldShowPostRoll = false;
                    }

                    displayHyperlinksInApp = Boolean.parseBoolean(options.get("FuseSDKOption_ShowClickthroughInApp"));
                }

                // Only missing keys fall back to the defaults; an empty string supplied by the
                // caller is kept as the button text.
                if (preRollYesButtonText == null) {
                    preRollYesButtonText = DEFAULT_PREROLL_ACCEPT;
                }
                if (preRollNoButtonText == null) {
                    preRollNoButtonText = DEFAULT_PREROLL_REJECT;
                }
                if (postRollContinueButtonText == null) {
                    postRollContinueButtonText = DEFAULT_POSTROLL_CONTINUE;
                }

                boolean isRewarded = topAdapter.isRewarded();
                // Pre-roll and post-roll messages are shown only for rewarded adapters, whatever
                // the options say.
                boolean showPreRollMessage = isRewarded && shouldShowPreRoll;
                boolean showPostRollMessage = isRewarded && shouldShowPostRoll;
                Integer backgroundColor = null;
                if (options != null) {
                    try {
                        // Integer.parseInt(null) also throws NumberFormatException, so a missing
                        // key keeps backgroundColor null. A value must be a decimal integer, and a
                        // form like "#FF0000" fails the same way.
                        String backgroundColorString = options.get("FuseSDKOption_ContainerBackgroundColor");
                        backgroundColor = Integer.parseInt(backgroundColorString);
                    } catch (NumberFormatException e) {
                        // missing or malformed color, keep the default
                    }
                }

                // The request receives this handler as its callback target for display, URL and
                // finish events.
                mCurrentDisplay = mAdDisplayRequestFactory.create(topAdapter, adZone, showPreRollMessage,
                        preRollYesButtonText, preRollNoButtonText, showPostRollMessage, postRollContinueButtonText,
                        handleMRaidClicks, backgroundColor, displayHyperlinksInApp, this);
                mCurrentDisplay.display(mActivity, mTimestampProvider.get(), mSessionTimestampProvider.getSessionTimestampMS());
            }
        }
    }

    public void onAdDisplayFinished(@NonNull AdDisplayRequest adDisplayRequest, @NonNull AdDisplayOutcome adDisplayOutcome) {
        // Clears the current request for whichever request finishes, without comparing it with
        // mCurrentDisplay.
        mCurrentDisplay = null;

        if (mListener != null) {
            mListener.onAdDisplayFinished(adDisplayRequest.getAdZone(), adDisplayOutcome);
        }
    }

    public void setListener(@NonNull Listener listener) {
        mListener = listener;
    }

    public void reportUrlToOpen(@NonNull String url) {
        if (mListener != null) {
            mListener.reportUrlToOpen(url);
        }
    }

    public void onAdDidDisplay(@NonNull AdDisplayRequest adDisplayRequest, int adapterID, int mediaType) {
        // Forwards only for the current request, so a late callback from an aborted or replaced
        // request is dropped.
        if (adDisplayRequest == mCurrentDisplay && mListener != null) {
            mListener.onAdDidDisplay(adapterID, mediaType);
        }
    }


    /**
     * Counts display attempts per zone name and allows one in every `frequency` attempts.
     */
    public static class FrequencyCapper {
        @NonNull
        final HashMap<String, Integer> mFrequencyCounters;

        public FrequencyCapper() {
            mFrequencyCounters = new HashMap<>();
        }

        /**
         * Example with frequency 3: the first call stores 3 (3 % 3 == 0, display), then 4 and 5
         * are blocked and 6 displays. Frequency 1 always displays.
         */
        boolean shouldDisplayBasedOnFrequency(@NonNull AdZone adZone) {
            Integer counter = mFrequencyCounters.get(adZone.name);

            if (counter == null) {
                counter = adZone.frequency;
            } else {
                counter = counter + 1;
            }

            // Counts are keyed by zone name and kept for the life of the capper, so zones sharing
            // a name share one count.
            mFrequencyCounters.put(adZone.name, counter);

            return (counter % adZone.frequency) == 0;
        }
    }

}
