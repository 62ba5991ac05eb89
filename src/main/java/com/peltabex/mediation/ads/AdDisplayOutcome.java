package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.Offer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Details what happened during an ad display request. This class also provides convenience methods for accessing
 * commonly used data.
 */
public class AdDisplayOutcome {
    /**
     * One timed entry in a display request's event log, holding the time since the request's
     * duration timer started, the event name, and an optional error or integer context.
     */
    public static class Event {
        public final float time;
        @NonNull
        public final String event;
        @Nullable
        public final AdDisplayError error;
        @Nullable
        public final Integer context;

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("Event{");
            sb.append("time=").append(time);
            sb.append(", event='").append(event).append('\'');
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (o != null && getClass() == o.getClass()) {

                final Event event1 = (Event) o;

                // Float.compare treats NaN as equal to itself and -0.0f as different from +0.0f,
                // which keeps equals consistent with hashCode.
                if (Float.compare(event1.time, time) != 0 || !event.equals(event1.event)) {
                    result = false;
                }
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Keeps both zeros hashing to 0; for -0.0f equals already returns false against +0.0f,
            // so this only costs a hash collision.
            int result = time != +0.0f ? Float.floatToIntBits(time) : 0;
            result = 31 * result + event.hashCode();
            return result;
        }

        public Event(final float time, @NonNull final String event) {
            this(time, event, null, null);
        }

        public Event(final float time, @NonNull final String event, @Nullable final AdDisplayError error) {
            this(time, event, error, null);
        }

        public Event(final float time, @NonNull final String event, @Nullable final AdDisplayError error, @Nullable Integer context) {
            this.time = time;
            this.event = event;
            this.error = error;
            this.context = context;
        }
    }

    @NonNull
    public final ArrayList<Event> events;
    @Nullable
    private final AdAdapter adAdapter;
    @Nullable
    private final Offer offer;
    private final long startTime;
    private final long sessionStartTime;

    /**
     * @param startTime The start timestamp in milliseconds
     * @param sessionStartTime The session start time in milliseconds.
     * @param events All known events occurring during this display request.
     */
    public AdDisplayOutcome(final long startTime, final long sessionStartTime, @NonNull final Event... events) {
        this(startTime, sessionStartTime, null, null, events);
    }

    /**
     * @param startTime The start timestamp in milliseconds
     * @param sessionStartTime The session start time in milliseconds.
     * @param offer An {@link Offer} from the caller, may be null.
     * @param adAdapter The Ad Adapter this request uses to display
     * @param events All known events occurring during this display request.
     */
    public AdDisplayOutcome(final long startTime, final long sessionStartTime, @Nullable final Offer offer, @Nullable final AdAdapter adAdapter, @NonNull final Event... events) {
        // Copies the varargs array into a fresh list, so the caller's array and this outcome do
        // not share storage.
        final ArrayList<Event> eventList = new ArrayList<>();
        Collections.addAll(eventList, events);
        this.events = eventList;
        this.adAdapter = adAdapter;
        this.offer = offer;
        this.startTime = startTime;
        this.sessionStartTime = sessionStartTime;
    }

