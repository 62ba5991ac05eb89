/*
 * Holds one ad network's configuration as immutable fields. createFromValues builds it from a map
 * of string values with short keys, read through HashMapCaster, plus a separate provider id map.
 * getNetworkParams turns the same state back into a string map: it starts from a copy of the
 * provider ids and adds many settings under key names that mostly differ from the keys
 * createFromValues reads. equals and hashCode work field by field, so two configs built from the
 * same values compare equal, and toString prints the fields for logging.
 */
package com.peltabex.mediation.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All the configuration attributes for a Fuse ad network.
 */
public class AdAdapterConfig
{
    // Base network settings.
    private final int id;
    /**
     * Read from the key class; it is compared and hashed but not added to getNetworkParams.
     */
    public final String className;
    public final boolean isEnabled;
    public final boolean isFuseAd;
    public final boolean isLoggingEnabled;
    public final boolean isServerToServer;
    public final boolean isVast;
    public final boolean isVideo;
    public final boolean isRewarded;
    /**
     * Read from key pl and published by getNetworkParams under the name shouldPreload.
     */
    public final boolean shouldPreload;
    /**
     * Read from key rti; used in equals, hashCode and toString but not in getNetworkParams.
     */
    public final boolean returnToInterstitial;
    public final boolean shouldValidateSchema;
    public final int rotateMode;
    public final int backgroundColor;
    public final int timeout;
    public final int rewardTimer;
    public final int mediaType;
    /**
     * showAdTimeout, preloadAdTimeout and otherLoadingTimeout come from the keys showad_to,
     * checkad_to and default_to, in that order; none of the three goes into getNetworkParams.
     */
    public final int showAdTimeout;
    public final int preloadAdTimeout;
    public final int otherLoadingTimeout;
    public final int vastWrapperTimeout;
    public final int vastCacheTimeout;

    /**
     * Read with -1 passed as a second argument to getInt, unlike every other getInt call in
     * createFromValues.
     */
    public final int initDelay;
    /**
     * Kept as the raw string from vast_controls_fade_out_ms rather than parsed to a number, and
     * passed on unchanged under the same key.
     */
    public final String vastControlFadeTimeout;
    public final long closeButtonDelay;
    /**
     * Both size limits stay strings and reach getNetworkParams as maxFileSize and
     * maxFileSizeCellular, possibly as null values.
     */
    public final String maxVastFileSize;
    public final String maxVastFileSizeCellular;
    public final String vastOverlayText;
    /**
     * The version bounds come from min_ver and max_ver; neither is sent in getNetworkParams.
     */
    public final APIVersion minimumAdapterVersion;
    public final APIVersion maximumAdapterVersion;
    /**
     * createFromValues always sets this to a fixed version rather than reading a key from values;
     * getNetworkParams calls toString on it, so a config built directly with null here throws
     * there.
     */
    public final APIVersion sdkVersion;
    /**
     * The two blacklists and providerIds are never null, because the constructor replaces a null
     * argument with an empty list or map.
     */
    @NonNull
    public final ArrayList<APIVersion> blacklistedAdapterVersions;
    @NonNull
    public final ArrayList<APIVersion> blacklistedProviderVersions;
    public final String baseUrl;
    /**
     * These entries start every getNetworkParams result, and any entry that shares a name with an
     * added setting, such as timeout, is overwritten there.
     */
    @NonNull
    public final HashMap<String, String> providerIds;
    public final boolean loadOnDemand;

