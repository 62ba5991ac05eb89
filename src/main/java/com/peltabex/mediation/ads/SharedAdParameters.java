/*
 * Holds one MRAID ad's shared data: its network, zones, serve and campaign ids, the adapters
 * showing it, and a one-shot expiry timer. The constructor starts the timer when expiryMS is
 * positive; when it fires, the ExpiryListener receives the network, the zones as they are then,
 * and the ttl, unless stopTimer ran first.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Data class containing shared information like a timer object and reference to
 * associated ads
 */
class SharedAdParameters {
    final int networkId;

    @Nullable
    int[] zoneIds;

    @Nullable
    final String serveId;

    @Nullable
    final Integer campaignId;

    @NonNull
    final AdAdapter[] adAdapters;

    @NonNull
    private Timer expiryTimer = new Timer();

    @NonNull
    private final ExpiryListener listener;

    SharedAdParameters(int networkId, @Nullable int[] zoneIds, @NonNull AdAdapter[] adAdapters, @Nullable Integer campaignId, @Nullable String serveId, final long expiryMS, @NonNull ExpiryListener listener) {
        this.networkId = networkId;
        this.zoneIds = zoneIds;
        this.adAdapters = adAdapters;
        this.campaignId = campaignId;
        this.serveId = serveId;
        this.listener = listener;
        if(expiryMS > 0)
            startTimer(expiryMS);
    }

    /**
     * The loop copies every element that differs from zoneId, and the new array keeps only those.
     */
    public void removeZone(int zoneId) {
        // Null or empty arrays are left as they are. Example: {4,7,4} without 4 becomes {7}.
        if (zoneIds != null && zoneIds.length > 0) {
            int i = 0;
            int[] newZones = new int[zoneIds.length];
            for (int j = 0; j < zoneIds.length; j++) {
                if (zoneIds[j] != zoneId) {
                    newZones[i] = zoneIds[j];
                    i++;
                }
            }
            zoneIds = Arrays.copyOf(newZones, i);
        }
    }

    void stopTimer() {
        expiryTimer.cancel();
        expiryTimer.purge();
    }

    private void startTimer(final long expiryMS) {
        expiryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onContentExpired(expiryMS);
            }
        }, expiryMS);
    }

    /**
     * Reports the current zoneIds, which the manager keeps as this object's key.
     */
    private void onContentExpired(long ttlMS) {
        listener.onContentExpired(networkId, zoneIds, ttlMS);
    }

    interface ExpiryListener {
        void onContentExpired(int networkId, @Nullable int[] zoneIds, long ttlMS);
    }
}
