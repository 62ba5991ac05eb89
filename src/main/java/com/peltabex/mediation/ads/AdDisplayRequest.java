package com.peltabex.mediation.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.vast.activity.InAppBrowserActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Displays a given ad adapter for an ad zone and calls the given {@link AdDisplayHandler} on behalf of the request.
 * <p/>
 * Use {@link Factory#create(AdAdapter, AdZone, boolean, String, String, boolean, String, boolean, Integer, boolean,
 * AdDisplayHandler)} to create a display request and {@link #display(Activity, long, long)} to start displaying
 * the request.
 */
public class AdDisplayRequest implements AdAdapter.DisplayListener {

    /**
     * Set by display and read elsewhere by the container; it is never cleared here, so it keeps
     * pointing at the last request that started.
     */
    public static AdDisplayRequest activeAdDisplayRequest = null;

    /**
     * Fires a GET in the background and ignores both the response and any IOException.
     */
    public static class SimpleUrlPoker {
        /**
         * Sends a {@code GET} to the given URL with the idea of pinging that server directly WITHOUT caring about exceptions.
         *
         * @param urlToPoke Any valid {@code String} representation of a URL (untouched)
         */
        public void pokeUrl(@NonNull final String urlToPoke) {
            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void[] params) {
                    // Poke the passed in URL without reporting on errors
                    try {
                        final URL url = new URL(urlToPoke);
                        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setAllowUserInteraction(false);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestMethod("GET");
                        // Only the connect timeout is set, so reading the response code has no
                        // explicit timeout.
                        conn.setConnectTimeout(15 * 1000);
                        conn.connect();
                        // Reading the response code makes the request actually go out and complete
                        // before disconnecting.
                        conn.getResponseCode();
                        conn.disconnect();
                    } catch (final IOException e) {
                    }
                    return null;
                }
            };

            task.execute();
        }
    }

    public static class Factory {

        @NonNull
        private final PrerollFactory mPrerollFactory;

        @NonNull
        private final PostRollFactory mPostrollFactory;

        public Factory(final @NonNull PrerollFactory prerollFactory, final @NonNull PostRollFactory postRollFactory) {
            mPrerollFactory = prerollFactory;
            mPostrollFactory = postRollFactory;
        }

        /**
         * Creates a new request
         *
         * @param adapter                     The {@link AdAdapter} that will be displayed if the user accepts the Ad
         * @param zone                        The {@link AdZone} that was requested
         * @param showPreroll                 Indicates if the user should be asked if they want to watch an Ad
         * @param prerollAcceptMessage        The message indicating accepting will trigger an Ad view
         * @param prerollRejectMessage        The message indicating rejecting will not trigger an Ad view
         * @param showPostroll                Indicates if a Postroll should be shown
         * @param postrollContinueMessage     The message displayed on the postroll's continue button
         * @param manuallyHandleMRaidURLClick Indicates if MRaid URL clicks should result in a callback rather than
         *                                    automatically opening the {@link ContainerActivity}'s browser
         * @param containerBackgroundColor    The background color wrapping around the Ad in the Container
         * @param showClickthroughInApp       Should clickthroughs be opened in an in-app browser or in an external app
         * @param handler                     The handler to delegate to
         * @return An ad display request that will display the request in an {@link Activity}
         * @see #display(Activity, long, long)
         */
        @NonNull
        public AdDisplayRequest create(@NonNull final AdAdapter adapter, @NonNull final AdZone zone, final boolean showPreroll,
                                       @NonNull final String prerollAcceptMessage, @NonNull final String prerollRejectMessage,
                                       final boolean showPostroll, @NonNull final String postrollContinueMessage,
                                       final boolean manuallyHandleMRaidURLClick, @Nullable final Integer containerBackgroundColor, final boolean showClickthroughInApp,
                                       @NonNull final AdDisplayHandler handler) {

            // The preroll and postroll are built only when asked for; a null stage is skipped at
            // display time.
            final Preroll preroll = showPreroll ? mPrerollFactory.create(zone.rewardedObject, prerollAcceptMessage, prerollRejectMessage) : null;
            final Postroll postroll = showPostroll ? mPostrollFactory.create(zone.rewardedObject, postrollContinueMessage) : null;
            return new AdDisplayRequest(adapter, zone, new DurationTimer(), preroll, postroll, manuallyHandleMRaidURLClick, containerBackgroundColor, showClickthroughInApp,
                    new SimpleUrlPoker(), new ArrayList<AdDisplayOutcome.Event>(), handler);
        }
    }

    private boolean started = false;
    private boolean shouldShowPostroll = false;
    public static final String DISPLAY_REQUEST_STARTED = "started";
    public static final String ADAPTER_DISPLAY_REQUESTED = "adapter_display_requested";
    public static final String AD_DISPLAYED = "ad_displayed";
    public static final String AD_FAILED_TO_DISPLAY = "ad_failed_to_display";
    public static final String AD_SKIPPED = "ad_skipped";
    public static final String AD_CLICKED = "ad_clicked";
    public static final String AD_COMPLETED = "ad_completed";
    public static final String AD_CLOSED = "ad_closed";
    public static final String POSTROLL_SHOWN = "postroll_shown";
    public static final String POSTROLL_CLOSED = "postroll_closed";
    public static final String PREROLL_SHOWN = "preroll_shown";
    public static final String PREROLL_REJECTED = "preroll_rejected";
    public static final String PREROLL_ACCEPTED = "preroll_accepted";
    public static final String VAST_ERROR = "vast_error";
    public static final String VAST_SKIP = "vast_skip";
    public static final String VAST_REPLAY = "vast_replay";
    public static final String VAST_PROGRESS = "vast_progress";
    public static final String CONTAINER_STARTED = "container_started";
    public static final String OFFER_DISPLAYED = "offer_displayed";
    public static final String OFFER_ACCEPTED = "offer_accepted";
    public static final String OFFER_REJECTED = "offer_rejected";
    public static final String REWARD_EARNED = "reward_earned";
    public static final String AD_ABORTED = "ad_aborted";
    /**
     * startTime and sessionStartTime stay 0 until display runs, and finish passes them on
     * unchanged.
     */
    private long startTime;
    private long sessionStartTime;
    @NonNull
    private final DurationTimer mDurationTimer;
    @NonNull
    private final AdAdapter mAdAdapter;
    @NonNull
    private final AdZone mAdZone;
    @NonNull
    private final Date mRequestStartTime;
    @NonNull
    private final AdDisplayHandler mHandler;
    @NonNull
    private final ArrayList<AdDisplayOutcome.Event> mEvents;
    @Nullable
    private final Preroll mPreroll;
    @Nullable
    private final Postroll mPostroll;
    @NonNull
    private final SimpleUrlPoker mUrlPoker;
    @Nullable
    private final Integer mContainerBackgroundColor;
    @Nullable
    Offer mOffer;

    private final boolean mManuallyHandleMRaidClicks;
    private final boolean mShowClickthroughInApp;

    @NonNull
    private WeakReference<ContainerActivity> mContainerActivity = new WeakReference<>(null);

    private boolean isFinished;

    /**
     * The events list is kept by reference and later handed to the outcome, so events logged after
     * finish still appear in that outcome.
     */
    public AdDisplayRequest(@NonNull final AdAdapter adapter, @NonNull final AdZone adZone, @NonNull final DurationTimer durationTimer,
                            @Nullable final Preroll preroll, @Nullable final Postroll postroll, final boolean manuallyHandleMRaidClicks,
                            @Nullable final Integer containerBackgroundColor, final boolean showClickthroughInApp,
                            @NonNull final SimpleUrlPoker urlPoker, @NonNull final ArrayList<AdDisplayOutcome.Event> events, @NonNull final AdDisplayHandler handler) {
        mAdAdapter = adapter;
        mAdZone = adZone;
        mDurationTimer = durationTimer;
        mRequestStartTime = new Date();
        mHandler = handler;
        mPreroll = preroll;
        mPostroll = postroll;
        mEvents = events;
        mOffer = null;
        mManuallyHandleMRaidClicks = manuallyHandleMRaidClicks;
        mUrlPoker = urlPoker;
        mShowClickthroughInApp = showClickthroughInApp;
        isFinished = false;
        mContainerBackgroundColor = containerBackgroundColor;
    }

    /**
     * @return The {@link AdZone} of this request. This method will never return {@code null}
     */
    @NonNull
    public AdZone getAdZone() {
        return mAdZone;
    }

    /**
     * @return The number of milliseconds since this request was created
     */
    public long getRequestDurationInMS() {
        return (new Date()).getTime() - mRequestStartTime.getTime();
    }

    private void addEvent(@NonNull final String event) {
        // Every event is stamped with the duration timer's current value, so events logged before
        // display starts the timer get whatever the timer reports when not started.
        mEvents.add(new AdDisplayOutcome.Event(mDurationTimer.getCurrentDuration(), event, null, null));
    }

    private void addEvent(@NonNull final String event, @Nullable final Integer context) {
        mEvents.add(new AdDisplayOutcome.Event(mDurationTimer.getCurrentDuration(), event, null, context));
    }

    private void addEvent(@NonNull final String event, @Nullable final AdDisplayError error) {
        mEvents.add(new AdDisplayOutcome.Event(mDurationTimer.getCurrentDuration(), event, error, null));
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {

            final AdDisplayRequest that = (AdDisplayRequest) o;
            // The handler, adapter, zone and preroll/postroll determine equality
            if (mHandler.equals(that.mHandler) && mAdAdapter.equals(that.mAdAdapter) && mAdZone.equals(that.mAdZone)) {
                result = (mPreroll != null ? mPreroll.equals(that.mPreroll) : that.mPreroll == null);
                if (result) {
                    result = (mPostroll != null ? mPostroll.equals(that.mPostroll) : that.mPostroll == null);
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = mHandler.hashCode();
        result = 31 * result + mAdAdapter.hashCode();
        result = 31 * result + mAdZone.hashCode();
        result = 31 * result + (mPreroll != null ? mPreroll.hashCode() : 0);
        result = 31 * result + (mPostroll != null ? mPostroll.hashCode() : 0);
        return result;
    }

    /**
     * Starts the {@link ContainerActivity} with the given display chain. If the display chain includes a {@link
     * Preroll}, the preroll is shown first and is up to the user to decide on.
     *
     * @param activity          Activity to start the {@link ContainerActivity} with
     * @param currentTimestamp  The current timestamp in milliseconds. This parameter is tracked and used to find when
     *                          the Ad display request initiated
     * @param sessionStartTime  The session start time in milliseconds.
     */
    public void display(@NonNull final Activity activity, final long currentTimestamp, final long sessionStartTime) {
        // Configure the container
        if (!started) {
            startTime = currentTimestamp;
            this.sessionStartTime = sessionStartTime;
            started = true;

            // Start the duration timer
            mDurationTimer.start();

            addEvent(DISPLAY_REQUEST_STARTED);

            // Published before the container starts, so the new container can locate this request.
            AdDisplayRequest.activeAdDisplayRequest = this;

            final Intent intent = new Intent(activity, ContainerActivity.class);

            if (mContainerBackgroundColor != null) {
                intent.putExtra("background_color", mContainerBackgroundColor);
            }
            // Request code 0; the container is expected to call back through
            // onContainerActivityResumed.
            activity.startActivityForResult(intent, 0);
        }
    }

    boolean displayPreroll(final Activity activity) {
        boolean result = false;
        if (mPreroll != null) {
            addEvent(PREROLL_SHOWN);
            mPreroll.display(activity, this);
            result = true;
        }
        return result;
    }

    void displayAdapter(@NonNull final Activity activity) {
        addEvent(ADAPTER_DISPLAY_REQUESTED);
        mAdAdapter.display(mAdZone, activity, this);
    }

    /**
     * Called when the preroll is closed
     *
     * @param prerollAccepted Flag indicating if the user accepted the preroll message. {@code true} triggers Ad display,
     *                        {@code false} finishes the request.
     */
    public void onPrerollClosed(final boolean prerollAccepted) {
        final ContainerActivity container = mContainerActivity.get();
        // With no live container, a preroll decision is dropped and nothing is logged.
        if (container != null) {
            if (prerollAccepted) {
                addEvent(PREROLL_ACCEPTED);
                displayAdapter(container);
            } else {
                addEvent(PREROLL_REJECTED);
                finish();
            }
        }
    }

    /**
     * Called when the postroll is closed
     */
    public void onPostrollClosed() {
        addEvent(POSTROLL_CLOSED);
        finish();
    }

    private void finish() {
        // Guards against more than one callback, since failure, close, abort and container destroy
        // can each reach here.
        if (!isFinished) {
            isFinished = true;
            final AdDisplayOutcome outcome = new AdDisplayOutcome(startTime, sessionStartTime, mOffer, mAdAdapter, mEvents);
            mHandler.onAdDisplayFinished(this, outcome);
            // The handler is told first, then the adapter is resumed, and only then is the
            // container closed.
            mAdAdapter.resumedAfterAdDisplay();
            final Activity container = mContainerActivity.get();
            if (container != null) {
                container.finish();
            }
        }
    }

    public void abort() {
        addEvent(AD_ABORTED);
        finish();
    }

    @Override
    public void onAdDisplayed(final AdAdapter adapter) {
        addEvent(AD_DISPLAYED);
        mHandler.onAdDidDisplay(this, adapter.getNetworkID(), adapter.getMediaType());

    }

    @Override
    public void onAdFailedToDisplay(final AdAdapter adapter, final AdDisplayError error) {
        addEvent(AD_FAILED_TO_DISPLAY, error);
        finish();
    }

    @Override
    public void onAdSkipped(final AdAdapter adapter) {
        addEvent(AD_SKIPPED);
    }

    @Override
    public void onAdClicked(final AdAdapter adapter) {
        addEvent(AD_CLICKED);
    }

    @Override
    public void onAdCompleted(final AdAdapter adapter) {
        addEvent(AD_COMPLETED);
    }

    @Override
    public void onRewardedVideoCompleted(final AdAdapter adapter) {
        shouldShowPostroll = true;
        addEvent(REWARD_EARNED);
    }

    @Override
    public void onAdClosed(final AdAdapter adapter) {
        addEvent(AD_CLOSED);
        final ContainerActivity container = mContainerActivity.get();
        if (container != null) {
            // The postroll shows only when one exists, a rewarded completion was seen, and the
            // container is still usable; otherwise the request finishes right away.
            boolean shouldFinishWithoutPostroll = (mPostroll == null || !shouldShowPostroll || container.isFinishing());
            // isDestroyed() is only available from API 17
            if (Build.VERSION.SDK_INT >= 17) {
                shouldFinishWithoutPostroll = shouldFinishWithoutPostroll || container.isDestroyed();
            }

            // mPostroll cannot be null here, because a null postroll sets
            // shouldFinishWithoutPostroll.
            if (!shouldFinishWithoutPostroll) {
                addEvent(POSTROLL_SHOWN);
                mPostroll.display(container, this);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onVastError(final AdAdapter adAdapter, final int error) {
        addEvent(VAST_ERROR, error);
    }

    @Override
    public void onVastReplay(final AdAdapter adAdapter) {
        addEvent(VAST_REPLAY);
    }

    @Override
    public void onVastSkip(final AdAdapter adAdapter) {
        addEvent(VAST_SKIP);
    }

    @Override
    public void onVastProgress(final AdAdapter adAdapter, final int contextMSTimestamp) {
        addEvent(VAST_PROGRESS, contextMSTimestamp);
    }

    @Override
    public void onOfferDisplayed(final Offer offer) {
        mOffer = offer;
        addEvent(OFFER_DISPLAYED);
    }

    @Override
    public void onOfferAccepted() {
        addEvent(OFFER_ACCEPTED);
    }

    @Override
    public void onOfferRejected() {
        addEvent(OFFER_REJECTED);
    }

    @Override
    public boolean openClickthrough(@NonNull final Uri url) {
        boolean result = false;

        final ContainerActivity container = mContainerActivity.get();
        if (container != null) {
            if (mShowClickthroughInApp) {
                final Intent intent = new Intent(container, InAppBrowserActivity.class);
                intent.putExtra("display_url", url.toString());
                container.startActivity(intent);
                result = true;
            } else {
                final Intent intent = new Intent(Intent.ACTION_VIEW, url);
                // Only activities that startActivity can reach count; when nothing can handle the
                // URL, no activity starts and false is returned.
                final ResolveInfo resolveInfo = container.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null) {
                    container.startActivity(intent);
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public void onOpenMRaidUrl(@NonNull final String url) {
        // Unless manual handling was requested, the container opens the URL; otherwise only the
        // handler is told.
        if (!mManuallyHandleMRaidClicks) {
            final ContainerActivity container = mContainerActivity.get();
            if (container != null) {
                container.openUrl(url);
            }
        } else {
            mHandler.reportUrlToOpen(url);
        }
    }

    @Override
    public void sendRequestToBeacon(@NonNull final String beaconUrl) {
        mUrlPoker.pokeUrl(beaconUrl);
    }

    /**
     * Provide the request a reference to the container activity it is hosted in.
     */
    public void onContainerActivityResumed(@NonNull final ContainerActivity containerActivity) {
        // Only start the display chain for a new container instance
        if (!containerActivity.equals(mContainerActivity.get())) {
            mContainerActivity = new WeakReference<>(containerActivity);
            addEvent(CONTAINER_STARTED);

            if (!displayPreroll(containerActivity)) {
                // There is no preroll so we go straight to the adapter
                displayAdapter(containerActivity);
            }
        }
    }

    /**
     * Called by the containerActivity when {@link Activity#onDestroy()} is called
     */
    public void onContainerDestroyed() {
        // A preroll left without any answer is logged as rejected, which makes didShowAd false.
        if (hasEvent(AdDisplayRequest.PREROLL_SHOWN) &&
                !(hasEvent(AdDisplayRequest.PREROLL_ACCEPTED) || hasEvent(AdDisplayRequest.PREROLL_REJECTED))) {
            // The preroll was shown but no choice was made, so treat it as rejected.
            addEvent(AdDisplayRequest.PREROLL_REJECTED);
            finish();
        } else if (!isFinished) {
            // The container went away before the ad finished, so treat it as skipped and closed.
            addEvent(AdDisplayRequest.AD_SKIPPED);
            addEvent(AdDisplayRequest.AD_CLOSED);
            finish();
        }
    }

    private boolean hasEvent(final String eventName) {
        for (final AdDisplayOutcome.Event event : mEvents) {
            if (event.event.equals(eventName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The timestamp (in ms) passed to {@link #display(Activity, long, long)} when the request was started
     */
    public long getStartTime() {
        return startTime;
    }

}
