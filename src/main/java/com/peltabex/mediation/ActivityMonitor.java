/*
 * Detects when the whole app has left the foreground and reports session suspend and resume to the
 * API. The monitor registers for lifecycle callbacks of every activity in the application. When
 * the current activity pauses, the status becomes PossiblySuspended and ActivityTimer starts a
 * one-shot countdown. If no resume arrives within the timeout, onProbablySuspended marks the
 * session Suspended and calls suspendSession. The next resume cancels any countdown and, only
 * after a suspension, sends resumeSession with timezone, adapter and precache data, then schedules
 * an ad body request. setAdManager must be called before any resume that follows a suspension.
 */
package com.peltabex.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.analytics.UserInfoManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ISessionTimestampProvider;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.util.TimezoneInfo;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity life cycle callbacks for suspending/resuming the session.
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks, ISessionTimestampProvider {
    private static final String TAG = "ActivityMonitor";

    /**
     * Active after any resume, PossiblySuspended while the pause countdown runs, and Suspended
     * once the countdown has fired.
     */
    enum SessionStatus {
        Active,
        PossiblySuspended,
        Suspended
    }

    /**
     * Delay between the current activity pausing and the session being reported as suspended.
     */
    private static final int DEFAULT_SUSPEND_TIMEOUT_MS = 15000;
    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final API mApi;
    @NonNull
    private final UserInfoManager mUserInfoManager;
    @NonNull
    private final VastCacheManager mVastCacheManager;
    @NonNull
    private final ActivityTimer mTimer;
    @NonNull
    private final TimezoneInfo mTimezoneInfo;
    @NonNull
    private final AdBodyRequestManager mAdBodyRequestManager;

    /**
     * Set at construction and reset only on a resume that follows a suspension.
     */
    private long mSessionTimestampMS = new Date().getTime();
    /**
     * Neither constructor assigns this field; onActivityResumed calls getNeedList on it when
     * resuming from Suspended.
     */
    @NonNull
    private AdManager mAdManager;

    @NonNull
    private SessionStatus mSessionStatus = SessionStatus.Active;
    private int mSuspendTimeout;

    public ActivityMonitor(
            @NonNull final Activity activity,
            @NonNull final ActivityProvider activityProvider,
            @NonNull final API api,
            @NonNull final UserInfoManager userInfoManager,
            @NonNull final TimezoneInfo timezoneInfo,
            @NonNull final AdBodyRequestManager adBodyRequestManager,
            @NonNull final VastCacheManager vastCacheManager)
    {
        // Supplies a fresh ActivityTimer, while the package-private constructor accepts any timer
        // instance.
        this(activity, activityProvider, api, userInfoManager, timezoneInfo,
                adBodyRequestManager, vastCacheManager, new ActivityTimer());
    }

    /*package*/ ActivityMonitor(
            @NonNull final Activity activity,
            @NonNull final ActivityProvider activityProvider,
            @NonNull final API api,
            @NonNull final UserInfoManager userInfoManager,
            @NonNull final TimezoneInfo timezoneInfo,
            @NonNull final AdBodyRequestManager adBodyRequestManager,
            @NonNull final VastCacheManager vastCacheManager,
            @NonNull final  ActivityTimer timer)
    {
        mApi = api;
        mUserInfoManager = userInfoManager;
        mActivityProvider = activityProvider;

        mTimer = timer;
        // The timer's task calls back into this monitor, so the listener must be set before
        // startPauseTimer can run.
        mTimer.setListener(this);

        mTimezoneInfo = timezoneInfo;
        mAdBodyRequestManager = adBodyRequestManager;
        mVastCacheManager = vastCacheManager;
        setSuspendTimeout(DEFAULT_SUSPEND_TIMEOUT_MS);
        Application application = activity.getApplication();
        // After this call the monitor receives callbacks for every activity of the application,
        // not only the one passed in.
        application.registerActivityLifecycleCallbacks(this);
    }

    private void setSuspendTimeout(int timeoutMS) {
        mSuspendTimeout = timeoutMS;
        mTimer.setSuspendTimeout(mSuspendTimeout);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        FuseLog.i(TAG, "Activity Resumed: " + activity.getClass().getCanonicalName());
        // Cancelling first means switching screens, where A pauses and then B resumes, never
        // reaches Suspended because B's resume arrives within the timeout.
        mTimer.cancelPauseTimer();
        mActivityProvider.set(activity);
        // A resume from PossiblySuspended only returns to Active, so the API call happens only
        // after the timer has fired.
        if (mSessionStatus == SessionStatus.Suspended) {
            String timezoneAbbreviation;
            String timezoneOffset;
            boolean optedOut = mUserInfoManager.getOptOut();
            mSessionTimestampMS = (new Date()).getTime();
            // When the user has opted out, both timezone values are sent as null.
            if (optedOut) {
                timezoneAbbreviation = null;
            } else {
                timezoneAbbreviation = mTimezoneInfo.getTimezoneAbbreviation();
            }
            if (optedOut) {
                timezoneOffset = null;
            } else {
                int timezoneOffsetInt = mTimezoneInfo.getTimezoneOffset();
                timezoneOffset = String.valueOf((timezoneOffsetInt));
            }

            String adapterList;
            AdAdapterIdentifier[] needList = mAdManager.getNeedList();
            // An empty need list is sent as "-1", and two identifiers would be joined as "a,b".
            if (needList.length == 0) {
                adapterList = "-1";
            } else {
                adapterList = StringUtil.join(needList, ",");
            }

            String ordinalList = mVastCacheManager.getPrecacheListAsString();
            mApi.resumeSession(timezoneAbbreviation, timezoneOffset, adapterList, ordinalList,
                    new Action.ActionListener<ActivityMonitor>(this) {
                        @Override
                        public void onActionRequestCompleted(final ActivityMonitor object, final Response response) {
                            // The server's autoFetchAdsDelay takes precedence, with 30000 used
                            // when it is absent. The failure callback below posts nothing, so no
                            // ad request follows a failed resume.
                            int delay = 0;
                            if (response.autoFetchAdsDelay != null) {
                                delay = response.autoFetchAdsDelay;
                            } else {
                                delay = 30000;
                            }
                            mAdBodyRequestManager.postRequest(delay);
                        }

                        @Override
                        public void onActionRequestFailed(final ActivityMonitor object, @NonNull final FuseError error) {
                        }
                    });
        }
        mSessionStatus = SessionStatus.Active;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pauses of any activity other than the one last resumed are ignored and start no
        // countdown.
        if (activity == mActivityProvider.get()) {
            mSessionStatus = SessionStatus.PossiblySuspended;
            // This is a no-op if a countdown is already pending, so the first pause's deadline
            // stands.
            mTimer.startPauseTimer();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void setAdManager(@NonNull AdManager adManager) {
        mAdManager = adManager;
    }

    /**
     * The timer task invokes this method on java.util.Timer's own background thread, not on the
     * main thread.
     */
    public void onProbablySuspended() {
        mSessionStatus = SessionStatus.Suspended;
        mApi.suspendSession(null);
    }

    public SessionStatus getSessionStatus() {
        return mSessionStatus;
    }


    @Override
    public long getSessionTimestampMS() {
        return mSessionTimestampMS;
    }

    /**
     * Holds at most one pending Timer, with a non-null timer meaning a countdown is scheduled or
     * has already fired.
     */
    public static class ActivityTimer {
        private Timer timer;
        private int suspendTimeout;
        private ActivityMonitor listener;

        public void startPauseTimer() {
            if (timer == null ) {
                timer = new Timer();
                // A one-shot task that fires once after suspendTimeout milliseconds. With the
                // default, that is 15000 ms after the pause.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        listener.onProbablySuspended();
                    }
                }, suspendTimeout);
            }
        }

        public void cancelPauseTimer() {
            if (timer != null) {
                // A cancelled java.util.Timer cannot schedule again, so the field is cleared and
                // the next start creates a new Timer.
                timer.cancel();
                timer = null;
            }
        }

        /**
         * The new value affects only countdowns started after this call.
         */
        public void setSuspendTimeout(int timeoutMS) {
            suspendTimeout = timeoutMS;
        }

        public void setListener(ActivityMonitor listener) {
            this.listener = listener;
        }
    }

}
