/*
 * Builds and wires every component of the mediation SDK from one publisher activity, then starts
 * server sessions when asked. The constructor reads options and persistent storage, sets up XML
 * response parsing and the request builder, creates the API, and then creates the ad, caching,
 * analytics and notification managers that all talk through that one API instance. Server
 * responses flow from the API through the shared parser into the handler collection, which updates
 * those managers. The handlers are registered last because they take the managers as arguments.
 * startSession looks up the advertising id first and only then asks the API to open a session.
 */
package com.peltabex.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mopub.volley.RequestQueue;
import com.mopub.volley.toolbox.Volley;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.ads.AdDisplayHandler;
import com.peltabex.mediation.ads.AdDisplayRequest;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.ads.AdZoneCollection;
import com.peltabex.mediation.ads.DialogFactory;
import com.peltabex.mediation.ads.MRaidInterstitialFactory;
import com.peltabex.mediation.ads.MRaidParameterManager;
import com.peltabex.mediation.ads.PostRollFactory;
import com.peltabex.mediation.ads.PrerollFactory;
import com.peltabex.mediation.ads.VastContentManager;
import com.peltabex.mediation.ads.loading.AdLoader;
import com.peltabex.mediation.ads.loading.AdZoneLoaderTask;
import com.peltabex.mediation.ads.loading.PrioritizedLoadReasonQueue;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.analytics.AnalyticsEventManager;
import com.peltabex.mediation.analytics.GameProgressManager;
import com.peltabex.mediation.analytics.ServerTimeManager;
import com.peltabex.mediation.analytics.UserInfoManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.APIBase;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.RequestBuilder;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.api.ResponseHandlerCollection;
import com.peltabex.mediation.api.handlers.ActionBlockHandler;
import com.peltabex.mediation.api.handlers.AdAdapterHandler;
import com.peltabex.mediation.api.handlers.AdZoneHandler;
import com.peltabex.mediation.api.handlers.DNSHandler;
import com.peltabex.mediation.api.handlers.GameConfigHandler;
import com.peltabex.mediation.api.handlers.GdprStateHandler;
import com.peltabex.mediation.api.handlers.InAppNotificationHandler;
import com.peltabex.mediation.api.handlers.NewSessionHandler;
import com.peltabex.mediation.api.handlers.RTATimingReporter;
import com.peltabex.mediation.api.handlers.UpdateAvailableHandler;
import com.peltabex.mediation.api.handlers.VastTagHandler;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.api.parser.components.APIParser;
import com.peltabex.mediation.api.parser.components.AccountParser;
import com.peltabex.mediation.api.parser.components.ActionsConfigParser;
import com.peltabex.mediation.api.parser.components.AdAdapterParametersParser;
import com.peltabex.mediation.api.parser.components.AdConfigParser;
import com.peltabex.mediation.api.parser.components.AdProviderParser;
import com.peltabex.mediation.api.parser.components.DNSParser;
import com.peltabex.mediation.api.parser.components.GameConfigParser;
import com.peltabex.mediation.api.parser.components.MessagesParser;
import com.peltabex.mediation.api.parser.components.OffersParser;
import com.peltabex.mediation.api.parser.components.RegisterIapParser;
import com.peltabex.mediation.api.parser.components.RewardParser;
import com.peltabex.mediation.api.parser.components.RootAttributesParser;
import com.peltabex.mediation.api.parser.components.SessionIDParser;
import com.peltabex.mediation.api.parser.components.SetGdprStateParser;
import com.peltabex.mediation.api.parser.components.UTCTimeParser;
import com.peltabex.mediation.api.parser.components.VastConfigParser;
import com.peltabex.mediation.api.parser.components.ZoneConfigParser;
import com.peltabex.mediation.caching.CachingType;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.data.APIVersion;
import com.peltabex.mediation.data.PlayServicesAdvertisingIdTask;
import com.peltabex.mediation.events.CustomEventManager;
import com.peltabex.mediation.gameconfig.GameConfigManager;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.login.LoginManager;
import com.peltabex.mediation.notifications.NotificationManager;
import com.peltabex.mediation.push.PushNotificationManager;
import com.peltabex.mediation.util.DebugSettings;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;
import com.peltabex.mediation.util.OrientationProvider;
import com.peltabex.mediation.util.PersistentStorage;
import com.peltabex.mediation.util.Provider;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.util.TimestampProvider;
import com.peltabex.mediation.util.TimezoneInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FuseCore is the main class that receives instructions from the main publisher application.
 * This class handles requests from the FuseSDK class and orchestrates actual communication
 * with the Fuse servers and other dependent components.
 */
