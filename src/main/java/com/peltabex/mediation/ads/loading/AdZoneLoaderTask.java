/*
 * Loads one ad zone by running its adapters in array order, with at most concurrentLoads of them
 * loading at once, and hands a single AdLoadResult to the listener. start() moves the task from
 * Init to Loading, arms the overall timeout and pops the first batch of adapters off
 * remainingAdaptersToLoad. Each adapter that is not already available gets its own timer, and an
 * expired timer comes back as onAdFailedToLoad. A failure frees a slot and starts the next
 * adapter. A success completes the zone only when no adapter earlier in the array is still
 * loading. reportCompletion runs at most once; it builds a result for every adapter and cancels
 * the shared timer.
 */
package com.peltabex.mediation.ads.loading;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.model.AdLoadResult;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.ads.model.AdapterLoadResult;
import com.peltabex.mediation.ads.model.FuseCheckAdError;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AdZoneLoaderTask implements AdAdapter.LoadListener {
    private static final String TAG = AdZoneLoaderTask.class.getSimpleName();

    public enum State {
        Init, Loading, Finished
    }

    public static class Factory {
        public AdZoneLoaderTask newAdZoneLoaderTask(AdZone adZone,
                                                    AdAdapter[] adapters,
                                                    int concurrentLoads,
                                                    long maxTotalLoadTime,
                                                    LoadReason loadReason,
                                                    Listener listener)
        {
            // Each task gets a fresh TimerController, so each task has its own Timer thread.
            return new AdZoneLoaderTask(adZone, adapters, concurrentLoads, maxTotalLoadTime, loadReason, new TimerController(), listener);
        }
    }

    @NonNull
    private final AdAdapter[] adapters;

    @NonNull
    private HashMap<AdAdapter, TimestampedProviderStatus> adapterErrors;

    @NonNull
    private ArrayList<AdAdapter> remainingAdaptersToLoad;

    @NonNull
    private Set<AdAdapter> loadingAdapters;

    @NonNull
    private State state;

    @NonNull
    private final TimerController timerController;

    @NonNull
    private final AdZone zone;

    @NonNull
    private final Listener listener;

    @NonNull
    private HashMap<AdAdapter, Integer> adapterLoadStartTimes;

    public AdLoadResult result = null;

    @NonNull
    private LoadReason loadReason;

    private final int concurrentLoads;
    private final long maxTotalLoadTime;

    private HashSet<TimestampedVastError> vastErrors;

    @NonNull public AdZone getAdZone() {
        return zone;
    }

    @NonNull public LoadReason getLoadReason() {
        return loadReason;
    }

    /**
     * Keeps the reason with the higher priority. For example, a current priority of 1 and a source
     * priority of 3 replace it, while equal priorities leave it unchanged.
     */
    public void upgradeLoadReason(LoadReason srcLoadReason) {
        if (srcLoadReason.getPriority() > loadReason.getPriority()) {
            loadReason = srcLoadReason;
        }
    }

    public interface Listener {
        public void loaderFinished(AdZone zone, AdLoadResult result);
    }

    public AdZoneLoaderTask(@NonNull AdZone adZone, @NonNull AdAdapter[] adapters, int concurrentLoads, long maxTotalLoadTime, @NonNull LoadReason loadReason, @NonNull TimerController timerController, @NonNull Listener listener) {
        this.adapters = adapters;
        this.concurrentLoads = concurrentLoads;
        this.maxTotalLoadTime = maxTotalLoadTime;
        this.loadReason = loadReason;
        this.adapterErrors = new HashMap<AdAdapter, TimestampedProviderStatus>();
        this.state = State.Init;
        this.loadingAdapters = new HashSet<>(concurrentLoads);
        this.remainingAdaptersToLoad = new ArrayList<>(adapters.length);
        // The list is a copy, so popping adapters never alters the adapters array that later fixes
        // priority order and the reporting order.
        Collections.addAll(this.remainingAdaptersToLoad, adapters);
        this.timerController = timerController;
        // The owner must be set before any timer fires, because the timer tasks do nothing while
        // it is null.
        this.timerController.setOwner(this);
        this.zone = adZone;
        this.listener = listener;
        this.adapterLoadStartTimes = new HashMap<>();
        this.vastErrors = new HashSet<>();
    }

    @NonNull
    public State getState() {
        return state;
    }

    public void start() {
        if (this.state != State.Init) {
            return;
        }

        this.state = State.Loading;
        // The timeout starts before any adapter loads, because it also sets startTime, and every
        // duration below is measured from startTime.
        timerController.startTimeoutTimer(maxTotalLoadTime);

        if (adapters.length == 0) {
            // With no adapters this completes at once with WATERFALL_EMPTY.
            reportCompletion(null);
        } else {
            startLoading(this.concurrentLoads);
        }
    }

    private void startLoading(int batchSize) {
        // Clamped so that a refill after a failure does nothing once the list is empty. For
        // example, a batch of 3 with 1 adapter left pops 1.
        int actualBatchSize = Math.min(batchSize, remainingAdaptersToLoad.size());

        if(actualBatchSize == 0){
            FuseLog.v(TAG, "No More Adapters To Load");
        }

        AdAdapter[] adaptersToLoad = popAdapters(actualBatchSize);

        for (AdAdapter adAdapter : adaptersToLoad) {
            // All adapters in the batch are marked loading before any of them starts. An earlier
            // adapter in the same batch then still counts as loading when a later one reports
            // success.
            loadingAdapters.add(adAdapter);
        }


        for (AdAdapter adapter : adaptersToLoad) {
            // A synchronous onAdLoaded or failure callback from an earlier adapter can already
            // have finished the task, so the rest of the batch is skipped.
            if (this.state != State.Loading) {
                FuseLog.v(TAG, "Downloading is completed, preventing more adapters from loading");
                break;
            }
            // Preloading doesn't behave exactly the same as loading.
            if (adapter.isAdAvailable(zone)) {
                onAdLoaded(adapter);
            } else {
                int loadTimeout = adapter.getTimeoutForLoadReason(loadReason);
                // The timeout is clamped to 0 because Timer.schedule rejects a negative delay.
                timerController.startTimerForAdapter(adapter, loadTimeout < 0 ? 0 : loadTimeout);
                // The start time is recorded before load(), because a callback may arrive
                // synchronously inside it.
                adapterLoadStartTimes.put(adapter, timerController.getCurrentDuration());
                adapter.load(this, zone);
            }
        }
    }

    private AdAdapter[] popAdapters(int numberOfAdapters) {
        AdAdapter[] result = new AdAdapter[numberOfAdapters];
        for (int i = 0; i < numberOfAdapters; i++) {
            AdAdapter adAdapter = remainingAdaptersToLoad.remove(0);
            result[i] = adAdapter;
        }
        return result;
    }

    /**
     * The duration is measured from the adapter's load start. A failure at 900 ms for a load
     * started at 200 ms gives start 200 and duration 700. An adapter still loading gets duration
     * 0. An adapter never popped gets start -1 and duration 0.
     */
    public AdapterLoadResult createProviderResult(AdAdapter adAdapter){
        TimestampedProviderStatus status = adapterErrors.get(adAdapter);
        Integer providerLoadStart = adapterLoadStartTimes.get(adAdapter);
        int providerDuration = providerLoadStart == null ? 0 : providerLoadStart;
        AdapterLoadError error = null;
        if(status != null) {
            providerDuration = status.duration;
            error = status.error;
        }
        else if(adAdapter.isAdAvailable(zone)) {
            providerDuration = timerController.getCurrentDuration();
            error = null;
        }
        else if(loadingAdapters.contains(adAdapter)) {
            error = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_STILL_LOADING, String.format("Zone %s still loading adapter %s", zone.name, adAdapter.toString()));
        }
        else if(!hasStartedLoadingAdapter(adAdapter)){
            error = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_LOAD_NOT_STARTED, String.format("Load not started for adapter %s in zone %s", adAdapter.toString(), zone.name));
        }
        return new AdapterLoadResult(
                adAdapter.getNetworkID(),
                adAdapter.isAdAvailable(zone),
                providerLoadStart == null ? -1 : providerLoadStart,
                providerDuration - (providerLoadStart == null ? 0 : providerLoadStart),
                error
        );
    }

    /**
     * Compares by identity; an adapter counts as started once it has been popped from the
     * remaining list.
     */
    private boolean hasStartedLoadingAdapter(AdAdapter adAdapter) {
        boolean load = true;
        for(AdAdapter remainingAdapter : remainingAdaptersToLoad){
            if(adAdapter == remainingAdapter){
                load = false;
                break;
            }
        }
        return load;
    }

    private void reportCompletion(@Nullable FuseCheckAdError suggestedError) {
        // This guard makes completion happen once only. It also keeps completion from happening
        // after cancel().
        if (this.state != State.Loading) {
            return;
        }

        this.state = State.Finished;
        // The whole Timer is cancelled here, so every pending adapter timer and the overall
        // timeout are dropped together.
        this.timerController.cancel();

        final ArrayList<AdapterLoadResult> results = new ArrayList<>(adapters.length);
        boolean anyFill = false;
        for(AdAdapter adAdapter : adapters){
            AdapterLoadResult result = createProviderResult(adAdapter);
            if(result.didLoad) anyFill = true;
            results.add(result);
        }

        FuseCheckAdError status;
        // The status is chosen in this order: any fill gives no error; otherwise the suggested
        // error, such as a timeout; otherwise WATERFALL_EMPTY for zero adapters; otherwise
        // NO_FILL.
        if (anyFill) {
            status = null;
        } else {
            if (suggestedError != null) {
                status = suggestedError;
            } else if (adapters.length == 0) {
                status = FuseCheckAdError.CHECKAD_WATERFALL_EMPTY;
            } else {
                status = FuseCheckAdError.CHECKAD_NO_FILL;
            }
        }

        this.result = new AdLoadResult(anyFill, timerController.getStartTime(), timerController.getCurrentDuration(), loadReason, status, vastErrors, results.toArray(new AdapterLoadResult[0]));
        listener.loaderFinished(this.zone, this.result);
    }

    /**
     * The timeout is posted to the main looper by TimerController; it still reports fill if some
     * adapter already has an ad.
     */
    public void onLoadingTimeoutReached() {
        reportCompletion(FuseCheckAdError.CHECKAD_WATERFALL_TIMEOUT);
    }

    public void cancel() {
        // Ideally there would be code here to take down any pending requests but there is not a way to do that in our
        // current architecture.  So just set state to finished.
        state = State.Finished;
    }

    @Override
    public void onAdLoaded(@NonNull AdAdapter loadedAdapter) {
        timerController.cancelTimerForAdapter(loadedAdapter);
        adapterErrors.remove(loadedAdapter);
        for (AdAdapter adAdapter : adapters) {
            if (adAdapter == loadedAdapter) {
                reportCompletion(null);
                break;
            } else if (loadingAdapters.contains(adAdapter)) {
                FuseLog.v(TAG, "Adapter " + loadedAdapter.getNetworkID() + " has loaded, but a higher priority adapter is still loading.  Deferring until higher priority adapters finish loading.");
                break;
            }
        }
    }

    /**
     * Returns true when an adapter before the given one in array order is still loading.
     */
    private boolean shouldDeferReporting(AdAdapter adAdapter) {
        boolean shouldDefer = false;
        for (AdAdapter a : adapters) {
            if (a == adAdapter){
                break;
            }
            else if (loadingAdapters.contains(a)){
                shouldDefer = true;
                break;
            }
        }
        return shouldDefer;
    }

    @Override
    public void onAdFailedToLoad(@NonNull AdAdapter adapter, @NonNull AdapterLoadError error) {
        timerController.cancelTimerForAdapter(adapter);
        // The error is stored even when it arrives after the adapter's own timer has already
        // reported a timeout, so a late callback replaces the earlier entry.
        adapterErrors.put(adapter, new TimestampedProviderStatus(timerController.getCurrentDuration(), error));

        // Only an adapter that still holds a slot frees it. A repeated failure for the same
        // adapter therefore does not start an extra load.
        if (loadingAdapters.contains(adapter) && state == State.Loading) {
            loadingAdapters.remove(adapter);
            startLoading(1);
        }

        // The scan stops at the first adapter not yet started. Before that point, the first
        // available adapter that has no loading adapter ahead of it completes the zone; any later
        // reportCompletion calls are no-ops.
        for (AdAdapter adAdapter : adapters) {
            if(!hasStartedLoadingAdapter(adAdapter)){
                return;
            }
            else if (adAdapter.isAdAvailable(zone)) {
                if(shouldDeferReporting(adAdapter)){
                    return;
                }
                reportCompletion(null);
            }
        }
        // When nothing is loading, the zone completes with null, which becomes NO_FILL unless some
        // adapter filled.
        if (loadingAdapters.size() == 0) {
            reportCompletion(null);
        }
    }

    @Override
    public void onVastError(@NonNull AdAdapter adAdapter, int vastErrorCode){
        // The timestamp is absolute: the start epoch milliseconds plus the elapsed time.
        vastErrors.add(new TimestampedVastError(adAdapter.getNetworkID(), vastErrorCode, timerController.getStartTime() + timerController.getCurrentDuration()));
    }

    /**
     * Schedules all tasks on a single Timer thread. Each task posts its work to the main looper,
     * so the owner's callbacks run on the main thread.
     */
    public static class TimerController {
        private long startTime;
        private AdZoneLoaderTask owner;
        private TimerTask timeoutTimer;
        private Timer timer;
        private Handler handler;
        private HashMap<AdAdapter, TimerTask> loadTimers;

        public TimerController() {
            this.timer = new Timer("AdLoaderTask Timer");
            this.handler = new Handler(Looper.getMainLooper());
            this.loadTimers = new HashMap<>();
        }

        public void startTimeoutTimer(long time){
            startTime = new Date().getTime();
            timeoutTimer = new TimerTask() {
                @Override
                public void run() {
                    if (owner != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                owner.onLoadingTimeoutReached();
                            }
                        });
                    }
                }
            };

            timer.schedule(timeoutTimer, time);
        }

        public void startTimerForAdapter(final AdAdapter adapter, final long time) {
            TimerTask timer =  new TimerTask() {
                @Override
                public void run() {
                    if (owner != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                owner.onAdFailedToLoad(adapter, new AdapterLoadError(AdapterLoadError.Type.PROVIDER_TIMED_OUT, String.format(Locale.US, "AdLoaderTask timer expired. Started %d, timeout %d", startTime, time)));
                            }
                        });
                    }
                }
            };
            // The entry stays in the map after the task is cancelled or has run.
            loadTimers.put(adapter, timer);
            this.timer.schedule(timer, time);
        }

        public void cancel() {
            // A cancelled java.util.Timer cannot schedule again, so this controller is single-use.
            timer.cancel();
        }

        public void cancelTimerForAdapter(AdAdapter adapter) {
            TimerTask timer = loadTimers.get(adapter);
            if (timer != null) {
                timer.cancel();
            }
        }

        public void setOwner(AdZoneLoaderTask owner) {
            this.owner = owner;
        }

        public int getCurrentDuration(){
           // The elapsed milliseconds are cast to int. This value is only meaningful after
           // startTimeoutTimer, because startTime is 0 before then.
           return (int)(new Date().getTime() - startTime);
        }

        public long getStartTime(){
            return startTime;
        }
    }


}
