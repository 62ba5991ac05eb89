/*
 * Implements every FuseSDKListener callback with an empty body, so a caller can subclass it and
 * override only the events it handles, while all other notifications are silently dropped.
 */
package com.peltabex.mediation.listener;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.VGOfferInfo;

import java.util.Date;

/**
 * Each override here does nothing and returns immediately; none keeps state, so one instance can
 * be shared or subclassed freely.
 */
public class FuseSDKListenerStub implements FuseSDKListener {
    @Override
    public void sessionStartReceived() {

    }

    @Override
    public void sessionLoginError(FuseError errorCode) {

    }

    @Override
    public void gameConfigurationReceived() {

    }

    @Override
    public void accountLoginComplete(int account_type, String account_id) {

    }

    @Override
    public void accountLoginError(String accountId, FuseError errorCode) {

    }

    @Override
    public void notificationAction(String destinationPayload) {

    }

    @Override
    public void notificationWillClose() {

    }

    @Override
    public void purchaseVerification(int status, String transaction_id, String originalTransactionID) {

    }

    @Override
    public void adAvailabilityResponse(boolean available, String adZoneID, int type) {

    }

    @Override
    public void adWillClose() {

    }

    @Override
    public void adFailedToDisplay() {

    }

    @Override
    public void adDidShow(int provider, int tag) {

    }

    @Override
    public void adDeclined() {

    }

    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardInfo) {

    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo) {

    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgOfferInfo) {

    }

    @Override
    public void timeUpdated(Date timeUpdated) {

    }

    @Override
    public void didReceiveGCMRegistrationToken(String registrationID) {

    }

    @Override
    public void handleAdClickWithUrl(@NonNull String clickThroughURL) {

    }

    /**
     * In this document GdprManager calls this whenever its state is set to GDPR_PENDING_CONSENT;
     * with this stub the request is ignored unless a subclass overrides it.
     */
    @Override
    public void requestGDPRConsent() {
    }
}
