/*
 * Runs the start-up of an internal mediation SDK as a partner. It waits until both a partner
 * config (from onPartnerInitConfig) and a current Activity (from lifecycle events on the core bus)
 * are known, then sends one SDK session request at a time. Session success registers the content
 * mediator and marks the partner initialized. A login error clears the pending request and retries
 * until the retry limit is reached. The GDPR state, derived from the user's privacy flags, is
 * pushed to the SDK at init, at session start and on every privacy change. initInternalSdk is
 * called only from synchronized methods.
 */
package com.peltabex.android.mediation.internal;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.PeltabexLifeCycleTracker;
import com.peltabex.android.analytics.internal.session.UserSession;
import com.peltabex.android.analytics.session.PeltabexUser;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketplace.internal.partner.PeltabexPartner;
import com.peltabex.android.marketplace.internal.partner.PeltabexPartnerInitializer;
import com.peltabex.android.mediation.internal.content.MediationContentMediator;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class Mediation implements PeltabexPartner, PeltabexPartnerInitializer {
    private static final String PARTNER_NAME = "fuse";
    private static final String INTERNAL_SDK_VERSION = FuseSDK.libraryVersion();
    private static final String LOG_TAG = Mediation.class.getSimpleName();
    private static final String INTERNAL_SDK_PLATFORM_TEMPLATE_PLUGIN = "peltabex-%1$s-android";
    private static final String INTERNAL_SDK_PLATFORM_NATIVE = "peltabex-android";
    private static final String SDK_PLUGIN_NAME_DELIMITER = ":";
    private static final List<String> SDK_REFLECTED_PROPERTY_KEYS = new ArrayList<String>() {{
        add("sdk.plugin");
    }};
    private PeltabexContext mPeltabex;
    private PeltabexLogger mLogger;
    private MediationContentMediator mMediator;
    private MediationConfig mCurrentConfig = null;
    /**
     * Set only by onSessionStartReceived. While it is false, each new partner config is accepted
     * and replaces mCurrentConfig.
     */
    private boolean mIsInitialized = false;
    private Activity mCurrentActivity = null;
    /**
     * Counts the session requests sent. It is checked against config.maxInitRetries before each
     * send and is not reset anywhere in this class.
     */
    private int mInitRetriesCount = 0;
    /**
     * True from sending a request until success or a login error. While it is set, another
     * trigger, such as a config arriving while a request is pending, does not start a second
     * request.
     */
    private boolean mIsWaitingForInit = false;

    public Mediation(PeltabexContext peltabex, MediationContentMediator mediator) {
        mPeltabex = peltabex;
        mLogger = peltabex.getLogger();
        mMediator = mediator;
        // Registering on the bus lets the @Subscribe methods below receive events, including the
        // lifecycle events that supply the Activity that init needs.
        peltabex.getCoreComponent().bus().register(this);
    }

    @Override
    public String getName() {
        return PARTNER_NAME;
    }

    @Override
    public String getVersion() {
        return INTERNAL_SDK_VERSION;
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public PeltabexPartnerInitializer getInitializer() {
        // Mediation handles its own partner initialization once it has been
        // initialized with its configuration and is aware of the Activity
        // lifecycle.
        return this;
    }

    @Override
    public List<String> getReflectedPropertyKeys() {
        return SDK_REFLECTED_PROPERTY_KEYS;
    }

    @Override
    public synchronized void onPartnerInitConfig(String partnerName, JsonElement partnerData) {
        // Once a session has started, later configs are ignored without logging, even invalid
        // ones.
        if (!isInitialized()) {
            if (PARTNER_NAME.equals(partnerName) && partnerData != null) {
                try {
                    // If parsing throws, the assignment is skipped and any earlier config stays in
                    // place. A config can be stored before any Activity is known; initInternalSdk
                    // then sends nothing, and the first activity event triggers the send.
                    mCurrentConfig = mPeltabex.getCoreComponent().gson().fromJson(partnerData, MediationConfig.class);
                    initInternalSdk();
                } catch (JsonSyntaxException e) {
                    mLogger.e(LOG_TAG, "Failed to initialize internal mediation SDK due to invalid partnerData", e);
                }
            } else {
                mLogger.e(LOG_TAG,
                        "Failed to initialize internal mediation SDK due to invalid config: " +
                                "partnerName=" + partnerName + " " +
                                "partnerData=" + partnerData);
            }
        }
    }

    @Subscribe
    public synchronized void handleActivityTrackEvent(PeltabexLifeCycleTracker.ActivityTrackEvent event) {
        mLogger.d(LOG_TAG, "Handling ActivityTrackEvent activity=" + event.mActivity + " activityState=" + event.mActivityState);
        switch (event.mActivityState) {
            case CREATED:
            case RESUMED:
            case STARTED:
                // Only the first tracked Activity triggers initialization. Later events only
                // update mCurrentActivity, so retries after a login error use the most recent
                // Activity. Other states leave it unchanged.
                boolean isFirstKnownActivity = (mCurrentActivity == null);
                mCurrentActivity = event.mActivity;
                mLogger.d(LOG_TAG, "Set current Activity" +
                        " mCurrentActivity=" + mCurrentActivity +
                        " isFirstKnownActivity=" + isFirstKnownActivity);
                if (isFirstKnownActivity && !isInitialized()) {
                    initInternalSdk();
                }
                break;
        }
    }

    synchronized void onSessionStartReceived() {
        mLogger.i(LOG_TAG, "onSessionStartReceived");
        // The mediator is registered only after the SDK reports a session.
        PeltabexContentMediator.register(mPeltabex, mMediator);
        mIsInitialized = true;
        mIsWaitingForInit = false;

        // Pushes the current privacy state again after the session starts, in addition to the
        // default passed in the init options.
        FuseSDK.setGDPRState(getGdprState(mPeltabex));
    }


    synchronized void onSessionLoginError(FuseError fuseError) {
        mLogger.w(LOG_TAG, "onSessionLoginError error=" + fuseError);
        // The flag must be cleared first, because initInternalSdk sends nothing while a request is
        // pending; without this step no retry would happen.
        mIsWaitingForInit = false;

        // For example, with maxInitRetries 2 the count check passes at 0, 1 and 2, so at most
        // three requests go out and the third failure ends retrying.
        initInternalSdk();
    }

    private void initInternalSdk() {
        mLogger.i(LOG_TAG, "Initializing internal mediation SDK");

        MediationConfig config = mCurrentConfig;
        Activity activity = mCurrentActivity;

        if (config != null && !TextUtils.isEmpty(config.gameId) && activity != null
                && mInitRetriesCount <= config.maxInitRetries && !mIsWaitingForInit) {
            mInitRetriesCount++;
            mIsWaitingForInit = true;

            mLogger.i(LOG_TAG, "Sending internal mediation SDK session request: sdkVersion=" + getVersion());

            String platformId = INTERNAL_SDK_PLATFORM_NATIVE;
            if (!TextUtils.isEmpty(config.sdkPlugin)) {
                // Only the text before the first ":" names the platform. For example, "unity:5.6"
                // becomes "peltabex-unity-android". An empty or absent plugin keeps
                // "peltabex-android".
                StringTokenizer tokenizedPlugin = new StringTokenizer(config.sdkPlugin, SDK_PLUGIN_NAME_DELIMITER);
                // StringTokenizer skips empty tokens, so ":unity" still yields "unity", while "::"
                // yields no token and keeps the native id.
                if (tokenizedPlugin.hasMoreTokens()) {
                    String plugin = tokenizedPlugin.nextToken();
                    if (!TextUtils.isEmpty(plugin)) {
                        platformId = String.format(INTERNAL_SDK_PLATFORM_TEMPLATE_PLUGIN, plugin);
                    }
                }
            }
            FuseSDK.setPlatform(platformId);

            // The keys added below replace any entries with the same name that InitOptionsUtil put
            // in the map.
            final HashMap<String, String> options = InitOptionsUtil.create(mPeltabex);
            // Enable mediation logging only if PeltabexLogger set to DEBUG
            if (mPeltabex.getLogger().isDebugEnabled()) {
                options.put("FuseSDKOption_EnableDebugLogging", Boolean.toString(true));
            }
            options.put("FuseSDKOption_DefaultGDPRState",
                    Integer.toString(getGdprState(mPeltabex).getValue()));

            FuseSDK.init(config.gameId,
                    activity, // Request from Activity lifecycle
                    options,
                    createInternalListener());

            mLogger.i(LOG_TAG, "Sent internal mediation SDK session request");
        }
    }

    @Subscribe
    public void onPrivacyStateChanged(UserSession.PrivacyStateChanged privacyStateChangedChanged) {
        // Runs on every privacy change, whether or not a session has started.
        FuseSDK.setGDPRState(getGdprState(mPeltabex));
    }

    /**
     * @param peltabex the context to use for the privacy flags if necessary
     * @return the GDPR status of the current app user
     */
    public static GdprState getGdprState(@NonNull PeltabexContext peltabex) {
        // A null hint means applicability is unknown and gives Undefined whatever the consent is.
        // Consent matters only when the hint is true; for example, hint true with consent false
        // gives GDPR_CONSENT_WITHDRAWN.
        Boolean consentNeededHint = PeltabexUser.getEnhancedPrivacyApplicability(peltabex);
        boolean hasConsent = PeltabexUser.isEnhancedPrivacyConsentGranted(peltabex);
        GdprState gdprState;
        if (consentNeededHint == null) {
            gdprState = GdprState.Undefined;
        } else if (!consentNeededHint) {
            gdprState = GdprState.NON_GDPR;
        } else {
            gdprState = hasConsent ? GdprState.GDPR_CONSENT_GIVEN : GdprState.GDPR_CONSENT_WITHDRAWN;
        }
        return gdprState;
    }

    /**
     * Passes this instance and the mediator to the listener. Because the method is protected, a
     * subclass can supply a different listener.
     */
    protected FuseSDKListener createInternalListener() {
        return new MediationListenerImpl(this, mMediator);
    }
}