public class FuseCore {

    /**
     * Used as the platform string for the request builder whenever the constructor receives a null
     * platform.
     */
    public static final String DEFAULT_PLATFORM = "native-android";

    /**
     * Components get this wrapper rather than the publisher's listener, so setListener can swap
     * the listener later and every component that holds the wrapper reports to the new one.
     */
    private final FuseSDKListenerWrapper mListener;
    /**
     * Holds the caller's map itself when one is given, not a copy; a null argument becomes an
     * empty map, so lookups below never hit a null map.
     */
    @NonNull
    final HashMap<String, String> mOptions;
    final DeviceInfo mDeviceInfo;
    private final ActivityProvider mActivityProvider;
    private final PersistentStorage mPersistentStorage;
    private final TimezoneInfo mTimezoneInfo;
    private final TimestampProvider mTimestampProvider;

    private final RequestBuilder mRequestBuilder;
    private final APIVersion mSdkVersion;
    @NonNull
    private final DebugSettings mDebugSettings;
    private final API mApi;
    @NonNull
    final UserInfoManager mUserInfoManager;
    private final ActivityMonitor mActivityMonitor;
    @NonNull
    private final VastCacheManager mVastCacheManager;
    @NonNull
    private final VastContentManager mVastContentManager;
    private final InAppBillingConnection mInAppBillingConnection;
    @NonNull
    final GdprManager mGdprManager;

    final LoginManager mLoginManager;
    final NotificationManager mNotificationManager;
    final AdManager mAdManager;
    final AdZoneCollection mAdZoneCollection;
    final AdAdapterCollection mAdAdapterCollection;
    private final AdLoader mAdLoader;
    @NonNull
    final CustomEventManager mCustomEventManager;
    @NonNull
    final GameConfigManager mGameConfigManager;
    @NonNull
    final PushNotificationManager mPushManager;
    @NonNull
    final ServerTimeManager mServerTimeManager;
    @NonNull
    final AnalyticsEventManager mAnalyticsEventManager;
    @NonNull
    final GameProgressManager mGameProgressManager;
    @NonNull
    private final AdBodyRequestManager mAdBodyRequestManager;

    private final OrientationProvider mOrientationProvider;
    @NonNull
    private final FuseDebug mFuseDebug;

