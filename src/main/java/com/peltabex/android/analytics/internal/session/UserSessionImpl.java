/*
 * Keeps per-user session and privacy state in preferences under keys of the form
 * user_session.<userID>.<field>, with the active user id stored under "current_user". The static
 * methods read and write these keys for whichever user is current when they are called, or for an
 * explicit id in clear, clone and getUserInfo. Instances are in-memory snapshots built only by
 * recreate, which reloads an existing user, or incrementAndCreate, which counts a new session. In
 * incrementAndCreate, the duration last saved by updateDuration is folded into the lifetime total
 * and then reset. The instance setters change only the snapshot, while the static setters persist.
 */
package com.peltabex.android.analytics.internal.session;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.peltabex.android.analytics.session.PeltabexUserSessionInfo;
import com.peltabex.android.internal.util.PreferencesHelper;

import java.util.HashMap;
import java.util.Map;

public class UserSessionImpl implements UserSession {

    /**
     * Null for the anonymous sentinel, so callers of the instance getter never see that string.
     */
    private final String mUserID;
    /**
     * Number, start and install time are fixed for the life of the snapshot, and only these timing
     * values are serialized by getUserSessionObject.
     */
    private final Integer mSessionNum;
    private final Long mSessionStartTs;
    /**
     * Sum of the durations of earlier sessions, excluding the session that began at
     * mSessionStartTs.
     */
    private final Long mLifetimeSessionDuration;
    private final Long mInstallTime;

    /**
     * Mutable copies that the instance setters change; they are never written back to preferences
     * by this class.
     */
    private String mHomeCountry;
    private String mCurrentCountry;
    private String mPrivacyApplicable;
    private boolean mPrivacyConsent;


    private UserSessionImpl(String userID, Integer sessionNum, Long sessionStartTs,
                            Long lifetimeSessionDuration, Long installTime,
                            String homeCountry, String currentCountry,
                            String privacyApplicable, boolean privacyConsent) {
        // The anonymous user is stored with a null user ID
        mUserID = ("peltabex.user.id.anonymous".equals(userID)) ? null : userID;
        mSessionNum = sessionNum;
        mSessionStartTs = sessionStartTs;
        mLifetimeSessionDuration = lifetimeSessionDuration;
        mInstallTime = installTime;
        mHomeCountry = homeCountry;
        mCurrentCountry = currentCountry;
        mPrivacyApplicable = privacyApplicable;
        mPrivacyConsent = privacyConsent;
    }

    /**
     * Reuses the stored values when the current user already has all three keys checked by
     * doesUserExist, so no new session is counted. Otherwise it delegates to incrementAndCreate,
     * which increments and persists the session count.
     */
    public static UserSession recreate(Context context, Clock clock) {
        // Get the new user id and load everything from preferences
        UserSession userSession;
        String userID = getCurrentUserID(context);

        if (!doesUserExist(context, userID)) {
            userSession = incrementAndCreate(context, clock);
        } else {
            long now = clock.currentTimeSeconds();

            // Number, start and install are guaranteed present by doesUserExist, so their defaults
            // here go unused; only the lifetime, country and privacy reads can actually fall back
            // to 0, null, "auto" and false.
            int sessionNum = PreferencesHelper.getInt(context, getUserSessionNumberKey(userID), 1);
            long sessionStartTs = PreferencesHelper.getLong(context, getUserSessionTimestampKey(userID), now);
            long pastSessionDuration = PreferencesHelper.getLong(context, getUserSessionLifetimeSessionTimeKey(userID), 0);
            long installTime = PreferencesHelper.getLong(context, getUserSessionInstallTimeKey(userID), now);
            String homeCountry = PreferencesHelper.getString(context, getHomeCountryKey(userID), null);
            String currentCountry = PreferencesHelper.getString(context, getCurrentCountryKey(userID), null);
            String privacyApplicable = PreferencesHelper.getString(context, getPrivacyApplicableKey(userID), "auto");
            boolean privacyConsent = PreferencesHelper.getBoolean(context, getPrivacyConsentKey(userID), false);

            userSession = new UserSessionImpl(userID, sessionNum, sessionStartTs,
                        pastSessionDuration, installTime, homeCountry,
                        currentCountry, privacyApplicable, privacyConsent);
        }

        return userSession;
    }

