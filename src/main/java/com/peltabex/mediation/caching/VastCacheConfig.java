/*
 * Holds immutable VAST cache settings built from optional values, where each null is replaced by a
 * fixed default. The no-argument constructor passes only nulls and so yields all defaults. Two
 * fields are derived: cacheSizeBytes from cacheSizeMb, and ttl converted from seconds to
 * milliseconds. equals and hashCode cover every field, so two configs built from the same inputs
 * compare equal.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.Nullable;

public class VastCacheConfig {

    public final int numCacheOnCell;
    public final int numCacheOnWifi;
    public final int cacheSizeMb;
    public final long cacheSizeBytes;
    public final int ttl;
    public final float highDiskPressureThreshold;
    public final long assetProtectionTimeMS;
    public final int maxOnDemandLoadsPerZone;

    private static final float DEFAULT_HIGH_PRESSURE_THRESHOLD = .8f;
    /**
     * Already in milliseconds, unlike a caller-supplied ttl, which is given in seconds and scaled
     * in the constructor.
     */
    private static final int DEFAULT_TTL = 10800000; // 3 hours
    private static final int DEFAULT_NUM_CACHE_ON_CELL = 1;
    private static final int DEFAULT_NUM_CACHE_ON_WIFI = 3;
    private static final int DEFAULT_CACHE_SIZE_MB = 100;
    private static final long DEFAULT_ASSET_PROTECTION_TIME = 60000L;
    private static final int DEFAULT_MAX_ON_DEMAND_LOADS_PER_ZONE = 1;

    public VastCacheConfig(){
        this(null, null, null, null, null, null, null);
    }

    /**
     * Parameters arrive as boxed types so that null can mean "use the default"; a non-null value
     * is taken as given, with no range check.
     */
    public VastCacheConfig(@Nullable Integer numCacheOnCell,
                           @Nullable Integer numCacheOnWifi,
                           @Nullable Integer cacheSizeMb,
                           @Nullable Integer ttl,
                           @Nullable Float highDiskPressureThreshold,
                           @Nullable Long onDemandProtectMS,
                           @Nullable Integer maxOnDemandsLoadsPerZone){

        this.numCacheOnCell = (numCacheOnCell != null) ? numCacheOnCell : DEFAULT_NUM_CACHE_ON_CELL;

        this.numCacheOnWifi = (numCacheOnWifi != null) ? numCacheOnWifi : DEFAULT_NUM_CACHE_ON_WIFI;

        this.cacheSizeMb = (cacheSizeMb != null) ? cacheSizeMb : DEFAULT_CACHE_SIZE_MB;

        // Uses decimal megabytes and long arithmetic: the default 100 gives 100,000,000 bytes, and
        // large megabyte counts cannot overflow int.
        this.cacheSizeBytes = this.cacheSizeMb * 1000000L;

        if (ttl != null && ttl == -1) {
            // -1 is kept as is instead of being converted to milliseconds
            this.ttl = -1;
        }
        else {
            // Seconds become milliseconds, for example 60 gives 60000; the multiplication is done
            // in int, so inputs must stay at or below 2,147,483 seconds to fit.
            this.ttl = (ttl != null) ? ttl * 1000 : DEFAULT_TTL;
        }

        this.highDiskPressureThreshold =
                (highDiskPressureThreshold != null) ? highDiskPressureThreshold : DEFAULT_HIGH_PRESSURE_THRESHOLD;

        // Taken as milliseconds directly, with no scaling, unlike ttl.
        this.assetProtectionTimeMS = (onDemandProtectMS != null) ? onDemandProtectMS : DEFAULT_ASSET_PROTECTION_TIME;

        this.maxOnDemandLoadsPerZone =
                (maxOnDemandsLoadsPerZone != null) ? maxOnDemandsLoadsPerZone : DEFAULT_MAX_ON_DEMAND_LOADS_PER_ZONE;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VastCacheConfig{");
        sb.append("numCacheOnCell=").append(numCacheOnCell);
        sb.append(", numCacheOnWifi=").append(numCacheOnWifi);
        sb.append(", cacheSizeMb=").append(cacheSizeMb);
        sb.append(", cacheSizeBytes=").append(cacheSizeBytes);
        sb.append(", ttl=").append(ttl);
        sb.append(", highDiskPressureThreshold=").append(highDiskPressureThreshold);
        sb.append(", assetProtectionTimeMS=").append(assetProtectionTimeMS);
        sb.append(", maxOnDemandLoadsPerZone=").append(maxOnDemandLoadsPerZone);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VastCacheConfig that = (VastCacheConfig) o;

        return numCacheOnCell == that.numCacheOnCell &&
                numCacheOnWifi == that.numCacheOnWifi &&
                cacheSizeMb == that.cacheSizeMb &&
                cacheSizeBytes == that.cacheSizeBytes &&
                ttl == that.ttl &&
                Float.compare(that.highDiskPressureThreshold, highDiskPressureThreshold) == 0 &&
                assetProtectionTimeMS == that.assetProtectionTimeMS &&
                maxOnDemandLoadsPerZone == that.maxOnDemandLoadsPerZone;
    }

    @Override
    public int hashCode() {
        int result = numCacheOnCell;
        result = 31 * result + numCacheOnWifi;
        result = 31 * result + cacheSizeMb;
        result = 31 * result + (int) (cacheSizeBytes ^ (cacheSizeBytes >>> 32));
        result = 31 * result + ttl;
        // Positive zero hashes to 0; any other value, including negative zero, hashes from its raw
        // float bits, which keeps it consistent with Float.compare in equals.
        result = 31 * result + (highDiskPressureThreshold != +0.0f ? Float.floatToIntBits(highDiskPressureThreshold) : 0);
        result = 31 * result + (int) (assetProtectionTimeMS ^ (assetProtectionTimeMS >>> 32));
        result = 31 * result + maxOnDemandLoadsPerZone;
        return result;
    }
}