    /**
     * The main publisher activity MUST be passed to FuseCore so it can do its work.
     */
    public FuseCore(@NonNull Activity activity, @NonNull String appId, @Nullable String platform, @Nullable HashMap<String, String> options, @Nullable FuseSDKListener listener) throws ParserConfigurationException {
        // Set the SDK options.
        mOptions = options == null ? new HashMap<String, String>() : options;
        // Boolean.parseBoolean gives false for a missing key (null), so logging is only enabled
        // when the option is present and reads "true", ignoring case.
        if (Boolean.parseBoolean(mOptions.get("FuseSDKOption_EnableDebugLogging"))) {
            FuseLog.enablePublicDebug();
        }
        mDebugSettings = new DebugSettings();
        // The activity provider is shared with device info, notifications, push, ad adapters and
        // VAST handling so they all reach the same activity.
        mActivityProvider = new ActivityProvider(activity);

        mOrientationProvider = new OrientationProvider(activity);
        mTimestampProvider = new TimestampProvider();

        mListener = new FuseSDKListenerWrapper();
        mListener.setListener(listener);
        mPersistentStorage = new PersistentStorage(activity);

        mTimezoneInfo = new TimezoneInfo();

        mDeviceInfo = new DeviceInfo(activity, mPersistentStorage, mActivityProvider);

        // Set up GdprManager for gdpr state changes
        GdprState gdprState = null;
        try {
            // A missing option makes parseInt throw on null, and a non-numeric value throws too;
            // either way the catch below leaves gdprState null.
            int gdprRawValue = Integer.parseInt(mOptions.get("FuseSDKOption_DefaultGDPRState"));
            gdprState = GdprState.fromValue(gdprRawValue);
        } catch (final Exception e) {
            // nothing to apply
        }
        // The state-change listener forwards each new GDPR state to the ad adapters, and the
        // manager is also handed to the request builder, the adapter factory and the GDPR response
        // handler.
        mGdprManager = new GdprManager(mListener, mPersistentStorage, new GdprManager.GdprStateChangeListener() {
            @Override
            public void onGdprStateChanged(@NonNull GdprState newState) {
                // GdprManager is built before mAdAdapterCollection is assigned later in this
                // constructor, so this check stops a state change that arrives before then from
                // touching a null field.
                if (mAdAdapterCollection != null) {
                    mAdAdapterCollection.onGdprStateChanged(newState);
                }
            }
        }, gdprState);

        DocumentBuilder xmlDocumentBuilder;
        ResponseParser responseParser;
        ResponseHandlerCollection responseHandlerCollection;

        mSdkVersion = new APIVersion("2.12.0");
        // The build number travels as a string next to the dotted version from the line above;
        // both go into the request builder, and the version object also goes to the
        // update-available handler.
        String sdkBuildNumber = String.valueOf(2120);
        final String fusePlatform = platform == null ? DEFAULT_PLATFORM : platform;

        // User agent passed to the request builder.
        String ua = mDeviceInfo.getUserAgent();

        // A play counter kept across launches: a stored value of 4 becomes 5 here, and a first
        // launch with nothing stored gives 1. The new value is saved at once and passed to the
        // notification and game-progress managers.
        int playNumber = mPersistentStorage.getInt("playNumber", 0) + 1;
        mPersistentStorage.setValue("playNumber", playNumber);

        // Create instances of the Fuse components. They initialize the data they need and set up
        // any needed event handling. Though they may be referenced later by FuseCore (this class),
        // they do not have hard dependencies on FuseCore itself.
        RequestQueue requestQueue = Volley.newRequestQueue(activity);

        // One document builder is shared by the response parser.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Asks the parser to reject documents that carry a DOCTYPE declaration; a parser that
            // does not know this feature throws, and the catch below lets construction go on
            // without it.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        // Entity references are left unexpanded in parsed responses; the single builder made next
        // is reused by the response parser for every response.
        documentBuilderFactory.setExpandEntityReferences(false);
        xmlDocumentBuilder = documentBuilderFactory.newDocumentBuilder();

        // Each get call builds a fresh ResponseBuilder, so the parser gets a new, empty builder
        // from this provider every time it asks instead of one shared instance.
        Provider<ResponseBuilder> responseBuilderProvider = new Provider<ResponseBuilder>() {
            @Override
            public ResponseBuilder get() {
                return new ResponseBuilder();
            }
        };
        responseParser = new ResponseParser(xmlDocumentBuilder, responseBuilderProvider);
        responseParser.addComponents(createResponseParserComponents());
        responseHandlerCollection = new ResponseHandlerCollection();

        String protocol = "https";

        // The values are read when appendParams runs, not at construction, so window size,
        // orientation, connection type, disk space and GDPR state reflect the device at that
        // moment.
        RequestBuilder.DynamicPropertiesProvider dynamicRequestPropertiesProvider = new RequestBuilder.DynamicPropertiesProvider() {
            @Override
            public JSONObject appendParams(JSONObject request) throws JSONException {
                DeviceInfo.Rect visibleWindowSize = mDeviceInfo.getVisibleWindowSize();

                request.put("h", String.valueOf(visibleWindowSize.height));
                request.put("w", String.valueOf(visibleWindowSize.width));
                request.put("t", String.valueOf(visibleWindowSize.top));
                request.put("b", String.valueOf(visibleWindowSize.bottom));

                request.put("o", String.valueOf(mOrientationProvider.getOrientation()));

                DeviceInfo.ConnectionType connectionType = mDeviceInfo.getConnectionType();
                request.put("connection_type", String.valueOf(connectionType.value()));

                float screenScale = mDeviceInfo.getScreenScale();
                request.put("scale", String.valueOf(screenScale));

                float availableSpace = mDeviceInfo.getAvailableSpaceOnDisk();
                // Locale.US with two decimals keeps a dot separator on every device: 12.345
                // becomes "12.35" even where the local format would use a comma.
                request.put("available_disk_space", String.format(Locale.US, "%1$.2f", availableSpace));

                request.put("gdpr_state", String.valueOf(mGdprManager.getGdprState().getValue()));

                return request;
            }
        };

        // The RequestBuilder builds requests to the Fuse API.
        mRequestBuilder = new RequestBuilder(appId, mDeviceInfo.getGameVersion(), null, mDeviceInfo.getMacAddress(), mDeviceInfo.getDeviceIdentifier(), true, mSdkVersion.toString(), sdkBuildNumber, fusePlatform, mGdprManager, ua, protocol, mDebugSettings.shouldUseStaging() ? RequestBuilder.Server.Staging : RequestBuilder.Server.Production, dynamicRequestPropertiesProvider, responseParser, responseHandlerCollection);

        // The API makes requests and receives responses to the Fuse servers. All communication is
        // mediated through the API.
        mApi = new API(activity, requestQueue, mRequestBuilder, new Handler(Looper.getMainLooper()), new APIBase.ActionBlocker());
        // Takes the API, and the API gets this manager back at the end of the constructor; calls
        // that need both only work after that later setter has run.
        mUserInfoManager = new UserInfoManager(mApi, mPersistentStorage);

        mNotificationManager = new NotificationManager(playNumber, mPersistentStorage, mApi, mActivityProvider, mListener);
        mInAppBillingConnection = new InAppBillingConnection();
        mInAppBillingConnection.initConnection(activity);
        // The cache lives in the app's external cache directory. Each listener callback below
        // turns a cache event into an API report, and every report passes a null final argument.
        mVastCacheManager = VastCacheManager.createInstance(activity.getExternalCacheDir(), mDeviceInfo, new VastCacheManager.Listener() {
            @Override
            public void onFileDeleted(@NonNull String serveIds, final float currentCacheSizeBytes, final float currentCacheLimitBytes, final float videoSizeBytes, final long videoTTLLeft, final long downloadTimestamp, final long lastTimeDisplayed, final boolean needsDisplay, final int deleteReason, @NonNull CachingType cacheType) {
                // Byte sizes are divided by 1,000,000 before reporting, so 2,500,000 bytes is sent
                // as 2.5. The current precache list is read from the cache manager at the moment
                // of deletion.
                mApi.registerVastDelete(serveIds, currentCacheSizeBytes / 1000000f, currentCacheLimitBytes / 1000000f, videoSizeBytes / 1000000f, videoTTLLeft, downloadTimestamp, lastTimeDisplayed, needsDisplay, deleteReason, cacheType.id, mVastCacheManager.getPrecacheListAsString(), null);
            }

            @Override
            public void onVastContentExpired(int providerId, @Nullable String serveId, @Nullable Integer campaignId, long expirationTimestamp, @Nullable Integer contentTimeout) {
                // Converts milliseconds to whole seconds by integer division, so 30000 becomes 30
                // and 1500 becomes 1; a null timeout stays null. The expiration timestamp is
                // divided the same way.
                Integer contentTimeoutSeconds = contentTimeout == null ? null : contentTimeout / 1000;
                mApi.contentExpired(providerId, serveId, campaignId, expirationTimestamp / 1000, contentTimeoutSeconds, null);
            }

            @Override
            public void onVastContentDiscarded(int providerId, @Nullable String serveId, @Nullable Integer campaignId, @Nullable int[] holdersInInventory) {
                // Sends one report per holding zone id, as a string; with no holder array, one
                // report goes out with an empty zone string. The elapsed time is now minus the
                // session start from the activity monitor, which is assigned later in this
                // constructor but before any such callback can use it.
                if (holdersInInventory != null) {
                    for (final int adZoneId : holdersInInventory) {
                        mApi.reportContentDiscarded(providerId, serveId, campaignId, Integer.toString(adZoneId), new Date().getTime() - mActivityMonitor.getSessionTimestampMS(), null);
                    }
                } else {
                    mApi.reportContentDiscarded(providerId, serveId, campaignId, "", new Date().getTime() - mActivityMonitor.getSessionTimestampMS(), null);
                }
            }

            @Override
            public void onStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long startPlaybackTimestamp, float sizeBytes, int errorCode, int statusCode, @NonNull String reason, @NonNull String uri, @Nullable Integer campaignId, @Nullable String serveId, @NonNull CachingType cacheType, @NonNull String holderList) {
                // Nullable values are sent as empty strings so the status report always has a
                // value for every field, and the size is sent in megabytes as in the delete
                // report.
                float sizeMB = sizeBytes / 1000000f;
                String downloadTS = downloadTimestamp != null ? downloadTimestamp.toString() : "";
                String campaignIdString = campaignId != null ? campaignId.toString() : "";
                String serveIdString = serveId != null ? serveId : "";
                mApi.registerVastStatus(providerId, downloadTS, startPlaybackTimestamp, sizeMB, errorCode, statusCode, reason, uri, campaignIdString, serveIdString, cacheType.id, holderList, null);
            }

        });