    /**
     * The parameter order differs from the field order; for example, closeButtonDelay sits between
     * rotateMode and returnToInterstitial. createFromValues passes arguments by position, so
     * reordering parameters of the same type would silently swap their values.
     */
    public AdAdapterConfig(
            int id, String className, boolean isEnabled, boolean isFuseAd, boolean isLoggingEnabled,
            boolean isServerToServer, boolean isVast, boolean isVideo, boolean isRewarded, boolean shouldPreload,
            int rotateMode, long closeButtonDelay, boolean returnToInterstitial, int rewardTimer,
            int backgroundColor, String maxVastFileSize, String maxVastFileSizeCellular, boolean shouldValidateSchema,
            APIVersion minimumAdapterVersion, APIVersion maximumAdapterVersion,
            ArrayList<APIVersion> blacklistedAdapterVersions,
            ArrayList<APIVersion> blacklistedProviderVersions,
            @Nullable HashMap<String, String> providerIds, int timeout, int mediaType,
            int showAdTimeout, int preloadAdTimeout, int otherLoadingTimeout, APIVersion sdkVersion, String baseUrl,
            int vastCacheTimeout, String vastControlFadeTimeout, String vastOverlayText,
            int vastWrapperTimeout, int initDelay, boolean loadOnDemand)
    {
        this.id = id;
        this.className = className;
        this.isEnabled = isEnabled;
        this.isFuseAd = isFuseAd;
        this.isLoggingEnabled = isLoggingEnabled;
        this.isServerToServer = isServerToServer;
        this.isVast = isVast;
        this.isVideo = isVideo;
        this.isRewarded = isRewarded;
        this.shouldPreload = shouldPreload;
        this.rotateMode = rotateMode;
        this.closeButtonDelay = closeButtonDelay;
        this.returnToInterstitial = returnToInterstitial;
        this.rewardTimer = rewardTimer;
        this.backgroundColor = backgroundColor;
        this.maxVastFileSize = maxVastFileSize;
        this.maxVastFileSizeCellular = maxVastFileSizeCellular;
        this.shouldValidateSchema = shouldValidateSchema;
        this.minimumAdapterVersion = minimumAdapterVersion;
        this.maximumAdapterVersion = maximumAdapterVersion;
        this.sdkVersion = sdkVersion;
        this.baseUrl = baseUrl;

        // A non-null argument is kept by reference, so the caller's list or map stays shared with
        // this config; a null argument becomes a new empty collection of capacity 0.
        this.blacklistedAdapterVersions = (null == blacklistedAdapterVersions) ? new ArrayList<APIVersion>(0) : blacklistedAdapterVersions;
        this.blacklistedProviderVersions = (null == blacklistedProviderVersions) ? new ArrayList<APIVersion>(0) : blacklistedProviderVersions;
        this.providerIds = (null == providerIds) ? new HashMap<String, String>(0) : providerIds;

        this.timeout = timeout;
        this.mediaType = mediaType;
        this.showAdTimeout = showAdTimeout;
        this.preloadAdTimeout = preloadAdTimeout;
        this.otherLoadingTimeout = otherLoadingTimeout;
        this.vastWrapperTimeout = vastWrapperTimeout;
        this.vastCacheTimeout = vastCacheTimeout;
        this.vastControlFadeTimeout = vastControlFadeTimeout;
        this.vastOverlayText = vastOverlayText;
        this.initDelay = initDelay;
        this.loadOnDemand = loadOnDemand;
    }

