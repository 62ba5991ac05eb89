/*
 * Tracks MRAID ad parameters per network and zone array, keyed by IdZonesPair, and reports changes
 * to an optional Listener. updateParameters replaces any entry under the same key, strips the new
 * zones from other entries of that network, and stores a SharedAdParameters whose timer may later
 * call onContentExpired. onContentConsumed and onContentExpired take an entry out and flag its
 * adapters.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MRaidParameterManager implements AdAdapter.AdBodyListener, SharedAdParameters.ExpiryListener {

    /**
     * Null until setListener is called; every callback site checks for null, so events before then
     * are dropped.
     */
    @Nullable
    private MRaidParameterManager.Listener listener;

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    @NonNull
    private HashMap<IdZonesPair, SharedAdParameters> sharedAdParamsMap = new HashMap<>();

    public interface Listener {
        void onParametersUpdated(int networkId, @Nullable String serveId, @Nullable Integer campaignId, @Nullable int[] zoneIds);

        void onContentDiscarded(int networkId, @Nullable String serveId, @Nullable Integer campaignId, @Nullable int[] zoneIds);

        void onContentExpired(int networkId, @Nullable String serveId, @Nullable Integer campaignId, long expiredAtMS, long ttlMS);
    }

    /**
     * Only is_mraid equal to "1" stores a new entry; any other value still runs the cleanup steps
     * below but stores nothing.
     */
    public void updateParameters(AdAdapterParameters params, AdAdapter[] adAdapters) {
        //cleanup old one
        SharedAdParameters oldParams = sharedAdParamsMap.remove(new IdZonesPair(params.id, params.zoneIds));
        // The replaced entry's timer is stopped so it cannot fire onContentExpired later, and the
        // listener hears it as discarded.
        if (oldParams != null) {
            oldParams.stopTimer();
            if (listener != null) {
                listener.onContentDiscarded(params.id, oldParams.serveId, oldParams.campaignId, oldParams.zoneIds);
            }
        }

        // drop these zones from other shared params of the same network
        if (oldParams == null && params.zoneIds != null) {
            // Runs only when no exact key matched. Example: an entry (5,{1,2}) and new params
            // (5,{2,3}) leave that entry re-keyed as (5,{1}); zone 3 matches nothing.
            for (int zoneId : params.zoneIds) {
                // The key set is copied because the map is changed inside the loop.
                for (IdZonesPair key : new ArrayList<>(sharedAdParamsMap.keySet())) {
                    if (key.networkId == params.id && key.containsZone(zoneId)) {
                        SharedAdParameters duplicatedParameters = sharedAdParamsMap.remove(key);
                        duplicatedParameters.removeZone(zoneId);
                        // Re-keying under the shortened array lets the entry's timer callback,
                        // which passes the current zoneIds, still find it.
                        sharedAdParamsMap.put(new IdZonesPair(key.networkId, duplicatedParameters.zoneIds), duplicatedParameters);
                    }
                }
            }
        }

        String isMraidString = params.values.get("is_mraid");
        boolean isMraid = "1".equals(isMraidString);

        if (isMraid) {
            String serveId = params.values.get("serve_id");

            Integer campaignId = null;
            try {
                String campaignIdStr = params.values.get("campaign_id");
                if (campaignIdStr != null) {
                    // A non-numeric campaign_id is swallowed and leaves campaignId null.
                    campaignId = Integer.parseInt(campaignIdStr);
                }
            } catch (Exception e) {
                //fall through
            }
            String ttlStr = params.values.get("ttl_s");
            long expiryMS = 0;
            try {
                // ttl_s is in seconds, possibly fractional: "1.5" gives 1500 ms. A missing or bad
                // value lands in the catch, expiryMS stays 0 and no timer starts.
                expiryMS = (long) (Float.parseFloat(ttlStr) * 1000);
                if (expiryMS > 0)
                    FuseLog.v("SharedAdParameters", params.id + " <- content will expire in " + expiryMS + "ms");
            } catch (Exception e) {
                FuseLog.e("SharedAdParameters", params.id + " <- Could not parse ttl value: " + ttlStr);
            }

            sharedAdParamsMap.put(new IdZonesPair(params.id, params.zoneIds), new SharedAdParameters(params.id, params.zoneIds,
                    adAdapters, campaignId, serveId, expiryMS, this));

            if (listener != null) {
                listener.onParametersUpdated(params.id, serveId, campaignId, params.zoneIds);
            }
        }
    }

    /**
     * Removes the first entry of the adapter's network whose zones include its zone (a null zone
     * matches only an entry with no zones), stops its timer and marks its adapters consumed; the
     * listener is not told.
     */
    @Override
    public void onContentConsumed(AdAdapterIdentifier id) {
        SharedAdParameters params = null;
        for (IdZonesPair key : sharedAdParamsMap.keySet()) {
            if (key.networkId == id.adapterId && key.containsZone(id.zoneId)) {
                params = sharedAdParamsMap.remove(key);
                break;
            }
        }
        if (params != null) {
            params.stopTimer();

            for (AdAdapter adapter : params.adAdapters) {
                adapter.setIsConsumed(true);
            }
        }
    }

    /**
     * Equality compares the arrays element by element in order, so {1,2} and {2,1} are different
     * keys.
     */
    private static class IdZonesPair {
        final int networkId;

        @NonNull
        public final int[] zones;

        IdZonesPair(int networkId, @Nullable int[] zones) {
            this.networkId = networkId;
            // Null becomes an empty array so equals, hashCode and containsZone never see null.
            this.zones = zones != null ? zones : new int[0];
        }

        boolean containsZone(Integer zoneId) {
            if (zoneId != null) {
                for (int zone : zones) {
                    if (zone == zoneId) return true;
                }
                return false;
            } else return zones.length == 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IdZonesPair that = (IdZonesPair) o;

            return networkId == that.networkId && Arrays.equals(zones, that.zones);
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(zones);
            result = 31 * result + networkId;
            return result;
        }
    }

    /**
     * Runs on the Timer's background thread. If no entry matches, nothing happens; otherwise its
     * adapters are flagged expired and the listener gets the current wall-clock time as
     * expiredAtMS.
     */
    @Override
    public void onContentExpired(int networkId, int[] zoneIds, long ttlMS) {
        //when the timer fires, remove the mapped info and let listener know it has expired
        SharedAdParameters params = sharedAdParamsMap.remove(new IdZonesPair(networkId, zoneIds));
        if (params != null) {
            for (AdAdapter adAdapter : params.adAdapters) {
                adAdapter.setContentExpired();
            }
            if (listener != null) {
                listener.onContentExpired(networkId, params.serveId, params.campaignId, System.currentTimeMillis(), ttlMS);
            }
        }
    }
}
