/*
 * Picks one video from a VAST model's media files, records its location and delivery type on that
 * model, checks the file with an HTTP HEAD request, and wraps the result into a
 * CacheableVastObject together with the per-ad settings from ModelParsingInfo. Each failure leaves
 * as a VastParsingException carrying a vast error code and the HTTP status, or -1 where no status
 * was read. The model is changed before the network check, so it keeps the picked location even
 * when the call then throws.
 */
package com.peltabex.mediation.caching.vast;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.vast.model.VASTMediaFile;
import com.peltabex.mediation.vast.model.VASTModel;
import com.peltabex.mediation.vast.processor.VASTMediaPicker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CacheableVastObjectFactory
{
    private static final String TAG = "VastCache - CacheableVastObjectFactory";

    /**
     * Chooses which of the model's media files to use; it is supplied once at construction and
     * reused by every call.
     */
    @NonNull
    private final VASTMediaPicker mediaPicker;

    public CacheableVastObjectFactory(@NonNull final VASTMediaPicker mediaPicker)
    {
        this.mediaPicker = mediaPicker;
    }

    /**
     * model and modelInfo must be non-null because both are dereferenced directly; the result is
     * never null, since every failure path throws instead.
     */
    @NonNull
    public CacheableVastObject getCacheableObject(final VASTModel model, final ModelParsingInfo modelInfo) throws VastParsingException
    {
        final VASTMediaFile mediaFile = mediaPicker.pickVideo(model.getMediaFiles());
        if (null == mediaFile)
        {
            throw new VastParsingException("No media file found", 403, -1);
        }

        final String videoUriString = mediaFile.getValue();
        final String deliveryType = mediaFile.getDelivery();

        // TextUtils.isEmpty treats both null and an empty string as missing, so either one ends
        // here with vast error 403.
        if (TextUtils.isEmpty(videoUriString))
        {
            throw new VastParsingException("No file location for found media file", 403, -1);
        }

        model.setPickedMediaFileLocation(videoUriString);
        model.setPickedMediaFileDeliveryType(deliveryType);

        try
        {
            // A malformed URL throws MalformedURLException, which is an IOException, so the catch
            // below reports it with vast error 400.
            final URL videoUrl = new URL(videoUriString);
            HttpURLConnection conn = (HttpURLConnection) videoUrl.openConnection();
            conn.setInstanceFollowRedirects(true);
            // HEAD asks for headers only, which is enough to learn the status and length without
            // downloading the video; connecting gives up after 5000 ms.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(5000);

            conn.connect();

            final int httpStatusCode = conn.getResponseCode();
            if (httpStatusCode != HttpURLConnection.HTTP_OK)
            {
                final int vastError;
                // A 404 maps to vast error 401; every other non-200 status, such as 500 or 206,
                // maps to 400.
                if (httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    vastError = 401;
                }
                else
                {
                    vastError = 400;
                }
                FuseLog.w(TAG, "Problem creating CacheableVastObject.  Server returned non 200 response code: " + conn.getResponseCode() + " for url: " + videoUriString);
                throw new VastParsingException("HEAD request returned non 200 response code " + conn.getResponseCode(), vastError, conn.getResponseCode());
            }

            // Taken from the Content-Length header; HttpURLConnection gives -1 when the server
            // sends none.
            final int filesize = conn.getContentLength();
            conn.disconnect();

            String filename = videoUrl.getPath();
            // Keeps the text after the last slash, so a path of /media/clip.mp4 gives clip.mp4 and
            // a path ending in a slash gives an empty name.
            filename = filename.substring(filename.lastIndexOf('/') + 1);

            CacheableVastObject obj = new CacheableVastObject(videoUrl, modelInfo.providerId, modelInfo.targetedZones, filename, filesize, model,
                    modelInfo.serveId, modelInfo.campaignId, conn.getResponseCode(), modelInfo.ttl, modelInfo.shouldShowPostroll,
                    modelInfo.endcardScript, modelInfo.callToAction, modelInfo.closeButtonDelay);
            return obj;
        }
        catch (IOException ioException)
        {
            FuseLog.w(TAG, "Problem creating CachableVastObject for url: " + videoUriString, ioException);
            throw new VastParsingException("Error occurred getting file info", 400, -1, ioException);
        }
    }

    /**
     * As a non-static inner class, it can only be created through an instance of the enclosing
     * factory.
     */
    class VastParsingException extends Exception
    {
        public int vastError;
        public int httpResponseCode;

        public VastParsingException(String message, int vastError, int httpResponseCode)
        {
            super(message);

            this.vastError = vastError;
            this.httpResponseCode = httpResponseCode;
        }

        public VastParsingException(String message, int vastError, int httpResponseCode, IOException e)
        {
            super(message, e);

            this.httpResponseCode = httpResponseCode;
            this.vastError = vastError;
        }
    }
}