    /**
     * id is private, so this getter is the only way to read it from outside.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns a copy of the provider IDs with most of the config's fields added as strings.
     * @return the network parameters
     */
    public HashMap<String, String> getNetworkParams()
    {
        HashMap<String, String> params;
        // providerIds is never null after the constructor, so this branch always copies; the copy
        // keeps the additions below out of the config's own map.
        if (null != providerIds)
        {
            params = new HashMap<>(providerIds);
        }
        else
        {
            params = new HashMap<>();
        }

        // Booleans are written as the strings true and false, and numbers go through
        // Integer.toString or Long.toString, so every value in the map is a string.
        params.put("isVideo", isVideo ? "true" : "false");
        params.put("isRewarded", isRewarded ? "true" : "false");
        params.put("shouldPreload", shouldPreload ? "true" : "false");
        params.put("rewardTimer", Integer.toString(rewardTimer));
        params.put("backgroundColor", Integer.toString(backgroundColor));
        params.put("rotateMode", Integer.toString(rotateMode));
        params.put("timeout", Integer.toString(timeout));
        params.put("fuse_sdk_version", sdkVersion.toString());
        params.put("closeButtonDelay", Long.toString(closeButtonDelay));
        params.put("shouldValidateSchema", shouldValidateSchema ? "true" : "false");
        // String fields go in as they are, so a null field yields a key mapped to null rather than
        // a missing key.
        params.put("maxFileSize", maxVastFileSize);
        params.put("maxFileSizeCellular", maxVastFileSizeCellular);
        params.put("baseUrl", baseUrl);
        // vast_wrapper_to, vast_cache_to, vast_controls_fade_out_ms, vast_overlay_text and
        // load_on_demand use the same names that createFromValues reads; most earlier keys, such
        // as maxFileSize for max_size, do not.
        params.put("vast_wrapper_to", Integer.toString(vastWrapperTimeout));
        params.put("vast_cache_to", Integer.toString(vastCacheTimeout));
        params.put("vast_controls_fade_out_ms", vastControlFadeTimeout);
        params.put("vast_overlay_text", vastOverlayText);
        params.put("load_on_demand", loadOnDemand ? "true" : "false");

        return params;
    }

    /**
     * values holds the settings as strings under short key names; providerIds is passed straight
     * through and may be null, in which case the constructor substitutes an empty map.
     */
    public static AdAdapterConfig createFromValues(@NonNull final HashMap<String, String> values, @Nullable HashMap<String, String> providerIds)
    {
        final HashMapCaster caster = new HashMapCaster(values);
        // Arguments follow the constructor's parameter order, so each key lands in the field at
        // the same position. For example, cb_ms feeds closeButtonDelay, bgc feeds backgroundColor,
        // abl and pbl feed the adapter and provider blacklists, and ad_type feeds mediaType.
        final AdAdapterConfig config = new AdAdapterConfig(
                caster.getInt("id"),
                caster.get("class"),
                caster.getBool("enabled"),
                caster.getBool("fusead"),
                caster.getBool("log"),
                caster.getBool("s2s"),
                caster.getBool("vast"),
                caster.getBool("video"),
                caster.getBool("rewarded"),
                caster.getBool("pl"),
                caster.getInt("rotate"),
                caster.getLong("cb_ms"),
                caster.getBool("rti"),
                caster.getInt("reward_timer"),
                caster.getInt("bgc"),
                caster.get("max_size"),
                caster.get("max_size_cell"),
                caster.getBool("validate_xml"),
                caster.getAPIVersion("min_ver"),
                caster.getAPIVersion("max_ver"),
                caster.getAPIVersions("abl"),
                caster.getAPIVersions("pbl"),
                providerIds,
                caster.getInt("timeout"),
                caster.getInt("ad_type"),
                caster.getInt("showad_to"),
                caster.getInt("checkad_to"),
                caster.getInt("default_to"),
                new APIVersion("2.12.0"),
                caster.get("baseurl"),
                caster.getInt("vast_cache_to"),
                caster.get("vast_controls_fade_out_ms"),
                caster.get("vast_overlay_text"),
                caster.getInt("vast_wrapper_to"),
                caster.getInt("init_delay", -1),
                caster.getBool("load_on_demand")
        );
        return config;
    }


