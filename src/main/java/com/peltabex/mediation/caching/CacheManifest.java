/*
 * Reads and writes the JSON manifest that records cached assets. It converts between an AssetList
 * keyed by asset id and a document holding a "version" number and an "assets" array.
 * deserializeManifest streams the input with JsonReader and hands each array element to readAsset.
 * It returns an empty AssetList when the version is absent or different, or when any parse or
 * layout error occurs. serializeManifest writes the same keys with the current MANIFEST_VERSION,
 * so its output can be read back by deserializeManifest at that version.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.Log;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManifest {

    private static final String TAG = "Cache - CacheManifest";

    /**
     * Written into every serialized manifest and compared exactly on read; any other stored number
     * makes deserializeManifest discard the whole manifest.
     */
    public static int MANIFEST_VERSION = 1;

    /**
     * Signals input that is valid JSON but breaks the expected manifest layout;
     * deserializeManifest catches it, so it never reaches callers of that method.
     */
    public static class ManifestException extends Exception{

        public ManifestException(){
            super();
        }

        public ManifestException(Exception e){
            super(e);
        }

    }

    @NonNull
    public AssetList deserializeManifest(@NonNull InputStream _in) {
        AssetList assets = new AssetList();

        try {
            JsonReader reader = new JsonReader(new InputStreamReader(_in, "UTF-8"));
            reader.beginObject();
            // Assets may be parsed before the version key is seen, so this flag is checked after
            // the loop to discard them if no version was present at all.
            boolean foundVersionCode = false;
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("version")) {
                    int version = reader.nextInt();
                    if (version != MANIFEST_VERSION) {
                        Log.d(TAG, "Cache manifest version mismatch.  Expected: " + MANIFEST_VERSION + " found: " + version);
                        // Throwing here drops every asset already read, because the catch block
                        // below replaces the list with an empty one.
                        throw new ManifestException();
                    }
                    foundVersionCode = true;
                } else if (name.equals("assets")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Asset a = readAsset(reader);
                        assets.put(a.id, a);
                    }
                    reader.endArray();
                }
            }

            if (!foundVersionCode) {
                assets = new AssetList();
            }
        }
        catch (IOException|ManifestException|IllegalStateException e) {
            FuseLog.w(TAG, "Could not read manifest file", e);
            assets = new AssetList();
        }
        return assets;
    }

    /**
     * Reads one asset object and accepts only the nine known keys; any other key throws
     * ManifestException, which makes the caller discard the whole manifest rather than just this
     * entry.
     */
    private Asset readAsset(JsonReader reader) throws IOException, ManifestException {
        try {
            reader.beginObject();
            String id = null;
            String file = null;
            // -2 and -1 act as "not present" markers, so the check after the loop can tell a
            // missing ttl or filesize from a stored one; the timestamps stay null when absent and
            // are optional.
            long ttl = -2;
            long fileSize = -1;
            Long downloadTimestamp = null, lastUpdateTimestamp = null, lastDisplayedTimestamp = null;
            Asset.NullProofHashSet<String> serveIds = new Asset.NullProofHashSet<>();
            boolean wasPrecached = false;

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    id = reader.nextString();
                } else if (name.equals("ttl")) {
                    ttl = reader.nextLong();
                } else if (name.equals("file")) {
                    file = reader.nextString();
                } else if (name.equals("filesize")) {
                    fileSize = reader.nextLong();
                } else if (name.equals("wasPrecached")) {
                    wasPrecached = reader.nextBoolean();
                } else if (name.equals("downloadTimestamp")) {
                    downloadTimestamp = reader.nextLong();
                } else if (name.equals("lastUpdateTimestamp")) {
                    lastUpdateTimestamp = reader.nextLong();
                } else if (name.equals("lastDisplayedTimestamp")) {
                    lastDisplayedTimestamp = reader.nextLong();
                } else if (name.equals("serveIds")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        serveIds.add(reader.nextString());
                    }
                    reader.endArray();
                } else {
                    throw new ManifestException();
                }
            }
            reader.endObject();
            // id and file must be non-empty, ttl must be -1 or greater (a stored -1 passes, the -2
            // default fails), and filesize must be zero or more.
            if (StringUtil.isNullOrEmpty(id) ||
                    StringUtil.isNullOrEmpty(file) ||
                    ttl <= -2 ||
                    fileSize < 0) {
                throw new ManifestException();
            }
            return new Asset(id, ttl, file, fileSize, wasPrecached, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp, serveIds);
        } catch (IllegalStateException e) {
            // Wrapping lets the caller handle reader state errors inside an asset through the same
            // ManifestException path.
            throw new ManifestException(e);
        }
    }

    @NonNull
    public String serializeManifest(AssetList list) {
        String serialized = null;

        try {

            JSONObject manifestJSON = new JSONObject();
            manifestJSON.put("version", MANIFEST_VERSION);
            JSONArray assets = new JSONArray();

            for (String id : list.keySet()) {
                Asset a = list.get(id);
                JSONObject asset = new JSONObject();
                // The id is taken from the list key rather than from the asset, so the key is what
                // a later read will use.
                asset.put("id", id);
                asset.put("ttl", a.ttl);
                asset.put("file", a.file);
                asset.put("filesize", a.fileSize);
                asset.put("wasPrecached", a.wasPrecached);
                // A null and an empty serveIds set are both written as an empty array, so
                // readAsset always finds an array under this key.
                if (a.serveIds != null && a.serveIds.size() > 0) {
                    JSONArray serves = new JSONArray(a.serveIds);
                    asset.put("serveIds", serves);
                }
                else {
                    asset.put("serveIds", new JSONArray());
                }
                // On Android, JSONObject.put with a null value removes the key, so null timestamps
                // are left out and readAsset restores them as null.
                asset.put("downloadTimestamp", a.downloadTimestamp);
                asset.put("lastUpdateTimestamp", a.lastUpdateTimestamp);
                asset.put("lastDisplayedTimestamp", a.lastDisplayedTimestamp);
                assets.put(asset);
            }
            manifestJSON.put("assets", assets);
            serialized = manifestJSON.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return serialized;
    }
}
