/*
 * Routes FuseSDK listener callbacks into this module. Session start and session login errors go to
 * the Mediation partner. Ad lifecycle callbacks (availability, failure to display, shown, rewarded
 * completion and closing) go to the MediationContentMediator, which pairs them with the content it
 * is preloading or showing. Every other callback is accepted and ignored. Both targets are fixed
 * at construction, and the class keeps no state of its own.
 */
package com.peltabex.android.mediation.internal;

import android.support.annotation.NonNull;

import com.peltabex.android.mediation.internal.content.MediationContentMediator;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.VGOfferInfo;

import java.util.Date;

/**
 * Callbacks defined for FuseSDK listener.
 */
public class MediationListenerImpl implements FuseSDKListener {

    private Mediation mPartner;
    private MediationContentMediator mMediator;

    /**
     * Package-private, so only code in this package can build a listener; both references must be
     * non-null, since every forwarding callback dereferences one of them without a check.
     */
    MediationListenerImpl(Mediation partner, MediationContentMediator mediator) {
        mPartner = partner;
        mMediator = mediator;
    }

    @Override
    public void sessionStartReceived() {
        mPartner.onSessionStartReceived();
    }

    @Override
    public void sessionLoginError(FuseError fuseError) {
        mPartner.onSessionLoginError(fuseError);
    }

    @Override
    public void gameConfigurationReceived() {
    }

    @Override
    public void adAvailabilityResponse(boolean available, String adZone, int errorCode) {
        mMediator.onAdAvailabilityResponse(available, adZone, errorCode);
    }

    @Override
    public void adFailedToDisplay() {
        mMediator.onAdFailedToDisplay();
    }

    /**
     * The ad type and fallback background id are dropped, because the mediator only needs to know
     * that the content it is currently showing has appeared.
     */
    @Override
    public void adDidShow(int adType, int fallbackBackgroundId) {
        mMediator.onAdDidShow();
    }

    @Override
    public void adDeclined() {

    }

    /**
     * The RewardedInfo payload is not passed on; the mediator only records that the displayed
     * content earned its reward, and it reads that flag again when the ad closes.
     */
    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo) {
        mMediator.onRewardedAdCompleteWithObject();
    }

    @Override
    public void adWillClose() {
        mMediator.onAdWillClose();
    }

    @Override
    public void accountLoginComplete(int accountID, String username) {

    }

    @Override
    public void accountLoginError(String s, FuseError fuseError) {

    }

    @Override
    public void notificationAction(String actionId) {

    }

    @Override
    public void notificationWillClose() {

    }

    @Override
    public void purchaseVerification(int transactionID, String stringID, String originalStringID) {

    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo offer) {

    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offer) {

    }

    @Override
    public void timeUpdated(Date time) {

    }

    @Override
    public void didReceiveGCMRegistrationToken(String token) {

    }

    @Override
    public void requestGDPRConsent() {

    }

    @Override
    public void handleAdClickWithUrl(@NonNull String url) {

    }
}
