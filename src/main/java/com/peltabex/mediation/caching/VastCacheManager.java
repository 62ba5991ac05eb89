/*
 * Decides which VAST video files to download into a disk cache, downloads them, and evicts files
 * when expiry or space demands it. Callers feed ads in through onNewAdReceived and loadOnDemand
 * and set a priority list. queueProcessing then schedules process on a single Timer thread, which
 * walks the priority list, drains the on-demand queue and schedules cleanup. Downloads go through
 * the inner Downloader into the CacheManager, and eviction picks assets in tiers measured against
 * the priority list. Results reach the host Listener as status updates, availability changes reach
 * AvailabilityListeners, and display and close events pause and resume background processing.
 */
package com.peltabex.mediation.caching;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.VastContentManager;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.IWifiChecker;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONStringer;

/**
 * One process-wide instance comes from createInstance. Implementing the cache manager's delete
 * listener lets files removed from disk also drop their ad bodies, through onAssetDeleted.
 */
public class VastCacheManager implements CacheManager.AssetDeleteListener {

    private static final String TAG = "VastCache - Manager";
    /**
     * Delay in milliseconds (2,000) used by initialize, queueProcessing() and onAdClosed before
     * process runs; loadOnDemand passes 0 instead.
     */
    public static final long QUEUED_PROCESSING_DEFAULT_DELAY = 2 * 1000;
    /**
     * Fallback returned by getProviderDownloadTimeLimit for providers with no entry. The
     * Downloader uses it both as the connect timeout and as the limit handed to saveFile.
     */
    public static final long DEFAULT_DOWNLOAD_TIME_LIMIT = 30000; //30 seconds
    /**
     * Decimal megabytes, so 30,000,000 bytes. It is returned for either network type when the
     * matching per-provider map has no entry or holds null.
     */
    private static final long DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT = 30 * 1000 * 1000; //30MB
    /**
     * Returned by getProviderWrapperTimeLimit when no per-provider value is set.
     */
    private static final long DEFAULT_WRAPPER_TIME_LIMIT = 5000; //5 seconds
    /**
     * Each process run that gets past the video lock schedules cleanup this long after it
     * finishes.
     */
    private static final long CLEANUP_DELAY = 30 * 1000; //30 seconds
    /**
     * Caps how long onAdDisplayed can pause process. Once 120,000 ms have passed since display,
     * process runs even if onAdClosed never reset the timestamp.
     */
    private static final long MAXIMUM_DISPLAY_LOCK_TIME = 2 * 60 * 1000; //2 minutes 

    private long videoDisplayedTimestamp = -1; //Stores a blocking video displayed event to prevent background processing while the video is displaying

    /**
     * Set once by createInstance and never cleared, so getInstance returns null only before the
     * first createInstance call.
     */
    private static VastCacheManager instance;
    @NonNull
    Downloader downloader = new Downloader();
    @NonNull
    ArrayList<CacheableVastObject> onDemandQueue;
    private int numOnDemandsLoaded = 0; //counts on demands used this reward interval
    @NonNull
    Set<AvailabilityListener> mAvailabilityListeners;
    /**
     * Guards initialize so the cache manager's startup runs only once.
     */
    boolean initialized;
    @NonNull
    private final IWifiChecker mWifiChecker;
    @NonNull
    private VastCacheConfig mVastCacheConfig;
    @NonNull
    Timer processingDelayTimer;
    @Nullable
    TimerTask processingTask;
    @NonNull
    private HashMap<Integer, Integer> mWrapperTimeLimits;
    @NonNull
    private HashMap<Integer, Integer> mDownloadTimeLimits;
    @NonNull
    private HashMap<Integer, Long> mDownloadFileSizeWifiLimits;
    @NonNull
    private HashMap<Integer, Long> mDownloadFileSizeCellularLimits;
    @NonNull
    private final CacheManager mCacheManager;
    @NonNull
    private final ConnectionFactory mConnectionFactory;
    @NonNull
    private Listener mListener;
    @NonNull
    private final Handler mMainThreadHandler;
    /**
     * The caller must assign this before any ad flows through. The constructor leaves it unset,
     * and most methods below call it.
     */
    public VastContentManager vastContentManager;
    @NonNull
    private AdAdapterIdentifier[] mPriorityList;
    @Nullable
    private DebugListener mDebugListener;

    /**
     * Notified about video content availability
     */
    public interface AvailabilityListener  {
        void onVastContentNoLongerAvailable(@NonNull CacheableVastObject adContent);
        void onVastVideoLoaded(int providerId);
    }

    /**
     * Wires the collaborators and registers this object as the cache manager's asset-delete
     * listener, so disk deletions drop the matching ad bodies through onAssetDeleted.
     */
    public VastCacheManager(@NonNull Handler mainThreadHandler,
                             @NonNull VastCacheConfig vastCacheConfig, @NonNull CacheManager cacheManager,
                             @NonNull ConnectionFactory connectionFactory, @NonNull IWifiChecker wifiChecker,
                             @NonNull Listener listener) {

        this.mMainThreadHandler = mainThreadHandler;
        this.mVastCacheConfig = vastCacheConfig;

        this.mCacheManager = cacheManager;
        this.mCacheManager.setAssetDeleteListener(this);
        this.mConnectionFactory = connectionFactory;
        this.onDemandQueue = new ArrayList<CacheableVastObject>();
        this.mWifiChecker = wifiChecker;
        this.mListener = listener;

        mPriorityList = new AdAdapterIdentifier[0];
        initialized = false;
        mDownloadTimeLimits = new HashMap<Integer, Integer>();
        mWrapperTimeLimits = new HashMap<Integer, Integer>();
        mDownloadFileSizeWifiLimits = new HashMap<Integer, Long>();
        mDownloadFileSizeCellularLimits = new HashMap<Integer, Long>();
        processingDelayTimer = new Timer("VastCacheManager Processing Delay Timer");
        mAvailabilityListeners = new HashSet<>();
    }