    /**
     * Two configs are equal only when they have the same class and every field matches. Reference
     * fields are compared null-safely, and the blacklists are compared as ordered lists, so the
     * same versions in a different order count as different.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (null == o || getClass() != o.getClass())
        {
            return false;
        }

        final AdAdapterConfig that = (AdAdapterConfig) o;

        // Any single mismatch returns false; the order of the checks only decides how early that
        // happens.
        if( id != that.id ||
                isEnabled != that.isEnabled ||
                isFuseAd != that.isFuseAd ||
                isLoggingEnabled != that.isLoggingEnabled ||
                isServerToServer != that.isServerToServer ||
                isVast != that.isVast ||
                isVideo != that.isVideo ||
                isRewarded != that.isRewarded ||
                shouldPreload != that.shouldPreload ||
                rotateMode != that.rotateMode ||
                closeButtonDelay != that.closeButtonDelay ||
                returnToInterstitial != that.returnToInterstitial ||
                rewardTimer != that.rewardTimer ||
                backgroundColor != that.backgroundColor ||
                shouldValidateSchema != that.shouldValidateSchema ||
                timeout != that.timeout ||
                mediaType != that.mediaType ||
                showAdTimeout != that.showAdTimeout ||
                preloadAdTimeout != that.preloadAdTimeout ||
                otherLoadingTimeout != that.otherLoadingTimeout ||
                !(className != null ? className.equals(that.className) : that.className == null) ||
                vastWrapperTimeout != that.vastWrapperTimeout ||
                vastCacheTimeout != that.vastCacheTimeout ||
                !(maxVastFileSize != null ? maxVastFileSize.equals(that.maxVastFileSize) : that.maxVastFileSize == null) ||
                !(maxVastFileSizeCellular != null ? maxVastFileSizeCellular.equals(that.maxVastFileSizeCellular) : that.maxVastFileSizeCellular == null) ||
                !(minimumAdapterVersion != null ? minimumAdapterVersion.equals(that.minimumAdapterVersion) : that.minimumAdapterVersion == null) ||
                !(maximumAdapterVersion != null ? maximumAdapterVersion.equals(that.maximumAdapterVersion) : that.maximumAdapterVersion == null) ||
                !(blacklistedAdapterVersions != null ? blacklistedAdapterVersions.equals(that.blacklistedAdapterVersions) : that.blacklistedAdapterVersions == null) ||
                !(blacklistedProviderVersions != null ? blacklistedProviderVersions.equals(that.blacklistedProviderVersions) : that.blacklistedProviderVersions == null) ||
                initDelay != that.initDelay ||
                vastCacheTimeout != that.vastCacheTimeout ||
                !(vastControlFadeTimeout != null ? vastControlFadeTimeout.equals(that.vastControlFadeTimeout) : that.vastControlFadeTimeout == null) ||
                !(vastOverlayText != null ? vastOverlayText.equals(that.vastOverlayText) : that.vastOverlayText == null) ||
                !(sdkVersion != null ? sdkVersion.equals(that.sdkVersion) : that.sdkVersion == null) ||
                !(baseUrl != null ? baseUrl.equals(that.baseUrl) : that.baseUrl == null) ||
                loadOnDemand != that.loadOnDemand
                )
        {
            return false;
        }

        // providerIds is compared last with HashMap.equals, so entry order does not matter, but
        // every key and value must match.
        return providerIds != null ? providerIds.equals(that.providerIds) : that.providerIds == null;

    }

    /**
     * Folds the fields together with the usual 31 multiplier, using 1 and 0 for booleans and 0 for
     * null references. loadOnDemand is compared in equals but not hashed, which still keeps equal
     * configs hashing alike.
     */
    @Override
    public int hashCode()
    {
        int result = id;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (isEnabled ? 1 : 0);
        result = 31 * result + (isFuseAd ? 1 : 0);
        result = 31 * result + (isLoggingEnabled ? 1 : 0);
        result = 31 * result + (isServerToServer ? 1 : 0);
        result = 31 * result + (isVast ? 1 : 0);
        result = 31 * result + (isVideo ? 1 : 0);
        result = 31 * result + (isRewarded ? 1 : 0);
        result = 31 * result + (shouldPreload ? 1 : 0);
        result = 31 * result + rotateMode;
        // Mixes the high and low 32 bits of the long; for a delay of 5000 the high half is 0, so
        // the term is simply 5000.
        result = 31 * result + (int) (closeButtonDelay ^ (closeButtonDelay >>> 32));
        result = 31 * result + (returnToInterstitial ? 1 : 0);
        result = 31 * result + rewardTimer;
        result = 31 * result + backgroundColor;
        result = 31 * result + (maxVastFileSize != null ? maxVastFileSize.hashCode() : 0);
        result = 31 * result + (maxVastFileSizeCellular != null ? maxVastFileSizeCellular.hashCode() : 0);
        result = 31 * result + (shouldValidateSchema ? 1 : 0);
        result = 31 * result + (minimumAdapterVersion != null ? minimumAdapterVersion.hashCode() : 0);
        result = 31 * result + (maximumAdapterVersion != null ? maximumAdapterVersion.hashCode() : 0);
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        result = 31 * result + (blacklistedAdapterVersions != null ? blacklistedAdapterVersions.hashCode() : 0);
        result = 31 * result + (blacklistedProviderVersions != null ? blacklistedProviderVersions.hashCode() : 0);
        result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
        result = 31 * result + (providerIds != null ? providerIds.hashCode() : 0);
        result = 31 * result + timeout;
        result = 31 * result + mediaType;
        result = 31 * result + showAdTimeout;
        result = 31 * result + preloadAdTimeout;
        result = 31 * result + otherLoadingTimeout;
        result = 31 * result + vastCacheTimeout;
        result = 31 * result + (vastControlFadeTimeout != null ? vastControlFadeTimeout.hashCode() : 0);
        result = 31 * result + (vastOverlayText != null ? vastOverlayText.hashCode() : 0);
        result = 31 * result + vastWrapperTimeout;
        result = 31 * result + initDelay;
        return result;
    }