        mVastContentManager = VastContentManager.createInstance();
        // The content manager and the cache manager hold each other through public fields, and
        // both links must be set before either one uses the other.
        mVastContentManager.vastCacheManager = mVastCacheManager;
        mVastCacheManager.vastContentManager = mVastContentManager;

        mAdZoneCollection = new AdZoneCollection();
        AdAdapterFactory adAdapterFactory = new AdAdapterFactory(mActivityProvider, mInAppBillingConnection, mDeviceInfo, mGdprManager);
        MRaidParameterManager mRaidParameterManager = new MRaidParameterManager();
        mAdAdapterCollection = new AdAdapterCollection(adAdapterFactory, mRaidParameterManager);
        mAdBodyRequestManager = new AdBodyRequestManager(mApi, new Handler(Looper.getMainLooper()), mTimezoneInfo);
        // Must come after the ad-body request manager and the VAST cache manager, since it takes
        // both; the ad manager it also needs does not exist yet and is supplied through
        // setAdManager below.
        mActivityMonitor = new ActivityMonitor(activity, mActivityProvider, mApi, mUserInfoManager, mTimezoneInfo, mAdBodyRequestManager, mVastCacheManager);
        mAdLoader = new AdLoader(mAdAdapterCollection, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue(), mDeviceInfo);

