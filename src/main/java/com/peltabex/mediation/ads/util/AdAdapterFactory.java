/*
 * Turns an AdAdapterConfig into an AdAdapter by loading the network wrapper class named in the
 * config through reflection. It gives the wrapper a billing connection when the wrapper is a
 * LocalizedPrice. It then wraps the wrapper together with the shared activity provider and
 * GdprManager. Any failure while building, including class lookup, instantiation or the cast,
 * still returns an adapter. That adapter is backed by UnknownNetwork carrying the
 * AdapterInitError, so callers always get a non-null result.
 */
package com.peltabex.mediation.ads.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.adapters.LocalizedPrice;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.adapters.UnknownNetwork;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;

public class AdAdapterFactory {

    private static final String TAG = AdAdapterFactory.class.getSimpleName();


    private final ActivityProvider mActivityProvider;
    private final InAppBillingConnection mInAppBillingConnection;
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final GdprManager mGdprManager;

    public AdAdapterFactory(@NonNull final ActivityProvider activityProvider,
                            @NonNull final InAppBillingConnection inAppBillingConnection,
                            @NonNull final DeviceInfo deviceInfo,
                            @NonNull final GdprManager gdprManager) {
        mActivityProvider = activityProvider;
        mInAppBillingConnection = inAppBillingConnection;
        mDeviceInfo = deviceInfo;
        mGdprManager = gdprManager;
    }

    @NonNull
    public AdAdapter createAdAdapter(@NonNull final AdAdapterConfig config, @Nullable final Integer zoneId) {

        AdAdapter adapter;

        try {
            final ClassLoader loader = this.getClass().getClassLoader();
            Class clazz;
            try {
                // The class is initialised with this factory's class loader. A missing class falls
                // back to the com.peltabex.mediation name.
                clazz = Class.forName(config.className, true, loader);
            }
            catch(ClassNotFoundException e){
                // Fall back to the same class under the com.peltabex.mediation package
                String classname = config.className.replace("com.fusepowered", "com.peltabex.mediation");
                // If this second lookup also fails, its ClassNotFoundException reaches the outer
                // catch.
                clazz = Class.forName(classname, true, loader);
            }
            // newInstance needs an accessible no-argument constructor. A class that is not a
            // NetworkWrapper throws ClassCastException, and the outer catch handles it.
            final NetworkWrapper wrapper = (NetworkWrapper) clazz.newInstance();

            if (wrapper instanceof LocalizedPrice) {
                ((LocalizedPrice)wrapper).injectIAPBillingConnection(mInAppBillingConnection);
            }

            adapter = new AdAdapter(config, wrapper, mActivityProvider, mGdprManager, zoneId);
            // The tablet flag is copied from DeviceInfo once, at creation time.
            adapter.setIsTablet(mDeviceInfo.isTablet);

            FuseLog.d(TAG, "Created adapter " + adapter.getNetworkID() + " : " + clazz.getSimpleName());
        }
        catch (Throwable t) {
            FuseLog.e(TAG, "Could not create ad adapter: " + config.className);

            // The fallback adapter is built with a null zoneId, whatever zoneId was passed in.
            adapter = new AdAdapter(config,
                    new UnknownNetwork(new AdapterInitError(config.className, config.getId(), null, null, t)),
                    mActivityProvider,
                    mGdprManager, null);
        }

        return adapter;
    }
}
