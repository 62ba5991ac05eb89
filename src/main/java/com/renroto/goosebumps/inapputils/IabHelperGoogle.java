/*
 * Binds to the Play Store's billing service and runs purchases, consumes and queries through that
 * binder. The connection callback checks billing support and sets mSetupDone, so the other
 * operations work only once binding has completed. launchPurchaseFlow stores the request code,
 * item type and listener, and handleActivityResult picks them up when the buy activity returns,
 * verifying the signed purchase data before it reports success. Owned-purchase queries follow
 * continuation tokens and drop entries whose signature fails; detail queries ask for owned and
 * requested SKUs in one call.
 */
package com.renroto.goosebumps.inapputils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play In-app Billing v3 behind the IabHelper interface, through the Play Store's billing
 * service. Purchases whose signature does not verify against the app's public key are refused.
 */
public class IabHelperGoogle extends IabHelper {
    /**
     * The bind intent is limited to VENDING_PACKAGE by setPackage in startSetup, so only that
     * package's service can answer it.
     */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";
    static final int BILLING_API_VERSION = 3;
    /**
     * Reported to the setup listener when no service matches the bind intent.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Null until the service connects, and again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    // The purchase flow under way: its request code and item type
    int mRequestCode;
    String mPurchasingItemType;

    public IabHelperGoogle(Context ctx, String base64PublicKey) {
        super(ctx, base64PublicKey);
    }

    @Override
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // checkNotDisposed runs first, so a disposed helper cannot be set up again even though
        // dispose cleared mSetupDone.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and no binder is kept.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // A nonzero code ends setup with that code and leaves mSetupDone false.
                    int response = mService.isBillingSupported(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != 0) {
                        if (listener != null) listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is recorded but does not affect whether setup succeeds.
                    mSubscriptionsSupported = mService.isBillingSupported(BILLING_API_VERSION, packageName, "subs") == 0;
                    mSetupDone = true;
                }
                catch (RemoteException e) {
                    if (listener != null) listener.onIabSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Success is reported only after mSetupDone is set, so the listener can start
                // querying right away.
                if (listener != null) listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        // Binding is attempted only when a matching service exists; otherwise the listener gets
        // code 3 at once, on the caller's thread rather than through the connection callback.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
        else if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Unbinds only when a binder has arrived.
        if (mServiceConn != null && mService != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // Clearing the listener makes handleActivityResult return false for a flow still open.
        mPurchaseListener = null;
    }

    @Override
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The lock is taken before the remote call. Each failure path below releases it, and on
        // success it stays held until handleActivityResult runs.
        flagStartAsync("launch_purchase_flow");

        try {
            Bundle buyIntentBundle = mService.getBuyIntent(BILLING_API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0) {
                logError("Unable to buy item, Error response: " + response);
                flagEndAsync("launch_purchase_flow");
                if (listener != null) listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the launch because the result arrives later through the activity's
            // onActivityResult with this request code.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (Exception e) {
            logError("Exception while launching purchase flow for sku " + sku);
            flagEndAsync("launch_purchase_flow");
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no flow open, return false so the caller
        // handles them itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;

        checkNotDisposed();
        // The lock is released before any listener call, including the null-data case.
        flagEndAsync("launch_purchase_flow");
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Clearing the stored listener first means a repeated result for the same request is not
        // delivered again.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(-1002, "Null data in IAB result"), null);
            return true;
        }

        // A missing RESPONSE_CODE extra counts as 0.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Success needs both RESULT_OK and a code of 0. The data is parsed before it is verified,
        // so a failed verification still hands the parsed purchase to the listener with -1003.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(-1008, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            }
            catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, dataSignature)) {
                logError("Purchase signature verification FAILED for sku " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(-1003, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        }
        else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        }
        else {
            listener.onIabPurchaseFinished(new IabResult(-1006, "Unknown purchase response."), null);
        }
        return true;
    }

    @Override
    protected void consume(Purchase itemInfo) throws IabException {
        checkNotDisposed();
        checkSetupDone("consume");

        // Only in-app items can be consumed; any other type fails with -1010 before the service is
        // called.
        if (!itemInfo.mItemType.equals(ITEM_TYPE_INAPP)) {
            throw new IabException(-1010, "Items of type '" + itemInfo.mItemType + "' can't be consumed.");
        }
        try {
            // The store identifies the purchase to consume by its token.
            int response = mService.consumePurchase(BILLING_API_VERSION, mContext.getPackageName(), itemInfo.getToken());
            if (response != 0) {
                throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
            }
            logDebug("Successfully consumed sku: " + itemInfo.getSku());
        }
        catch (RemoteException e) {
            throw new IabException(-1001, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }

    @Override
    protected int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
        // A null token asks for the first page.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(BILLING_API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // A nonzero code ends the whole query; query then throws, so purchases added from
            // earlier pages are discarded with the Inventory.
            if (response != 0) return response;

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel, matched by index.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                }
                else {
                    logError("Purchase signature verification FAILED, not adding: " + purchaseDataList.get(i));
                }
            }
            // A missing or empty token ends the loop after this page.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return 0;
    }

    @Override
    protected int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned SKUs of itemType come first, then moreSkus without duplicates: owned [a] with
        // moreSkus [a, b] gives [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // With nothing to ask for, this reports success without calling the service.
        if (skuList.size() == 0) return 0;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(BILLING_API_VERSION, mContext.getPackageName(), itemType, querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response != 0) return response;

        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(itemType, json));
        }
        return 0;
    }

    /** Google needs nothing beyond the purchase data and signature IABInterface stores. */
    @Override
    public void preparePurchaseForTracking(Purchase purchase) {
    }

    /** True when signature is the store's signature of data, made with the app's key. */
    boolean verifyPurchase(String data, String signature) {
        // The key is rebuilt from base64 on each call. Any failure, such as a bad key, bad base64
        // or a null argument, returns false instead of throwing, so a malformed signature counts
        // as unverified.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase data exactly as the store
            // returned them.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e) {
            logError("Signature verification failed: " + e);
            return false;
        }
    }
}
