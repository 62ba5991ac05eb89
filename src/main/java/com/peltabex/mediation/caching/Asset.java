/*
 * Holds the metadata for one cached file: its on-disk id, expiry time, file name, size, precache
 * flag, serve ids, timestamps and an optional protection time. The constructors chain down to the
 * public nine-argument one, which assigns every field. The varargs constructor delegates first and
 * then fills a fresh serve-id set. equals and hashCode cover the same fields. isConsumed and
 * mayDeleteBeforeConsumed derive state from the timestamps and ttl, and the comparator orders
 * assets by ttl, then by download time.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

/**
 * POJO for assets in the cache manager
 */
public class Asset {
    /**
     * `NullProofHashSet` is a `HashSet<T>` that prevents `null` from ever being
     * inserted. This saves us from all sorts of double checking.
     */
    public static class NullProofHashSet <T> extends HashSet<T> {
        @Override
        public boolean add (T __object) {
            // A null argument returns false and leaves the set untouched, so serveIds never holds
            // null, and a null serve id passed to updateFile or saveFile is silently dropped.
            return __object != null && super.add(__object);
        }
    }

    /***************************************************************************

     PUBLIC STATIC MEMBERS

     **************************************************************************/

    public static long sumOfFileSizes(Collection<Asset> assets) {
        // Uses a long accumulator, and an empty collection yields 0; for example, sizes 1000 and
        // 2500 give 3500.
        long result = 0;
        for (Asset asset : assets) {
            result += asset.fileSize;
        }
        return result;
    }

    /***************************************************************************

     MEMBERS

     **************************************************************************/

    @NonNull
    final String id;

    /**
     * Absolute expiry time in milliseconds: CacheManager stores currentTime + ttlMS, or -1 when
     * the requested ttl is -1.
     */
    long ttl;

    @NonNull
    final String file;

    final long fileSize;

    /**
     * Recorded once at creation; on deletion it selects CachingType.PRE_CACHING or ON_DEMAND.
     */
    final boolean wasPrecached;

    /**
     * Mutable and not final: updateFile adds ids to it, and deletion reports them joined with
     * commas.
     */
    @NonNull
    NullProofHashSet<String> serveIds;

    /**
     * Is -1 when the five-argument constructor is used; the comparator uses it to break ttl ties.
     */
    long downloadTimestamp;

    /**
     * Refreshed by updateFile; isConsumed compares the display time against it.
     */
    long lastUpdateTimestamp;

    /**
     * Stays null until CacheManager.markFileAsDisplayed sets it.
     */
    @Nullable
    Long lastDisplayedTimestamp;

    /**
     * Always starts as null, so it must be set through setProtectUntilTime after construction, as
     * saveFile does; it is left out of equals and hashCode.
     */
    @Nullable
    Long protectUntilTime;

    /***************************************************************************

     CONSTRUCTORS

     **************************************************************************/

    Asset(@NonNull final String __id, final long __ttl, @NonNull final String __file, final long __fileSize, final boolean __wasPrecached) {
        // Defaults both timestamps to -1, with no display time and an empty serve-id set.
        this(__id, __ttl, __file, __fileSize, __wasPrecached, -1, -1, null);
    }

    Asset(@NonNull final String __id, final long __ttl, @NonNull final String __file, final long __fileSize, final boolean __wasPrecached,
          final long __downloadTimestamp, final long __lastUpdateTimestamp, @Nullable final Long __lastDisplayedTimestamp) {
        this(__id, __ttl, __file, __fileSize, __wasPrecached, __downloadTimestamp, __lastUpdateTimestamp, __lastDisplayedTimestamp, new NullProofHashSet<String>());
    }

    Asset(@NonNull final String __id, final long __ttl, @NonNull final String __file, final long __fileSize, final boolean __wasPrecached,
          final long __downloadTimestamp, final long __lastUpdateTimestamp, @Nullable final Long __lastDisplayedTimestamp, final String... __serveIds) {
        // Delegates to the eight-argument constructor, which installs an empty set, then replaces
        // that set with a new one built from the varargs so that null entries are skipped.
        this(__id, __ttl, __file, __fileSize, __wasPrecached, __downloadTimestamp, __lastUpdateTimestamp, __lastDisplayedTimestamp);
        this.serveIds = new NullProofHashSet<>();
        for ( final String __serveId : __serveIds ) {
            this.serveIds.add(__serveId);
        }
    }

    public Asset(@NonNull final String __id, final long __ttl, @NonNull final String __file, final long __fileSize, final boolean __wasPrecached,
                 final long __downloadTimestamp, final long __lastUpdateTimestamp, @Nullable final Long __lastDisplayedTimestamp,
                 @NonNull final NullProofHashSet<String> serveIds) {
        id = __id;
        ttl = __ttl;
        file = __file;
        fileSize = __fileSize;
        wasPrecached = __wasPrecached;
        // Stores the caller's set by reference, so later changes the caller makes to it show up in
        // this asset.
        this.serveIds = serveIds;
        downloadTimestamp = __downloadTimestamp;
        lastUpdateTimestamp = __lastUpdateTimestamp;
        lastDisplayedTimestamp = __lastDisplayedTimestamp;
        protectUntilTime = null;
    }

