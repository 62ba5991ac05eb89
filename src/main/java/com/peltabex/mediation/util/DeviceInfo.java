/*
 * Gathers device, screen, app, locale and network facts for the SDK, mostly by asking Android
 * system services at call time. The constructor reads the screen metrics, visible window frame,
 * density, app name, Android ID and Wi-Fi MAC address once from the supplied activity and keeps
 * them. The device identifier is created on first request and cached in PersistentStorage, so
 * later calls and later runs return the same value. Connection type can be forced through
 * overrideConnectionReporting, which getConnectionType and isConnectedToWifi honour but
 * isConnectedToInternet does not.
 */
package com.peltabex.mediation.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.log.FuseLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo implements IWifiChecker {

    private static final String TAG = "DeviceInfo";

    /**
     * Each constant carries a fixed numeric code; fromValue maps a code back to its constant.
     */
    public enum ConnectionType {
        UNKNOWN(0),
        ETHERNET(1),
        WIFI(2),
        CELLULAR_UNKNOWN(3),
        CELLULAR_2G(4),
        CELLULAR_3G(5),
        CELLULAR_4G(6);

        private static final ConnectionType[] values = ConnectionType.values();
        private int value;

        ConnectionType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * A linear scan of the cached values array; any code with no matching constant, such as 7
         * or -1, yields UNKNOWN rather than null.
         */
        public static ConnectionType fromValue(int value) {
            for (ConnectionType type : values) {
                if (type.value == value) {
                    return type;
                }
            }

            return UNKNOWN;
        }

        /**
         * Uses the enum constant name and its code, so WIFI gives { "ConnectionType" : { "WIFI" :
         * 2} }.
         */
        public String toJSONString() {
            return String.format(Locale.US, "{ \"ConnectionType\" : { \"%s\" : %d} }", super.toString(), value);
        }
    }

    /**
     * When non-null, getConnectionType returns this instead of querying the system; null means
     * report the real connection.
     */
    @Nullable
    private ConnectionType connectionTypeOverride = null;

    @NonNull
    private final PersistentStorage mPersistentStorage;
    /**
     * Height and width are the full display size in pixels, while top and bottom come from the
     * visible window frame, so they can differ from the display edges when system bars take space.
     */
    @NonNull
    private final Rect mWindowRect;
    private final double mScreenScale;
    /**
     * Stays null on API levels below JELLY_BEAN_MR1, where the density is not read.
     */
    @Nullable
    private final Integer mScreenDensity;
    /**
     * Null when the Wi-Fi service gives no usable address, when it reports the fixed all-zero-like
     * placeholder, or when the lookup throws.
     */
    @Nullable
    private String macAddress;
    @NonNull
    private final ActivityProvider mActivityProvider;

    private final String mAndroidId;

    /**
     * True when the physical screen diagonal is at least 6.5 inches, computed once in the
     * constructor.
     */
    public final boolean isTablet;

    public static class Rect {
        public final int height;
        public final int width;
        public final int top;
        public final int bottom;

        public Rect(int height, int width, int top, int bottom) {
            this.height = height;
            this.width = width;
            this.top = top;
            this.bottom = bottom;
        }
    }

    @NonNull
    private final Context mContext;

    @NonNull
    private final String mAppName;

    public DeviceInfo(@NonNull Activity activity, @NonNull PersistentStorage storage, @NonNull ActivityProvider activityProvider)
    {
        mContext = activity.getApplicationContext();
        mPersistentStorage = storage;
        mActivityProvider = activityProvider;

        android.graphics.Rect visibleAreaPx = new android.graphics.Rect();
        Window window = activity.getWindow();
        View view = window.getDecorView();
        // Fills visibleAreaPx with the part of the window not covered by system decorations; only
        // its top and bottom are kept.
        view.getWindowVisibleDisplayFrame(visibleAreaPx);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = activity.getWindowManager();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int yPixels = displayMetrics.heightPixels;
        int xPixels = displayMetrics.widthPixels;

        // Pixels divided by dots per inch give inches; for example 1600 by 2560 pixels at 320 dpi
        // on both axes is 5 by 8 inches, a diagonal of about 9.43, so isTablet is true, while 1080
        // by 1920 at 480 dpi gives about 4.59 and false.
        double yInches = displayMetrics.heightPixels / displayMetrics.ydpi;
        double xInches = displayMetrics.widthPixels / displayMetrics.xdpi;
        double diagInches = Math.sqrt(Math.pow(yInches, 2) + Math.pow(xInches, 2));
        isTablet = (diagInches >= 6.5);

        mWindowRect = new Rect(yPixels, xPixels, visibleAreaPx.top, visibleAreaPx.bottom);
        mScreenScale = displayMetrics.density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mScreenDensity = mContext.getResources().getConfiguration().densityDpi;
        } else {
            mScreenDensity = null;
        }
        ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // The label from PackageManager is preferred; only when it is null or empty is the label
        // string resource looked up directly.
        String appName = mContext.getPackageManager().getApplicationLabel(applicationInfo).toString();
        if (StringUtil.isNullOrEmpty(appName)) {
            appName = mContext.getString(stringId);
        }
        mAppName = appName;

        // Read once here and returned by getAndroidID; getDeviceIdentifier reads the setting again
        // on its own.
        mAndroidId = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        try {
            // Any exception in this block, including a missing service or connection info, leaves
            // the address null instead of failing construction.
            WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();

            macAddress = wifiInfo.getMacAddress();
            // This specific address is treated as no real address and replaced by null.
            if (macAddress.equals("02:00:00:00:00:00"))
                macAddress = null;
        } catch (Exception e) {
            macAddress = null;
        }
    }

    public String getAndroidID() {
        return mAndroidId;
    }

    public String getDeviceIdentifier()
    {
        // A stored identifier wins, so once one is saved the same value is returned on every later
        // call, even if the Android ID changes.
        String deviceIdentifier = mPersistentStorage.getValue(PersistentStorage.DEVICE_IDENTIFIER);
        if (deviceIdentifier != null) {
            FuseLog.v(TAG, "Using cached device identifier: " + deviceIdentifier);
        } else {
            String androidId = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // A null Android ID, or this one fixed value, is not used; both fall through to a
            // random UUID.
            if (androidId != null && !androidId.equals("9774d56d682e549c")) {
                try
                {
                    // A name-based UUID from the UTF-8 bytes of the Android ID is deterministic,
                    // so the same Android ID always yields the same identifier even if storage is
                    // cleared.
                    deviceIdentifier = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                    FuseLog.i(TAG, "Using UUID from Android ID: " + androidId + " -> " + deviceIdentifier);
                }
                catch (UnsupportedEncodingException ex)
                {
                    deviceIdentifier = null;
                }
            }

            // Reached when the Android ID was unusable or encoding failed; a random UUID is
            // different on every generation, so storing it below is what keeps it stable.
            if (deviceIdentifier == null) {
                deviceIdentifier = UUID.randomUUID().toString();
                FuseLog.i(TAG, "Using generated UUID: " + deviceIdentifier);
            }

            // Whichever path produced the identifier, it is saved so the cached branch above
            // handles all later calls.
            mPersistentStorage.setValue(PersistentStorage.DEVICE_IDENTIFIER, deviceIdentifier);
        }

        return deviceIdentifier;
    }

    public String getGameVersion()
    {
        try
        {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            FuseLog.e(TAG, "Could not retrieve game version from the manifest", ex);
            // Returned when the package cannot be found, so callers always get a non-null version
            // string from this path.
            return "unknown";
        }
    }

    public String getDeviceModel()
    {
        return Build.MODEL;
    }

    public String getDeviceHardwareName()
    {
        return Build.HARDWARE;
    }

    public String getDeviceSDKLevel()
    {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getLocaleLanguage()
    {
        Locale locale = mContext.getResources().getConfiguration().locale;
        // On LOLLIPOP and later the locale's BCP 47 tag is used directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return locale.toLanguageTag();
        }
        else
        {
            String locString = locale.toString();
            int firstIndex = locString.indexOf('_');
            if (firstIndex > 0)
            {
                // Keeps only language and country and turns underscores into hyphens: en_US_POSIX
                // becomes en-US, en_US becomes en-US, and en stays en.
                int secondIndex = locString.indexOf('_', firstIndex + 1);
                if (secondIndex > 0)
                {
                    return locString.substring(0, secondIndex).replace('_', '-');
                }
            }

            return locString.replace('_', '-');
        }
    }

    public String getLocaleCountry()
    {
        return mContext.getResources().getConfiguration().locale.getCountry();
    }

    public float getAvailableSpaceOnDisk()
    {
        // The usable space of the external cache directory in bytes is divided by 1048576 to give
        // mebibytes; for example 524288000 bytes gives 500.0. A null directory, such as when
        // external storage is unavailable, gives 0.
        File f = mContext.getExternalCacheDir();
        if (f != null)
        {
            return f.getUsableSpace() / 1048576.0f;
        }

        return 0.0f;
    }

    public Rect getVisibleWindowSize()
    {
        return mWindowRect;
    }

    public ConnectionType getConnectionType()
    {
        // A forced type short-circuits the whole system query, including the SecurityException
        // path.
        if (connectionTypeOverride != null) {
            return connectionTypeOverride;
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            // With no active network, or one that is not connected, the switch is skipped and
            // UNKNOWN is returned.
            if (ni != null && ni.isConnected()) {
                switch (ni.getType())
                {
                    case ConnectivityManager.TYPE_WIFI:
                        return ConnectionType.WIFI;
                    case ConnectivityManager.TYPE_ETHERNET:
                        return ConnectionType.ETHERNET;
                    case ConnectivityManager.TYPE_MOBILE:
                        // Mobile networks are bucketed by subtype into 2G, 3G or 4G; an unknown or
                        // unlisted subtype gives CELLULAR_UNKNOWN rather than UNKNOWN.
                        int cellularType = ni.getSubtype();
                        switch (cellularType) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GSM:
                                return ConnectionType.CELLULAR_2G;

                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                return ConnectionType.CELLULAR_3G;

                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case TelephonyManager.NETWORK_TYPE_IWLAN:
                                return ConnectionType.CELLULAR_4G;

                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            default:
                                return ConnectionType.CELLULAR_UNKNOWN;
                        }

                    default:
                        return ConnectionType.UNKNOWN;
                }
            }
        }
        catch (SecurityException ex) {
            // Typically thrown when the app lacks permission to read network state; it is logged
            // and the method reports UNKNOWN.
            FuseLog.w(TAG, "Could not determine connection type", ex);
        }

        return ConnectionType.UNKNOWN;
    }

    @Override
    public boolean isConnectedToWifi()
    {
        // Goes through getConnectionType, so a forced WIFI override makes this true regardless of
        // the real network.
        return getConnectionType() == ConnectionType.WIFI;
    }

    /**
     * Asks the system directly and ignores any connection override; a SecurityException is logged
     * and counted as not connected.
     */
    public boolean isConnectedToInternet() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        }
        catch (SecurityException ex) {
            FuseLog.w(TAG, "Could not determine if connected to internet", ex);
            return false;
        }
    }

    public String getUserAgent() {
        String useragent = null;

        // Tries the static WebSettings lookup first on API levels that have it, then falls back to
        // building a WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                useragent = WebSettings.getDefaultUserAgent(mContext);
            }
            catch (Exception e) {
                FuseLog.d(TAG, "Could get not user agent through WebSettings.getDefaultUserAgent");
            }
        }

        // Reached on older API levels or when the static lookup threw; creating a WebView can
        // itself throw, which is caught and logged.
        if (useragent == null) {
            try {
                WebView webview = new WebView(mContext);
                WebSettings settings = webview.getSettings();
                useragent = settings.getUserAgentString();
            }
            catch (Exception e) {
                FuseLog.d(TAG, "Could get not user agent through new WebView(activity).getSettings().getUserAgentString();");
            }
        }

        // Null when both lookups failed.
        return useragent;
    }

    public String getApplicationBundleName()
    {
        return mContext.getApplicationContext().getPackageName();
    }

    public double getScreenScale()
    {
        return mScreenScale;
    }

    @Nullable
    public Integer getScreenDensity()
    {
        return mScreenDensity;
    }

    @Nullable
    public String getMacAddress()
    {
        return macAddress;
    }

    @NonNull
    public String getAppName()
    {
        return mAppName;
    }

    /**
     * Passing null removes the override and restores real connection reporting.
     */
    public void overrideConnectionReporting(@Nullable ConnectionType connectionType) {
        this.connectionTypeOverride = connectionType;
    }
}