    /**
     * Increment the number of sessions for the current user and updates the session start time.
     *
     * @param context Context used to get and update data in Preferences.
     * @param clock Used to create the session start timestamp.
     */
    public static UserSession incrementAndCreate(Context context, Clock clock) {
        String userID = getCurrentUserID(context);
        long now = clock.currentTimeSeconds();

        // Install time is written only once, so later sessions keep the first value; e.g. first
        // call at 500 stores 500, and a call at 900 still reads 500.
        if (!PreferencesHelper.contains(context, getUserSessionInstallTimeKey(userID))) {
            PreferencesHelper.putLong(context, getUserSessionInstallTimeKey(userID), now);
        }

        long installTime = PreferencesHelper.getLong(context, getUserSessionInstallTimeKey(userID), now);
        // A missing count defaults to 0, so the first session becomes 1; a stored 3 becomes 4 and
        // is persisted before the object is built.
        int sessionNum = PreferencesHelper.getInt(context, getUserSessionNumberKey(userID), 0) + 1;
        PreferencesHelper.putInt(context, getUserSessionNumberKey(userID), sessionNum);
        PreferencesHelper.putLong(context, getUserSessionTimestampKey(userID), now);

        // The current session duration was saved by updateDuration for the previous session; e.g.
        // lifetime 100 plus duration 40 gives 140.
        long pastDuration =  PreferencesHelper.getLong(context, getUserSessionDurationKey(userID), 0l);
        long overallLifetimeDuration = PreferencesHelper.getLong(context, getUserSessionLifetimeSessionTimeKey(userID), 0l) + pastDuration;

        // Reset the current session
        PreferencesHelper.putLong(context, getUserSessionDurationKey(userID), 0l);
        // The reset must follow the read above; otherwise the same 40 would be added again on the
        // next call.
        PreferencesHelper.putLong(context, getUserSessionLifetimeSessionTimeKey(userID), overallLifetimeDuration);


        String homeCountry = PreferencesHelper.getString(context, getHomeCountryKey(userID), null);
        String currentCountry = PreferencesHelper.getString(context, getCurrentCountryKey(userID), null);
        String privacyApplicable = PreferencesHelper.getString(context, getPrivacyApplicableKey(userID), "auto");
        boolean privacyConsent = PreferencesHelper.getBoolean(context, getPrivacyConsentKey(userID), false);

        // The start passed here is now, matching the timestamp just persisted.
        return new UserSessionImpl(userID, sessionNum, now,
                overallLifetimeDuration, installTime, homeCountry,
                currentCountry, privacyApplicable, privacyConsent);
    }

    @NonNull
    public static String getCurrentUserID(Context context) {
        String userID = PreferencesHelper.getString(context, "current_user",
                "peltabex.user.id.anonymous");

        return userID;
    }

    /**
     * Changing the id only redirects which key set every static accessor uses; no data is moved,
     * so cloneUserData must be called separately to carry values over.
     */
    public static void setCurrentUserID(Context context, @NonNull String userID) {
        PreferencesHelper.putString(context, "current_user", userID);
    }