    /**
     * Checks whether an ad identifier is in the priority list.
     *
     * @return true if the ad is in the priority list
     */
    public boolean isInPrecacheList(@NonNull AdAdapterIdentifier information) {
        // Linear scan using equals; an empty priority list yields false.
        boolean found = false;

        for(AdAdapterIdentifier info : mPriorityList) {
            if(info.equals(information)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Returns the live array held in the field, not a copy.
     */
    public AdAdapterIdentifier[] getPriorityList() {
        return mPriorityList;
    }

    /**
     * Creates the singleton instance
     */
    @NonNull
    public static VastCacheManager createInstance(
            @NonNull File cacheRoot,
            @NonNull IWifiChecker wifiChecker,
            @NonNull Listener listener) {
        // Only the first call builds the object graph; later calls ignore their arguments and
        // return the existing instance. The same config sizes the CacheManager, and the host
        // listener is shared by both objects.
        if (instance == null) {
            //Construct all the objects
            VastCacheConfig config = new VastCacheConfig();
            instance = new VastCacheManager(
                    new Handler(Looper.getMainLooper()),
                    config,
                    new CacheManager(
                            cacheRoot,
                            new CacheManifest(),
                            new CacheManager.TimeProvider(),
                            config.cacheSizeBytes,
                            listener
                    ),
                    new ConnectionFactory(),
                    wifiChecker,
                    listener);
        }
        return instance;
    }

    /**
     * Returns the singleton instance
     *
     * @return singleton object or null if no singleton instance was ever initialized
     */
    @Nullable
    public static VastCacheManager getInstance() {
        // Null until createInstance has run.
        return instance;
    }

    /**
     * Sets the config to use for any new downloads
     *
     * @param vastCacheConfig config to use for new downloads
     */
    public void setVastCacheConfig(@NonNull VastCacheConfig vastCacheConfig) {
        // Later downloads and size checks read this field when they run, so the new ttl, counts
        // and limits apply from their next use. For example, cacheSizeBytes 100,000,000 with
        // highDiskPressureThreshold 0.8 sets a pressure threshold of 80,000,000 bytes.
        this.mVastCacheConfig = vastCacheConfig;
        this.mCacheManager.setMaxCacheSize(vastCacheConfig.cacheSizeBytes);
        this.mCacheManager.setDiskPressureThreshold((long) (vastCacheConfig.cacheSizeBytes * vastCacheConfig.highDiskPressureThreshold));
    }

    /**
     * Starts up the VAST Cache manager's disk cache manager and queues processing
     */
    public void initialize() {
        // Repeat calls do nothing. The first call starts the disk cache and queues a processing
        // run with the default delay, using the Wi-Fi state read at that moment.
        if (!initialized) {
            FuseLog.d(TAG, "VastCacheManager initialized");
            mCacheManager.startup();
            initialized = true;
            queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi());
        }
    }

    public void setPriorityList(@NonNull AdAdapterIdentifier[] adIds) {
        FuseLog.v(TAG, "New Priority List: " + Arrays.toString(adIds));
        // Replaces the array reference. Processing and eviction read the new list on the timer
        // thread at their next use.
        mPriorityList = adIds;
    }

    /**
     * Gets the VastCacheManager's current state of a file.
     *
     * @param assetName   Name of the file
     * @return FileState of the file
     */
    @NonNull
    public CacheManager.FileState debugGetFileState(@NonNull String assetName) {
        // Looks up by asset name only, unlike the name-and-size lookups used elsewhere in this
        // class.
        return mCacheManager.getFileState(assetName);
    }

    public void setDebugListener(DebugListener debugListener) {
        mDebugListener = debugListener;
        // Also handed to the cache manager so its own sweep events reach the same listener.
        mCacheManager.setDebugListener(debugListener);
    }

    public void setProviderWrapperTimeLimit(int adAdapter, int timeLimit) {
        mWrapperTimeLimits.put(adAdapter, timeLimit);
    }

    public long getProviderWrapperTimeLimit(int adAdapter) {
        // Stored as int milliseconds and widened to long. For example, with no entry for provider
        // 7 the method returns 5,000.
        Integer limit = mWrapperTimeLimits.get(adAdapter);

        if (limit == null) {
            return DEFAULT_WRAPPER_TIME_LIMIT;
        } else {
            return limit.intValue();
        }
    }

    public void setProviderDownloadTimeLimit(int adAdapter, int timeLimit) {
        mDownloadTimeLimits.put(adAdapter, timeLimit);
    }

    public long getProviderDownloadTimeLimit(int adAdapter) {
        // Same lookup pattern as the wrapper limit, with a 30,000 ms fallback.
        Integer limit = mDownloadTimeLimits.get(adAdapter);

        if (limit == null) {
            return DEFAULT_DOWNLOAD_TIME_LIMIT;
        } else {
            return limit.intValue();
        }
    }

    public void setProviderMaxFileSizes(int providerId, Long wifiFileSize, Long cellularFileSize) {
        // Both maps are written together. A null value is stored and later treated like a missing
        // entry.
        this.mDownloadFileSizeWifiLimits.put(providerId, wifiFileSize);
        this.mDownloadFileSizeCellularLimits.put(providerId, cellularFileSize);
    }

    public long getProviderMaxFileSize(int provider, boolean isOnWiFi) {
        Long limit;

        // Chooses the map by network. For example, provider 3 with a Wi-Fi cap of 50,000,000 and
        // no cellular entry gets 50,000,000 on Wi-Fi and 30,000,000 on cellular.
        if(isOnWiFi) {
            limit = mDownloadFileSizeWifiLimits.get(provider);
        }
        else {
            limit = mDownloadFileSizeCellularLimits.get(provider);
        }

        if(limit == null) {
            return DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT;
        }
        else {
            return limit;
        }
    }

    public void addAvailabilityListener(AvailabilityListener listener) {
        mAvailabilityListeners.add(listener);
    }

    @Nullable
    public Uri getLocalUri(@NonNull CacheableVastObject currentVastCacheObject) {
        // The lookup is keyed by both filename and file size, like every cache call for an ad in
        // this class.
        return mCacheManager.getLocalUri(currentVastCacheObject.filename, currentVastCacheObject.fileSize);
    }

    /**
     * Called when a new ad body has been received; reports it if already cached, otherwise queues processing
     */
    public void onNewAdReceived(@NonNull CacheableVastObject co) {
        // The cache state sets both flags: Downloading marks the ad as loading, and Cached,
        // Consumed or Expired mark it as loaded.
        CacheManager.FileState fileState = mCacheManager.getFileState(co.filename, co.fileSize);
        co.setLoading(fileState == CacheManager.FileState.Downloading);
        co.setLoaded(fileState == CacheManager.FileState.Cached || fileState == CacheManager.FileState.Consumed || fileState == CacheManager.FileState.Expired);
        // Any other state means there is no usable file, so a delayed processing run is queued to
        // fetch it.
        if (fileState != CacheManager.FileState.Cached && fileState != CacheManager.FileState.Consumed && fileState != CacheManager.FileState.Expired && fileState != CacheManager.FileState.Downloading) {
            queueProcessing();
        } else {
            // Downloading also falls into this branch. The ad is stored as completed, its cache
            // entry is refreshed with the current ttl and serve id, and it is reported as already
            // cached with no caching type.
            vastContentManager.storeCompletedCacheableVastObject(co);
            CacheResult result = mCacheManager.updateFile(co.filename, co.fileSize, mVastCacheConfig.ttl, co.serveId);
            reportStatusUpdate(co, CacheManager.FILE_ALREADY_CACHED, result.downloadTimestamp, result.downloadDuration, co.headRequestStatusCode, CachingType.NO_CACHING);
        }
    }

    @Nullable
    public CacheableVastObject getStoredAd(int providerId, @Nullable Integer zoneId) {
        // Both stored and processing lookups are delegated to the content manager; zoneId may be
        // null.
        return vastContentManager.getStoredCacheableVastObject(providerId, zoneId);
    }

    @Nullable
    public CacheableVastObject getProcessingAd(int providerId, @Nullable Integer zoneId) {
        return vastContentManager.getProcessingCacheableVastObject(providerId, zoneId);
    }

    /**
     * Starts processing of caching based on current priority list
     * Uses a delay before executing processing
     */
    public void queueProcessing() {
        queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi());
    }

    /**
     * Starts processing of caching based on current priority list
     *
     * @param delay delay in milliseconds before processing execution starts
     * @param isWifi flag determining the max number of ads to load.
     */
    public void queueProcessing(long delay, final boolean isWifi) {
        // While a task is pending, further calls are dropped along with their delay and Wi-Fi
        // flag. For example, a loadOnDemand call with delay 0 during a pending 2,000 ms task waits
        // for that task.
        if (processingTask == null) {
            processingTask = new TimerTask() {
                @Override
                public void run() {
                    // Cleared before processing starts, so calls made during process can queue the
                    // next run.
                    processingTask = null;
                    // The Wi-Fi flag captured when the task was queued, not when it runs, selects
                    // numCacheOnWifi or numCacheOnCell.
                    final int numAdsToLoadPerSchedule= isWifi ? mVastCacheConfig.numCacheOnWifi : mVastCacheConfig.numCacheOnCell;
                    process(numAdsToLoadPerSchedule);
                }
            };
            processingDelayTimer.schedule(processingTask, delay);
            FuseLog.v(TAG, "Processing queued in " + delay + "ms");
        }
    }

    /**
     * Cleans up expired ads and loads ads and failed ads
     * Should be queued to prevent blocking the current thread.
     *
     * @param numAdsToLoadPerSchedule is the max number of ads to cache upon execution of this method.
     */
    synchronized void process(int numAdsToLoadPerSchedule) {
        // A positive timestamp means a video is showing. For example, a display 90,000 ms ago
        // returns early and skips expiry checks, downloads and cleanup scheduling; a display
        // 150,000 ms ago passes the 120,000 ms cap, so processing proceeds.
        if (videoDisplayedTimestamp > 0) {
            long millsecondsVideoLocked = System.currentTimeMillis() - videoDisplayedTimestamp;
            boolean avoidBackgroundJobs = millsecondsVideoLocked < MAXIMUM_DISPLAY_LOCK_TIME;
            if (avoidBackgroundJobs) {
                FuseLog.i(TAG, "A video is currently displaying (for " + millsecondsVideoLocked + "ms) blocking processing until finished");
                return;
            }
        }

        // check for expired ads and report to the app
        checkAdsForExpiry();

        // Ads that are already loaded or loading count alongside new downloads, so ready ads use
        // up the per-run budget. For example, a budget of 3 with the first two slots already
        // loaded downloads at most one more.
        int numAdsReady = 0;
        for (int position = 0; position < mPriorityList.length; position++) {
            AdAdapterIdentifier optionIds = mPriorityList[position];

            CacheableVastObject co = processForProvider(optionIds, position);
            if (co != null) {
                FuseLog.v(TAG, "VAST Ready: " + co.providerId + " : " + Arrays.toString(co.targetedZones));
                numAdsReady++;
            }
            // Checked after each slot, so a budget of zero or less never matches and the whole
            // list is walked.
            if (numAdsReady == numAdsToLoadPerSchedule) {
                break;
            }
        }

        // Process the on demand downloads.
        CacheableVastObject[] arr;
        // Copies and clears the queue under the lock, then downloads outside it, so loadOnDemand
        // callers are not held up by long downloads.
        synchronized (onDemandQueue) {
            arr = onDemandQueue.toArray(new CacheableVastObject[0]);
            onDemandQueue.clear();
        }
        // On-demand downloads bypass the per-run budget and the disk-space recovery that the
        // pre-cache path uses.
        for (CacheableVastObject co : arr) {
            downloadCacheableAdOnDemand(co);
        }
        
        // Scheduled on every run that gets past the video lock; these schedules are not
        // deduplicated.
        scheduleCleanup(CLEANUP_DELAY);
    }

    public void checkAdsForExpiry() {
        checkAdsForExpiry(System.currentTimeMillis());
    }

    /**
     * Checks all stored ads for expiry and notifies the host application accordingly.
     *
     */
    private void checkAdsForExpiry(long currentTime) {
        // Ads already expired are skipped, so each ad is reported once. Expiry is strict: with
        // expiryTime 1,000, a time of 1,001 reports the ad and a time of 1,000 does not.
        HashMap<AdAdapterIdentifier, CacheableVastObject> ads = vastContentManager.getCurrentAds();
        for(CacheableVastObject co : ads.values()) {
            if (co != null && !co.isExpired()) {
                long expiryTime = co.expiryTime;
                if (expiryTime < currentTime) {
                    reportExpiredAd(co);
                }
            }
        }
    }

    private void reportExpiredAd(@NonNull CacheableVastObject co) {
        // Marks the ad first so a later check skips it, then tells the availability listeners
        // before the host listener.
        co.expire();
        reportAdNoLongerAvailable(co);
        mListener.onVastContentExpired(co.providerId, co.serveId, co.campaignId, co.expiryTime, co.ttl);
    }

    private void reportAdNoLongerAvailable(@NonNull CacheableVastObject co) {
        // Runs on the caller's thread; process reaches this path from the timer thread.
        for (AvailabilityListener listener : mAvailabilityListeners) {
            listener.onVastContentNoLongerAvailable(co);
        }
    }

    /**
     * Loads ads on demand (caches after the content is downloaded regardless of WIFI or Cellular connection, as opposed to the pre-cache queue)
     * @param co the ad to be loaded in real time
     * @return true if the request succeeded, false in the case of on demand loads exceeding the max
     */
    public boolean loadOnDemand(@NonNull CacheableVastObject co) {
        // A zero or negative maxOnDemandLoadsPerZone turns the cap off. For example, with a cap of
        // 2 and two loads already counted, the call reports code 1003 and returns false.
        boolean limitOnDemands = mVastCacheConfig.maxOnDemandLoadsPerZone > 0;
        boolean atLimit = numOnDemandsLoaded >= mVastCacheConfig.maxOnDemandLoadsPerZone;
        boolean success = false;

        if (limitOnDemands && atLimit) {
            reportStatusUpdate(co, 1003, null, 0, co.headRequestStatusCode, CachingType.NO_CACHING);
        } else {
            synchronized (onDemandQueue) {
                // A duplicate is neither counted nor queued again, yet it still triggers
                // processing and returns true.
                if (!onDemandQueue.contains(co)) {
                    numOnDemandsLoaded++;
                    onDemandQueue.add(co);
                }
            }
            // Asks for delay 0, but a task that is already pending keeps its own delay.
            queueProcessing(0, mWifiChecker.isConnectedToWifi());
            success = true;
        }
        return success;
    }

    /**
     * Resets the counter of on demand loads.
     */
    public void resetOnDemandCounter() {
        // The only place the count goes down; without calls to it the cap stays reached.
        this.numOnDemandsLoaded = 0;
    }

    /**
     * Starts caching the processing ad of a specific provider
     * Should not be called directly, queue processing instead to not block current thread
     * 
     * @param identifier  the provider to cache
     * @param positionInPriorityList position of the provider in the priority list
     * @return the ad if it is loaded or loading, null otherwise
     */
    @Nullable
    synchronized CacheableVastObject processForProvider(@NonNull AdAdapterIdentifier identifier, int positionInPriorityList) {

        // Only the content manager's processing ad for this slot is considered; a slot with none
        // yields null.
        CacheableVastObject co = getProcessingAd(identifier.adapterId, identifier.zoneId);
        boolean queued = false;
        if (co != null) {
            queued = downloadCacheableAd(co, positionInPriorityList);
        }
        return queued ? co : null;
    }

    /**
     * Note this blocks while the download runs
     */
    private void downloadCacheableAdOnDemand(@NonNull CacheableVastObject co) {
        // Ads that are loaded, loading or consumed are ignored without any report.
        if (!co.isLoaded() && !co.isLoading() && !co.isConsumed()) {
            long providerFileSizeLimit = getProviderMaxFileSize(co.providerId, mWifiChecker.isConnectedToWifi());
            // An oversized file is rejected with code 400, and its processing ad body is removed.
            if (co.fileSize > providerFileSizeLimit) {
                FuseLog.d(TAG, "Wanted to download video, but file size is larger than max allowed file size for provider: " + providerFileSizeLimit + ", " + co.toString());
                reportStatusUpdate(co, 400, null, 0, -1, CachingType.NO_CACHING);
                vastContentManager.removeProcessingAdBody(co);
            } else {
                //Download, and cache immediately
                boolean downloaded = downloader.downloadAd(co, false, true);
                //Set state to ready and remove from the processing list
                if (downloaded) {
                    vastContentManager.storeCompletedCacheableVastObject(co);
                    notifyAdAvailableForProvider(co.providerId);
                } else {
                    // A failed download reports code 11 as on-demand and removes the processing
                    // body. The Downloader has already sent its own status update for the attempt.
                    reportStatusUpdate(co, 11, null, 0, -1, CachingType.ON_DEMAND);
                    vastContentManager.removeProcessingAdBody(co);
                }
            }
        }
    }

    private boolean downloadCacheableAd(@NonNull CacheableVastObject co, int positionInPriorityList) {
        boolean success;
        // Loaded or loading counts as success, so process treats the slot as ready without
        // starting a second download.
        boolean alreadyLoadedOrLoading = co.isLoaded() || co.isLoading();
        if (alreadyLoadedOrLoading) {
            success = true;
        }  else if (co.isConsumed()) {
            success = false;
        } else {
            long providerFileSizeLimit = getProviderMaxFileSize(co.providerId, mWifiChecker.isConnectedToWifi());
            if (co.fileSize > providerFileSizeLimit) {
                FuseLog.d(TAG, "Wanted to download video, but file size is larger than max allowed file size for provider: " + providerFileSizeLimit + ", " + co.toString());
                reportStatusUpdate(co, 400, null, 0, -1, CachingType.NO_CACHING);
                vastContentManager.removeProcessingAdBody(co);
                success = false;
            } else {
                // The same four states that onNewAdReceived treats as present count as already
                // cached here.
                CacheManager.FileState fileState = mCacheManager.getFileState(co.filename, co.fileSize);
                if (fileState == CacheManager.FileState.Cached || fileState == CacheManager.FileState.Consumed || fileState == CacheManager.FileState.Expired || fileState == CacheManager.FileState.Downloading) {
                    //Update and notify as loaded
                    vastContentManager.storeCompletedCacheableVastObject(co);
                    CacheResult result = mCacheManager.updateFile(co.filename, co.fileSize, mVastCacheConfig.ttl, co.serveId);
                    reportStatusUpdate(co, CacheManager.FILE_ALREADY_CACHED, result.downloadTimestamp, result.downloadDuration, co.headRequestStatusCode, CachingType.NO_CACHING);
                    success = true;
                } else {
                    //If there is not free disk space, try to clean up in a smart way
                    long freeDiskSpace = mCacheManager.getAvailableDiskSpace();
                    // For example, a 10,000,000-byte file with 4,000,000 bytes free needs
                    // 6,000,000 bytes freed. With enough free space the difference clamps to 0 and
                    // no eviction runs.
                    long diskSpaceDiff = co.fileSize - freeDiskSpace;
                    diskSpaceDiff = Math.max(0, diskSpaceDiff);
                    if (diskSpaceDiff > 0) {
                        // Passing the slot's position lets eviction reach into lower-priority
                        // slots and this one, but not higher ones.
                        boolean spaceFreed = tryToFreeDiskSpace(diskSpaceDiff, positionInPriorityList);
                        if (!spaceFreed) {
                            FuseLog.d(TAG, "Wanted to download video, but there is not enough free space in the cache. " + co.toString());
                            // Returns at once, so no download is attempted; code 1002 is reported
                            // as pre-caching.
                            reportStatusUpdate(co, 1002, null, 0, -1, CachingType.PRE_CACHING);
                            vastContentManager.removeProcessingAdBody(co);
                            return false;
                        }
                    }
                    //Download, cache immediately, and notify as ready
                    boolean downloaded = downloader.downloadAd(co, true, false);
                    //Set state to ready and remove from the processing list
                    if (downloaded) {
                        vastContentManager.storeCompletedCacheableVastObject(co);
                        notifyAdAvailableForProvider(co.providerId);
                        success = true;
                    } else {
                        // A failed download removes the processing body without a further report
                        // here, unlike the on-demand path.
                        vastContentManager.removeProcessingAdBody(co);
                        success = false;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Notifies all listeners that a VAST is available for a given provider.
     */
    private void notifyAdAvailableForProvider(final int providerId) {
        // Posted to the main looper because downloads finish on the timer thread. The listener set
        // is read when the post runs.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AvailabilityListener listener : mAvailabilityListeners) {
                    listener.onVastVideoLoaded(providerId);
                }
            }
        });
    }

    /**
     * Get current precache list in a string form separated by commas
     * @return precache list string
     */
    @NonNull
    public String getPrecacheListAsString() {
        String precacheList;

        if (mPriorityList == null) {
            precacheList = "";
        } else {
            // For example, entries A and B give "A,B", and an empty list gives an empty string.
            StringBuilder pl = new StringBuilder();
            boolean first = true;
            for(AdAdapterIdentifier idString : mPriorityList) {
                if (!first)
                {
                    pl.append(",");
                }
                else
                {
                    first = false;
                }
                pl.append(idString.toString());
            }
            precacheList = pl.toString();
        }

        return precacheList;
    }

    /**
     * Reports load information to the listener
     *
     * @param downloadDuration   download (or attempt) time in milliseconds
     * @param caching the current state of caching
     */
    private void reportStatusUpdate(
            @NonNull CacheableVastObject co,
            int fuseError,
            @Nullable Long downloadTimestamp,
            long downloadDuration,
            int httpStatusCode,
            @NonNull CachingType caching) {
        // Host and path come from the ad's video URL; the remaining fields are passed through
        // unchanged.
        reportStatusUpdate(
                co.providerId,
                downloadTimestamp,
                downloadDuration,
                co.fileSize,
                fuseError,
                httpStatusCode,
                co.videoUrl.getHost(),
                co.videoUrl.getPath(),
                co.campaignId,
                co.serveId,
                caching
        );
    }

    private void reportStatusUpdate(
            int providerId,
            @Nullable Long downloadTimestamp,
            long downloadDuration,
            long fileSize,
            int errorCode,
            int httpStatusCode,
            @NonNull  String host,
            @NonNull  String path,
            @Nullable Integer campaignId,
            @NonNull String serverId,
            @NonNull CachingType cachingType) {
        // The host listener receives the current priority list string alongside every status.
        mListener.onStatusUpdate(
                providerId,
                downloadTimestamp,
                downloadDuration,
                fileSize,
                errorCode,
                httpStatusCode,
                host,
                path,
                campaignId,
                serverId,
                cachingType,
                getPrecacheListAsString());

        // The debug copy is JSON built with JSONStringer and leaves out the caching type. Any
        // exception yields "{}", so the debug listener is still called.
        if (mDebugListener != null) {
            String report;
            try {
                JSONStringer stringer = new JSONStringer();
                stringer.object()
                        .key("providerId").value(providerId)
                        .key("downloadTimestamp").value(downloadTimestamp)
                        .key("downloadDuration").value(downloadDuration)
                        .key("fileSize").value(fileSize)
                        .key("errorCode").value(errorCode)
                        .key("httpStatusCode").value(httpStatusCode)
                        .key("host").value(host)
                        .key("path").value(path)
                        .key("campaignId").value(campaignId)
                        .key("serveId").value(serverId)
                    .endObject();

                report = stringer.toString();
            }
            catch(Exception e) {
                FuseLog.d(TAG, "JSONStringer threw exception: " + e.getMessage());
                report = "{}";
            }
            mDebugListener.onVastStatusReported(report);
        }
    }

    private Set<String> getKnownAssetHashes() {
        // Hashes are made with the cache manager's generateHash over filename and size, the same
        // key used for asset lookups during eviction.
        Set<String> knownAssetHashes = new HashSet<>();
        HashMap<AdAdapterIdentifier, CacheableVastObject> ads = vastContentManager.getCurrentAds();
        for (CacheableVastObject co : ads.values()) {
            if (co != null) {
                String hash = mCacheManager.generateHash(co.filename, co.fileSize);
                knownAssetHashes.add(hash);
            }
        }
        return knownAssetHashes;
    }

    /**
     * Attempts to free up disk space in the cache based on the priority of the cached items compared to the current provider priority list.
     * @param requiredDiskSpace required space in bytes
     * @param positionInPriorityList position in the priority list of the ad that is attempting to be cached
     * @return true if the required amount of disk space could be freed.
     */
    boolean tryToFreeDiskSpace(long requiredDiskSpace, int positionInPriorityList) {
        // All or nothing: either a full set covering the need is deleted, or nothing is deleted.
        Set<Asset> assetsToDelete = getAssetsToDelete(requiredDiskSpace, positionInPriorityList);
        if (assetsToDelete == null) {
            return false;
        } else {
            for (Asset asset : assetsToDelete) {
                // Each deletion goes through the cache manager with reason Disk_Pressure.
                // onAssetDeleted is the callback this class registered with that manager.
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
            }
            return true;
        }
    }

    /**
     * Report to the host application that a video has been deleted, and remove from the ad bodies so that it will be re-requested from the server.
     */
    @Override
    public void onAssetDeleted(Asset asset) {
        // Matches on both filename and size. Each matching ad is announced to the availability
        // listeners, and its body is removed from the content manager.
        HashMap<AdAdapterIdentifier, CacheableVastObject> ads = vastContentManager.getCurrentAds();
        for (CacheableVastObject co : ads.values()) {
            if (co != null) {
                if (co.filename.equals(asset.file) && co.fileSize == asset.fileSize) {
                    reportAdNoLongerAvailable(co);
                    vastContentManager.removeAdBody(co);
                }
            }
        }
    }

    /**
     * Gets a set of assets that should be deleted based on the priority of the cached items compared to the current provider priority list.
     *
     * @param requiredDiskSpace     required space in bytes
     * @param positionInPriorityList position in the priority list of the ad that is attempting to be cached
     * @return a list of assets to delete. Returns null if free disk space cannot be cleared.
     */
    @Nullable
    private Set<Asset> getAssetsToDelete(long requiredDiskSpace, int positionInPriorityList) {
        // Works through greedy tiers and stops as soon as the running total exceeds the need. The
        // test is strict: needing 100 bytes, assets of 60 then 40 total 100, which is not enough,
        // so a further asset is taken.
        long freedDiskSpace = 0;
        HashSet<Asset> assetsToDelete = new HashSet<>();
        AssetList allAssets = mCacheManager.getAllAssets();
        // The list is narrowed with filter against the hashes of current ads; later tiers work
        // from this list, or from the full list when looking up ads.
        AssetList assetsNotInUse = allAssets.filter(getKnownAssetHashes());
        AssetList expiredAssetsNotInUse = assetsNotInUse.onlyExpired(mCacheManager.getCurrentTime());
        for (Asset asset : expiredAssetsNotInUse.values()) {
            //Skip unconsumed assets that may not be deleted before being consumed
            if (!asset.mayDeleteBeforeConsumed() && !asset.isConsumed()) {
                continue;
            }
            freedDiskSpace += asset.fileSize;
            assetsToDelete.add(asset);
            if (freedDiskSpace > requiredDiskSpace) {
                return assetsToDelete;
            }
        }
        // Second tier: consumed assets, skipping any already picked.
        AssetList consumedAssetsNotInUse = assetsNotInUse.onlyConsumed();
        for(Asset asset : consumedAssetsNotInUse.values()) {
            if (!assetsToDelete.contains(asset)) {
                freedDiskSpace += asset.fileSize;
                assetsToDelete.add(asset);
                if (freedDiskSpace > requiredDiskSpace) {
                    return assetsToDelete;
                }
            }
        }
        // Just delete the other cached files in order of their expiry.
        List<Asset> assetsInOrderOfExpiry = assetsNotInUse.sort();
        for (Asset asset : assetsInOrderOfExpiry) {
            if (!assetsToDelete.contains(asset)) {
                freedDiskSpace += asset.fileSize;
                assetsToDelete.add(asset);
                if (freedDiskSpace > requiredDiskSpace) {
                    return assetsToDelete;
                }
            }
        }

        //Now delete any videos referenced by videoUrls that aren't part of the priority list.
        HashMap<AdAdapterIdentifier, CacheableVastObject> ads = vastContentManager.getCurrentAds();
        // Fourth tier: ads whose slot is not in the priority list, looked up in the full asset
        // list and skipped while the asset is still protected.
        for(Map.Entry<AdAdapterIdentifier, CacheableVastObject> entry : ads.entrySet()) {
            boolean providerInPriority = false;
            for (AdAdapterIdentifier id : mPriorityList) {
                if(entry.getKey().equals(id)) {
                    providerInPriority = true;
                    break;
                }
            }
            if (!providerInPriority) {
                CacheableVastObject co = entry.getValue();
                String assetHash = mCacheManager.generateHash(co.filename, co.fileSize);
                Asset asset = allAssets.get(assetHash);
                if (asset != null) {
                    // A null protection time means the asset was never protected. A protection
                    // time equal to now still counts as protected in this tier.
                    boolean canDeleteBasedOnProtectFromDeletingTime = asset.protectUntilTime == null || asset.protectUntilTime < System.currentTimeMillis();
                    if (canDeleteBasedOnProtectFromDeletingTime) {
                        freedDiskSpace += asset.fileSize;
                        assetsToDelete.add(asset);
                        if (freedDiskSpace > requiredDiskSpace) {
                            return assetsToDelete;
                        }
                    }
                }
            }
        }

        // The last tier walks the priority list from the end back to and including the requesting
        // position. For example, a list of length 5 with position 2 visits slots 4, 3 and 2.
        for(int i = mPriorityList.length - 1; i >= positionInPriorityList; i--) {
            AdAdapterIdentifier id = mPriorityList[i];
            CacheableVastObject ad = getStoredAd(id.adapterId, id.zoneId);
            // Both the ad's own protection and the asset's protection must have lapsed; a time
            // equal to now counts as lapsed here.
            if (ad != null && ad.protectFromDeleteUntil <= System.currentTimeMillis()) {
                String assetHash = mCacheManager.generateHash(ad.filename, ad.fileSize);
                Asset asset = allAssets.get(assetHash);
                if (asset != null) {
                    boolean canDeleteBasedOnProtectFromDeletingTime = asset.protectUntilTime == null || asset.protectUntilTime <= System.currentTimeMillis();
                    if (canDeleteBasedOnProtectFromDeletingTime) {
                        freedDiskSpace += asset.fileSize;
                        assetsToDelete.add(asset);
                        if (freedDiskSpace > requiredDiskSpace) {
                            return assetsToDelete;
                        }
                    }
                }
            }
        }
        // Reached when all the tiers together fall short.
        return null;
    }

    /**
     * Checks the cache for expired ads and removes them
     */
    synchronized void cleanup() {
        FuseLog.i(TAG, "Cleaning up expired files");
        long freedDiskSpace = 0;

        // The debug report is built only when a debug listener is set, and the sweep start and
        // finish events bracket the run.
        boolean usingDebugListener = mDebugListener != null;
        DebugDeletionReport deletionReport = null;
        if (usingDebugListener) {
            deletionReport = new DebugDeletionReport();
            mDebugListener.onVastCacheSweepStarted();
        }

        Set<String> knownAssetHashes = getKnownAssetHashes();
        // First pass: every expired asset left after filter is deleted in sorted order, whatever
        // the disk pressure.
        List<Asset> assetsToDelete = mCacheManager.getAllAssets()
                .filter(knownAssetHashes)
                .onlyExpired(mCacheManager.getCurrentTime())
                .sort();
        for (Asset asset : assetsToDelete) {
            //Delete hashes that will not be reused
            freedDiskSpace += asset.fileSize;
            if (usingDebugListener) {
                deletionReport.put(asset, mCacheManager.getFileState(asset.id).id, DeleteReason.TTL.id, true, mCacheManager.getCurrentTime());
            }
            mCacheManager.deleteAsset(asset, DeleteReason.TTL);
        }

        // Read after the expiry pass, so those deletions count toward it.
        boolean overDiskPressure = mCacheManager.isOverDiskPressureThreshold();

        if (overDiskPressure) {
            // Delete consumed assets not in use until under the disk pressure threshold
            AssetList unusedFiles = mCacheManager.getAllAssets()
                    .filter(knownAssetHashes)
                    .onlyConsumed();
            // The list was fetched afresh after the expiry pass. The loop stops right after the
            // deletion that brings usage under the threshold.
            for (Asset asset : unusedFiles.values()) {
                freedDiskSpace += asset.fileSize;
                if (usingDebugListener) {
                    deletionReport.put(asset, mCacheManager.getFileState(asset.id).id, DeleteReason.Disk_Pressure.id, true, mCacheManager.getCurrentTime());
                }
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
                if (!mCacheManager.isOverDiskPressureThreshold()) {
                    break;
                }
            }
        }

        // The final pass runs only when the consumed deletions were not enough. It takes the
        // remaining filtered assets in sorted order.
        if (mCacheManager.isOverDiskPressureThreshold()) {
            List<Asset> unknownAssetsInOrderOfExpiry = mCacheManager.getAllAssets()
                    .filter(knownAssetHashes)
                    .sort();
            for (Asset asset : unknownAssetsInOrderOfExpiry) {
                freedDiskSpace += asset.fileSize;
                if (usingDebugListener) {
                    deletionReport.put(asset, mCacheManager.getFileState(asset.id).id, DeleteReason.Disk_Pressure.id, true, mCacheManager.getCurrentTime());
                }
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
                if (!mCacheManager.isOverDiskPressureThreshold()) {
                    break;
                }
            }
        }

        if (usingDebugListener) {
            long maxSize = mCacheManager.getMaxCacheSize();
            long currentSize = mCacheManager.getCacheUsage();
            long diskPressureThreshold = mCacheManager.getDiskPressureThreshold();
            // Expresses the threshold as a fraction of the maximum; for example, 80,000,000 of
            // 100,000,000 gives 0.8.
            deletionReport.addCacheManagerInfo(maxSize, (float) diskPressureThreshold / maxSize, currentSize);
            mDebugListener.onVastCacheSweepFinished(deletionReport.toString());
        }
        // The total counts every asset passed to deleteAsset.
        FuseLog.d(TAG, "Cleaned up expired files: " + freedDiskSpace + "b freed");
    }

    /**
     * Schedules cache cleanup operation to be run on the processing timer after the specified delay
     * @param delay delay in milliseconds to execute cleanup
     */
    public void scheduleCleanup(long delay) {
        // Each call creates a new task on the shared timer, so several cleanups can be pending;
        // they still run one at a time.
        TimerTask cleanup = new TimerTask() {
            @Override
            public void run() {
                cleanup();
            }
        };
        processingDelayTimer.schedule(cleanup, delay);
    }

    /**
     * Reports a VAST processing error
     */
    public void onVastProcessingError(int providerId, int fuseError, int httpStatusCode, URL url, @Nullable Integer campaignId, String serveId) {
        // A null URL gives an empty host and path. Timestamp, duration and size are reported as
        // null, 0 and 0.
        String host = "";
        String path = "";
        if (url != null) {
            host = url.getHost();
            path = url.getPath();
        }
        reportStatusUpdate(providerId,
                null,
                0,
                0,
                fuseError,
                httpStatusCode,
                host,
                path,
                campaignId,
                serveId,
                CachingType.NO_CACHING);
    }

    /**
     * When a video is Displayed
     */
    public void onAdDisplayed(@NonNull CacheableVastObject co) {
        FuseLog.i(TAG, "Marking vast object as displayed: "+co);
        // The timestamp set next pauses process until onAdClosed runs or the two-minute cap
        // passes.
        mCacheManager.markFileAsDisplayed(co.filename, co.fileSize);
        videoDisplayedTimestamp = System.currentTimeMillis();
    }

    public void onVastPlaybackError(@NonNull CacheableVastObject co, int error) {
        // Reports the playback error with HTTP status 200, then deletes the cached file with
        // reason FAILURE.
        reportStatusUpdate(co, error, null, 0, 200, CachingType.NO_CACHING); //Report playback error
        mCacheManager.deleteFile(co.filename, co.fileSize, DeleteReason.FAILURE);
    }

    /**
     * When an ad is closed
     */
    public void onAdClosed(@NonNull CacheableVastObject co) {
        // Unlock background jobs
        videoDisplayedTimestamp = -1;
        // Clearing the lock alone does not resume work, so a delayed run is queued.
        queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi());
    }

    @SuppressWarnings("UnusedParameters")
    public void onContentDiscarded(@NonNull CacheableVastObject adContent) {
        // Forwards the ad's identifiers to the host listener; nothing in the cache changes.
        mListener.onVastContentDiscarded(adContent.providerId, adContent.serveId, adContent.campaignId, adContent.targetedZones);
    }

    @SuppressWarnings({"UnusedParameters", "UnusedDeclaration"})
    public interface Listener extends CacheManager.Listener {
        void onVastContentDiscarded(int providerId, @Nullable String serveId, @Nullable Integer campaignId, @Nullable int[] zoneId);
        void onVastContentExpired(int providerId, @Nullable String serveId, @Nullable Integer campaignId, long expiryTimestamp, @Nullable Integer ttl);
        void onStatusUpdate(
                int providerId,
                @Nullable Long downloadTimestamp,
                long downloadDuration,
                float fileSize,
                int errorCode,
                int httpStatusCode,
                @NonNull String host,
                @NonNull String path,
                @Nullable Integer campaignId,
                @Nullable String serveId,
                @NonNull CachingType cachingType,
                @NonNull String precacheList);
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface DebugListener extends CacheManager.DebugListener {
        void onVastStatusReported(@NonNull String json);
    }

    public static class ConnectionFactory {
        /**
         * Opening connections through this factory lets a different factory be passed to the
         * constructor. The cast assumes an HTTP or HTTPS URL.
         */
        public HttpURLConnection openConnection(@NonNull URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    }

    public enum AdState {
        NO_FILL,
        QUEUED,
        DOWNLOADING,
        CACHED
    }

    /**
     * Downloads ad content from url and reports the result
     */
    public class Downloader {
        /**
         * Downloads an ad to disk, blocking the current thread
         *
         * @return true if the ad was downloaded successfully, false otherwise
         */
        boolean downloadAd(@NonNull CacheableVastObject co, boolean precache, boolean onDemandProtection) {
            // Blocking: this runs on the calling thread, which for process is the timer thread.
            boolean success = false;

            HttpURLConnection urlConnection;
            CacheResult result = null;
            // Stays -1 when opening or connecting throws before a response code is read.
            int responseCode = -1;
            try {
                urlConnection = mConnectionFactory.openConnection(co.videoUrl);
                urlConnection.setInstanceFollowRedirects(true);
                // The provider's download limit doubles as the connect timeout, narrowed to int.
                urlConnection.setConnectTimeout((int)getProviderDownloadTimeLimit(co.providerId));
                urlConnection.connect();

                responseCode = urlConnection.getResponseCode();
                // Any code other than 200, including other 2xx codes, is treated as failure;
                // redirects have already been followed.
                if (responseCode != 200) {
                    FuseLog.w(TAG, "Could not download file: " + co + " got response code: " + responseCode);
                } else {
                    // The caching-started and cached hooks bracket saveFile, which receives the
                    // response stream with the configured ttl, the size and the serve id.
                    co.onCachingStarted();
                    // On-demand downloads get a protection time of now plus assetProtectionTimeMS;
                    // pre-cache downloads pass null.
                    result = mCacheManager.saveFile(
                            co.filename,
                            mVastCacheConfig.ttl,
                            co.fileSize,
                            co.serveId,
                            precache,
                            getProviderDownloadTimeLimit(co.providerId),
                            urlConnection.getInputStream(),
                            onDemandProtection ? Long.valueOf(System.currentTimeMillis() + mVastCacheConfig.assetProtectionTimeMS) : null
                    );
                    co.onCached();
                    FuseLog.v(TAG, "File cached: " + co);
                    success = true;
                }
            } catch (IOException e) {
                FuseLog.w(TAG, "Could not download file " + co, e);
            }
            // Non-200 responses and I/O failures leave the result null, so a result with no
            // timestamp, zero duration, the ad's size and error code 401 is built for the report.
            if (result == null) {
                result = new CacheResult(null, 0, co.fileSize, 401);
            }
            // Every attempt reports once here, tagged as pre-caching or on-demand by the precache
            // flag.
            reportStatusUpdate(co, result.errorCode, result.downloadTimestamp, result.downloadDuration, responseCode, precache? CachingType.PRE_CACHING:CachingType.ON_DEMAND);
            return success;
        }
    }
}