    /**
     * Stores the given list itself without copying, so any later add by the caller, such as a
     * request logging events after finish, shows up in this outcome.
     */
    public AdDisplayOutcome(final long startTime, final long sessionStartTime, @Nullable final Offer offer, @Nullable final AdAdapter adAdapter, @NonNull final ArrayList<Event> events) {
        this.adAdapter = adAdapter;
        this.events = events;
        this.offer = offer;
        this.startTime = startTime;
        this.sessionStartTime = sessionStartTime;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {

            final AdDisplayOutcome that = (AdDisplayOutcome) o;

            if (!events.equals(that.events)) {
                result = false;
            }
            else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("AdDisplayOutcome{");
        sb.append("events=[");
        for (Event event : events) {
            sb.append("\t").append(event.toString()).append(",\n");
        }
        sb.append("]}");
        return sb.toString();
    }

    @Nullable
    private Event findEvent(@NonNull final String eventType) {
        return findEvent(eventType, 0);
    }

    @Nullable
    private Event findEvent(@NonNull final String eventType, final int index) {
        Event result = null;
        int count = 0;

        for (final Event event : events) {
            if (event.event.equals(eventType)) {
                if (count == index) {
                    result = event;
                    break;
                }
                count++;
            }
        }
        return result;
    }

    /**
     * @return The duration of when the first occurrence of this event happened after the display request started
     */
    @Nullable
    public Long getEventTimestamp(@NonNull final String eventType) {
        return getEventTimestamp(eventType, 0);
    }

    /**
     * @param index The Nth time the event occurred
     * @return The duration of when this event occurred after the display request started
     */
    @Nullable
    public Long getEventTimestamp(@NonNull final String eventType, final int index) {
        final Event event = findEvent(eventType, index);
        // The float time is truncated toward zero, not rounded, so 12.9 becomes 12.
        return event == null ? null : (long) event.time;
    }

    /**
     * @return The number of times the given {@code eventType} occurred during this request's local display chain
     */
    public int getEventCount(@NonNull final String eventType) {
        int count = 0;
        for (Event event : events) {
            if (event.event.equals(eventType)) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param index The instance of {@code eventType} that occurred
     * @return The context event for this event, if one is defined, otherwise {@code -1}
     */
    public int getEventContext(final String eventType, final int index) {
        final Event event = findEvent(eventType, index);
        // A missing event and an event with no context both give -1, so callers cannot tell the
        // two apart by this value.
        return (event == null || event.context == null) ? -1 : event.context;
    }

    private boolean hasEvent(@NonNull final String eventType) {
        return findEvent(eventType) != null;
    }

    @Override
    public int hashCode() {
        return events.hashCode();
    }

    /**
     * @return The outcome did not fail and the Ad was shown
     */
    public boolean didShowAd() {
        // A request with no events at all counts as shown, because only failure and preroll
        // rejection are checked.
        return !hasEvent(AdDisplayRequest.AD_FAILED_TO_DISPLAY) && !hasEvent(AdDisplayRequest.PREROLL_REJECTED);
    }

    /**
     * @return The Ad was aborted via {@link AdDisplayRequest#abort()}
     */
    public boolean didAbortAd() {
        return hasEvent(AdDisplayRequest.AD_ABORTED);
    }

    /**
     * @return {@code true} if a reward was earned and the Ad did not fail to display
     */
    public boolean didEarnReward() {
        return !hasEvent(AdDisplayRequest.AD_FAILED_TO_DISPLAY) && hasEvent(AdDisplayRequest.REWARD_EARNED);
    }

    /**
     * @return {@code true} if the Ad did not fail to display and was either completed or not skipped
     */
    public boolean didCompleteAd() {
        // True when nothing failed and either a completion was logged or no skip was logged, so an
        // outcome with neither completion nor skip counts as completed.
        return !hasEvent(AdDisplayRequest.AD_FAILED_TO_DISPLAY) && (hasEvent(AdDisplayRequest.AD_COMPLETED) || !hasEvent
                (AdDisplayRequest.AD_SKIPPED));
    }

    /**
     * @return {@code true} if ad was clicked.
     */
    public boolean didClickAd() {
        return hasEvent(AdDisplayRequest.AD_CLICKED);
    }

    /**
     * @return The ID of the Ad Adapter, or null if there is no adapter.
     */
    @Nullable
    public AdAdapterIdentifier getAdapterId() {
        return adAdapter == null ? null : adAdapter.getIdentifier();
    }

    /**
     * @return The media type of the Ad Adapter, or null if there is no adapter.
     */
    @Nullable
    public Integer getAdapterMediaType() {
        return adAdapter == null ? null : adAdapter.getMediaType();
    }

    /**
     * The ID of the Ad that was shown. The getCampaignId method is a synonym for this method. Null if there is no
     * adapter.
     * @return the asset ID
     */
    @Nullable
    public Integer getAssetId() {
        // Reads the same adapter value as getCampaignId.
        return adAdapter != null ? adAdapter.getCampaignId() : null;
    }

    /**
     * The ID of the Ad that was shown. The getAssetId method is a synonym for this method. Null if there is no
     * adapter.
     * @return the Campaign ID
     */
    @Nullable
    Integer getCampaignId() {
        return adAdapter != null ? adAdapter.getCampaignId() : null;
    }

    /**
     * @return The error that caused the Ad not to display
     */
    @Nullable
    public AdDisplayError getError() {
        // Only the first failure event is consulted; its error may itself be null.
        final Event failure = findEvent(AdDisplayRequest.AD_FAILED_TO_DISPLAY);
        return failure != null ? failure.error : null;
    }

    /**
     * @return The {@link Offer} requested responsible for this result.
     */
    @Nullable
    public Offer getOffer() {
        return offer;
    }

    /**
     * @return The timestamp when the ad display started
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return The session start time for the session the ad was requested
     */
    public long getSessionStartTime() {
        return sessionStartTime;
    }

    /**
     * @return true if the ad was a video ad
     */
    public boolean wasVideoAd() {
        return adAdapter != null && adAdapter.isVideo();
    }
}