    /**
     * Get the last known session number and timestamp for the current user.
     *
     * @param context Context used to retrieve data from Preferences.
     */
    public static PeltabexUserSessionInfo getCurrentUserSessionInfo(Context context) {
        String userID = getCurrentUserID(context);
        int lastKnownSessionNum = PreferencesHelper.getInt(context, getUserSessionNumberKey(userID), 0);
        long lastKnownSessionStartTs = PreferencesHelper.getLong(context, getUserSessionTimestampKey(userID), 0l);
        PeltabexUserSessionInfo userSessionInfo;

        // Both values must be positive; missing keys default to 0 and so yield NONE, as does a
        // count stored without a start time.
        if (lastKnownSessionNum > 0 && lastKnownSessionStartTs > 0) {
            userSessionInfo = new PeltabexUserSessionInfo(lastKnownSessionNum,
                    lastKnownSessionStartTs);
        } else {
            userSessionInfo = PeltabexUserSessionInfo.NONE;
        }

        return userSessionInfo;
    }

    public static long getLastKnownUserSessionTime(Context context) {
        String userID = getCurrentUserID(context);
        // Returns 0 when nothing was recorded for the current user.
        return PreferencesHelper.getLong(context, getUserSessionLastKnownTimeKey(userID), 0);
    }

