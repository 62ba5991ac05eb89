/*
 * Holds the store-independent part of billing: setup and disposal state, synchronous and
 * background inventory queries, batched consumption, and a lock that lets one asynchronous
 * operation run at a time. Subclasses supply the store calls, and this class turns their response
 * codes, RemoteException and JSONException into IabException with fixed negative codes. Background
 * work takes the lock before its thread starts and releases it before posting the result to the
 * main looper, so a listener can begin the next operation at once. The queries and consumes first
 * check that the helper is not disposed and that setup has finished, throwing
 * IllegalStateException otherwise.
 */
package com.renroto.goosebumps.inapputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing behind one interface for both stores. One asynchronous operation runs at a time;
 * background work reports to its listener on the UI thread.
 */
public abstract class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Gates only logDebug; logError always writes.
     */
    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";

    /**
     * Subclasses set mSetupDone once setup succeeds; dispose clears it, and checkSetupDone throws
     * while it is false.
     */
    boolean mSetupDone = false;
    boolean mDisposed = false;
    boolean mSubscriptionsSupported = false;

    /**
     * The lock: these two fields are read and written only inside the synchronized flag methods
     * and isAsyncInProgress.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    Context mContext;
    String mSignatureBase64;
    /**
     * Set by a subclass while a purchase flow is open; the Google helper treats null as no flow
     * open.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Bound to the main looper when the helper is built, so results posted from worker threads
     * reach listeners on the UI thread whichever thread built the helper.
     */
    final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface QueryPurchasesFinishedListener {
        void onQueryPurchasesFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so an Activity passed in is not held by the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean getSetupDone() {
        return mSetupDone;
    }

    public abstract void startSetup(OnIabSetupFinishedListener listener);

    /**
     * mDisposed is never cleared in this class, so after dispose the queries and consumes keep
     * throwing IllegalStateException.
     */
    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
    }

    /**
     * Defaults the item type to in-app products.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public abstract void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                            OnIabPurchaseFinishedListener listener, String extraData);

    /** True when the result belonged to this helper's purchase flow. */
    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * A store call that fills an Inventory and returns the store's response code, 0 for success;
     * it lets both queries share the error handling in query.
     */
    interface StoreQuery {
        int fill(Inventory inv) throws JSONException, RemoteException;
    }

    /**
     * InventoryQuery and InventoryCallback let queryAsync run either synchronous query and report
     * to either listener type through method references.
     */
    interface InventoryQuery {
        Inventory run() throws IabException;
    }

    interface InventoryCallback {
        void done(IabResult result, Inventory inv);
    }

    /** The details of the given SKUs. */
    public Inventory queryInventory(List<String> moreSkus) throws IabException {
        // The Inventory passed in is the fresh one that query creates, so it holds no purchases
        // when querySkuDetails sees it.
        return query("queryInventory", inv -> querySkuDetails(ITEM_TYPE_INAPP, inv, moreSkus),
                "Error refreshing inventory (querying prices of items).");
    }

    /** The purchases owned and not consumed yet. */
    public Inventory queryPurchases() throws IabException {
        // This lambda calls the abstract two-argument overload, not this method.
        return query("queryPurchases", inv -> queryPurchases(inv, ITEM_TYPE_INAPP),
                "Error refreshing inventory (querying owned items).");
    }

    /**
     * A nonzero store code becomes an IabException with that code and the failure text; for
     * example a code of 6 gives getResult().getResponse() == 6. RemoteException maps to -1001 and
     * JSONException to -1002, each keeping its cause.
     */
    Inventory query(String operation, StoreQuery storeQuery, String failure) throws IabException {
        checkNotDisposed();
        checkSetupDone(operation);
        try {
            Inventory inv = new Inventory();
            int r = storeQuery.fill(inv);
            if (r != 0) throw new IabException(r, failure);
            return inv;
        } catch (RemoteException e) {
            throw new IabException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    public void queryInventoryAsync(List<String> moreSkus, QueryInventoryFinishedListener listener) {
        queryAsync("refresh_inventory", () -> queryInventory(moreSkus), listener::onQueryInventoryFinished);
    }

    public void queryPurchasesAsync(QueryPurchasesFinishedListener listener) {
        queryAsync("refresh_purchases", this::queryPurchases, listener::onQueryPurchasesFinished);
    }

    /** Runs the query in the background and reports to callback on the UI thread. */
    void queryAsync(final String operation, final InventoryQuery query, final InventoryCallback callback) {
        // The checks and the lock come before the thread starts, so a failure throws on the
        // caller's thread; flagStartAsync throws when another operation holds the lock.
        checkNotDisposed();
        checkSetupDone(operation);
        flagStartAsync(operation);
        new Thread(() -> {
            // Success is the default; an IabException replaces it with its own result, and inv
            // then stays null.
            IabResult result = new IabResult(0, "Inventory refresh successful.");
            Inventory inv = null;
            try {
                inv = query.run();
            } catch (IabException ex) {
                result = ex.getResult();
            }
            // The lock is released on both outcomes before posting, so the callback may start
            // another operation.
            flagEndAsync(operation);
            final IabResult resultFinal = result;
            final Inventory invFinal = inv;
            mUiHandler.post(() -> callback.done(resultFinal, invFinal));
        }).start();
    }

    /**
     * The single purchase becomes a one-element list, and its listener later gets element 0 of the
     * purchases and of the results.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsyncInternal(purchases, null, listener);
    }

    /**
     * The two public callers pass exactly one non-null listener.
     */
    void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
                              final OnConsumeMultiFinishedListener multiListener) {
        checkNotDisposed();
        checkSetupDone("consume");
        new Thread(() -> {
            // A purchase's tracking may still be querying the SKU's details
            // (IABInterface.logPurchaseSuccessInfo), so the consume waits its turn.
            try {
                // Unlike queryAsync, this waits for the lock instead of throwing; if interrupted,
                // the thread returns without consuming or calling any listener.
                flagStartAsyncWhenFree("consume");
            } catch (InterruptedException e) {
                return;
            }
            final List<IabResult> results = new ArrayList<IabResult>();
            // A failed consume is recorded and the loop goes on, so results match purchases index
            // for index: with three purchases where the second fails with code 8, the result codes
            // are 0, 8, 0.
            for (Purchase purchase : purchases) {
                try {
                    consume(purchase);
                    results.add(new IabResult(0, "Successful consume of sku " + purchase.getSku()));
                } catch (IabException ex) {
                    results.add(ex.getResult());
                }
            }
            // Released before posting, as in queryAsync.
            flagEndAsync("consume");
            mUiHandler.post(() -> {
                if (singleListener != null) singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                if (multiListener != null) multiListener.onConsumeMultiFinished(purchases, results);
            });
        }).start();
    }

    protected abstract void consume(Purchase itemInfo) throws IabException;

    /** Fills inv with the owned purchases of itemType; returns the store's response code. */
    protected abstract int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException;

    /** Fills inv with the details of the owned and the given SKUs; returns the store's response code. */
    protected abstract int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException;

    /** Stores what the store needs to verify the purchase later. */
    public abstract void preparePurchaseForTracking(Purchase purchase);

    void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * True only while the named operation holds the lock: during a purchase flow,
     * "launch_purchase_flow" gives true and "consume" gives false.
     */
    public synchronized boolean isAsyncInProgress(String operation) {
        return mAsyncInProgress && mAsyncOperation.equals(operation);
    }

    /**
     * Not reentrant: a second start throws even when it names the same operation.
     */
    synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation
                + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * wait releases the monitor, and the loop rechecks because notifyAll wakes every waiter while
     * only one of them can take the lock.
     */
    synchronized void flagStartAsyncWhenFree(String operation) throws InterruptedException {
        while (mAsyncInProgress) wait();
        flagStartAsync(operation);
    }

    /**
     * Clears the lock whatever name is passed, and wakes the threads waiting in
     * flagStartAsyncWhenFree.
     */
    synchronized void flagEndAsync(String operation) {
        logDebug("Ending async operation: " + operation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        notifyAll();
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
}
