/*
 * Stores downloaded files in a "fuseCache" subdirectory and tracks them as Asset entries in
 * knownAssets, which is persisted as a manifest file through the CacheManifest adapter. Each file
 * is keyed by generateHash, the size prefixed to the name, and that key serves as both the map key
 * and the on-disk file name. The constructor creates the directory and loads the manifest, and
 * startup then deletes any files the manifest does not list. saveFile streams data to disk and
 * registers the asset, while updateFile, markFileAsDisplayed and deleteAsset change entries and
 * rewrite the manifest each time. getFileState combines expiry, display state and the
 * currentlyDownloadingIds set.
 */
package com.peltabex.mediation.caching;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class CacheManager {

    private static final String TAG = "Cache - CacheManager";

    // Constants
    static final String CACHE_DIRECTORY = "fuseCache";
    static final String MANIFEST_FILE = "manifest.json";

    // Return values for saveFile and updateFile
    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;
    /**
     * updateFile returns this code as its CacheResult code, while saveFile's success code is the
     * literal 0, equal to FILE_SUCCESSFULLY_DOWNLOADED.
     */
    public static final int FILE_ALREADY_CACHED = 1001;


    public interface AssetDeleteListener {
        void onAssetDeleted( Asset __asset );
    }

    /**
     * Each state carries a fixed numeric id that does not depend on declaration order; for
     * example, Cached is 4.
     */
    public enum FileState {
        Unknown(-1),
        Downloading(5),
        Cached(4),
        Invalid(2),
        Expired(1),
        Consumed(3)
        ;

        public final int id;

        FileState( final int __id ) {
            id = __id;
        }
    }

    public interface Listener {
        /**
         * deleteAsset supplies the serve ids as one comma-joined string and passes the byte sizes
         * as floats.
         */
        void onFileDeleted( @NonNull final String serveIds, final float cacheSizeBefore, float maxCacheSize, final float fileSize, final long currentTime, final long downloadTimestamp, final long lastUpdateTimestamp, final boolean wasDisplayed, final int reasonId,
                            @NonNull final CachingType cachingType );
    }

    public interface DebugListener {
        void onVastCacheSweepStarted();

        void onVastCacheSweepFinished(@NonNull String value);
    }

    // VARIABLES

    private AssetList allAssets;
    /**
     * Holds a byte count and stays at 0 until it is set, so any nonzero usage counts as over the
     * threshold.
     */
    private long diskPressureThreshold;

    @Nullable
    private Timer cleanupTimer;
    private long mMaxCacheSize;

    /**
     * Keyed by generateHash ids and replaced wholesale by loadSavedManifest, which assigns it on
     * every path it takes.
     */
    AssetList knownAssets;
    /**
     * getFileState reports ids in this set as Downloading, and deleteAsset refuses to delete them.
     */
    @NonNull
    Set<String> currentlyDownloadingIds;

    /**
     * Is null when setupCacheDirectory fails; getUnknownFiles checks for that case.
     */
    @Nullable
    private final File mCacheDir;
    @NonNull
    CacheManifest mManifest;
    @NonNull
    private final TimeProvider mTime;

    /***************************************************************************

     SETTERS

     **************************************************************************/

    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    public void setMaxCacheSize(long __maxCacheSizeBytes) {
        mMaxCacheSize = __maxCacheSizeBytes;
    }

    private DebugListener mDebugListener;

    public void setDebugListener(final DebugListener debugListener) {
        mDebugListener = debugListener;
    }

    /**
     * Returns null when no entry exists; the name and size must match the ones used when the file
     * was saved.
     */
    @Nullable
    public Long getDownloadTimestamp( final String fileName, final int fileSize ) {
        final String hash = generateHash( fileName, fileSize );
        final Asset asset = knownAssets.get( hash );
        return asset != null ? asset.downloadTimestamp : null;
    }

    /***************************************************************************

     SETTERS

     **************************************************************************/

    public void setDiskPressureThreshold( final long __diskPressureThresholdBytes ) {
        this.diskPressureThreshold = __diskPressureThresholdBytes;
    }

    public long getDiskPressureThreshold() {
        return this.diskPressureThreshold;
    }

    /***************************************************************************

     PREDICATES

     **************************************************************************/

    public boolean isOverDiskPressureThreshold() {
        // The comparison is strict, so usage exactly equal to the threshold is not over it.
        return getCacheUsage() > getDiskPressureThreshold();
    }

    /***************************************************************************

     ACCESSORS

     **************************************************************************/

    public AssetList getAllAssets() {
        return knownAssets.clone();
    }

    public long getCurrentTime() {
        return mTime.getCurrentTime();
    }

    @Nullable
    private AssetDeleteListener mAssetDeleteListener;

    public void setAssetDeleteListener( @Nullable final AssetDeleteListener __assetDeleteListener ) {
        mAssetDeleteListener = __assetDeleteListener;
    }

    /**
     * Returns null for an unknown asset; otherwise it returns a file URI inside the cache
     * directory.
     */
    public Uri getLocalUri(@NonNull String fileName, int fileSize){
        String key = generateHash(fileName, fileSize);
        Asset asset = knownAssets.get(key);
        if ( asset != null ) {
            final File file = asset.toFile(mCacheDir);
            return Uri.fromFile(file);
        }
        return null;
    }

    /***************************************************************************

     CONCRETE MEMBERS

     **************************************************************************/

    public static class TimeProvider {
        /**
         * All of CacheManager's time readings go through these non-final methods. A time equal to
         * now counts as not in the future, and getFileState then reports Expired.
         */
        public boolean timeIsInFuture( long time ) {
            return System.currentTimeMillis() < time;
        }

        public long getCurrentTime() {
            return System.currentTimeMillis();
        }

        /**
         * Used only to measure elapsed durations: the download timeout and the time taken by a
         * manifest save.
         */
        public long getNanoTime() {
            return System.nanoTime();
        }
    }

    @NonNull
    private final Listener mListener;

    /***************************************************************************

    CONSTRUCTORS

     **************************************************************************/

    public CacheManager(
            @NonNull final File __cacheRootDirectory,
            @NonNull final CacheManifest __adapter,
            @NonNull final TimeProvider __time,
            final long __maxCacheSizeBytes,
            final Listener __listener) {
        // The directory is set up before the manifest is loaded because loadSavedManifest reads
        // its file from mCacheDir.
        this.mCacheDir = setupCacheDirectory( new File( __cacheRootDirectory, CACHE_DIRECTORY ) );
        this.mManifest = __adapter;
        this.mTime = __time;
        this.mMaxCacheSize = __maxCacheSizeBytes;
        this.currentlyDownloadingIds = new HashSet<>();
        this.mListener = __listener;

        // Must run in the constructor so that knownAssets is assigned before any method that reads
        // it.
        loadSavedManifest();
    }

    /***************************************************************************

     INSTANCE METHODS

     **************************************************************************/

    public void startup() {
        // Deletes orphaned files, such as partial downloads left by a timeout or an error, which
        // have no manifest entry.
        this.purgeUnknownFiles();
    }

    public long getCacheUsage() {
        return this.knownAssets.getDiskUsage();
    }

    public long getAvailableDiskSpace() {
        // The result can go negative; for example, a 100 MB maximum with 120 MB in use gives -20
        // MB.
        return getMaxCacheSize() - getCacheUsage();
    }

    /**
     * Sets up a folder where files will be stored.
     * @return the cache directory that was created. Null on failure.
     */
    static File setupCacheDirectory( final File __cacheDirectory ) {
        File cachePointer = __cacheDirectory;
        // A regular file sitting on the directory path is deleted first, since mkdirs cannot
        // replace it.
        if ( cachePointer.isFile() ) {
            boolean deleted = cachePointer.delete();
            if ( !deleted )
                FuseLog.e( TAG, "Cache directory path is currently used by a file which could not be deleted" );
        }
        // The result of mkdirs is ignored; the isDirectory check below decides success.
        // setReadable(true, true) grants read access to the owner only.
        cachePointer.mkdirs();
        cachePointer.setReadable( true, true );
        if ( !cachePointer.isDirectory() ) {
            FuseLog.e( TAG, "Cache directory could not be created" );
            cachePointer = null;
        }

        return cachePointer;
    }

    public void loadSavedManifest() {
        InputStream in = null;

        try {
            final File manifestFile = new File( mCacheDir, MANIFEST_FILE );

            // A missing manifest, as on first run, yields an empty asset list.
            if ( !manifestFile.exists() ) {
                knownAssets = new AssetList();
                FuseLog.d( TAG, "No stored manifest" );
                return;
            }

            in = new FileInputStream( manifestFile );
            // An IOException raised while reading or deserializing falls through to the catch
            // below and leaves an empty list; other exception types propagate.
            knownAssets = mManifest.deserializeManifest( in );

            FuseLog.d( TAG, "Loaded manifest from disk: " + knownAssets.size() + " assets" );
            FuseLog.v( TAG, "Manifest:\n" + knownAssets.values() );
        }
        catch ( final IOException e ) {
            FuseLog.d( TAG, "Error occured trying to load manifest" );
            knownAssets = new AssetList();
        }
        finally {
            // Runs on every path, including the early return where the stream is still null.
            closeQuietly( in );
        }
    }

    /**
     * Synchronized, so saves on the same instance never interleave their writes to the manifest
     * file.
     */
    public synchronized void saveManifest() {
        final long startNanoTime = mTime.getNanoTime();

        final File manifestFile = new File( mCacheDir, MANIFEST_FILE );

        // Serializes a clone of knownAssets rather than the live list.
        final String data = mManifest.serializeManifest( knownAssets.clone() );

        FileWriter manifestWriter = null;

        try {
            // FileWriter truncates the existing manifest before writing. Any IOException is only
            // printed, and the in-memory assets are kept.
            manifestWriter = new FileWriter( manifestFile );
            manifestWriter.write( data );
            // The explicit close lets the measured duration include the flush; the later
            // closeQuietly call on the already-closed writer has no effect.
            manifestWriter.close();

            final long deltaNanoTime = mTime.getNanoTime() - startNanoTime;

            FuseLog.d( TAG, "Saved manifest to disk: " + knownAssets.size() + " assets. Total size: " + knownAssets.getDiskUsage() + " in " + deltaNanoTime + "ns" );
        }
        catch ( final IOException e ) {
            e.printStackTrace();
        }
        finally {
            closeQuietly( manifestWriter );
        }
    }

    String generateHash( String fileName, int fileSize ) {
        // Prefixes the size in decimal to the name; for example, ("video.mp4", 2048) gives
        // "2048video.mp4".
        return Integer.toString( fileSize ) + fileName;
    }

    /**
     * Provides an overall status of a file
     */
    @NonNull
    public FileState getFileState( @NonNull final String __file, final int size ) {
        final String id = generateHash( __file, size );
        return getFileState( id );
    }

    @NonNull
    public FileState getFileState( @NonNull final String __id ) {
        final Asset asset = knownAssets.get( __id );

        if ( asset != null ) {
            // Expiry is checked before consumption, so an expired asset that was also displayed
            // reports Expired. An asset with ttl -1 also reports Expired, because
            // timeIsInFuture(-1) is false.
            if ( !mTime.timeIsInFuture( asset.ttl ) ) {
                return FileState.Expired;
            }

            if ( asset.isConsumed() ) {
                return FileState.Consumed;
            }

            return FileState.Cached;
        }
        else if ( currentlyDownloadingIds.contains( __id ) ) {
            return FileState.Downloading;
        }
        else {
            return FileState.Unknown;
        }
    }

    // This will update the known asset, if found, with the new serveId & TTL.
    @NonNull
    public CacheResult updateFile(final String __file, final int size, final int __ttlMS, final String __serveId) {
        final long currentTime = mTime.getCurrentTime();
        final String id = generateHash(__file, size);
        final Asset asset = knownAssets.get(id);
        final CacheResult result;

        if ( asset == null ) {
            // An unknown asset yields result code 900 with the current time and a duration of 0,
            // and nothing is written.
            result = new CacheResult(currentTime, 0, size, 900);
        }
        else {
            asset.lastUpdateTimestamp = currentTime;
            // Converts the relative ttl to an absolute time; for example, now = 1000000 with a ttl
            // of 60000 stores 1060000, while -1 is kept as is.
            asset.ttl = __ttlMS == -1 ? -1 : currentTime + __ttlMS;
            asset.serveIds.add(__serveId);
            saveManifest();
            // The result carries the asset's original download time, not the update time.
            result = new CacheResult(asset.downloadTimestamp, 0, size, FILE_ALREADY_CACHED);
        }

        return result;
    }

    @NonNull
    public CacheResult saveFile(final String __file, final long __ttlMS, final int size, final String __serveId, final boolean isPrecaching, final long __downloadTimeoutMS, @NonNull final InputStream inputStream, @Nullable final Long protectUntilTime) {
        final String id = generateHash( __file, size );
        FileOutputStream outputStream = null;
        final long startTimeInNS = mTime.getNanoTime();
        final long currentTime = mTime.getCurrentTime();
        CacheResult result;
        try {
            File file = new File( mCacheDir, generateHash( __file, size ) );
            outputStream = new FileOutputStream( file );
            // Copies the stream in 4 KB chunks.
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ( true ) {
                bytesRead = inputStream.read( buffer );
                if ( bytesRead == -1 ) {
                    break;
                }
                // The timeout is checked after each read but before the write, so the chunk that
                // crosses the limit is discarded. For example, with a 5000 ms timeout and 5001 ms
                // elapsed, the method returns code 402 without registering the asset.
                long timeSinceStartInMS = ( mTime.getNanoTime() - startTimeInNS ) / 1000000;
                if ( timeSinceStartInMS >= __downloadTimeoutMS ) {
                    // If the file isn't full, it will be automatically deleted by cleanup
                    result = new CacheResult(null, timeSinceStartInMS, size, 402);
                    return result;
                }
                outputStream.write( buffer, 0, bytesRead );
            }
            // These closes happen only on the success path; the finally block still closes the
            // output on the early returns.
            inputStream.close();
            outputStream.close();
        }
        catch ( IOException e ) {
            FuseLog.w( TAG, "An error occured downloading a file" );
            long timeSinceStartInMS = ( mTime.getNanoTime() - startTimeInNS ) / 1000000;
            // A read or write failure returns code 400 without registering the asset, so
            // purgeUnknownFiles later removes the partial file.
            result = new CacheResult(null, timeSinceStartInMS, size, 400);
            return result;
        }
        finally {
            closeQuietly( outputStream );
        }

        // Both timestamps use the time captured before the download began. Passing a single serve
        // id as the ninth argument selects the varargs constructor.
        final Asset asset = new Asset(id, __ttlMS == -1 ? -1 : currentTime + __ttlMS, __file, size, isPrecaching,
                currentTime, currentTime, null, __serveId);
        asset.setProtectUntilTime(protectUntilTime);
        knownAssets.put(asset);

        // The duration is measured before the manifest save, so it excludes the time taken by the
        // write.
        long timeSinceStartInMS = ( mTime.getNanoTime() - startTimeInNS ) / 1000000;
        saveManifest();
        // Save last so if save crashes or gets aborted, the file will be wiped on next startup.
        result = new CacheResult(currentTime, timeSinceStartInMS, size, 0);
        return result;
    }

    /**
     * @return an array of files for which we have no matching fileNames in our
     * known assets. Never returns null, but may be a 0-size array.
     */
    @NonNull
    File[] getUnknownFiles( @NonNull final Set<String> knownFileNames ) {
        File[] files;
        if ( mCacheDir == null ) {
            files = new File[0];
        }
        else {
            // Excludes the known names and the manifest itself. listFiles returns null on an I/O
            // error or when the path is not a directory, and that case is replaced with an empty
            // array below.
            files = mCacheDir.listFiles( new FilenameFilter() {
                @Override
                public boolean accept( final File dir, final String filename ) {
                    return !( knownFileNames.contains( filename ) || filename.equals( MANIFEST_FILE ) );
                }
            } );
            if ( files == null ) {
                files = new File[0];
            }
        }

        return files;
    }

    int purgeUnknownFiles() {
        // Files that fail to delete are simply not counted; the return value is the number
        // actually removed.
        final File[] unknownFiles = getUnknownFiles( this.knownAssets.getAllFilenamesOnDisk() );
        int filesDeleted = 0;
        for ( File file : unknownFiles ) {
            if ( file.delete() ) {
                filesDeleted++;
            }
        }

        FuseLog.d( TAG, "Deleted " + filesDeleted + " unknown files from cache dir" );
        return filesDeleted;
    }

    /**
     * Does nothing when the name and size match no known asset.
     */
    public void deleteFile( @NonNull final String fileName, final int filesize, @NonNull final DeleteReason deleteReason ) {
        final String hash = generateHash( fileName, filesize );
        final Asset asset = knownAssets.get( hash );
        if ( asset != null ) {
            deleteAsset( asset, deleteReason );
        }
    }

    void deleteAsset( @NonNull final Asset __asset, @NonNull final DeleteReason __deleteReason ) {
        if ( currentlyDownloadingIds.contains( __asset.id ) ) {
            // An asset that is currently downloading must not be deleted
            FuseLog.d( TAG, "Ignoring delete request for asset as it is currently downloading: " + __asset );
            return;
        }

        FuseLog.v( TAG, "Deleting asset: " + __asset );

        // Usage is read before removal, so the listener receives the cache size from before the
        // deletion.
        long cacheUseBefore = getCacheUsage();
        // The outcome of the file delete is ignored, and the manifest entry is removed regardless.
        __asset.toFile(mCacheDir).delete();
        knownAssets.remove( __asset );

        // The asset listener runs before the main listener, and both run after the entry has been
        // removed.
        if ( mAssetDeleteListener != null ) {
            mAssetDeleteListener.onAssetDeleted(__asset);
        }

        // wasDisplayed is true only when a display time exists and is positive.
        mListener.onFileDeleted( StringUtil.join( __asset.serveIds, "," ), cacheUseBefore, mMaxCacheSize, __asset.fileSize, mTime.getCurrentTime(), __asset.downloadTimestamp, __asset.lastUpdateTimestamp, __asset.lastDisplayedTimestamp != null && __asset.lastDisplayedTimestamp > 0, __deleteReason.id,
                __asset.wasPrecached ? CachingType.PRE_CACHING : CachingType.ON_DEMAND );
        saveManifest();
    }

    public void markFileAsDisplayed( @NonNull final String fileName, final int filesize ) {
        final String hash = generateHash( fileName, filesize );
        final Asset asset = knownAssets.get( hash );
        if ( null != asset ) {
            // Overwrites any earlier display time; isConsumed then compares it with
            // lastUpdateTimestamp.
            asset.lastDisplayedTimestamp = mTime.getCurrentTime();
            saveManifest();
        }
    }

    // -- Private helpers

    private void closeQuietly( @Nullable final Closeable closable ) {
        // Close failures are swallowed, so cleanup in the finally blocks never throws.
        if ( closable != null ) {
            try {
                closable.close();
            }
            catch ( final IOException e ) {
                // ignore error since it is quiet
            }
        }
    }
}