        MRaidInterstitialFactory mMraidinterstitialFactory = new MRaidInterstitialFactory();
        DialogFactory mDialogFactory = new DialogFactory();

        AdDisplayHandler adDisplayHandler = new AdDisplayHandler(
                activity,
                mAdAdapterCollection,
                new AdDisplayRequest.Factory(
                        new PrerollFactory(mMraidinterstitialFactory, mDialogFactory),
                        new PostRollFactory(mMraidinterstitialFactory, mDialogFactory)),
                mTimestampProvider,
                mActivityMonitor);

        // The ad manager gathers the zone and adapter collections, loader, display handler and
        // activity monitor. It then becomes the activity monitor's ad manager and the listener of
        // the MRAID parameter manager that the adapter collection received earlier.
        mAdManager = new AdManager(mAdZoneCollection, mAdAdapterCollection, mAdLoader, adDisplayHandler, mTimezoneInfo, mListener, mApi, mAdBodyRequestManager, mActivityMonitor);
        mActivityMonitor.setAdManager(mAdManager); // TODO: make a factory to avoid this circular reference.
        mRaidParameterManager.setListener(mAdManager);
        mLoginManager = new LoginManager(mApi, mListener);
        mCustomEventManager = new CustomEventManager(mApi);
        mGameConfigManager = new GameConfigManager();
        mGameProgressManager = new GameProgressManager(playNumber, mApi);
        // Push handling comes from a static init call rather than a constructor, and is given the
        // same API, storage, activity provider and listener wrapper as the other managers.
        mPushManager = PushNotificationManager.init(mApi, mPersistentStorage, mActivityProvider, mListener);
        mServerTimeManager = new ServerTimeManager(mApi, mListener);
        mAnalyticsEventManager = new AnalyticsEventManager(mApi, mListener);
        // The debug helper gets the main collections and managers directly, plus a map whose only
        // entry is the API under the key "API".
        mFuseDebug = new FuseDebug(mAdAdapterCollection, mAdZoneCollection, mAdManager, mVastCacheManager, mDeviceInfo, new HashMap<String, Object>() {{
            put("API", mApi);
        }});
        // The VAST cache manager reaches the ad manager through this setter, after construction,
        // and the VAST tag handler registered below also gets it.
        mAdManager.setVastCacheManager(mVastCacheManager);

