/*
 * Loads ad zones one at a time: there is at most one current AdZoneLoaderTask, and other requests
 * wait in a PrioritizedLoadReasonQueue. loadZone merges a request for the current zone, queues a
 * request whose priority is lower, or otherwise requeues and cancels the current task before
 * starting the new zone. When a task calls loaderFinished, the listener is told, and the next zone
 * in the queue is popped and loaded. Each task is given more concurrent loads on Wi-Fi than on
 * cellular.
 */
package com.peltabex.mediation.ads.loading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.model.AdLoadResult;
import com.peltabex.mediation.ads.model.FuseCheckAdError;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.util.DeviceInfo;

import java.util.Date;
import java.util.HashSet;

public class AdLoader implements AdZoneLoaderTask.Listener {
    /**
     * Passed to each new task as its global timeout unless setGlobalTimeout changes it.
     */
    private static final int DEFAULT_ZONE_LOAD_TIME = 10000;

    public interface Listener {
        void didFinishLoadingAdZone(AdZone adZone, AdLoadResult result);
    }

    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final AdZoneLoaderTask.Factory mTaskFactory;
    @Nullable
    private AdZoneLoaderTask mCurrentTask;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @Nullable
    private Listener mListener;
    private final PrioritizedLoadReasonQueue mQueue;
    private int mGlobalTimeout = DEFAULT_ZONE_LOAD_TIME;
    private int mMaxConcurrentWifi = 3;
    private int mMaxConcurrentCell = 1;

    public AdLoader(@NonNull AdAdapterCollection collection, @NonNull AdZoneLoaderTask.Factory taskFactory,
                    @NonNull PrioritizedLoadReasonQueue queue, @NonNull DeviceInfo deviceInfo) {
        mAdAdapterCollection = collection;
        mTaskFactory = taskFactory;
        mQueue = queue;
        mDeviceInfo = deviceInfo;
    }

    public synchronized void loadZone(@NonNull AdZone adZone, @NonNull LoadReason reason) {

        if(mCurrentTask != null) {
            // A request for the zone already loading only upgrades its reason, so no second task
            // starts.
            if (mCurrentTask.getAdZone().equals(adZone)) {
                mCurrentTask.upgradeLoadReason(reason);
                return;
            } else if(mCurrentTask.getLoadReason().getPriority() > reason.getPriority()) {
                mQueue.add(adZone, reason);
                return;
            } else {
                // Requeue the current task and cancel it.
                mQueue.add(mCurrentTask.getAdZone(), mCurrentTask.getLoadReason());
                mCurrentTask.cancel();
            }
        }

        // Trigger load.
        if(!adZone.getEnabled()){
            loaderFinished(adZone,
                    new AdLoadResult(
                            false, new Date().getTime(), 0, reason, FuseCheckAdError.CHECKAD_WATERFALL_DISABLED, new HashSet<>()));
        } else {
            // Defaults are 3 concurrent loads on Wi-Fi and 1 on cellular.
            int concurrent = mDeviceInfo.isConnectedToWifi() ? mMaxConcurrentWifi : mMaxConcurrentCell;
            mCurrentTask = mTaskFactory.newAdZoneLoaderTask(adZone, mAdAdapterCollection.getAdaptersForZone(adZone),
                    concurrent, mGlobalTimeout, reason, this);
            mCurrentTask.start();
        }
    }

    @Nullable
    public AdZoneLoaderTask getCurrentTask() {
        return mCurrentTask;
    }

    @Override
    public synchronized void loaderFinished(AdZone adZone, AdLoadResult result) {
        mCurrentTask = null;

        if (mListener != null) {
            mListener.didFinishLoadingAdZone(adZone, result);
        }

        // The lock is reentrant, so loadZone can run here under the same lock; pop gives null when
        // the queue is empty, and loading stops.
        PrioritizedLoadReasonQueue.QueuedZone queuedZone = mQueue.pop();
        if(queuedZone != null) {
            loadZone(queuedZone.adZone, queuedZone.loadReason);
        }
    }

    public void setListener(@NonNull Listener listener) { mListener = listener; }

    /**
     * Applies only to tasks created after the call; the current task keeps its value.
     */
    public void setGlobalTimeout(int timeout) { mGlobalTimeout = timeout; }

    public void setNumConcurrentLoadsWifi(int max) { mMaxConcurrentWifi = max; }

    public void setNumConcurrentLoadsCell(int max) { mMaxConcurrentCell = max; }
}
