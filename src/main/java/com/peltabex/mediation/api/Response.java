/*
 * Holds the contents of one server reply: session identity, server clock, messages, ad zones and
 * adapter settings, DNS redirects, per-action flags and errors, VAST caching settings and
 * concurrent-load limits. ResponseBuilder.createResponse builds each instance and passes arrays it
 * has already filled from its lists. After construction, a caller can attach the request's
 * duration and action list through the two setters. Most fields are final, but errors, the two
 * load counts, setGdprState, requestDuration and requestActions can be reassigned. equals and
 * hashCode cover every field, while toString prints only a subset.
 */
package com.peltabex.mediation.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.caching.VastCacheConfig;
import com.peltabex.mediation.data.APIVersion;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Message;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.login.Account;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Top level object that comes back from a server.
 */
public class Response
{
    @Nullable public final String sessionID;
    @Nullable public final String welcomeMessage;
    @Nullable public final APIVersion latestVersion;
    /**
     * Primitive, so it is never null. ResponseBuilder passes -1 here when its setServerTime was
     * never called.
     */
    public final long serverTime;

    /**
     * Holds at most one FuseError per ActionType, because keys are unique. The field is not final,
     * so the whole map can be swapped after construction.
     */
    @Nullable public HashMap<ActionType, FuseError> errors;

    @Nullable public final Boolean autoloadOnAdClose;
    @Nullable public final Boolean autoloadOnStart;

    @Nullable public final Float serverResponseTime;
    @Nullable public final Integer autoFetchAdsDelay;
    @Nullable public Integer numConcurrentLoadsWifi;
    @Nullable public Integer numConcurrentLoadsCell;
    @Nullable public final Integer vastExpiryDays;
    @Nullable public Integer setGdprState;

    /**
     * The builder always passes an array, which is empty rather than null when no message was
     * added.
     */
    @NonNull public final Message[] messages;
    @Nullable public final HashMap<String, String> gameConfig;
    /**
     * Has no nullability annotation, but the builder leaves it null unless addAccount was called.
     */
    public final Account userAccount;
    @NonNull public final AdZone[] adZones;
    @NonNull public final AdAdapterConfig[] adAdapterConfigs;
    @NonNull public final AdAdapterParameters[] adAdapterParameters;

    @Nullable public final HashMap<String, String> dnsEntries;
    /**
     * Keys are raw integer action codes as given to ResponseBuilder.addAction, whereas rtaActions
     * already holds converted ActionType values.
     */
    @Nullable public final HashMap<Integer, Boolean> actions;
    @Nullable public final ActionType[] rtaActions;
    /**
     * Boxed, and null when the builder's setGlobalProviderTimeout was never called.
     */
    public final Integer globalProviderTimeout;

    @Nullable public final VerifiedPurchase.VerificationResponse purchaseVerification;

    @Nullable public final VastCacheConfig vastCacheConfig;
    @Nullable public final AdAdapterIdentifier[] vastPriorityList;

    /**
     * The constructor does not set this, so it stays 0 until setRequestDuration runs.
     */
    public long requestDuration;

    /**
     * Stays null until setRequestActions is called.
     */
    public List<Action> requestActions;

