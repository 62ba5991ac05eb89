/*
 * Passes each FuseSDKListener callback on to the listener that is currently set, falling back to a
 * stub so no call ever reaches a null target. Only adAvailabilityResponse is posted to the main
 * looper; all the other callbacks run synchronously on whichever thread invoked them. setListener
 * can replace the target at any time, and later callbacks go to the new listener.
 */
package com.peltabex.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.listener.FuseSDKListenerStub;

import java.util.Date;

/**
 * This helper class forwards notifications to the current listener, posting those that may
 * come from a background thread back onto the main thread.
 *
 * Every method in this class must be handled explicitly.
 */
public class FuseSDKListenerWrapper implements FuseSDKListener {
    /**
     * Starting with a stub lets every forwarding method call straight through, with no null check,
     * even before setListener is first called.
     */
    private FuseSDKListener listener = new FuseSDKListenerStub();
    /**
     * Bound to the main looper rather than the constructing thread's looper, so posted work runs
     * on the UI thread even when the wrapper is built on a background thread.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public FuseSDKListenerWrapper() {
    }

    public void setListener(@Nullable FuseSDKListener newListener) {
        // Null is swapped for a fresh stub instead of being stored, so callbacks after clearing
        // the listener are silently dropped rather than throwing.
        if (newListener != null)
            listener = newListener;
        else
            listener = new FuseSDKListenerStub();
    }

    ////////////// NOTE ///////////////////////////////////////////////////////////////////////////
    // Any method below that *might* be called from a background thread must be explicitly wrapped
    // and run via the main thread handler
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override public void sessionStartReceived() {
        // Runs on the caller's thread; a method that might be called from a background thread
        // would need the posting pattern used by adAvailabilityResponse.
        listener.sessionStartReceived();
    }

    @Override public void sessionLoginError(FuseError e) {
        listener.sessionLoginError(e);
    }

    @Override public void gameConfigurationReceived() {
        listener.gameConfigurationReceived();
    }

    @Override public void accountLoginComplete(int accountType, String accountID) {
        listener.accountLoginComplete(accountType, accountID);
    }

    @Override public void accountLoginError(String accountID, FuseError e) {
        listener.accountLoginError(accountID, e);
    }

    @Override public void notificationAction(String extra) {
        listener.notificationAction(extra);
    }

    @Override public void notificationWillClose() {
        listener.notificationWillClose();
    }

    @Override public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {
        listener.purchaseVerification(verified, transactionId, originalTransactionId);
    }

    /**
     * The parameters are final so the Runnable can capture them. The listener field is read when
     * the Runnable runs, not when it is posted, so a listener set in between receives the
     * response.
     */
    @Override public void adAvailabilityResponse(final boolean available, final String adZone, final int error) {
        mainThreadHandler.post(new Runnable() {
            @Override public void run() {
                listener.adAvailabilityResponse(available, adZone, error);
            }
        });
    }

    @Override public void adWillClose() {
        listener.adWillClose();
    }

    @Override public void adFailedToDisplay() {
        listener.adFailedToDisplay();
    }

    @Override public void adDidShow(int networkID, int mediaType) {
        listener.adDidShow(networkID, mediaType);
    }

    @Override public void adDeclined() {
        listener.adDeclined();
    }

    @Override public void rewardedAdCompleteWithObject(RewardedInfo rewardInfo) {
        listener.rewardedAdCompleteWithObject(rewardInfo);
    }

    @Override public void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo) {
        listener.IAPOfferAcceptedWithObject(offerInfo);
    }

    @Override public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo info) {
        listener.virtualGoodsOfferAcceptedWithObject(info);
    }

    @Override public void timeUpdated(Date date) {
        listener.timeUpdated(date);
    }

    @Override public void didReceiveGCMRegistrationToken(String newRegistrationID) {
        listener.didReceiveGCMRegistrationToken(newRegistrationID);
    }

    @Override public void handleAdClickWithUrl(@NonNull String url) {
        listener.handleAdClickWithUrl(url);
    }

    @Override public void requestGDPRConsent() {
        listener.requestGDPRConsent();
    }
}
