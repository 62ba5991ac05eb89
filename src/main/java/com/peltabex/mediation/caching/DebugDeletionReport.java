/*
 * Builds a JSON-style text report of cache deletion decisions. Each put adds one entry keyed by
 * the asset's file name. addCacheManagerInfo adds top-level limit, pressure and size fields.
 * toString closes the outer brace.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;

import com.peltabex.mediation.util.StringUtil;

public class DebugDeletionReport {

    private StringBuilder sb = new StringBuilder("{");

    /**
     * Shared by both adding methods, so exactly one comma goes between entries whatever order they
     * are called in.
     */
    private boolean firstVal = true;

    public void put(@NonNull Asset asset, int status, int reason, boolean wasDeleted, long deletionTimestamp){
        if(firstVal){
            firstVal = false;
        }
        else{
            sb.append(",");
        }
        sb.append("\"").append(asset.file);
        sb.append("\": { \"serve_id\":\"").append(StringUtil.join(asset.serveIds, ","));
        // The priority status is written as a quoted string, while the reason and every later
        // field are written as bare numbers.
        sb.append("\",\"priority_status\":\"").append(status);
        sb.append("\",\"reason\":").append(reason);
        sb.append(",\"download_timestamp\":").append(asset.downloadTimestamp);
        sb.append(",\"file_size\":").append(asset.fileSize);
        sb.append(",\"last_update_timestamp\":").append(asset.lastUpdateTimestamp);
        sb.append(",\"video_displayed\":").append(asset.isConsumed() ? 1 : 0);
        sb.append(",\"deletion_status\":").append(wasDeleted ? 1 : 0);
        sb.append(",\"deletion_timestamp\":").append(deletionTimestamp).append("}");
    }

    public void addCacheManagerInfo(long storageLimitBytes, float storagePressure, long totalAssetSize){
        if(firstVal){
            firstVal = false;
        }
        else{
            sb.append(",");
        }
        sb.append("\"current_cache_limit\": ").append(storageLimitBytes);
        sb.append(", \"current_cache_pressure\": ").append(storagePressure);
        sb.append(", \"current_cache_size\": ").append(totalAssetSize);
    }

    @Override
    public String toString() {
        // The closing brace is added to a copy and not to sb, so toString can be called at any
        // point and more entries can still be added afterwards.
        return sb.toString() + "}";
    }
}
