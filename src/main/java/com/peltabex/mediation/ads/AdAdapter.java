package com.peltabex.mediation.ads;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.adapters.NetworkWrapperFuseInternal;
import com.peltabex.mediation.ads.adapters.OfferBasedNetworkWrapper;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

/**
 * Passes requests on to a {@link NetworkWrapper} and relays its callbacks to the registered listeners.
 */
public class AdAdapter implements NetworkWrapper.Listener {

    private boolean mraidAdConsumed = false;
    private boolean mIsTablet = false;

    @NonNull
    private final AdAdapterIdentifier id;
    private final NetworkWrapper network;
    private final AdAdapterConfig config;
    private final String tag;

    private boolean initialized = false;

    @Nullable
    private InitListener initListener;
    private LoadListener loadListener;
    @Nullable
    private DebugListener debugListener;
    @Nullable
    private AdBodyListener adBodyListener;

    private DisplayListener displayListener;
    private final int showAdTimeout;
    private final int preloadAdTimeout;
    private final int otherLoadingTimeout;
    private final ActivityProvider activityProvider;
    private Activity activity;
    private final int mediaType;
    private HashMap<String, String> parameters;
    private int initDelay;
    private boolean isExpired;

    @NonNull
    private final GdprManager gdprManager;

    AdAdapter() {
        this.id = new AdAdapterIdentifier(1, null);
        this.config = null;
        this.network = null;
        this.tag = null;
        this.showAdTimeout = 1;
        this.preloadAdTimeout = 1;
        this.otherLoadingTimeout = 1;
        this.activityProvider = null;
        this.mediaType = 1;
        this.gdprManager = null;
    }

    public AdAdapter(@NonNull final AdAdapterConfig config, @NonNull final NetworkWrapper network, @NonNull final ActivityProvider activityProvider, @NonNull final GdprManager gdprManager) {
        this(config, network, activityProvider, gdprManager, null);
    }

    public AdAdapter(@NonNull final AdAdapterConfig config, @NonNull final NetworkWrapper network, @NonNull final ActivityProvider activityProvider, @NonNull final GdprManager gdprManager, @Nullable final Integer zoneId) {
        this.gdprManager = gdprManager;
        this.activityProvider = activityProvider;
        this.id = new AdAdapterIdentifier(config.getId(), zoneId);
        this.config = config;
        // Built from the config's network params plus "is_tablet"; mIsTablet is still false here,
        // so the entry starts as "false" until setIsTablet runs.
        this.parameters = getBaseParameters();
        this.network = network;
        // Registers this adapter as the sink for every network callback, so the listener fields
        // below must be set before the network reports anything or the event is dropped.
        this.network.setListener(this);
        this.tag = "AdAdapter-" + network.getName();
        this.showAdTimeout = config.showAdTimeout;
        this.preloadAdTimeout = config.preloadAdTimeout;
        this.otherLoadingTimeout = config.otherLoadingTimeout;
        this.mediaType = config.mediaType;
        this.initDelay = config.initDelay;
        this.isExpired = false;
    }

    public void initNetwork() {
        if (initialized) {
            return;
        }

        if (debugListener != null) {
            debugListener.onAdapterWillInitialize(this);
            // The debug listener is cleared after one notification, so it hears at most one init
            // attempt even though initNetwork returns early without initializing on a missing
            // activity or a GDPR block.
            debugListener = null;
        }

        Activity activity = activityProvider.get();

        if (activity == null) {
            FuseLog.w(tag, "Could not init as no valid activity found");
            return;
        }

        final GdprState gdprState = gdprManager.getGdprState();
        // A network that refuses the current GDPR state leaves initialized false, so a later call
        // can retry once the state changes.
        var initAllowed = network.isAllowedToInitialize(gdprState);

        if (!initAllowed) {
            FuseLog.w(tag, "Not allowed to initialize currently due to GDPR");
            return;
        }

        // Set before network.init so that a callback fired during init, or a reentrant initNetwork
        // call, sees the adapter as initialized and does not init the network twice.
        initialized = true;
        network.init(activity, parameters, gdprManager.getGdprState());
        FuseLog.i(tag, "Initialized network " + getName() + " version:" + getSdkVersion());
    }

    public boolean isRewarded() {
        return config.isRewarded;
    }

