package com.peltabex.mediation.ads;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A collection of ad adapters for this app, by identifier.
 */
public class AdAdapterCollection implements AdAdapter.InitListener {
    /**
     * Tag passed to FuseLog for this class's log lines.
     */
    private static final String TAG = "AdAdapterCollection";

    /**
     * All prepared adapters.
     */
    private final HashMap<AdAdapterIdentifier, AdAdapter> mAdAdapters;

    /**
     * The current ad adapter factory
     */
    @NonNull
    private final AdAdapterFactory mAdAdapterFactory;

    /**
     * The currently available configurations for adapters, by adapter id
     */
    @NonNull
    private HashMap<Integer, AdAdapterConfig> adAdapterConfigs;

    /**
     * The parameter manager which handles MRaid parameters
     */
    @NonNull
    private MRaidParameterManager mRaidParameterManager;

    @Nullable
    private AdAdapter.InitListener mListener;

    @Nullable
    private AdAdapter.DebugListener debugListener = null;

    public AdAdapterCollection(@NonNull AdAdapterFactory adAdapterFactory, @NonNull MRaidParameterManager raidParameterManager) {
        mAdAdapters = new HashMap<>();
        mAdAdapterFactory = adAdapterFactory;
        adAdapterConfigs = new HashMap<>();
        mRaidParameterManager = raidParameterManager;
    }

    /**
     * Sets a listener for initialization.
     */
    public void setListener(AdAdapter.InitListener listener) {
        mListener = listener;
    }

    /**
     * Add an ad network to manage.  Will also set the adapter's listener.
     *
     * @param adAdapter     The adapter to manage.
     * @param adAdapterCfg  The configuration of the adapter.
     */
    public void addAdAdapter(@NonNull AdAdapter adAdapter, @NonNull AdAdapterConfig adAdapterCfg) {
        // Configs are keyed by config id, and updateAdAdapterParameters looks them up by parameter
        // id later. A second config with the same id replaces the first.
        adAdapterConfigs.put(adAdapterCfg.getId(), adAdapterCfg);
        // This collection becomes the adapter's init listener, so init failures reach it and are
        // passed to mListener.
        adAdapter.setInitListener(this);
        adAdapter.setAdBodyListener(mRaidParameterManager);
        // Adapters are keyed by their identifier. Adding one with an identifier already present
        // replaces the earlier adapter in the map, but that adapter keeps its listeners.
        mAdAdapters.put(adAdapter.getID(), adAdapter);
    }

    /**
     * Creates generic adapters with no zone id, one per config, in array order.
     */
    public void createAdAdapters(AdAdapterConfig[] adAdapterConfigs) {
        for (AdAdapterConfig config : adAdapterConfigs) {
            AdAdapter adAdapter = createAdAdapter(config, null);
            addAdAdapter(adAdapter, config); // adds these to this.adAdapterConfigs
        }
    }

    // creates an adapter and attaches the debug listener, if any
    @NonNull
    private AdAdapter createAdAdapter(@NonNull AdAdapterConfig adAdapterCfg, @Nullable Integer zoneId) {
        AdAdapter adAdapter = mAdAdapterFactory.createAdAdapter(adAdapterCfg, zoneId);
        // The debug listener is attached only when an adapter is created here. Calling
        // setDebugListener later does not reach adapters that already exist.
        if (debugListener != null) {
            adAdapter.setDebugListener(debugListener);

        }
        return adAdapter;
    }

    /**
     * @param id
     * @return the adadapter for the given ID
     */
    public AdAdapter get(int id) {
        // Looks up the generic adapter only, because there is no zone id.
        return get(id, null, true);
    }

    /**
     * @param id
     * @param zoneId
     * @param fallbackOnNull if a zone-specific adapter can't be found then fallback to a generic one.
     * @return
     */
    @Nullable
    public AdAdapter get(int id, @Nullable Integer zoneId, boolean fallbackOnNull) {
        // The zone-specific entry is looked up first. With fallbackOnNull false the zone result is
        // returned even when it is null, so the caller can tell "no zone adapter" from "no
        // adapter". When zoneId is null the flag has no effect.
        AdAdapter adAdaper = null;
        if (zoneId != null) {
            adAdaper = mAdAdapters.get(new AdAdapterIdentifier(id, zoneId));
            if (fallbackOnNull == false) {
                return adAdaper;
            }
        }
        if (adAdaper == null) {
            adAdaper = mAdAdapters.get(new AdAdapterIdentifier(id));
        }

        return adAdaper;
    }

    /**
     * @return the cache of all adapter identifiers => adapters
     */
    @NonNull
    public HashMap<AdAdapterIdentifier, AdAdapter> getAll() {
        // This is the live map, not a copy, so changes made through it change this collection.
        return mAdAdapters;
    }

    /**
     * Gets an ordered list of ad adapters that matches the given zone.
     *
     * @param adZone The zone.
     */
    public AdAdapter[] getAdaptersForZone(AdZone adZone) {
        int[] ids = adZone.waterfall.getOrderedProviders();
        ArrayList<AdAdapter> sortedAdapters = new ArrayList<>();
        AdAdapter adapter;
        // Output keeps waterfall order. Ids with neither a zone nor a generic adapter are skipped,
        // so the array can be shorter than the waterfall.
        for (int i : ids) {
            adapter = get(i, adZone.id, true);
            if (adapter != null) {
                sortedAdapters.add(adapter);
            }
        }
        return sortedAdapters.toArray(new AdAdapter[sortedAdapters.size()]);
    }

