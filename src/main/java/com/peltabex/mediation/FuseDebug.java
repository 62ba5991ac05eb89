package com.peltabex.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.ads.AdZoneCollection;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.caching.CacheManager;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.mraid.MRAIDView;
import com.peltabex.mediation.util.DeviceInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONStringer;

/**
 * This class is present in all builds but does nothing beyond its accessors unless the
 * debug server classes are found at runtime.
 */

public class FuseDebug {
    private final static String TAG = "FuseDebug";
    @NonNull    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull    private final AdZoneCollection mAdZoneCollection;
    @NonNull    private final AdManager mAdManager;
    @NonNull    private final VastCacheManager mVastCacheManager;
    @NonNull    private final DeviceInfo mDeviceInfo;
    @NonNull    private final Map<String, Object> mClassInstances;

    private boolean mSessionStarted = false;
    @Nullable   private Object fuseServerInstance = null;

    // Set once the debug server has been initialized; retrievable via getInstance()
    private static Object instance;
    /** Debug listener kept statically so it can be applied to an instance created later
     */
    private static Object unityListener;
    /**
     * Only the exact key "_" returns the stored instance; any other argument, including null,
     * yields null, as does "_" before the debug server has started.
     */
    public static Object getInstance(Object objectName) {
        if ("_".equals(objectName))
            return instance;
        else
            return null;
    }
    /**
     * The listener is stored even when no instance exists yet, so the constructor can apply it
     * once the debug server starts. It must implement all three DebugListener interfaces, or the
     * casts below throw ClassCastException.
     */
    public static void setUnityListener(Object listener) {
        unityListener = listener;
        if (instance != null) {
            FuseDebug debug = (FuseDebug)instance;
            debug.setAdapterDebugListener((AdAdapter.DebugListener)listener);
            debug.setAdManagerDebugListener((AdManager.DebugListener)listener);
            debug.setVastCacheManagerDebugListener((VastCacheManager.DebugListener)listener);
        }
    }

    /**
     * Appends one JSON object for the adapter to the shared stringer and returns the whole
     * stringer text so far, not just this object. On any exception, including a null adapter, it
     * logs and returns "{}" while the stringer may be left half-written.
     */
    public static String adAdapterToJson(AdAdapter adapter, AdZone adZone, JSONStringer json) {
        String result;
        try {
            HashMap<String, String> parameters = adapter.getParameters();

            json.object();
            json.key("id").value(adapter.getNetworkID());
            json.key("name").value(adapter.getName());
            json.key("sdkVersion").value(adapter.getSdkVersion());
            // isAvailable is emitted only when a zone is given, so callers without a zone get
            // objects lacking that key.
            if (adZone != null)
                json.key("isAvailable").value(adapter.isAdAvailable(adZone));
            // Parameter flags are true only for the exact string "1"; "true", "yes" or a missing
            // key all give false.
            json.key("shouldPreload").value("1".equals(parameters.get("shouldPreload")));
            json.key("shouldValidateSchema").value("1".equals(parameters.get("shouldValidateSchema")));
            json.key("isMraid").value("1".equals(parameters.get("mraid")));
            json.key("isRewarded").value("1".equals(parameters.get("isRewarded")));
            json.key("isVast").value("1".equals(parameters.get("vast")));
            json.key("isVideo").value("1".equals(parameters.get("isVideo")));
            // timeout is reported as a boolean flag, while the three per-reason timeouts below
            // come from the adapter.
            json.key("timeout").value("1".equals(parameters.get("timeout")));
            json.key("otherLoadingTimeout").value(adapter.getTimeoutForLoadReason(LoadReason.Other));
            json.key("preloadAdTimeout").value(adapter.getTimeoutForLoadReason(LoadReason.Preload));
            // rewardTimer is passed through as the raw string and may be null.
            json.key("rewardTimer").value(parameters.get("rewardTimer"));
            json.key("showAdTimeout").value(adapter.getTimeoutForLoadReason(LoadReason.Show));
            json.endObject();
            result = json.toString();
        } catch (Exception e) {
            FuseLog.e(TAG, "Exception in adAdapterToJson", e);
            result = "{}";
        }

        return result;
    }

