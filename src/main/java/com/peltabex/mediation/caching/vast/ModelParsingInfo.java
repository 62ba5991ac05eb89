/*
 * Immutable bundle of the per-ad settings used while a VAST model is parsed and cached; the
 * factory passes most of these fields into each CacheableVastObject it builds.
 */
package com.peltabex.mediation.caching.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ModelParsingInfo
{
    public final int providerId;

    @NonNull
    public final String xmlOrUrl;

    public final boolean shouldValidateSchema;

    @Nullable
    public final String serveId;

    @Nullable
    public final Integer campaignId;

    /**
     * Holds milliseconds after construction; null means no value was given.
     */
    @Nullable
    public final Integer ttl;

    public final boolean shouldShowPostroll;

    @Nullable
    public final String endcardScript;

    @Nullable
    public final String callToAction;

    public final int closeButtonDelay;

    public final long processingTimeout;

    /**
     * Stored as given, without a copy, so later changes to the caller's array show through here.
     */
    @Nullable
    public final int[] targetedZones;

    public ModelParsingInfo(final int providerId, @NonNull final String xmlOrUrl, final boolean shouldValidateSchema,
                            @Nullable final String serveId, @Nullable final Integer campaignId, @Nullable final Integer ttl,
                            final boolean shouldShowPostroll, @Nullable final String endcardScript, @Nullable String callToAction,
                            int closeButtonDelay, long processingTimeout, @Nullable final int[] targetedZones)
    {

        this.providerId = providerId;
        this.xmlOrUrl = xmlOrUrl;
        this.shouldValidateSchema = shouldValidateSchema;
        this.serveId = serveId;
        this.campaignId = campaignId;
        // For example, 30 becomes 30000; inputs above 2147483 overflow int and wrap around.
        this.ttl = ttl != null ? ttl * 1000 : null; // convert to ms
        this.shouldShowPostroll = shouldShowPostroll;
        this.endcardScript = endcardScript;
        this.callToAction = callToAction;
        this.closeButtonDelay = closeButtonDelay;
        this.processingTimeout = processingTimeout;
        this.targetedZones = targetedZones;
    }

}
