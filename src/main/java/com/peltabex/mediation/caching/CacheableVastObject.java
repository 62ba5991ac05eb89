/*
 * Describes one VAST video ad selected for caching. It pairs fixed ad data (video URL, file name
 * and size, parsed VASTModel, serve and campaign ids, display options) with mutable lifecycle
 * flags. The expiry time is fixed once at construction from ttl. The flags move through
 * onCachingStarted, onCached, consume and expire, or through the setters, and isValidToDisplay
 * combines them. isSameFile matches on file name and size only, while equals and hashCode compare
 * almost every field, including the changing flags.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.vast.VASTPlayer;
import com.peltabex.mediation.vast.model.VASTModel;

import java.net.URL;
import java.util.Arrays;

public class CacheableVastObject {

    @NonNull public final URL videoUrl;
    public final int providerId;
    @Nullable public final int[] targetedZones;
    @NonNull public final String filename;
    public final int fileSize;
    @NonNull public final VASTModel model;
    @Nullable    public final String serveId;
    @Nullable public final Integer campaignId;
    public final int headRequestStatusCode;
    /**
     * Read as milliseconds, since the constructor adds it directly to System.currentTimeMillis().
     */
    @Nullable    public final Integer ttl;
    public final boolean shouldShowPostroll;
    @Nullable    public final String endcardScript;
    @Nullable    public final String callToAction;
    public final int closeButtonDelay;
    /**
     * Absolute epoch time in milliseconds; for example, a ttl of 10800000 at creation time T gives
     * T + 10800000, and a null or non-positive ttl gives Long.MAX_VALUE.
     */
    public final long expiryTime;

    /**
     * Public and mutable so callers can set it; nothing in this class reads it, and its starting
     * value of 0 lies before any current clock time.
     */
    public long protectFromDeleteUntil = 0;

    /**
     * isExpired changes only through expire(); reaching expiryTime does not set it within this
     * class.
     */
    private boolean isLoading = false, isLoaded = false, isExpired = false, isConsumed = false;
    @Nullable private VASTPlayer interstitial;

    public CacheableVastObject(@NonNull URL videoUrl,
                               int providerId,
                               @Nullable int[] targetedZones,
                               @NonNull String filename,
                               int fileSize,
                               @NonNull VASTModel model,
                               @Nullable String serveId,
                               @Nullable Integer campaignId,
                               int headRequestStatusCode,
                               @Nullable Integer ttl,
                               boolean shouldShowPostroll,
                               @Nullable String endcardScript,
                               @Nullable String callToAction,
                               int closeButtonDelay) {
        this.videoUrl = videoUrl;
        this.providerId = providerId;
        this.targetedZones = targetedZones;
        this.filename = filename;
        this.fileSize = fileSize;
        this.model = model;
        this.serveId = serveId;
        this.campaignId = campaignId;
        this.headRequestStatusCode = headRequestStatusCode;
        this.ttl = ttl;
        this.shouldShowPostroll = shouldShowPostroll;
        this.endcardScript = endcardScript;
        this.callToAction = callToAction;
        this.closeButtonDelay = closeButtonDelay;
        // A ttl of zero or below is treated as "never expires" rather than as already expired.
        if (ttl != null && ttl > 0) {
            this.expiryTime = System.currentTimeMillis() + ttl;
        }
        else {
            this.expiryTime = Long.MAX_VALUE;
        }
    }

    /**
     * Unlike onCachingStarted and onCached, each setter changes a single flag, so loading and
     * loaded can both end up true or both false.
     */
    public void setLoading(boolean loading){
        this.isLoading = loading;
    }

    public void setLoaded(boolean loaded){
        this.isLoaded = loaded;
    }

    public boolean isLoading(){
        return isLoading;
    }

    public boolean isLoaded(){
        return isLoaded;
    }

    public boolean isConsumed(){
        return isConsumed;
    }

    /**
     *
     * @return whether this object is currently in an appropriate state to be displayed to a user.
     */
    public boolean isValidToDisplay(){
        // Uses the expire() flag and does not compare expiryTime with the clock, so an ad past its
        // expiry time still counts as valid until expire() is called.
        return isLoaded && !isConsumed && !isExpired;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CacheableVastObject{");
        sb.append("videoUrl=").append(videoUrl);
        sb.append(", providerId=").append(providerId);
        sb.append(", targetedZones=").append(Arrays.toString(targetedZones));
        sb.append(", filename='").append(filename).append('\'');
        sb.append(", fileSize=").append(fileSize);
        sb.append(", model=").append(model);
        sb.append(", serveId='").append(serveId).append('\'');
        sb.append(", campaignId=").append(campaignId);
        sb.append(", headRequestStatusCode=").append(headRequestStatusCode);
        sb.append(", ttl=").append(ttl);
        sb.append(", shouldShowPostroll=").append(shouldShowPostroll);
        sb.append(", endcardScript='").append(endcardScript).append('\'');
        sb.append(", callToAction='").append(callToAction).append('\'');
        sb.append(", closeButtonDelay=").append(closeButtonDelay);
        sb.append(", expiryTime=").append(expiryTime);
        sb.append(", isLoading=").append(isLoading);
        sb.append(", isLoaded=").append(isLoaded);
        sb.append(", isConsumed=").append(isConsumed);
        sb.append(", interstitial=").append(interstitial);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheableVastObject that = (CacheableVastObject) o;

        // The loading, loaded and consumed flags take part in equality, so one object's equality
        // with another changes as it moves through caching; isExpired and protectFromDeleteUntil
        // are not compared.
        return providerId == that.providerId &&
                fileSize == that.fileSize &&
                headRequestStatusCode == that.headRequestStatusCode &&
                shouldShowPostroll == that.shouldShowPostroll &&
                closeButtonDelay == that.closeButtonDelay &&
                expiryTime == that.expiryTime &&
                isLoading == that.isLoading &&
                isLoaded == that.isLoaded &&
                isConsumed == that.isConsumed &&
                videoUrl.equals(that.videoUrl) &&
                Arrays.equals(targetedZones, that.targetedZones) &&
                filename.equals(that.filename) &&
                model.equals(that.model) &&
                !(serveId != null ? !serveId.equals(that.serveId) : that.serveId != null) &&
                !(campaignId != null ? !campaignId.equals(that.campaignId) : that.campaignId != null) &&
                !(ttl != null ? !ttl.equals(that.ttl) : that.ttl != null) &&
                !(endcardScript != null ? !endcardScript.equals(that.endcardScript) : that.endcardScript != null) &&
                !(callToAction != null ? !callToAction.equals(that.callToAction) : that.callToAction != null) &&
                !(interstitial != null ? !interstitial.equals(that.interstitial) : that.interstitial != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects hash alike; because the
        // flags feed the hash, an instance used as a HashMap key or HashSet member must not change
        // state while stored.
        int result = videoUrl.hashCode();
        result = 31 * result + providerId;
        result = 31 * result + Arrays.hashCode(targetedZones);
        result = 31 * result + filename.hashCode();
        result = 31 * result + fileSize;
        result = 31 * result + model.hashCode();
        result = 31 * result + (serveId != null ? serveId.hashCode() : 0);
        result = 31 * result + (campaignId != null ? campaignId.hashCode() : 0);
        result = 31 * result + headRequestStatusCode;
        result = 31 * result + (ttl != null ? ttl.hashCode() : 0);
        result = 31 * result + (shouldShowPostroll ? 1 : 0);
        result = 31 * result + (endcardScript != null ? endcardScript.hashCode() : 0);
        result = 31 * result + (callToAction != null ? callToAction.hashCode() : 0);
        result = 31 * result + closeButtonDelay;
        result = 31 * result + (int) (expiryTime ^ (expiryTime >>> 32));
        result = 31 * result + (isLoading ? 1 : 0);
        result = 31 * result + (isLoaded ? 1 : 0);
        result = 31 * result + (isConsumed ? 1 : 0);
        result = 31 * result + (interstitial != null ? interstitial.hashCode() : 0);
        return result;
    }

    /**
     *
     * @return Whether the given ad references the exact same file as this ad.
     */
    public boolean isSameFile(CacheableVastObject queuedAd) {

        // A null argument is simply "not the same file" rather than an error.
        if (queuedAd == null) {
            return false;
        }

        // URL, serve id and model are ignored here, so two different ads that point at an
        // identically named file of equal size count as the same file.
        return filename.equals(queuedAd.filename) && fileSize == queuedAd.fileSize;
    }

    /**
     *
     * @return the VAST interstitial held by this object, if any.
     */
    @Nullable
    public VASTPlayer getInterstitial() {
        return interstitial;
    }

    /**
     * Marks the end of a download: the object becomes loaded and stops counting as loading;
     * onCachingStarted is expected to come first.
     */
    public void onCached() {
        isLoaded = true;
        isLoading = false;
    }

    /**
     * Also clears isLoaded, so re-caching an already cached ad makes it invalid to display until
     * onCached runs again.
     */
    public void onCachingStarted() {
        this.isLoaded = false;
        this.isLoading = true;
    }

    public void consume() {
        // There is no way to clear this flag, so once consumed the object never passes
        // isValidToDisplay again.
        this.isConsumed = true;
    }

    public void expire() {
        this.isExpired = true;
    }

    public boolean isExpired() {
        return isExpired;
    }

}