    public static void setLastKnownUserSessionTime(Context context, long lastKnownTime) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putLong(context, getUserSessionLastKnownTimeKey(userID), lastKnownTime);
    }

    /**
     * Each static setter persists for the user who is current at call time and leaves any existing
     * instance's fields unchanged.
     */
    public static void setHomeCountry(Context context, String countryCode) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putString(context, getHomeCountryKey(userID), countryCode);
    }

    public static void setCurrentCountry(Context context, String countryCode) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putString(context, getCurrentCountryKey(userID), countryCode);
    }

    public static void setPrivacyApplicable(Context context, String privacyApplicable) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putString(context, getPrivacyApplicableKey(userID), privacyApplicable);
    }

    public static void setPrivacyConsent(Context context, boolean privacyConsent) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putBoolean(context, getPrivacyConsentKey(userID), privacyConsent);
    }

    /**
     * These defaults match the ones used when building a session: null countries, "auto"
     * applicability and no consent.
     */
    public static String getHomeCountry(Context context) {
        String userID = getCurrentUserID(context);
        return PreferencesHelper.getString(context, getHomeCountryKey(userID), null);
    }

    public static String getCurrentCountry(Context context) {
        String userID = getCurrentUserID(context);
        return PreferencesHelper.getString(context, getCurrentCountryKey(userID), null);
    }

    public static String getPrivacyApplicable(Context context) {
        String userID = getCurrentUserID(context);
        return PreferencesHelper.getString(context, getPrivacyApplicableKey(userID), "auto");
    }

    public static boolean getPrivacyConsent(Context context) {
        String userID = getCurrentUserID(context);
        return PreferencesHelper.getBoolean(context, getPrivacyConsentKey(userID), false);
    }

    /**
     * Duration, lifetime, last-known, country and privacy keys are not checked, so a user may
     * exist without them.
     */
    public static boolean doesUserExist(Context context, @NonNull String userID) {
        boolean doesSessionNumExist = PreferencesHelper.contains(context, getUserSessionNumberKey(userID));
        boolean doesStartTsExist = PreferencesHelper.contains(context, getUserSessionTimestampKey(userID));
        boolean doesInstallTimeExist = PreferencesHelper.contains(context, getUserSessionInstallTimeKey(userID));
        return doesSessionNumExist && doesStartTsExist && doesInstallTimeExist;
    }

    /**
     * Removes all ten per-user keys for the given id; the "current_user" pointer is left
     * unchanged.
     */
    public static void clearUserData(Context context, String userID) {
        PreferencesHelper.clear(context, getUserSessionNumberKey(userID));
        PreferencesHelper.clear(context, getUserSessionTimestampKey(userID));
        PreferencesHelper.clear(context, getUserSessionLifetimeSessionTimeKey(userID));
        PreferencesHelper.clear(context, getUserSessionDurationKey(userID));
        PreferencesHelper.clear(context, getUserSessionLastKnownTimeKey(userID));
        PreferencesHelper.clear(context, getUserSessionInstallTimeKey(userID));
        PreferencesHelper.clear(context, getHomeCountryKey(userID));
        PreferencesHelper.clear(context, getCurrentCountryKey(userID));
        PreferencesHelper.clear(context, getPrivacyApplicableKey(userID));
        PreferencesHelper.clear(context, getPrivacyConsentKey(userID));
    }


    /**
     * Reads every source value using the usual defaults, so an absent source key still produces a
     * value for the destination.
     */
    public static void cloneUserData(Context context, String srcUserID, String destUserID) {
        int sessionNumber = PreferencesHelper.getInt(context, getUserSessionNumberKey(srcUserID), 0);
        long sessionTimestamp = PreferencesHelper.getLong(context, getUserSessionTimestampKey(srcUserID), 0l);
        long lifetimeSession = PreferencesHelper.getLong(context, getUserSessionLifetimeSessionTimeKey(srcUserID), 0l);
        long sessionDuration = PreferencesHelper.getLong(context, getUserSessionDurationKey(srcUserID), 0l);
        long sessionLastKnown = PreferencesHelper.getLong(context, getUserSessionLastKnownTimeKey(srcUserID), 0l);
        long sessionInstall = PreferencesHelper.getLong(context, getUserSessionInstallTimeKey(srcUserID), 0l);
        String homeCountry = PreferencesHelper.getString(context, getHomeCountryKey(srcUserID), null);
        String currentCountry = PreferencesHelper.getString(context, getCurrentCountryKey(srcUserID), null);
        String privacyApplicable = PreferencesHelper.getString(context, getPrivacyApplicableKey(srcUserID), "auto");
        boolean privacyConsent = PreferencesHelper.getBoolean(context, getPrivacyConsentKey(srcUserID), false);

        // Written unconditionally: destination values are overwritten even by source defaults;
        // e.g. a source with no count sets the destination count to 0.
        PreferencesHelper.putInt(context, getUserSessionNumberKey(destUserID), sessionNumber);
        PreferencesHelper.putLong(context, getUserSessionTimestampKey(destUserID), sessionTimestamp);
        PreferencesHelper.putLong(context, getUserSessionLifetimeSessionTimeKey(destUserID), lifetimeSession);
        PreferencesHelper.putLong(context, getUserSessionDurationKey(destUserID), sessionDuration);
        PreferencesHelper.putLong(context, getUserSessionLastKnownTimeKey(destUserID), sessionLastKnown);
        PreferencesHelper.putString(context, getHomeCountryKey(destUserID), homeCountry);
        PreferencesHelper.putString(context, getCurrentCountryKey(destUserID), currentCountry);
        PreferencesHelper.putString(context, getPrivacyApplicableKey(destUserID), privacyApplicable);
        PreferencesHelper.putBoolean(context, getPrivacyConsentKey(destUserID), privacyConsent);

        // The install time is only copied when the source has one
        if (sessionInstall > 0) {
            PreferencesHelper.putLong(context, getUserSessionInstallTimeKey(destUserID), sessionInstall);
        }
    }

    /**
     * Works for any user id, not only the current one, and keys the map by the full preference key
     * names with the same defaults as the other readers.
     */
    public static Map<String, Object> getUserInfo(final Context context, String userID) {
        // Captured by the anonymous HashMap subclass, whose instance initializer fills the map.
        final String id = userID;
        return new HashMap<String, Object>() {{
                put(getUserSessionNumberKey(id), PreferencesHelper.getInt(context, getUserSessionNumberKey(id), 0));
                put(getUserSessionTimestampKey(id), PreferencesHelper.getLong(context, getUserSessionTimestampKey(id), 0L));
                put(getUserSessionLifetimeSessionTimeKey(id), PreferencesHelper.getLong(context, getUserSessionLifetimeSessionTimeKey(id), 0l));
                put(getUserSessionDurationKey(id), PreferencesHelper.getLong(context, getUserSessionDurationKey(id), 0l));
                put(getUserSessionLastKnownTimeKey(id), PreferencesHelper.getLong(context, getUserSessionLastKnownTimeKey(id), 0L));
                put(getUserSessionInstallTimeKey(id), PreferencesHelper.getLong(context, getUserSessionInstallTimeKey(id), 0l));
                put(getHomeCountryKey(id), PreferencesHelper.getString(context, getHomeCountryKey(id), null));
                put(getCurrentCountryKey(id), PreferencesHelper.getString(context, getCurrentCountryKey(id), null));
                put(getPrivacyApplicableKey(id), PreferencesHelper.getString(context, getPrivacyApplicableKey(id), "auto"));
                put(getPrivacyConsentKey(id), PreferencesHelper.getBoolean(context, getPrivacyConsentKey(id), false));
            }
        };
    }

    @Nullable
    @Override
    public String getCurrentUserID() {
        return mUserID;
    }


    @Override
    public JsonObject getUserSessionObject() {
        JsonObject session = new JsonObject();
        session.addProperty("session_start", mSessionStartTs);
        session.addProperty("session_num", mSessionNum);
        session.addProperty("past_session_time", mLifetimeSessionDuration);
        session.addProperty("install_ts", mInstallTime);

        return session;
    }

    @Override
    public void updateDuration(Context context, long lastKnownTime) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putLong(context,getUserSessionDurationKey(userID),
                lastKnownTime - mSessionStartTs);
    }

    /**
     * Changes the snapshot only; the static setHomeCountry(Context, String) is the one that
     * persists. The other instance setters below behave the same way.
     */
    @Override
    public void setHomeCountry(String countryCode) {
        mHomeCountry = countryCode;
    }

    @Override
    public void setCurrentCountry(String countryCode) {
        mCurrentCountry = countryCode;
    }

    @Override
    public void setPrivacyApplicable(String privacyApplicable) {
        mPrivacyApplicable = privacyApplicable;
    }

    @Override
    public void setPrivacyConsent(boolean privacyConsent) {
        mPrivacyConsent = privacyConsent;
    }

    @Override
    public String getHomeCountry() {
        return mHomeCountry;
    }

    @Override
    public String getCurrentCountry() {
        return mCurrentCountry;
    }

    @Override
    public String getPrivacyApplicable() {
        return mPrivacyApplicable;
    }

    @Override
    public boolean getPrivacyConsent() {
        return mPrivacyConsent;
    }

    /**
     * Every key embeds the user id between fixed parts, giving each id a separate key set; e.g. id
     * "abc" maps to user_session.abc.session_num, and the anonymous user's keys embed the sentinel
     * string.
     */
    private static String getUserSessionNumberKey(String userID) {
        return "user_session." + userID + ".session_num";
    }

    private static String getUserSessionTimestampKey(String userID) {
        return "user_session." + userID + ".session_start_ts";
    }

    private static String getUserSessionLifetimeSessionTimeKey(String userID) {
        return "user_session." + userID + ".past_session_time";
    }

    /**
     * Holds the duration of the latest session; incrementAndCreate moves it into the
     * past_session_time total.
     */
    private static String getUserSessionDurationKey(String userID) { return "user_session." + userID + ".current_session_duration"; }

    /**
     * Written and read only through the last-known-time accessors, cleared and cloned with the
     * rest.
     */
    private static String getUserSessionLastKnownTimeKey(String userID) {
        return "user_session." + userID + ".last_known_session_time";
    }

    private static String getUserSessionInstallTimeKey(String userID) {
        return "user_session." + userID + ".install_ts";
    }

    private static String getHomeCountryKey(String userID) {
        return "user_session." + userID + ".home_country";
    }

    private static String getCurrentCountryKey(String userID) {
        return "user_session." + userID + ".current_country";
    }

    private static String getPrivacyApplicableKey(String userID) {
        return "user_session." + userID + ".privacy_applicable";
    }

    private static String getPrivacyConsentKey(String userID) {
        return "user_session." + userID + ".privacy_consent";
    }
}