    @Override
    public String toString()
    {
        // Most string fields are wrapped in single quotes, while collections and versions are
        // printed with their own toString.
        final StringBuilder sb = new StringBuilder("AdAdapterConfig{");
        sb.append("id=").append(id);
        sb.append(", className='").append(className).append('\'');
        sb.append(", isEnabled=").append(isEnabled);
        sb.append(", isFuseAd=").append(isFuseAd);
        sb.append(", isLoggingEnabled=").append(isLoggingEnabled);
        sb.append(", isServerToServer=").append(isServerToServer);
        sb.append(", isVast=").append(isVast);
        sb.append(", isVideo=").append(isVideo);
        sb.append(", isRewarded=").append(isRewarded);
        sb.append(", shouldPreload=").append(shouldPreload);
        sb.append(", rotateMode=").append(rotateMode);
        sb.append(", closeButtonDelay=").append(closeButtonDelay);
        sb.append(", returnToInterstitial=").append(returnToInterstitial);
        sb.append(", rewardTimer=").append(rewardTimer);
        sb.append(", backgroundColor=").append(backgroundColor);
        sb.append(", maxVastFileSize='").append(maxVastFileSize).append('\'');
        sb.append(", maxVastFileSizeCellular='").append(maxVastFileSizeCellular).append('\'');
        sb.append(", shouldValidateSchema=").append(shouldValidateSchema);
        sb.append(", minimumAdapterVersion=").append(minimumAdapterVersion);
        sb.append(", maximumAdapterVersion=").append(maximumAdapterVersion);
        sb.append(", sdkVersion=").append(sdkVersion);
        sb.append(", blacklistedAdapterVersions=").append(blacklistedAdapterVersions);
        sb.append(", blacklistedProviderVersions=").append(blacklistedProviderVersions);
        sb.append(", baseUrl='").append(baseUrl).append('\'');
        sb.append(", providerIds=").append(providerIds);
        sb.append(", timeout=").append(timeout);
        sb.append(", mediaType=").append(mediaType);
        sb.append(", showAdTimeout=").append(showAdTimeout);
        sb.append(", preloadAdTimeout=").append(preloadAdTimeout);
        sb.append(", otherLoadingTimeout=").append(otherLoadingTimeout);
        sb.append(", vastCacheTimeout=").append(vastCacheTimeout);
        sb.append(", vastControlFadeTimeout=").append(vastControlFadeTimeout);
        sb.append(", vastOverlayText=").append(vastOverlayText);
        sb.append(", vastWrapperTimeout=").append(vastWrapperTimeout);
        sb.append(", initDelay=").append(initDelay);
        sb.append('}');
        return sb.toString();
    }
}