    /***************************************************************************

     OVERRIDES

     **************************************************************************/

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder( "Asset{" );
        sb.append( "id='" ).append( id ).append( '\'' );
        sb.append( ", ttl=" ).append( ttl );
        sb.append( ", file='" ).append( file ).append( '\'' );
        sb.append( ", fileSize=" ).append( fileSize );
        sb.append( ", wasPrecached=" ).append( wasPrecached );
        sb.append( ", serveIds=" ).append( serveIds );
        sb.append( ", downloadTimestamp=" ).append( downloadTimestamp );
        sb.append( ", lastUpdateTimestamp=" ).append( lastUpdateTimestamp );
        sb.append( ", lastDisplayedTimestamp=" ).append( lastDisplayedTimestamp );
        sb.append( ", protectUntilTime=" ).append( protectUntilTime );
        sb.append( '}' );
        return sb.toString();
    }

    // Compares every field except protectUntilTime.
    @Override
    public boolean equals(final Object o) {
        if ( this == o ) return true;
        // The getClass comparison means an instance of a subclass never equals a plain Asset.
        if ( o == null || getClass() != o.getClass() ) return false;

        final Asset asset = (Asset) o;

        if ( ttl != asset.ttl ) return false;
        if ( fileSize != asset.fileSize ) return false;
        if ( wasPrecached != asset.wasPrecached ) return false;
        if ( downloadTimestamp != asset.downloadTimestamp ) return false;
        if ( lastUpdateTimestamp != asset.lastUpdateTimestamp ) return false;
        // lastDisplayedTimestamp is compared null-safely, so two null display times count as
        // equal.
        return id.equals( asset.id ) && file.equals( asset.file ) && serveIds.equals( asset.serveIds ) && ( lastDisplayedTimestamp != null ?
                lastDisplayedTimestamp.equals( asset.lastDisplayedTimestamp ) :
                asset.lastDisplayedTimestamp == null );

    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields that equals compares, using the 31-multiplier pattern; each
        // long is folded by XORing its high and low halves. Because protectUntilTime is excluded,
        // changing it does not alter the hash.
        int result = id.hashCode();
        result = 31 * result + (int) ( ttl ^ ( ttl >>> 32 ) );
        result = 31 * result + file.hashCode();
        result = 31 * result + (int) ( fileSize ^ ( fileSize >>> 32 ) );
        result = 31 * result + serveIds.hashCode();
        result = 31 * result + ( wasPrecached ? 1 : 0 );
        result = 31 * result + (int) ( downloadTimestamp ^ ( downloadTimestamp >>> 32 ) );
        result = 31 * result + (int) ( lastUpdateTimestamp ^ ( lastUpdateTimestamp >>> 32 ) );
        result = 31 * result + ( lastDisplayedTimestamp != null ? lastDisplayedTimestamp.hashCode() : 0 );
        return result;
    }

    /***************************************************************************

     MUTATORS (and their computed properties)

     **************************************************************************/


    public void setProtectUntilTime(@Nullable final Long __protectUntilTime) {
        protectUntilTime = __protectUntilTime;
    }

    /***************************************************************************

     METHODS

     **************************************************************************/

    public File toFile(File __cacheDirectory) {
        // Names the file by id rather than by the file field, which matches how saveFile writes
        // it. For example, id "2048video.mp4" maps to cacheDir/2048video.mp4.
        return new File(__cacheDirectory, id);
    }

    /***************************************************************************

     PREDICATES

     **************************************************************************/

    public boolean isConsumed() {
        // An asset counts as consumed only when it was displayed strictly after its last update.
        // For example, a display at 5000 after an update at 4000 is consumed, but a later
        // updateFile at 6000 makes it unconsumed again.
        return lastDisplayedTimestamp != null && lastDisplayedTimestamp > lastUpdateTimestamp;
    }

    public boolean mayDeleteBeforeConsumed() {
        // True only when ttl is exactly 0; the -1 stored for a requested ttl of -1 does not
        // qualify.
        return ttl == 0;
    }

    /***************************************************************************

     COMPARATORS (Sorting)

     **************************************************************************/

    static class sortByShortestTtlOrOldestFile implements Comparator<Asset> {
        @Override
        public int compare(final Asset __lhs, final Asset __rhs) {
            // Equal assets return 0 first; two distinct assets with the same ttl and download time
            // also compare as 0.
            if ( __lhs.equals( __rhs ) ) {
                return 0;
            }

            // A smaller ttl sorts first, so -1 precedes every absolute time. For example, equal
            // ttls with downloads at 10 and 20 return a negative value, so the older download
            // sorts first.
            if ( __lhs.ttl == __rhs.ttl ) {
                // Different assets with the same TTL are tie-broken by download date.
                return Long.compare( __lhs.downloadTimestamp, __rhs.downloadTimestamp );
            }

            // Otherwise order by TTL
            return Long.compare( __lhs.ttl, __rhs.ttl );
        }
    }
}