    /**
     * Debug support is optional: any failure to find or start the server is logged and swallowed,
     * leaving instance null and the object usable only through its accessors.
     */
    FuseDebug(@NonNull AdAdapterCollection adAdapterCollection,
            @NonNull AdZoneCollection adZoneCollection,
            @NonNull AdManager adManager,
            @NonNull VastCacheManager vastCacheManager,
            @NonNull DeviceInfo deviceInfo,
            @NonNull Map<String, Object> classInstances) {
        mAdAdapterCollection = adAdapterCollection;
        mAdZoneCollection = adZoneCollection;
        mAdManager = adManager;
        mVastCacheManager = vastCacheManager;
        mDeviceInfo = deviceInfo;
        mClassInstances = classInstances;

        //---[ Reflection to run the Fuse debug server. ]---------------------------------------
        // If this build contains the debug code, it will be found by these class.forName()
        // etc. calls and the globals defined above will be initialized. Otherwise this
        // will harmlessly log a ClassNotFoundException.

        try {
            Class FuseServerClass = Class.forName("com.peltabex.mediation.debug.fusesdk.FuseServer");
            Class FuseCommandDispatcherClass = Class.forName("com.peltabex.mediation.debug.fusesdk.FuseCommandDispatcher");
            Constructor FuseServerConstructor = FuseServerClass.getConstructor(Class.class, Class.forName("com.peltabex.mediation.debug.INativeCommandDispatcher"));
            Constructor FuseCommandDispatcherConstructor = FuseCommandDispatcherClass.getConstructor(Map.class);
            final Method FuseServerRun = FuseServerClass.getMethod("run");

            // So this class, FuseDebug, is available from within debug code
            classInstances.put("FuseDebug", this);

            Object fuseCommandDispatcherInstance = FuseCommandDispatcherConstructor.newInstance(classInstances);
            fuseServerInstance = FuseServerConstructor.newInstance(FuseSDK.class, fuseCommandDispatcherInstance);
            FuseServerRun.invoke(fuseServerInstance);

            FuseLog.v(TAG, "Debug server found and initialized.");
            // Set only after run() returns without throwing, so getInstance("_") never exposes a
            // half-started debug server.
            instance = this;
            // A listener registered before construction is applied here; one registered later is
            // applied by setUnityListener.
            if (unityListener != null) {
                setAdapterDebugListener((AdAdapter.DebugListener)unityListener);
                setAdManagerDebugListener((AdManager.DebugListener)unityListener);
                setVastCacheManagerDebugListener((VastCacheManager.DebugListener)unityListener);
            }
        } catch (ClassNotFoundException e) {
            // Expected whenever the debug classes are absent from the build.
            FuseLog.v(TAG, "No debug class found. We are likely in production.");
        } catch (InstantiationException e) {
            FuseLog.e(TAG, "InstantiationException: Couldn't instantiate debug class.", e);
        } catch (IllegalAccessException e) {
            FuseLog.e(TAG, "IllegalAccessException: Couldn't access debug class constructor or run() method.", e);
        } catch (NoSuchMethodException e) {
            FuseLog.e(TAG, "NoSuchMethodException: Couldn't find run() method in the debug class.", e);
        } catch (InvocationTargetException e) {
            FuseLog.e(TAG, "InvocationTargetException: Invoking run() method in the debug class threw an exception.", e);
        } catch (Exception e) {
            FuseLog.e(TAG, "Unexpected exception while instantiating debug functionality.", e);
        }
    }

    ////////////// BEGIN AdAdapterCollection

    /**
     * Return a map of provider IDs to names.
     *
     * @return Returns an empty map if no adapters are set.
     */
    @NonNull public Map<Integer, String> getProviders() {
        // Returns an empty map when no adapters are present.
        HashMap<AdAdapterIdentifier, AdAdapter> adapterHashMap = mAdAdapterCollection.getAll();
        Map<Integer, String> provMap = new HashMap<>(adapterHashMap.size());
        for (AdAdapterIdentifier i : adapterHashMap.keySet())
            provMap.put(i.adapterId, adapterHashMap.get(i).getName());

        return provMap;
    }

    ////////////// END AdAdapterCollection

    ////////////// BEGIN FuseSDK

    /**
     * Returns whether setSessionStarted() has been called.
     */
    public boolean hasSessionStarted() {
        return mSessionStarted;
    }