    /**
     * Determines the timeout that should be set when
     * asking this adapter to load an ad.
     *
     * @param loadReason Which kind of ad are we loading (Preload / Show / Other)
     * @return The appropriate timeout per the {@link AdAdapterConfig} for this adapter.
     */
    public int getTimeoutForLoadReason(LoadReason loadReason) {
        // Any reason other than Preload or Show, including null, falls through to
        // otherLoadingTimeout.
        var time = loadReason == LoadReason.Preload
                ? preloadAdTimeout : loadReason == LoadReason.Show
                ? showAdTimeout : otherLoadingTimeout;
        return time;
    }

    public void resumedAfterAdDisplay() {
        network.resumedAfterAdDisplay();
    }

    /**
     * Asks the linked network to load the ad asset.  Can be called more than once per lifetime of
     * an {@link AdAdapter}, if the adapter {@link #mraidAdNeedsNewParameters()}
     *
     * @param loadingListener Call onAdLoaded or onAdFailed, when you know unambiguously whether your load succeeded or not.
     *                        Do not call both for one ad.
     * @param adZone          This is used for offer based networks
     */
    public void load(@NonNull final LoadListener loadingListener, @NonNull final AdZone adZone) {
        // Stored before the checks below, so every early failure in this method is reported to
        // this same listener through onAdFailedToLoad.
        loadListener = loadingListener;

        Activity activity = activityProvider.get();

        if (activity == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_ACTIVITY, "AdAdapter.load() activity is null"));
            return;
        }

        GdprState gdprState = gdprManager.getGdprState();
        var canLoad = network.isAllowedToInitialize(gdprState);
        if (!canLoad) {
            FuseLog.w(tag, "Ad load/init blocked due to GDPR");

            // Undefined and pending consent may clear up later, so they get the "blocked" message;
            // any other refusing state means the network cannot run under the current GDPR state
            // at all.
            String errorMessage = (gdprState == GdprState.Undefined || gdprState == GdprState.GDPR_PENDING_CONSENT) ? INIT_ERROR_GDPR_BLOCKED : INIT_ERROR_NOT_GDPR_COMPATIBLE;

            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_GDPR_BLOCKED, errorMessage));
            return;
        }

        // Always init on load.
        initNetwork();

        // Reached when initNetwork bailed out without an error, for example because the activity
        // vanished between the check above and the one inside initNetwork.
        if (!initialized) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INIT_ERROR, "Adapter not initialized for unknown reason."));
            return;
        }

        boolean isOfferBased = (network instanceof OfferBasedNetworkWrapper);

        // isExpired() is only true for networks that track ad bodies, so other networks never fail
        // here.
        if (isExpired()) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_AD_EXPIRED, "AdAdapter.load() parameters have expired"));
            FuseLog.d(tag, "Tried to load but ad parameters have expired");
            return;
        }

        // Offer based networks are exempt because their availability depends on the offers in the
        // zone rather than on consumed parameters.
        if (shouldTrackAdBodies() && mraidAdConsumed && !isOfferBased) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, "AdAdapter.load() parameters have been consumed"));
            FuseLog.d(tag, "Tried to load but ad parameters have been consumed");
            return;
        }

        // Offer based networks also need the zone's in-app purchase and virtual goods offers to
        // pick an ad.
        if (isOfferBased) {
            ((OfferBasedNetworkWrapper) network).loadAd(activity, parameters, adZone.IAPOfferObject, adZone.virtualGoodsOfferObject);
        } else {
            network.loadAd(activity, parameters);
        }
    }

    /**
     * Consume or restore an ad by setting its consumed state to true or false.
     * False implies that an ad is available.
     */
    public void setIsConsumed(final boolean isConsumed) {
        // Only takes effect for networks that track ad bodies; isConsumed() ignores this flag
        // otherwise.
        mraidAdConsumed = isConsumed;
    }

    /**
     * Returns True if the property is consumed is true and this is an MRAID based ad
     */
    public boolean isConsumed() {
        return shouldTrackAdBodies() && mraidAdConsumed;
    }

    /**
     * Marks the current ad as expired
     */
    public void setContentExpired() {
        isExpired = true;
    }

    /**
     * Returns True if the property isExpired is true and this is an MRAID based ad
     */
    public boolean isExpired() {
        return shouldTrackAdBodies() && isExpired;
    }

    /**
     * Determines whether the adapter needs new parameters or not.
     *
     * @return True when
     * <ol>
     *     <li>It's an MRAID based ad network AND</li>
     *     <li>The network registers as initialized AND</li>
     *     <li>The network does not report an ad as available AND</li>
     *     <li>One of the following is true:
     *          <ol>
     *              <li>MRAID based ad is expired, OR</li>
     *              <li>MRAID based ad has been consumed, OR</li>
     *              <li>The MRAID ad network does not verify the parameters</li>
     *          </ol>
     *     </li>
     * </ol>
     */
    public boolean mraidAdNeedsNewParameters() {
        // Only internal networks can hold parameters that need replacing; every other network
        // always answers false.
        if (!(network instanceof NetworkWrapperFuseInternal)) {
            return false;
        }
        NetworkWrapperFuseInternal internalNetwork = (NetworkWrapperFuseInternal) network;

        // An ad that is already available is kept even if its parameters would otherwise be
        // replaced.
        if (!shouldTrackAdBodies() || !initialized || network.isAdAvailable()) {
            return false;
        }

        if (isExpired() || isConsumed()) {
            return true;
        }
        // Parameters that are neither expired nor consumed still need replacing when the network
        // rejects them.
        return !internalNetwork.verifyParameters(parameters);
    }

    /**
     * Asks the linked network to display the ad.
     * The adapter will ask this listener to open urls, but it will not create displays.
     */
    public void display(@NonNull final AdZone adZone, @NonNull final Activity activity, @NonNull final DisplayListener displayListener) {
        // Checked by hand because the @NonNull annotation is not enforced at run time.
        if (displayListener == null) {
            throw new IllegalArgumentException("displayListener can not be null");
        }

        // The failure goes straight to the given listener because it has not been stored yet, so
        // later network callbacks still reach the previous display listener.
        if (!isAdAvailable(adZone)) {
            displayListener.onAdFailedToDisplay(this, AdDisplayError.NetworkError);
            FuseLog.public_w(tag, "Display requested for network : " + network.toString() + " which is not reporting ad available.  This shouldn't happen and will almost certainly fail to display");
            return;
        }

        // Stored before displayAd so callbacks fired during display reach this listener.
        this.displayListener = displayListener;
        network.displayAd();
        // Marking consumed right after display makes isAdAvailable false for body-tracking,
        // non-offer networks until updateParameters resets it.
        mraidAdConsumed = true;
        if (adBodyListener != null) {
            adBodyListener.onContentConsumed(id);
        }
    }

    /**
     * @param params Must send an AdAdapterParameters object to replace the current stored (and now expired) parameters
     */
    public void updateParameters(@NonNull AdAdapterParameters params) {
        isExpired = false;
        // The map is rebuilt from base parameters rather than merged, so keys from the previous
        // parameters do not carry over; values from params win over base keys with the same name.
        parameters = getBaseParameters();
        parameters.putAll(params.values);

        for (String key : params.beacons.keySet()) {
            // Beacons are stored under a "beacon-" prefix, so a beacon named "click" becomes
            // "beacon-click" and cannot overwrite a plain parameter of that name.
            parameters.put("beacon-" + key, params.beacons.get(key));
        }

        final String endCardScript = params.endCard.get("script");
        if (endCardScript != null) {
            parameters.put("endcard_script", endCardScript);
        }
        // A fresh set of parameters counts as a new, unconsumed ad.
        mraidAdConsumed = false;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    /**
     * @return (<Adapter Id> <Adapter Name>)
     */
    @Override
    public String toString() {
        return "(" + id + ") " + network.getName();
    }

    /**
     * @return false if not initialized or {@link NetworkWrapper#isAdAvailable()}
     */
    public boolean isAdAvailable(@NonNull final AdZone adZone) {
        if (!initialized) {
            return false;
        }

        boolean isOfferBased = (network instanceof OfferBasedNetworkWrapper);

        // Offer based networks skip the consumed check, matching load(), which also lets them load
        // after display.
        return isOfferBased
                ? !isExpired() && ((OfferBasedNetworkWrapper) network).isAdAvailable(adZone.IAPOfferObject, adZone.virtualGoodsOfferObject)
                : !isExpired() && !isConsumed() && network.isAdAvailable();
    }

    /**
     * @return the asset id from the parameters, or null if it is missing or invalid
     */
    @Nullable
    public Integer getAssetId() {
        try {
            String assetId = parameters.get("asset_id");
            if (assetId != null) {
                // A non-numeric value such as "12a" throws NumberFormatException and yields null.
                return Integer.parseInt(assetId);
            }
        } catch (Exception e) { // Safety net
            return null;
        }
        return null;
    }

    /**
     * @return the network's campaign id if it overrides it, otherwise the one from the parameters;
     * null if it is missing or invalid
     */
    @Nullable
    public Integer getCampaignId() {
        try {
            // When the network overrides the campaign id, the "campaign_id" parameter is ignored
            // even if it is present.
            if (network.overrideCampaignId()) {
                return network.getCampaignId();
            } else {
                String campaignId = parameters.get("campaign_id");
                if (campaignId != null) {
                    return Integer.parseInt(campaignId);
                }
            }
        } catch (Exception e) { // Safety net
            return null;
        }
        return null;
    }

    public int getMediaType() {
        return mediaType;
    }

    public boolean isVideo() {
        return config.isVideo;
    }

    @NonNull
    public String getName() {
        return network.getName();
    }

    @Nullable
    public String getSdkVersion() {
        return network.getSdkVersion();
    }

    public void setIsTablet(boolean isTablet) {
        this.mIsTablet = isTablet;
        // Written into the map too, because updateParameters rebuilds the map from base parameters
        // that read mIsTablet.
        this.parameters.put("is_tablet", String.valueOf(isTablet));
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    public boolean shouldTrackAdBodies() {
        return network.shouldTrackAdBodies();
    }

    public HashMap<String, String> getBaseParameters() {
        // A fresh copy each time, so edits to the returned map leave the config's network params
        // untouched.
        var params = new HashMap<String, String>(config.getNetworkParams());
        params.put("is_tablet", String.valueOf(this.isTablet()));
        return params;
    }

    public int getInitDelay() {
        return initDelay;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Adapter Methods //////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAdInitFailed(AdapterInitError initError) {
        FuseLog.v(tag, "Ad Init Failed");
        if (initListener != null) {
            initListener.onAdInitFailed(initError);
        }
    }

    /**
     * @param state GdprState object
     */
    public void onGdprStateChanged(@NonNull GdprState state) {
        //give opportunity for adapters to cleanup/setup based on the state of the gdpr
        network.onGdprStateChanged(state);
    }

    /**
     * Sets the Listener for Initialization callbacks.
     * Only call before init
     *
     * @param initListener @Nullable
     */
    public void setInitListener(@Nullable InitListener initListener) {
        this.initListener = initListener;
    }

    public void setAdBodyListener(AdBodyListener listener) { adBodyListener = listener; }

    /**
     * Sets the Listener for Debugging callbacks.
     * Only call before init
     *
     * @param debugListener @Nullable
     */
    public void setDebugListener(@Nullable DebugListener debugListener) {
        this.debugListener = debugListener;
    }

    @Override
    public void onAdLoaded() {
        FuseLog.v(tag, "Ad Cached");
        if (loadListener != null) {
            loadListener.onAdLoaded(this);
        }
    }

    @Override
    public void onAdFailedToLoad(AdapterLoadError error) {
        FuseLog.v(tag, "Ad Failed To Load: " + error.type.name());
        if (loadListener != null) {
            loadListener.onAdFailedToLoad(this, error);
        }
    }

    @Override
    public void onAdDisplayed() {
        FuseLog.v(tag, "Ad Displayed");
        if (displayListener != null) {
            displayListener.onAdDisplayed(this);
        }
    }

    @Override
    public void onAdFailedToDisplay() {
        FuseLog.v(tag, "Ad Failed To Display");
        if (displayListener != null) {
            displayListener.onAdFailedToDisplay(this, AdDisplayError.UnexpectedError);
        }
    }

    @Override
    public void onAdSkipped() {
        FuseLog.v(tag, "Ad Skipped");
        if (displayListener != null) {
            displayListener.onAdSkipped(this);
        }
    }

    @Override
    public void onAdClicked() {
        FuseLog.v(tag, "Ad Clicked");
        if (displayListener != null) {
            displayListener.onAdClicked(this);
        }
    }

    @Override
    public void onAdCompleted() {
        FuseLog.v(tag, "Ad Completed");
        if (displayListener != null) {
            displayListener.onAdCompleted(this);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        FuseLog.v(tag, "Ad Rewarded Completed");
        if (displayListener != null) {
            displayListener.onRewardedVideoCompleted(this);
        }
    }

    @Override
    public void onAdClosed() {
        FuseLog.v(tag, "Ad Closed");
        if (displayListener != null) {
            displayListener.onAdClosed(this);
        }
    }

    @Override
    public void onVastError(int errorCode) {
        FuseLog.v(tag, "Vast Error: " + errorCode);
        if (displayListener != null) {
            displayListener.onVastError(this, errorCode);
        }

        // VAST errors go to both listeners because they can occur while loading as well as during
        // display.
        if (loadListener != null) {
            loadListener.onVastError(this, errorCode);
        }
    }

    @Override
    public void onVastReplay() {
        FuseLog.v(tag, "Vast Replay");
        if (displayListener != null) {
            displayListener.onVastReplay(this);
        }
    }

    @Override
    public void onVastSkip() {
        FuseLog.v(tag, "Vast Skip");
        if (displayListener != null) {
            displayListener.onVastSkip(this);
        }
    }

    @Override
    public void onVastProgress(int progress) {
        FuseLog.v(tag, "Vast Progress");
        if (displayListener != null) {
            displayListener.onVastProgress(this, progress);
        }
    }

    @Override
    public void onOfferDisplayed(final Offer offer) {
        FuseLog.v(tag, "Offer Displayed");
        if (displayListener != null) {
            displayListener.onOfferDisplayed(offer);
        }
    }

    @Override
    public void onOfferRejected() {
        FuseLog.v(tag, "Offer Rejected");
        if (displayListener != null) {
            displayListener.onOfferRejected();
        }
    }

    @Override
    public void onOfferAccepted() {
        FuseLog.v(tag, "Offer Accepted");
        if (displayListener != null) {
            displayListener.onOfferAccepted();
        }
    }


    @Override
    public boolean openClickthrough(@NonNull final Uri uri) {
        // Not null-checked like the other callbacks, so the network must only ask for a
        // clickthrough after display() has stored a listener.
        return displayListener.openClickthrough(uri);
    }

    @Override
    public void onOpenMRaidUrl(final String url) {
        FuseLog.v(tag, "Mraid URL open: " + url);
        if (displayListener != null) {
            displayListener.onOpenMRaidUrl(url);
        }
    }

    @Override
    public void sendRequestToBeacon(@NonNull String beacon) {
        FuseLog.v(tag, "Sending beacon: " + beacon);
        if (displayListener != null) {
            displayListener.sendRequestToBeacon(beacon);
        }
    }

    @NonNull
    public AdAdapterIdentifier getID() {
        return id;
    }

    /**
     * Use {@link AdAdapter#getID()} instead
     */
    @Override
    public AdAdapterIdentifier getIdentifier() {
        return id;
    }

    /**
     * Use {@link AdAdapter#getID()} instead
     */
    @Override
    public int getNetworkID() {
        return this.id.adapterId;
    }

    /**
     * Receives registered listener functions when an ad is loaded.
     */
    public interface LoadListener {
        void onAdLoaded(@NonNull final AdAdapter adAdapter);

        void onVastError(@NonNull final AdAdapter adAdapter, int errorCode);

        void onAdFailedToLoad(@NonNull final AdAdapter adAdapter, @NonNull final AdapterLoadError adapterLoadError);
    }

    /**
     * Receives registered listener functions during initialization.
     */
    public interface InitListener {
        void onAdInitFailed(AdapterInitError initError);
    }

    /**
     * Receives registered listener function when this adapter is told to initialize.
     */
    public interface DebugListener {
        void onAdapterWillInitialize(@NonNull final AdAdapter adapter);
    }

    public interface AdBodyListener {
        void onContentConsumed(AdAdapterIdentifier identifier);
    }

    /**
     * Receives registered listener functions during ad display.
     */
    public interface DisplayListener {
        void onAdDisplayed(final AdAdapter adAdapter);

        void onAdFailedToDisplay(final AdAdapter adAdapter, final AdDisplayError adDisplayError);

        void onAdSkipped(final AdAdapter adAdapter);

        void onAdClicked(final AdAdapter adAdapter);

        void onAdCompleted(final AdAdapter adAdapter);

        void onRewardedVideoCompleted(final AdAdapter adAdapter);

        void onAdClosed(final AdAdapter adAdapter);

        void sendRequestToBeacon(@NonNull String beaconUrl);

        void onOfferDisplayed(Offer offer);

        void onOfferRejected();

        void onOfferAccepted();

        void onVastError(final AdAdapter adAdapter, int errorCode);

        void onVastProgress(final AdAdapter adAdapter, int progress);

        void onVastReplay(final AdAdapter adAdapter);

        void onVastSkip(final AdAdapter adAdapter);

        boolean openClickthrough(@NonNull Uri uri);

        void onOpenMRaidUrl(@NonNull final String urlString);
    }

    private static final String INIT_ERROR_GDPR_BLOCKED = "Adapter cannot initialize or load due to GDPR Consent State";
    private static final String INIT_ERROR_NOT_GDPR_COMPATIBLE = "Adapter is not GDPR compatible";
    private static final String INIT_ERROR_NO_ACTIVITY = "No appropriate activity is currently known";
}
