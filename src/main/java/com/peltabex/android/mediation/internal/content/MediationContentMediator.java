/*
 * Adapts mediated ads to the marketing content pipeline. buildContentModel parses a content's JSON
 * and rejects zones the SDK does not report as known. buildContentView starts an ad preload and
 * parks the content in mPreloadingContentList until onAdAvailabilityResponse marks it loaded.
 * displayContent shows one ad at a time and holds its content in mDisplayingContent, which the
 * show, reward and close callbacks read to fire content actions. Most entry points are
 * synchronized on this object because the lists and the displayed slot are shared between pipeline
 * calls and SDK callbacks.
 */
package com.peltabex.android.mediation.internal.content;

import android.app.FragmentManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.squareup.otto.Bus;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementActivity;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.peltabex.mediation.FuseSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class MediationContentMediator extends
        PeltabexContentMediator<MediationContentModel> {

    public static final String LOG_TAG = MediationContentMediator.class.getSimpleName();

    private static final String DEBUG_SECRET = "_";

    private static final HashMap<String, String> sShowOptions =
            new HashMap<String, String>() {{
                put("FuseRewardedAdOptionKey_ShowPreRoll", Boolean.FALSE.toString());
                put("FuseRewardedAdOptionKey_ShowPostRoll", Boolean.FALSE.toString());
            }};

    /**
     * Value reported by getContentProvider, which is how this mediator is matched to content of
     * its kind.
     */
    private static final String CONTENT_PROVIDER = "fuse";

    /**
     * Contents waiting for an availability answer for their zone; the contains check in
     * buildContentView keeps each content in it at most once, though several contents may wait at
     * the same time.
     */
    private ArrayList<MarketingContent<MediationContentModel>> mPreloadingContentList =
            new ArrayList<MarketingContent<MediationContentModel>>();

    /**
     * The single content whose ad is on screen, or null when none is; displayContent sets it,
     * while onAdWillClose and onAdFailedToDisplay clear it.
     */
    private MarketingContent<MediationContentModel> mDisplayingContent = null;

    private PeltabexLogger mLogger;
    private Bus mBus;

    public MediationContentMediator(PeltabexLogger logger, Bus bus) {
        mLogger = logger;
        mBus = bus;
    }

    @Override
    public String getContentProvider() {
        return CONTENT_PROVIDER;
    }

    @Override
    public MediationContentModel buildContentModel(MarketingContent<MediationContentModel> content,
                                          MarketingContentActions.MarketingContentActionContext actionContext, JsonObject model) {
        // Returns null when parsing fails or the zone is unknown. For example, with known zones
        // ["a","b"], a model whose zone is "c" is discarded, and so is any model when the SDK
        // reports no zones.
        MediationContentModel modelObject = null;
        try {
            modelObject = MediationContentModel.from(model, actionContext.mGson);
        } catch (IOException e) {
            mLogger.e(LOG_TAG, "Failed to parse content model", e);
        }

        /* Make sure the ad zone specified by the content is known */
        String[] adZones = FuseSDK.getKnownAdZones();
        // The null check on modelObject comes first so that a failed parse never reaches
        // getZone().
        if(modelObject == null || adZones == null || adZones.length == 0 || !Arrays.asList(adZones).contains(modelObject.getZone())) {
            mLogger.e(LOG_TAG, "Failed to construct content model containing invalid zone");
            modelObject = null;
        }
        return modelObject;
    }

    @Override
    public synchronized View buildContentView(MarketingContent<MediationContentModel> content,
                                              MarketingContentActions.MarketingContentActionContext actionContext) {
        // Always returns null, because the SDK draws the ad itself; readiness is signalled through
        // markLoaded on the bus, either at once or later from onAdAvailabilityResponse.
        final String zoneId = content.getContentModel().getZone();

        if (FuseSDK.isAdAvailableForZoneID(zoneId)) {
            mLogger.i(LOG_TAG, "Ad already available for zone " + zoneId + ". Marking loaded");
            content.markLoaded(mBus);
        } else if (!mPreloadingContentList.contains(content)) {
            mPreloadingContentList.add(content);
            FuseSDK.preloadAdForZoneID(zoneId);
        } else {
            // This content is already waiting for a response, so no second preload is requested.
            mLogger.w(LOG_TAG, "Failed to build content because other content is being loaded");
        }

        return null;
    }

    @Override
    public synchronized boolean hasContentReady(MarketingContent<MediationContentModel> content) {
        final String zoneId = content.getContentModel().getZone();
        // Asks the SDK directly instead of checking the preload list, so an ad cached by an
        // earlier preload counts as ready.
        return FuseSDK.isAdAvailableForZoneID(zoneId);
    }

    @Override
    public void startManagement(PeltabexBillboard.AttachParameters attachParameters,
                                MarketingContent<MediationContentModel> content,Context context) {
        BillboardManagementActivity.start(attachParameters, content, context);
    }

    @Override
    public synchronized void displayContent(final MarketingContent<MediationContentModel> content,
                                            FragmentManager fragmentManager,
                                            BillboardFragment billboardFragment) {
        // Only one ad can be shown at a time; a second call while one is on screen is logged and
        // dropped, not queued.
        if (mDisplayingContent == null) {
            mDisplayingContent = content;
            final String zoneId = content.getContentModel().getZone();

            // Options are built for each call because the in-app browser flag comes from the
            // content model; pre-roll and post-roll stay disabled.
            HashMap<String, String> showOptions = new HashMap<String, String>() {{
                put("FuseRewardedAdOptionKey_ShowPreRoll", Boolean.FALSE.toString());
                put("FuseRewardedAdOptionKey_ShowPostRoll", Boolean.FALSE.toString());

                /* Show clickthroughs in the FuseSDK in-app browser dialog */
                put("FuseSDKOption_ShowClickthroughInApp",
                        content.getContentModel().getUseInAppBrowser() ? "true" : "false");
            }};

            FuseSDK.showAdForZoneID(zoneId, showOptions);
        } else {
            mLogger.w(LOG_TAG, "Failed to display content because other content is currently displayed");
        }
    }

    /**
     * Left empty because closing is driven by the SDK's own callbacks, which clear the displayed
     * content.
     */
    @Override
    public void hideContent(MarketingContent<MediationContentModel> content,
                            FragmentManager fragmentManager, BillboardFragment billboardFragment) {
    }

    public synchronized void onAdAvailabilityResponse(boolean available, String adZone,
                                         int errorCode) {
        mLogger.i(LOG_TAG, "onAdAvailabilityResponse available=" + available + " adZone=" + adZone + " error=" + errorCode);

        // The warning below fires only when the list is empty, because otherwise content keeps the
        // last entry the loop inspected.
        MarketingContent<MediationContentModel> content = null;
        for (Iterator<MarketingContent<MediationContentModel>> iter = mPreloadingContentList.iterator();
             iter.hasNext(); ) {
            content = iter.next();
            // Only the first waiting content whose zone matches is resolved; a second content
            // waiting on the same zone stays in the list for a later response.
            if (content.getContentModel().getZone().equals(adZone)) {
                // The content counts as loaded only when the ad is available and the error code is
                // 0. The entry is removed in either case, so a later buildContentView can request
                // the preload again.
                if (available && errorCode == 0) {
                    content.markLoaded(mBus);
                } else {
                    mLogger.w(LOG_TAG, "Failed to load mediated content");
                }
                iter.remove();
                break;
            }
        }

        if (content == null) {
            mLogger.w(LOG_TAG, "Unexpected onAdAvailabilityResponse received while no content preload is in progress");
        }
    }

    public synchronized void onAdFailedToDisplay() {
        mLogger.w(LOG_TAG, "onAdFailedToDisplay");
        // Clearing the slot lets the next displayContent call go ahead.
        mDisplayingContent = null;
    }

    public void onAdDidShow() {
        mLogger.i(LOG_TAG, "onAdDidShow");
        if (mDisplayingContent != null) {
            mDisplayingContent.executeActions("content_displayed");
        } else {
            mLogger.w(LOG_TAG, "Unexpected onAdDidShow received while no content show is in progress");
        }
    }

    public void onRewardedAdCompleteWithObject() {
        mLogger.i(LOG_TAG, "onRewardedAdCompleteWithObject");
        if (mDisplayingContent != null) {
            // The flag is read by onAdWillClose to choose which trigger to run.
            mDisplayingContent.markRewardGranted();
        } else {
            mLogger.w(LOG_TAG, "Unexpected onRewardedAdCompleteWithObject received while no content is displayed");
        }
    }

    public synchronized void onAdWillClose() {
        mLogger.i(LOG_TAG, "onAdWillClose");
        if (mDisplayingContent != null) {
            String triggerType = null;
            
            // A granted reward with trigger "x" runs "x". Without a reward, or with a null or
            // empty trigger, the close runs "content_dismissed".
            if (mDisplayingContent.isRewardGranted()) {
                triggerType = mDisplayingContent.getContentModel().getTriggerContentDismissedWithReward();
            }
            
            if (TextUtils.isEmpty(triggerType)) {
                triggerType = "content_dismissed";
            }
            mDisplayingContent.executeActions(triggerType);
            // The slot is cleared after the actions run, so a new display can start only once this
            // close has been handled.
            mDisplayingContent = null;
        } else {
            mLogger.w(LOG_TAG, "Unexpected onAdWillClose received while no content is displayed");
        }
    }
}