    /**
     * Returns array of all zones in a game
     * @return String array of zones in the game
     */
    @NonNull public String[] getAdZones() {
        return mAdZoneCollection.getAll().keySet().toArray(new String[0]);
    }

    /**
     * Returns the waterfall of the given zone
     * @param adZone (String) Zone, must match available zone
     * @return (int[]) Collection of providers for zone
     */
    @NonNull public int[] getWaterfall(String adZone) {
        // Throws NullPointerException if the zone name is unknown.
        return mAdZoneCollection.get(adZone).waterfall.getOrderedProviders();
    }

    /**
     * Returns the given internal class instance for use from within debug code.
     */
    @Nullable public Object getClassInstance(String className) {
        return mClassInstances.get(className);
    }

    /**
     * Returns providers in a waterfall and info for each one
     * @param adZone (String) Zone, must match available zone
     */
    @NonNull public String getProvidersInWaterfall(String adZone) {
        // Produces {"zoneName":[adapter objects...]} with adapters in waterfall order. On any
        // error, including an unknown zone, it logs and returns "{}".
        String result;
        try {
            JSONStringer json = new JSONStringer();
            json.object().key(adZone).array();
            AdZone zone = mAdZoneCollection.get(adZone);
            for (Integer networkId : zone.waterfall.getOrderedProviders()) {
                // The zone's own adapter is taken first, else the network's generic one, as the
                // collection resolves a waterfall.
                AdAdapter adapter = mAdAdapterCollection.get(networkId, zone.id, true);

                // The returned string is ignored; only the entries appended to the shared stringer
                // matter.
                adAdapterToJson(adapter, zone, json);
            }

            json.endArray().endObject();
            result = json.toString();
        } catch (Exception e) {
            FuseLog.e(TAG, "Exception in getProvidersInWaterfall", e);
            result = "{}";
        }

        return result;
    }


    ////////////// END FuseSDK

    ////////////// BEGIN MRAIDViewController

    /**
     * Runs the javascript on the current active instance of {@link com.peltabex.mediation.mraid.MRAIDView}.
     *
     * @param js JavaScript to execute.
     * @return True if the JavaScript was executed, false if there is no active instance.
     */
    public boolean runJsOnMRaidView(final String js) {
        boolean running = false;
        // The active view is checked now but fetched again when the task runs on the main thread,
        // so it may have changed or closed in between. A true result means only that the script
        // was queued.
        MRAIDView view = MRAIDView.aa();
        // Null or empty scripts are rejected and return false.
        if (view != null && !TextUtils.isEmpty(js)) {
            running = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    MRAIDView current = MRAIDView.aa();
                    if (current != null) {
                        current.injectJavaScript(js);
                    }
                }
            });
        }

        return running;
    }

    ////////////// END MRAIDViewController

    ////////////// BEGIN DeviceInfo

    /**
     * Forces the Device Info to report a 4G cellular connection, or stops forcing it
     * when false.
     */
    public void forceCellularOverride(boolean force) {
        // Passing null clears the override so the real connection type is reported again.
        mDeviceInfo.overrideConnectionReporting(force ? DeviceInfo.ConnectionType.CELLULAR_4G : null);
    }

    ////////////// END DeviceInfo

    ////////////// BEGIN VastCacheManager

    public void startVastCacheSweep() {
        // A delay of 0 asks for the cleanup to be scheduled right away.
        mVastCacheManager.scheduleCleanup(0L);
    }

    @NonNull public String getVastCacheStatus(String url) {
        CacheManager.FileState fileState = mVastCacheManager.debugGetFileState(url);
        // Builds the JSON by hand, for example {"file_state":2} when the state id is 2.
        return "{\"file_state\":" + fileState.id + "}";
    }

    ////////////// END VastCacheManager

    public void setSessionStarted() {
        mSessionStarted = true;
    }

    public void setAdapterDebugListener(AdAdapter.DebugListener debugListener) {
        mAdAdapterCollection.setDebugListener(debugListener);
    }

    public void setAdManagerDebugListener(AdManager.DebugListener debugListener) {
        mAdManager.setDebugListener(debugListener);
    }

    public void setVastCacheManagerDebugListener(VastCacheManager.DebugListener debugListener) {
        mVastCacheManager.setDebugListener(debugListener);
    }
}
