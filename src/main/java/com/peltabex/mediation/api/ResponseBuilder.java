/*
 * Gathers the parts of a parsed server reply through chained set and add methods, each of which
 * returns this builder, and then assembles them into a Response. The lists for messages, zones,
 * adapter configs and parameters start empty, so the built arrays are never null. The maps are
 * created on their first add. Rewards and offers never reach the Response directly: createResponse
 * first attaches them to the AdZone objects whose id matches. The order of add calls therefore
 * does not matter, as long as all of them come before createResponse.
 */
package com.peltabex.mediation.api;

import android.annotation.SuppressLint;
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
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.data.Reward;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.login.Account;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseBuilder
{
    private static final String TAG = "ResponseBuilder";

    private String sessionID = null;
    private String welcomeMessage = null;
    private APIVersion latestVersion = null;
    /**
     * This -1 passes straight into the Response when setServerTime is never called.
     */
    private long serverTime = -1;
    private ArrayList<Message> messages = new ArrayList<Message>();
    @Nullable private HashMap<String, String> gameConfig = null;
    private Account userAccount = null;
    private ArrayList<AdZone> adZones = new ArrayList<AdZone>();
    private ArrayList<AdAdapterConfig> adAdapterConfigs = new ArrayList<AdAdapterConfig>();
    private ArrayList<AdAdapterParameters> adAdapterParameters = new ArrayList<AdAdapterParameters>();
    /**
     * Offers and rewards are only held here until createResponse copies them into matching zones.
     */
    private ArrayList<Offer> offers = new ArrayList<Offer>();
    private ArrayList<Reward> rewards = new ArrayList<Reward>();
    private Float serverResponseTime;

    @Nullable private Boolean autoloadOnStart;

    /**
     * Created lazily by addAction, so it stays null if no action was ever added.
     */
    @SuppressLint ("UseSparseArrays")
    @Nullable private HashMap<Integer, Boolean> actions;
    @Nullable private HashMap<ActionType, FuseError> errors = null;
    @Nullable private Integer autoFetchAdDelay = null;
    @Nullable private Integer vastExpiryDays;

    /**
     * These two fields are public and vastCacheConfig is package-visible, so callers can also
     * assign them directly instead of through the setters.
     */
    @Nullable public ActionType[] rtaActions;
    @Nullable public VerifiedPurchase.VerificationResponse purchaseVerification;
    @Nullable VastCacheConfig vastCacheConfig;
    private AdAdapterIdentifier[] vastPriorityList;
    @Nullable private HashMap<String, String> dnsEntries;
    @Nullable private Integer globalProviderTimeout = null;
    @Nullable private Boolean autoloadOnAdClose;
    @Nullable private Integer numConcurrentLoadsWifi;
    @Nullable private Integer numConcurrentLoadsCell;
    @Nullable private Integer setGdprState;

    @NonNull
    public ResponseBuilder setSessionID (@NonNull String sessionID)
    {
        this.sessionID = sessionID;
        return this;
    }

    public ResponseBuilder setWelcomeMessage (@NonNull String welcomeMessage)
    {
        this.welcomeMessage = welcomeMessage;
        return this;
    }

    /**
     * The text is wrapped in an APIVersion right here, so whatever that constructor does with it
     * happens at this call, not at build time.
     */
    public ResponseBuilder setLatestVersion (@NonNull String latestVersion)
    {
        this.latestVersion = new APIVersion(latestVersion);
        return this;
    }

    public ResponseBuilder setServerTime (long serverTime)
    {
        this.serverTime = serverTime;
        return this;
    }

    public ResponseBuilder setPurchaseVerification (VerifiedPurchase.VerificationResponse purchaseVerification)
    {
        this.purchaseVerification = purchaseVerification;
        return this;
    }

    public ResponseBuilder addMessage (@NonNull Message message)
    {
        messages.add(message);
        return this;
    }

    public ResponseBuilder setGameConfig (@NonNull HashMap<String, String> gameConfig)
    {
        this.gameConfig = gameConfig;
        return this;
    }

    /**
     * Replaces any earlier account, so the last call wins.
     */
    public ResponseBuilder addAccount (@NonNull Account account)
    {
        this.userAccount = account;
        return this;
    }

    /**
     * Zones stay in insertion order, which becomes the array order and decides which zone receives
     * a reward or offer when two zones share an id.
     */
    public ResponseBuilder addAdZones (@NonNull AdZone adZone)
    {
        adZones.add(adZone);
        return this;
    }

    public ResponseBuilder addOffer (@NonNull Offer offer)
    {
        offers.add(offer);
        return this;
    }

    public ResponseBuilder addReward (@NonNull Reward reward)
    {
        rewards.add(reward);
        return this;
    }

    public ResponseBuilder addAdAdapterConfigs (@NonNull AdAdapterConfig adAdapterConfig)
    {
        adAdapterConfigs.add(adAdapterConfig);
        return this;
    }

    public ResponseBuilder addAdAdapterParameters (@NonNull AdAdapterParameters adAdapterParameters)
    {
        this.adAdapterParameters.add(adAdapterParameters);
        return this;
    }

    /**
     * A second entry for the same url overwrites the earlier redirect. The map is handed to the
     * Response by reference, so entries added after createResponse also appear in that Response.
     */
    public ResponseBuilder addDNSEntry (@NonNull String url, @NonNull String redirect)
    {
        if(dnsEntries == null)
        {
            dnsEntries = new HashMap<>();
        }

        dnsEntries.put(url, redirect);
        return this;
    }

    public ResponseBuilder setGlobalProviderTimeout (int globalProviderTimeout)
    {
        this.globalProviderTimeout = globalProviderTimeout;
        return this;
    }

    /**
     * A repeated action code overwrites its earlier enabled flag.
     */
    @SuppressLint ("UseSparseArrays")
    public ResponseBuilder addAction (int action, boolean enabled)
    {
        if (actions == null) actions = new HashMap<>();
        actions.put(action, enabled);
        return this;
    }

    /**
     * Converts each code in order through ActionType.fromValue into an array of the same length,
     * and replaces any earlier array. An empty input yields an empty array, not null.
     */
    public ResponseBuilder setRTAActions(@NonNull int[] rtaActions)
    {
        ActionType[] acts = new ActionType[rtaActions.length];

        for(int i = 0; i < rtaActions.length; i++)
        {
            acts[i] = ActionType.fromValue(rtaActions[i]);
        }

        this.rtaActions = acts;
        return this;
    }

    /**
     * Keeps one error per action type; a second error for the same type replaces the first.
     */
    public ResponseBuilder addError (@NonNull ActionType type, @NonNull FuseError error)
    {
        if (errors == null) errors = new HashMap<>();
        errors.put(type, error);
        return this;
    }

    /**
     * Takes a boxed Boolean, so null can reset the flag. setAutoloadOnAdClose takes a primitive,
     * so that flag cannot be reset to null through its setter.
     */
    public ResponseBuilder setAutoloadOnStart (Boolean load)
    {
        this.autoloadOnStart = load;
        return this;
    }

    public ResponseBuilder setAutoloadOnAdClose (boolean load)
    {
        this.autoloadOnAdClose = load;
        return this;
    }

    public ResponseBuilder setVastCacheConfig (@NonNull VastCacheConfig config)
    {
        vastCacheConfig = config;
        return this;
    }

    public ResponseBuilder setGdprState (int state)
    {
        setGdprState = state;
        return this;
    }

    /**
     * Changes the AdZone objects held in the list by setting their reward and offer fields, then
     * builds the Response.
     */
    public Response createResponse ()
    {
        // Each reward goes to the first zone whose id equals its zoneId. For example, with zones 3
        // and 7, a reward for zone 7 lands on zone 7. A later reward for the same zone overwrites
        // the earlier one.
        for(Reward reward: rewards)
        {
            boolean applied = false;
            for(AdZone zone: adZones)
            {
                if(zone.id == reward.zoneId)
                {
                    zone.rewardedObject = reward;
                    applied = true;
                    break;
                }
            }
            // A reward with no matching zone, such as one for zone 9 in that example, is only
            // logged and then dropped.
            if(!applied)
            {
                FuseLog.e(TAG, "Couldn't find zone to apply reward to: " + reward);
            }
        }

        // Offers are matched the same way. With zones 3 and 7, an offer for zone 3 with t of 51
        // fills IAPOfferObject, and one with t of 4 fills virtualGoodsOfferObject.
        for(Offer offer: offers)
        {
            boolean applied = false;
            for(AdZone zone: adZones)
            {
                if(zone.id == offer.adZoneID)
                {
                    // offer type 51 marks an IAP offer; anything else is a virtual goods offer
                    if (offer.t == 51) {
                        zone.IAPOfferObject = offer;
                    } else {
                        zone.virtualGoodsOfferObject = offer;
                    }
                    applied = true;
                    break;
                }
            }
            if(!applied)
            {
                FuseLog.e(TAG, "Couldn't find zone to apply reward to");
            }
        }

        // toArray copies into fresh arrays, so adds made after this call do not change this
        // Response's arrays. The zones and other elements inside them are still shared objects.
        AdZone[] azArray = adZones.toArray(new AdZone[adZones.size()]);
        Message[] mArray = messages.toArray(new Message[messages.size()]);
        AdAdapterConfig[] aacArray = adAdapterConfigs.toArray(new AdAdapterConfig[adAdapterConfigs.size()]);
        AdAdapterParameters[] aapArray = adAdapterParameters.toArray(new AdAdapterParameters[adAdapterParameters.size()]);
        return new Response(sessionID, welcomeMessage, latestVersion, serverTime, mArray, gameConfig, userAccount, azArray, aacArray, aapArray, dnsEntries, actions, globalProviderTimeout, rtaActions, errors, serverResponseTime, autoFetchAdDelay, autoloadOnStart, autoloadOnAdClose, vastExpiryDays, purchaseVerification, vastCacheConfig, vastPriorityList,
                numConcurrentLoadsWifi, numConcurrentLoadsCell, setGdprState);
    }

    public ResponseBuilder setServerResponseTime(float responseTime)
    {
        serverResponseTime = responseTime;
        return this;
    }

    /**
     * Accepts null, which clears the delay so the Response's autoFetchAdsDelay is null.
     */
    public ResponseBuilder setAutoFetchAdDelay (@Nullable Integer autoFetchAdDelay)
    {
        this.autoFetchAdDelay = autoFetchAdDelay;
        return this;
    }

    /**
     * Boxed when stored, so the Response sees null only if this method was never called.
     */
    public ResponseBuilder setVastExpiryDays (int vastExpiryDays)
    {
        this.vastExpiryDays = vastExpiryDays;
        return this;
    }

    public ResponseBuilder setVastPriorityList (AdAdapterIdentifier[] vastPriorityList)
    {
        this.vastPriorityList = vastPriorityList;
        return this;
    }

    /**
     * Accepts null, which leaves the Response's numConcurrentLoadsWifi unset.
     * setNumConcurrentLoadsCell does the same for the cellular count.
     */
    public ResponseBuilder setNumConcurrentLoadsWifi (@Nullable Integer setNumLoads)
    {
        numConcurrentLoadsWifi = setNumLoads;
        return this;
    }

    public ResponseBuilder setNumConcurrentLoadsCell (@Nullable Integer setNumLoads)
    {
        numConcurrentLoadsCell = setNumLoads;
        return this;
    }
}