    /**
     * Stores every argument by plain assignment, with no copying or validation, so later changes
     * to the passed arrays or maps show through this object. The parameters setNumLoadsWifi and
     * setNumLoadsCell fill numConcurrentLoadsWifi and numConcurrentLoadsCell.
     */
    public Response (@Nullable String sessionID, @Nullable String welcomeMessage,
                     @Nullable APIVersion latestVersion, long serverTime, @NonNull Message[] messages,
                     @Nullable HashMap<String, String> gameConfig, Account userAccount,
                     @NonNull AdZone[] adZones, @NonNull AdAdapterConfig[] adAdapterConfigs,
                     @NonNull AdAdapterParameters[] adAdapterParameters, @Nullable HashMap<String, String> dnsEntries,
                     @Nullable HashMap<Integer, Boolean> actions, @Nullable Integer globalProviderTimeout,
                     @Nullable ActionType[] rtaActions, @Nullable HashMap<ActionType, FuseError> errors,
                     @Nullable Float serverResponseTime, @Nullable Integer autoFetchAdsDelay,
                     @Nullable Boolean autoloadOnStart, @Nullable Boolean autoloadOnAdClose, @Nullable Integer vastExpiryDays,
                     @Nullable VerifiedPurchase.VerificationResponse purchaseVerification, @Nullable VastCacheConfig vastCacheConfig, @Nullable AdAdapterIdentifier[] vastPriorityList, @Nullable Integer setNumLoadsWifi, @Nullable Integer setNumLoadsCell, @Nullable Integer setGdprState)
    {
        this.sessionID = sessionID;
        this.welcomeMessage = welcomeMessage;
        this.latestVersion = latestVersion;
        this.serverTime = serverTime;

        this.messages = messages;
        this.gameConfig = gameConfig;
        this.userAccount = userAccount;
        this.adZones = adZones;
        this.adAdapterConfigs = adAdapterConfigs;
        this.adAdapterParameters = adAdapterParameters;
        this.dnsEntries = dnsEntries;
        this.actions = actions;

        this.globalProviderTimeout = globalProviderTimeout;
        this.rtaActions = rtaActions;
        this.errors = errors;
        this.serverResponseTime = serverResponseTime;
        this.autoFetchAdsDelay = autoFetchAdsDelay;
        this.autoloadOnStart = autoloadOnStart;
        this.autoloadOnAdClose = autoloadOnAdClose;
        this.vastExpiryDays = vastExpiryDays;
        this.purchaseVerification = purchaseVerification;
        this.vastCacheConfig = vastCacheConfig;
        this.vastPriorityList = vastPriorityList;

        this.numConcurrentLoadsWifi = setNumLoadsWifi;
        this.numConcurrentLoadsCell = setNumLoadsCell;
        this.setGdprState = setGdprState;
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
     * Response. The two primitive longs are compared first. Each object field is then compared
     * null-safely, and each array element by element through Arrays.equals, where two null arrays
     * count as equal.
     */
    @Override
    public boolean equals (Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Response response = (Response) o;

        if (serverTime != response.serverTime) return false;
        // requestDuration takes part, so two responses that differ only in measured timing are
        // unequal.
        if (requestDuration != response.requestDuration) return false;
        if (sessionID != null ? !sessionID.equals(response.sessionID) : response.sessionID != null) return false;
        if (welcomeMessage != null ? !welcomeMessage.equals(response.welcomeMessage) : response.welcomeMessage != null)
            return false;
        if (latestVersion != null ? !latestVersion.equals(response.latestVersion) : response.latestVersion != null)
            return false;
        if (!Arrays.equals(messages, response.messages)) return false;
        if (gameConfig != null ? !gameConfig.equals(response.gameConfig) : response.gameConfig != null) return false;
        if (userAccount != null ? !userAccount.equals(response.userAccount) : response.userAccount != null)
            return false;
        if (purchaseVerification != null ? !purchaseVerification.equals(response.purchaseVerification) : response.purchaseVerification != null)
            return false;
        if (!Arrays.equals(adZones, response.adZones)) return false;
        if (!Arrays.equals(adAdapterConfigs, response.adAdapterConfigs)) return false;
        if (!Arrays.equals(adAdapterParameters, response.adAdapterParameters)) return false;
        if (globalProviderTimeout != null ? !globalProviderTimeout.equals(response.globalProviderTimeout) : response.globalProviderTimeout != null)
            return false;
        if (dnsEntries != null ? !dnsEntries.equals(response.dnsEntries) : response.dnsEntries != null) return false;
        if (actions != null ? !actions.equals(response.actions) : response.actions != null) return false;
        if (!Arrays.equals(rtaActions, response.rtaActions)) return false;
        // Float.equals compares bit patterns, so NaN equals NaN while 0.0f and -0.0f are unequal.
        if (serverResponseTime != null ? !serverResponseTime.equals(response.serverResponseTime) : response.serverResponseTime != null)
            return false;
        if (vastExpiryDays != null ? !vastExpiryDays.equals(response.vastExpiryDays) : response.vastExpiryDays != null)
            return false;
        if (!Arrays.equals(vastPriorityList, response.vastPriorityList)) return false;
        if (errors != null ? !errors.equals(response.errors) : response.errors != null) return false;
        if (autoFetchAdsDelay != null ? !autoFetchAdsDelay.equals(response.autoFetchAdsDelay) : response.autoFetchAdsDelay != null)
            return false;
        if (requestActions != null ? !requestActions.equals(response.requestActions) : response.requestActions != null)
            return false;
        if (autoloadOnStart != null ? !autoloadOnStart.equals(response.autoloadOnStart) : response.autoloadOnStart != null) return false;
        if (autoloadOnAdClose != null ? !autoloadOnAdClose.equals(response.autoloadOnAdClose) : response.autoloadOnAdClose != null) return false;
        if (vastCacheConfig != null ? !vastCacheConfig.equals(response.vastCacheConfig) : response.vastCacheConfig != null) return false;
        if (numConcurrentLoadsWifi != null ? !numConcurrentLoadsWifi.equals(response.numConcurrentLoadsWifi) : response.numConcurrentLoadsWifi != null) return false;
        if (numConcurrentLoadsCell != null ? !numConcurrentLoadsCell.equals(response.numConcurrentLoadsCell) : response.numConcurrentLoadsCell != null) return false;
        // The last comparison returns its result directly instead of falling through to return
        // true.
        return setGdprState != null ? setGdprState.equals(response.setGdprState) : response.setGdprState == null;
    }

    /**
     * Combines the same 28 fields that equals checks, in a 31-multiplier chain, so equal responses
     * always hash alike. A new field must be added to both methods. requestDuration and
     * requestActions are mutable and included, so the hash changes when their setters run.
     */
    @Override
    public int hashCode ()
    {
        int result = (sessionID != null ? sessionID.hashCode() : 0);
        result = 31 * result + (welcomeMessage != null ? welcomeMessage.hashCode() : 0);
        result = 31 * result + (latestVersion != null ? latestVersion.hashCode() : 0);
        // Folds the 64-bit value into 32 bits by XORing its high and low halves. For example,
        // 0x1_0000_0005 has high half 1 and low half 5, which gives 4.
        result = 31 * result + (int) (serverTime ^ (serverTime >>> 32));
        result = 31 * result + Arrays.hashCode(messages);
        result = 31 * result + (gameConfig != null ? gameConfig.hashCode() : 0);
        result = 31 * result + (userAccount != null ? userAccount.hashCode() : 0);
        result = 31 * result + (purchaseVerification != null ? purchaseVerification.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(adZones);
        result = 31 * result + Arrays.hashCode(adAdapterConfigs);
        result = 31 * result + Arrays.hashCode(adAdapterParameters);
        result = 31 * result + (globalProviderTimeout != null ? globalProviderTimeout.hashCode() : 0);
        result = 31 * result + (dnsEntries != null ? dnsEntries.hashCode() : 0);
        result = 31 * result + (actions != null ? actions.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(rtaActions);
        result = 31 * result + (serverResponseTime != null ? serverResponseTime.hashCode() : 0);
        result = 31 * result + (vastExpiryDays != null ? vastExpiryDays.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(vastPriorityList);
        result = 31 * result + (errors != null ? errors.hashCode() : 0);
        result = 31 * result + (autoFetchAdsDelay != null ? autoFetchAdsDelay.hashCode() : 0);
        result = 31 * result + (int) (requestDuration ^ (requestDuration >>> 32));
        result = 31 * result + (requestActions != null ? requestActions.hashCode() : 0);
        result = 31 * result + (autoloadOnStart != null ? autoloadOnStart.hashCode() : 0);
        result = 31 * result + (autoloadOnAdClose != null ? autoloadOnAdClose.hashCode() : 0);
        result = 31 * result + (vastCacheConfig != null ? vastCacheConfig.hashCode() : 0);
        result = 31 * result + (numConcurrentLoadsWifi != null ? numConcurrentLoadsWifi.hashCode() : 0);
        result = 31 * result + (numConcurrentLoadsCell != null ? numConcurrentLoadsCell.hashCode() : 0);
        result = 31 * result + (setGdprState != null ? setGdprState.hashCode() : 0);
        return result;
    }

    /**
     * Omits errors, serverResponseTime, autoFetchAdsDelay, both autoload flags, vastExpiryDays,
     * both load counts, requestDuration and requestActions. A null string field prints as 'null'
     * in quotes, and a null array prints as null through Arrays.toString.
     */
    @Override
    public String toString ()
    {
        return "Response{" +
                "sessionID='" + sessionID + '\'' +
                ", welcomeMessage='" + welcomeMessage + '\'' +
                ", latestVersion='" + latestVersion + '\'' +
                ", serverTime=" + serverTime +
                ", messages=" + Arrays.toString(messages) +
                ", gameConfig=" + gameConfig +
                ", userAccount=" + userAccount +
                ", adZones=" + Arrays.toString(adZones) +
                ", adAdapterConfigs=" + Arrays.toString(adAdapterConfigs) +
                ", adAdapterParameters=" + Arrays.toString(adAdapterParameters) +
                ", globalProviderTimeout=" + globalProviderTimeout +
                ", dnsEntries=" + dnsEntries +
                ", actions=" + actions +
                ", rtaActions=" + Arrays.toString(rtaActions) +
                ", purchaseVerification=" + purchaseVerification +
                ", vastCacheConfig=" + vastCacheConfig +
                ", vastPriorityList=" + Arrays.toString(vastPriorityList) +
                ", setGdprState=" + setGdprState +
                '}';
    }

    /**
     * Also changes equals and hashCode results, so call it before this object is used as a key in
     * a hashed collection.
     */
    public void setRequestDuration (long duration)
    {
        requestDuration = duration;
    }

    /**
     * Keeps the caller's list itself, so later edits to that list show through this field and its
     * hash.
     */
    public void setRequestActions (@NonNull List<Action> requestActions) {
        this.requestActions = requestActions;
    }
}