    /**
     * Returns a comma-separated string with the identifiers of all the available adapters for this zone.
     *
     * @param adZone The zone to get adapter identifiers for.
     * @return The formatted string.
     */
    @NonNull
    public String getAvailableAdaptersStringForZone(AdZone adZone) {
        int[] ids = adZone.waterfall.getOrderedProviders();
        StringBuilder adapters = new StringBuilder();
        AdAdapter adapter;
        for (int i : ids) {
            adapter = get(i, adZone.id, true);
            if (adapter != null) {
                if (adapter.isAdAvailable(adZone)) {
                    // Entries are zone-qualified when a zone adapter exists, e.g. "3,5:12,".
                    adapters.append(adapter.getID().toString()).append(',');
                }
            }
        }
        int sbLength = adapters.length();
        // Drops the trailing comma ("3,5:12," becomes "3,5:12"). If no adapter has an ad
        // available, this returns "".
        return sbLength == 0 ? "" : adapters.substring(0, sbLength - 1);
    }

    /**
     * This will check the adapters for a zone in waterfall order and return the first available one.
     *
     * @param adZone The zone to get available adapters for.
     * @return The first available adapter, or null if none.
     */
    @Nullable
    public AdAdapter getTopAvailableAdapterForZone(AdZone adZone) {
        AdAdapter topAdapter = null;
        // Get the array of adapter IDs for this zone.
        int[] ids = adZone.waterfall.getOrderedProviders();
        AdAdapter adapter;
        // The first adapter in waterfall order with an ad available wins. The result is null when
        // none is available or the waterfall is empty.
        for (int i : ids) {
            adapter = get(i, adZone.id, true);
            if (adapter != null) {
                if (adapter.isAdAvailable(adZone)) {
                    topAdapter = adapter;
                    break;
                }
            }
        }
        return topAdapter;
    }

    /**
     * Updates the ad adapter parameters.
     *
     * @param adAdapterParameters The new ad adapter parameters.
     */
    public void updateAdAdapterParameters(AdAdapterParameters[] adAdapterParameters) {

        for (AdAdapterParameters params : adAdapterParameters) {
            ArrayList<AdAdapter> allRelevantAdapters = new ArrayList<>();
            if (params.zoneIds != null) {
                // Update params for zone-specific adapters, creating any that don't exist yet
                AdAdapterConfig adAdapterCfg;
                for (int zoneId : params.zoneIds) {
                    // Fallback is off so that an existing generic adapter is not mistaken for a
                    // zone adapter that already exists.
                    AdAdapter virtualAdapter = get(params.id, zoneId, false);
                    if (virtualAdapter == null) {
                        adAdapterCfg = adAdapterConfigs.get(params.id);
                        // A zone adapter can only be created from a config registered earlier
                        // through addAdAdapter. Without one, this zone is skipped and left out of
                        // the array sent to the parameter manager.
                        if (adAdapterCfg == null) {
                            continue;
                        }
                        virtualAdapter = createAdAdapter(adAdapterCfg, zoneId);

                        FuseLog.e("VIRTUAL ADAPTER", "Creating " + params.id + " " + zoneId);
                        addAdAdapter(virtualAdapter, adAdapterCfg);
                    }
                    // At this point the zone adapter exists, unless it was skipped above.
                    AdAdapter adAdapter = get(params.id, zoneId, true);
                    if (adAdapter != null) {
                        allRelevantAdapters.add(adAdapter);
                        adAdapter.updateParameters(params);
                    }
                }
            } else {
                // With no zone ids, only the generic adapter for this id is updated.
                AdAdapter adAdapter = get(params.id, null, true);
                if (adAdapter != null) {
                    allRelevantAdapters.add(adAdapter);
                    adAdapter.updateParameters(params);
                }
            }

            // Called once per parameter set, even when no adapter matched and the array is empty.
            mRaidParameterManager.updateParameters(params, allRelevantAdapters.toArray(new AdAdapter[0]));
        }
    }

    @Override
    public void onAdInitFailed(AdapterInitError adapterInitError) {
        if (mListener != null) {
            // When no listener is set, init failures are dropped.
            mListener.onAdInitFailed(adapterInitError);
        }
    }

    public void scheduleAdapterAutoInit(@NonNull Handler handler) {
        FuseLog.d(TAG, "Scheduling adapter auto inits");
        int countLazyInit = 0;
        int countImmediate = 0;
        int countDelayed = 0;

        for (final AdAdapter adAdapter : mAdAdapters.values()) {
            final int initDelay = adAdapter.getInitDelay();

            // A negative delay means lazy init, so nothing is scheduled. Zero posts the init at
            // once. A positive delay posts it after that many milliseconds.
            if (initDelay < 0) {
                countLazyInit++;
                // lazy initialization, do nothing here
                FuseLog.v(TAG, adAdapter.getName() + " - Lazy Init");
            } else {
                Runnable init = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the handler's thread, not the caller's.
                        adAdapter.initNetwork();
                    }
                };

                if (initDelay == 0) { // init now
                    countImmediate++;
                    FuseLog.v(TAG, adAdapter.getName() + " - Immediate Init");
                    handler.post(init);
                } else {
                    countDelayed++;
                    FuseLog.v(TAG, adAdapter.getName() + " - Delayed Auto Init: " + initDelay);
                    handler.postDelayed(init, initDelay);
                }
            }
        }
        FuseLog.d(TAG, "Scheduling adapter auto init finished.  Lazy: " + countLazyInit + ", immediate: " + countImmediate + ", delayed: " + countDelayed);
    }

    public void setDebugListener(@Nullable AdAdapter.DebugListener debugListener) {
        this.debugListener = debugListener;
    }

    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        for (AdAdapter adAdapter : mAdAdapters.values()) {
            // Every stored adapter is notified, generic and zone-specific alike.
            adAdapter.onGdprStateChanged(gdprState);
        }
    }
}