        // The API also needs to know the UserInfoManager (this is circular, so should be refactored).
        mApi.setUserInfoManager(mUserInfoManager);

        // The handlers need the components created above, so they are added last.
        responseHandlerCollection.addHandlers(createResponseHandlers());
    }

    /**
     * Create components for the response parser.
     *
     * @return Response parser components.
     */
    private ResponseParser.Component[] createResponseParserComponents() {
        // One XPath instance is shared by every parser component in the returned array.
        XPath xpath = XPathFactory.newInstance().newXPath();
        return new ResponseParser.Component[]{
                new AccountParser(xpath),
                new AdAdapterParametersParser(xpath),
                new AdProviderParser(xpath),
                new APIParser(xpath),
                new GameConfigParser(xpath),
                new MessagesParser(xpath),
                new RegisterIapParser(xpath),
                new OffersParser(xpath),
                new RewardParser(xpath),
                new SessionIDParser(xpath),
                new UTCTimeParser(xpath),
                new ZoneConfigParser(xpath),
                new ActionsConfigParser(xpath),
                new RootAttributesParser(xpath),
                new DNSParser(xpath),
                new VastConfigParser(xpath),
                new AdConfigParser(xpath),
                new SetGdprStateParser(xpath)
        };
    }

    /**
     * Reads many fields set in the constructor, so it has to run only after they are all assigned,
     * as the last constructor step does. The server-time manager is placed in the array itself, so
     * it handles responses as well as serving callers.
     */
    private ResponseHandler[] createResponseHandlers() {
        return new ResponseHandler[]{
                new AdAdapterHandler(mAdAdapterCollection, mAdLoader, mVastCacheManager),
                new AdZoneHandler(mAdZoneCollection),
                new InAppNotificationHandler(mNotificationManager),
                new NewSessionHandler(mRequestBuilder, mListener, mFuseDebug, mPushManager, mAdManager, mAdBodyRequestManager),
                new GameConfigHandler(mGameConfigManager, mListener),
                new UpdateAvailableHandler(mSdkVersion),
                mServerTimeManager,
                new DNSHandler(mRequestBuilder),
                new RTATimingReporter(mApi),
                new ActionBlockHandler(mApi),
                new VastTagHandler(mActivityProvider, mVastCacheManager, mVastContentManager, mApi, mActivityMonitor),
                new GdprStateHandler(mGdprManager)
        };
    }

    /**
     * Returns whether or not a Fuse session has been started.
     */
    public boolean isSessionStarted() {
        // A session counts as started once the request builder holds a session id; nothing in this
        // class clears it.
        return mRequestBuilder.getSessionID() != null;
    }

    /**
     * Starts a Fuse session once the advertising id has been looked up.
     */
    public void startSession(Activity activity) {
        // When the user has opted out, model, SDK level, hardware name, locale, timezone name and
        // offset are all sent as null. Screen density, bundle name and Android id below are read
        // the same way in both cases.
        final boolean optedOut = mUserInfoManager.getOptOut();
        final String deviceModel = optedOut ? null : mDeviceInfo.getDeviceModel();
        final String deviceSDKLevel = optedOut ? null : mDeviceInfo.getDeviceSDKLevel();
        final String deviceHardwareName = optedOut ? null : mDeviceInfo.getDeviceHardwareName();
        final String localeCountry = optedOut ? null : mDeviceInfo.getLocaleCountry();
        final String localeLanguage = optedOut ? null : mDeviceInfo.getLocaleLanguage();
        final String timezoneName = optedOut ? null : mTimezoneInfo.getTimezoneAbbreviation();
        final String timezoneOffsetFromGMT = optedOut ? null : String.valueOf(mTimezoneInfo.getTimezoneOffset());
        final Integer screenDensity = mDeviceInfo.getScreenDensity();
        final String bundleName = mDeviceInfo.getApplicationBundleName();
        final String androidId = mDeviceInfo.getAndroidID();

        // Both bridge-adapter flags are fixed to false here and passed unchanged to the session
        // call.
        final boolean startReactBridgeAdapter = false;
        final boolean startProductionBridgeAdapter = false;
        // The listener gets the FuseCore as its service argument and reaches the listener wrapper
        // and device info through that argument, not through the enclosing instance.
        Action.ActionListener<FuseCore> handler = new Action.ActionListener<FuseCore>(this) {

            @Override
            public void onActionRequestCompleted(FuseCore service, Response response) {
                // A request that completes but returns a null or empty session id is still
                // reported as a login failure with SESSION_FAILURE.
                if (StringUtil.isNullOrEmpty(response.sessionID)) {
                    service.mListener.sessionLoginError(FuseError.SESSION_FAILURE);
                }
            }

            @Override
            public void onActionRequestFailed(FuseCore service, @NonNull FuseError error) {
                // When the device is offline the error is replaced by NOT_CONNECTED; otherwise the
                // error from the API is passed on unchanged.
                if (!service.mDeviceInfo.isConnectedToInternet()) {
                    service.mListener.sessionLoginError(FuseError.NOT_CONNECTED);
                } else {
                    service.mListener.sessionLoginError(error);
                }
            }
        };

        PlayServicesAdvertisingIdTask playServicesAdvertisingIdTask = new PlayServicesAdvertisingIdTask(activity) {
            @Override
            protected void onPostExecute(String[] result) {
                // A null result gives an empty advertising id and limited tracking off; otherwise
                // the first element is the id and the second is parsed as a boolean, so a missing
                // or odd value reads as false.
                String advertisingId = result != null ? result[0] : "";
                boolean limitedAdTracking = (result != null) && Boolean.parseBoolean(result[1]);
                mRequestBuilder.setAdvertisingId(advertisingId);
                mRequestBuilder.setLimitedAdTracking(limitedAdTracking);
                // The session request goes out only from this callback, after the advertising id
                // and tracking flag are set on the request builder, so the start-session request
                // built from it includes them.
                mApi.startSession(deviceModel, deviceSDKLevel, deviceHardwareName, localeCountry, localeLanguage, timezoneName, timezoneOffsetFromGMT, startReactBridgeAdapter, startProductionBridgeAdapter, screenDensity, optedOut, bundleName, androidId, handler);
            }
        };
        playServicesAdvertisingIdTask.execute();
    }

    public void setListener(@Nullable FuseSDKListener listener) {
        // Swaps only the wrapped listener; the wrapper object that the components hold stays the
        // same, so later events go to the new listener, or to none when null is passed.
        mListener.setListener(listener);
    }
}
