/*
 * Keeps VAST ad bodies in two maps keyed by provider and zone: processingAds while the cache
 * manager works on them and storedAds once completed. onNewAdBodyReceived registers a body under
 * one key per targeted zone, or under a null-zone key when it targets none, then hands it to
 * vastCacheManager; storeCompletedCacheableVastObject later moves it to storedAds. Lookups try the
 * exact zone first and fall back to the provider's null-zone key, skipping consumed bodies.
 * vastCacheManager must be assigned before any method that calls it.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VastContentManager {
    /**
     * Set by the first createInstance call; getInstance returns null until then.
     */
    private static VastContentManager instance;
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    public static VastContentManager createInstance() {
        if (instance == null) {
            instance = new VastContentManager();
        }

        return instance;
    }

    public static VastContentManager getInstance() {
        return instance;
    }

    @NonNull
    private final HashMap<AdAdapterIdentifier, CacheableVastObject> storedAds = new HashMap<>();

    @NonNull
    private final HashMap<AdAdapterIdentifier, CacheableVastObject> processingAds = new HashMap<>();

    private void storeProcessingCacheableVastObject(int providerId, @Nullable Integer zoneId, @NonNull CacheableVastObject co) {
        AdAdapterIdentifier key = new AdAdapterIdentifier(providerId, zoneId);
        processingAds.put(key, co);
    }

    public void storeCompletedCacheableVastObject(@NonNull CacheableVastObject co) {
        CacheableVastObject replacedCo = null;
        // An untargeted body is moved unconditionally; for targeted zones only keys whose
        // processing entry is this same object are moved, so a newer body registered for a zone
        // since then is not overwritten.
        if (co.targetedZones == null) {
            final AdAdapterIdentifier key = new AdAdapterIdentifier(co.providerId, null);
            replacedCo = storedAds.get(key);
            processingAds.remove(key);
            storedAds.put(key, co);
        } else {
            for (int zone : co.targetedZones) {
                final AdAdapterIdentifier key = new AdAdapterIdentifier(co.providerId, zone);
                if (processingAds.get(key) == co) {
                    replacedCo = storedAds.get(key);
                    processingAds.remove(key);
                    storedAds.put(key, co);
                }
            }
        }

        // Only the last replaced object found across zones is passed to the cache manager for
        // discarding, and only once no other zone still stores it.
        if (replacedCo != null && !storedAds.containsValue(replacedCo)) {
            vastCacheManager.onContentDiscarded(replacedCo);
        }
    }

    public void removeAdBody(@NonNull CacheableVastObject co) {
        // Untargeted keys are cleared outright; targeted keys only when they still hold this exact
        // object.
        if (co.targetedZones == null) {
            final AdAdapterIdentifier key = new AdAdapterIdentifier(co.providerId, null);
            storedAds.remove(key);
            processingAds.remove(key);
        } else {
            for (int zone : co.targetedZones) {
                final AdAdapterIdentifier key = new AdAdapterIdentifier(co.providerId, zone);
                if (storedAds.get(key) == co) {
                    storedAds.remove(key);
                }
                if (processingAds.get(key) == co) {
                    processingAds.remove(key);
                }
            }
        }
    }

    public void removeProcessingAdBody(@NonNull CacheableVastObject co) {

        if (co.targetedZones == null) {
            final AdAdapterIdentifier key = new AdAdapterIdentifier(co.providerId, null);
            processingAds.remove(key);
        } else {
            for (int zone : co.targetedZones) {
                final AdAdapterIdentifier key = new AdAdapterIdentifier(co.providerId, zone);
                if (processingAds.get(key) == co) {
                    processingAds.remove(key);
                }
            }
        }
    }

    public void onNewAdBodyReceived(@NonNull CacheableVastObject co) {
        if (co.targetedZones == null) {
            storeProcessingCacheableVastObject(co.providerId, null, co);
        } else for (int zoneId : co.targetedZones) {
            storeProcessingCacheableVastObject(co.providerId, zoneId, co);
        }

        // send it to the cache manager to queue
        vastCacheManager.onNewAdReceived(co);
        vastCacheManager.queueProcessing();
    }

    @Nullable
    public CacheableVastObject getStoredCacheableVastObject(int providerId, @Nullable Integer zoneId) {
        // Example: provider 3, zone 9 looks up (3,9); if that is absent or consumed, (3,null) is
        // tried. A null zoneId makes one lookup only.
        CacheableVastObject co = storedAds.get(new AdAdapterIdentifier(providerId, zoneId));
        if(co != null && co.isConsumed()) {
            co = null;
        }

        if (zoneId != null && co == null) {
            co = storedAds.get(new AdAdapterIdentifier(providerId, null));
            if (co != null && co.isConsumed()) {
                co = null;
            }
        }

        return co;
    }

    @Nullable
    public CacheableVastObject getProcessingCacheableVastObject(int providerId, @Nullable Integer zoneId) {
        // Same two-step fallback as getStoredCacheableVastObject, applied to processingAds.
        CacheableVastObject co = processingAds.get(new AdAdapterIdentifier(providerId, zoneId));
        if(co != null && co.isConsumed()) {
            co = null;
        }
        if (zoneId != null && co == null) {
            co = processingAds.get(new AdAdapterIdentifier(providerId, null));
            if (co != null && co.isConsumed()) {
                co = null;
            }
        }
        return co;
    }

    public boolean hasContent(@NonNull AdAdapterIdentifier identifier) {
        CacheableVastObject storedCo = getStoredCacheableVastObject(identifier.adapterId, identifier.zoneId);
        CacheableVastObject processingCo = getProcessingCacheableVastObject(identifier.adapterId, identifier.zoneId);
        // The getters already drop consumed bodies; this also rejects expired ones, and a usable
        // body in either map counts.
        return (storedCo != null && !storedCo.isConsumed() && !storedCo.isExpired()) || (processingCo != null && !processingCo.isConsumed() && !processingCo.isExpired());
    }

    public void onContentConsumed(@NonNull CacheableVastObject co) {
        // Once consumed, the body is skipped by every lookup; removeAdBody then drops its map
        // entries.
        co.consume();
        removeAdBody(co);
    }

    public boolean requestLoad(@NonNull CacheableVastObject cachedAd) {
        return vastCacheManager.loadOnDemand(cachedAd);
    }

    public HashMap<AdAdapterIdentifier, CacheableVastObject> getCurrentAds() {
        // A new map holding the same objects; where both maps share a key, the processing entry
        // wins because it is added last.
        HashMap<AdAdapterIdentifier, CacheableVastObject> copy = new HashMap<>(storedAds);
        copy.putAll(processingAds);
        return copy;
    }

    @NonNull
    public HashSet<AdAdapterIdentifier> getAdaptersNeedingContent() {
        final HashSet<AdAdapterIdentifier> identifiers = new HashSet<>();

        // Collects each identifier from the cache manager's priority list that has no usable
        // stored or processing body.
        for (AdAdapterIdentifier adapterIdentifier : vastCacheManager.getPriorityList()) {
            if (!hasContent(adapterIdentifier)) {
                identifiers.add(adapterIdentifier);
            }
        }

        return identifiers;
    }

    public VastCacheManager vastCacheManager;

    public static final int NON_TARGETTED_QUEUE_NUM = 2;

}
