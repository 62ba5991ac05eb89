package com.renroto.goosebumps.inapputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.bradaza.tools.CrashLogManager;
import com.bradaza.tools.Preferences;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amazon Appstore billing behind the IabHelper interface; Amazon answers every request through one
 * registered PurchasingListener, so results are cached here and read back synchronously.
 */
public class IabHelperAmazon extends IabHelper {

    // Amazon Specifc
    String mPurchasingItemType;
    String mUserId, mMarketplace;

    // Local caches of the SKU details and purchase updates
    ArrayList<SkuDetails> mSkuDetailsList = null;
    ArrayList<Purchase> mPurchaseUpdates = null;

    interface OnQuerySkuDetailsFinishedListener {
        void onQuerySkuDetailsFinished(IabResult result);
    }

    interface OnQueryPurchasesFinishedListener {
        void onQueryPurchasesFinished(IabResult result);
    }

    /**
     * Created in the constructor, which also registers it with PurchasingService as the receiver
     * of all Amazon callbacks.
     */
    PurchasingHelper mPurchaseHelper = null;

    /**
     * Creates a new IabHelperAmazon with the passed context. The context is used
     * to send the requests to Amazon's service
     * @param ctx Context to use
     * @param base64PublicKey Public key handed over to the base helper
     */
    public IabHelperAmazon(Context ctx, String base64PublicKey) {
        super(ctx, base64PublicKey);
        mPurchaseHelper = new PurchasingHelper(mContext);
    }

    //********** PURCHASES **********//

    /**
     * Starts the setup for the billing client asynchronously, the listener is
     *  called once Amazon has answered the user data request
     * @param listener The listener that will be called once the setup is finished
     */
    @Override
    public void startSetup(OnIabSetupFinishedListener listener) {
        // If already set up, can't do it again.
        checkNotDisposed();
        // Setup is done only once per helper; mSetupDone is set in onUserDataResponse, not here.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");

        try {
            // Assume billing is not supported
            mSubscriptionsSupported = false;

            // Initialize the data from the client
            if (!mPurchaseHelper.getUserData(listener)) {
                // listener already processed in the purchase helper
                logDebug("Setup: service already called.");
                if (listener != null) {
                    IabResult result = new IabResult(-1002, "Setup called twice");
                    listener.onIabSetupFinished(result);
                }
            }
        }
        catch (Exception e) {
            logError("Exception while launching setup flow");
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(-1001,
                                                          "RemoteException while setting up in-app billing."));
            }
            e.printStackTrace();
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        // Unregister the purchase listener from the Amazon SDK
        if (mContext != null) {
            // Registering null detaches the PurchasingHelper so later Amazon callbacks do not
            // reach a disposed helper.
            PurchasingService.registerListener(mContext, null);
        }
        else {
            Log.d("AMAZON_IAP", "dispose() mContext null");
            CrashLogManager.crashLogException("dispose() mContext null");
        }
        // Only this outer field is cleared; the PurchasingHelper keeps its own pending purchase
        // listener.
        mPurchaseListener = null;

        // We also reset the various caches
        mSkuDetailsList = null;
        mPurchaseUpdates = null;
    }

    @Override
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launch_purchase_flow");
        // flagEndAsync is called on every exit: the subs rejection, the exception path, or
        // onPurchaseResponse.
        flagStartAsync("launch_purchase_flow");

        if (itemType.equals("subs") && !mSubscriptionsSupported) {
            flagEndAsync("launch_purchase_flow");
            if (listener != null) {
                IabResult result = new IabResult(-1009, "Subscriptions are not available.");
                listener.onIabPurchaseFinished(result, null);
            }
            return;
        }

        try {
            // On Amazon subscriptions are not supported
            // We do a normal buy action
            mPurchaseHelper.purchase(sku, listener);
        }
        catch (Exception e) {
            logError("Exception while launching purchase flow for sku " + sku);
            e.printStackTrace();
            flagEndAsync("launch_purchase_flow");
            if (listener != null) {
                IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
                listener.onIabPurchaseFinished(result, null);
            }
        }
    }

    /**
     * Always false, since Amazon purchases never return through onActivityResult.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // We don't need this, Amazon does purchases without a new Activity
        return false;
    }


    /*
     * Consumes the passed in purchase. Types supported are "inapp"
     *
     * @param itemInfo
     *              The purchase to consume
     * @throws IabException
     *             If there is a problem during consumption
     */
    @Override
    protected void consume(Purchase itemInfo) throws IabException {
        checkNotDisposed();
        checkSetupDone("consume");

        if (!itemInfo.mItemType.equals("inapp")) {
            throw new IabException(-1010,
                                   "Items of type '" + itemInfo.mItemType + "' can't be consumed.");
        }
        try {
            String sku = itemInfo.getSku();
            String receiptId = itemInfo.getOrderId();
            logDebug("Consuming sku: " + sku);
            // Amazon confirms fulfillment by receipt id, which getPurchaseFromReceipt stored as
            // the order id.
            mPurchaseHelper.consume(receiptId, true);
        }
        catch (Exception e) {
            throw new IabException(-1001, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }


    @Override
    public void queryInventoryAsync(final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        try {
            flagStartAsync("refresh_inventory");

            Set<String> skuList = new HashSet<String>();

            // We concatenate the SkuList if present
            if (moreSkus != null) {
                // The set already drops duplicates, so the contains check changes nothing.
                for (String sku : moreSkus) {
                    if (!skuList.contains(sku)) {
                        skuList.add(sku);
                    }
                }
            }

            // With no SKUs Amazon is not asked at all; the listener gets an empty Inventory with
            // result 0 and is assumed non-null here.
            if (skuList.size() == 0) {
                flagEndAsync("refresh_inventory");
                listener.onQueryInventoryFinished(new IabResult(0, "empty inventory"), new Inventory());
            }
            else {
                // If a product request is already pending this returns false, no callback comes,
                // and refresh_inventory stays flagged.
                mPurchaseHelper.getProductData(skuList,
                        new OnQuerySkuDetailsFinishedListener() {
                            public void onQuerySkuDetailsFinished(IabResult result) {
                                flagEndAsync("refresh_inventory");

                                Inventory inv = null;
                                if (result.getResponse() == 0) {
                                    try {
                                        // Runs after the product cache is filled, so
                                        // queryInventory reads it instead of getting -1002.
                                        inv = queryInventory(moreSkus);
                                    } catch (IabException ex) {
                                        result = ex.getResult();
                                    }
                                }

                                if (listener != null) listener.onQueryInventoryFinished(result, inv);
                            }
                        });
            }
        }
        catch (IllegalStateException ex) {
            // The helper is already doing something, simply quit
        }
    }


    @Override
    public void queryPurchasesAsync(final QueryPurchasesFinishedListener listener) {
        checkSetupDone("queryPurchases");

        try {
            flagStartAsync("refresh_purchases");
            // true asks Amazon for the full purchase history rather than changes since the last
            // request.
            mPurchaseHelper.getPurchaseUpdates(true, new OnQueryPurchasesFinishedListener() {
                public void onQueryPurchasesFinished(IabResult result) {
                    flagEndAsync("refresh_purchases");

                    Inventory inv = null;
                    if (result.getResponse() == 0) {
                        try {
                            // The purchase cache is complete here, since the listener fires only
                            // after the last page.
                            inv = queryPurchases();
                        }
                        catch (IabException ex) {
                            result = ex.getResult();
                        }
                    }

                    if (listener != null) listener.onQueryPurchasesFinished(result, inv);
                }
            });
        }
        catch (IllegalStateException ex) {
            // The helper is already doing something, simply quit
        }
    }

    ////////////////////////////////////////
    // Local implementation

    /*
     * Perform a read on the local cache of the purchase updates
     *
     * If the cache is not filled yet, a refresh is requested and -1002 is returned
     */
    @Override
    protected int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
        logDebug("Querying owned items, item type: " + itemType);
        logDebug("Package name: " + mContext.getPackageName());
        logDebug("Getting Purchases");

        int r = -1001;

        try {
            // If we don't have the cached value, we'll need a refresh
            if (mPurchaseUpdates == null) {
                // The refresh is started without a listener, so the caller must query again after
                // it completes.
                mPurchaseHelper.getPurchaseUpdates(true, null);
                logDebug("queryPrices: service needs to refresh.");
                return -1002;
            }
            else {
                // We can simply concatenate both lists
                for (Purchase purchase : mPurchaseUpdates) {
                    logDebug("Got purchase: " + purchase);
                    inv.addPurchase(purchase);
                }
            }

            r = 0;
        }
        catch (Exception e) {
            // This is considered as a recoverable error
            e.printStackTrace();
            return -1001;
        }

        return r;
    }

    @Override
    protected int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
    throws RemoteException, JSONException {
        logDebug("Querying SKU details.");
        int r = -1001;
        Set<String> skuList = new HashSet<String>();

        // We filter the full list we got by the list of SKU passed when necessary
        skuList.addAll(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }

        if (skuList.size() == 0) {
            logDebug("queryPrices: nothing to do because there are no SKUs.");
            return 0;
        }

        // If we don't have the cached value, we'll need a refresh
        try {
            if (mSkuDetailsList == null) {
                // Asks only for the SKUs in this call; a later call reads whatever that response
                // cached.
                mPurchaseHelper.getProductData(skuList, null);
                logDebug("queryPrices: service needs to refresh.");
                return -1002;
            }
            else {
                for (SkuDetails sku : mSkuDetailsList) {
                    // The cache may hold more products than requested, so only those in skuList
                    // are added.
                    if (skuList.contains(sku.getSku())) {
                        logDebug("Got sku details: " + sku);
                        inv.addSkuDetails(sku);
                    }
                }
            }

            r = 0;

        } catch (Exception e) {
            // This is considered as a recoverable error
            e.printStackTrace();
            return -1001;
        }

        return r;
    }

    //********** Amazon **********//

    //** Conversion helpers **//

    String getItemTypeFromProductType(ProductType pt) {
        // Unknown product types map to an empty string, which consume rejects since only inapp
        // items qualify.
        String type = "";
        switch (pt) {
            case CONSUMABLE:
                type = "inapp";
                break;
                // On Amazon subscriptions are not supported, still we set the value just in case,
                // but they will be left ignored
            case SUBSCRIPTION:
                type = "subs";
                break;
            default:
                type = "";
                break;
        }
        return type;
    }

    Purchase getPurchaseFromReceipt(Receipt receipt) {
        Purchase purchase = null;
        String type = getItemTypeFromProductType(receipt.getProductType());
        try {
            JSONObject o = new JSONObject();
            // The receipt id becomes both order id and purchase token; consume reads it back as
            // the order id.
            o.put("orderId", receipt.getReceiptId());
            o.put("productId", receipt.getSku());
            o.put("purchaseTime", receipt.getPurchaseDate().getTime());
            o.put("purchaseToken", receipt.getReceiptId());
            // No signature is available from Amazon, so an empty one is passed.
            purchase = new Purchase(type, o.toString(), "");
        }
        catch (JSONException e) {
            e.printStackTrace();
            // Nothing else can be done
        }
        // Null if building the JSON fails; callers add the result to caches as is.
        return purchase;
    }

    SkuDetails getSkuDetailsFromProduct(Product product) {
        SkuDetails details = null;

        String type = "";
        String currency = "";
        long amountInMic = 0;

        // We use a regex to find any float value representing the amount
        Pattern p = Pattern.compile("\\d*\\.\\d+");
        Matcher m = p.matcher(product.getPrice());
        if (m.find()) {
            String priceNumber = m.group();
            // The rest of the price string is taken as the currency, for example "$" from "$0.99".
            currency = product.getPrice().replace(priceNumber, "").trim();
            // Micros are the price times one million, rounded: 0.99 gives 990000.
            amountInMic = Math.round(Double.parseDouble(priceNumber) * 1000000);
        }

        type = getItemTypeFromProductType(product.getProductType());

        try {
            JSONObject o = new JSONObject();
            o.put("productId", product.getSku());
            o.put("price", product.getPrice());
            o.put("title", product.getTitle());
            o.put("description", product.getDescription());
            o.put("price_currency_code", currency);
            o.put("price_amount_micros", amountInMic);
            details = new SkuDetails(type, o.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
            // Nothing else can be done -> has already been logged
        }

        return details;
    }

    @Override
    public void preparePurchaseForTracking(Purchase purchase) {
        if(purchase!= null) {
            // Save AmazonUserId
            String amazonUserIdKey = purchase.getSku() + "_amazon_user_id";
            String amazonUserIdStr = mUserId;
            Preferences.saveInPreferences(amazonUserIdKey, amazonUserIdStr, true);

            // Save AmazonPurchaseToken
            String amazonPurchaseTokenKey = purchase.getSku() + "_amazon_purchase_token";
            String amazonPurchaseTokenStr = purchase.getToken();
            Preferences.saveInPreferences(amazonPurchaseTokenKey, amazonPurchaseTokenStr, true);
        }
    }

    //** Interaction with Amazon **//

    class PurchasingHelper implements PurchasingListener {

        /**
         * A non-null listener marks its request as pending; each request method refuses to start
         * another of its kind until the callback clears it.
         */
        private IabHelper.OnIabSetupFinishedListener mUserDataListener = null;
        private OnQuerySkuDetailsFinishedListener mProductDataListener = null;
        private OnQueryPurchasesFinishedListener mPurchaseUpdatesListener = null;
        private IabHelper.OnIabPurchaseFinishedListener mPurchaseListener = null;

        PurchasingHelper(Context ctx) {
            // Initialize the various caches
            mUserId = null;
            mMarketplace = null;
            mSkuDetailsList = null;
            mPurchaseUpdates = null;

            // Reset the various listeners
            mUserDataListener = null;
            mProductDataListener = null;
            mPurchaseUpdatesListener = null;
            mPurchaseListener = null;

            // Initialize the Amazon Billing service
            PurchasingService.registerListener(ctx, this);
        }

        public boolean getUserData(IabHelper.OnIabSetupFinishedListener listener) {
            boolean b = false;
            // The pending check relies on a non-null listener; a null listener lets another
            // request start.
            if (mUserDataListener == null) {
                // Reset the data from the client
                mUserId = null;
                mMarketplace = null;

                mUserDataListener = listener;
                PurchasingService.getUserData();
                b = true;
            }

            return b;
        }

        public boolean getPurchaseUpdates(boolean reset, OnQueryPurchasesFinishedListener listener) {
            boolean b = false;
            if (mPurchaseUpdatesListener == null) {
                // Reset the data from the client
                mPurchaseUpdates = null;

                mPurchaseUpdatesListener = listener;

                PurchasingService.getPurchaseUpdates(reset);
                b = true;
            }

            return b;
        }

        public boolean getProductData(Set<String> skus, OnQuerySkuDetailsFinishedListener listener) {
            boolean b = false;
            if (mProductDataListener == null) {
                // Reset the data from the client
                mSkuDetailsList = null;

                mProductDataListener = listener;

                PurchasingService.getProductData(skus);

                b = true;
            }

            return b;
        }

        public boolean purchase(String sku, OnIabPurchaseFinishedListener listener)
        throws InterruptedException {
            boolean b = false;
            if (mPurchaseListener == null) {
                mPurchaseListener = listener;
                PurchasingService.purchase(sku);
                b = true;
            }
            return b;
        }

        public void consume(String orderId, boolean available) {
            // FULFILLED when available is true, otherwise UNAVAILABLE; consume always passes true.
            PurchasingService.notifyFulfillment(orderId, available ?
                    FulfillmentResult.FULFILLED : FulfillmentResult.UNAVAILABLE);
        }

        // ------------------------------------------------------------------
        // Purchasing Listener Implementation
        //
        // Each callback builds an IabResult and hands it to the pending listener
        // of the matching request (if present), then clears that listener.

        public void onUserDataResponse(UserDataResponse response) {
            logDebug("Setup: user Data Response = " + response.toString());

            IabResult result = null;

            UserDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                // Cases fall through on purpose; result is set by the first matching case and
                // later cases keep it.
                case SUCCESSFUL:
                    // Update the user data ID when available
                    mUserId = response.getUserData().getUserId();
                    mMarketplace = response.getUserData().getMarketplace();
                    result = new IabResult(0, "Setup finished successful");
                case FAILED:
                    if (result == null) {
                        result = new IabResult(6, "Setup finished unsuccessful");
                    }
                case NOT_SUPPORTED:
                    if (result == null) {
                        result = new IabResult(-1002, "Bad Setup");
                    }
            }

            // Update the setup status
            mSetupDone = true;

            // We call the real listener
            if (mUserDataListener != null) {
                mUserDataListener.onIabSetupFinished(result);
                mUserDataListener = null;
            }
        }

        public void onProductDataResponse(ProductDataResponse response) {
            // Called when an item data request has completed
            // The ProductDataResponse contains the requestStatus and items
            // You can get any unavailable SKUs from the ProductDataResponse object
            logDebug("getProducts: product Data Response = " + response.toString());

            IabResult result = null;

            ProductDataResponse.RequestStatus status = response.getRequestStatus();

            switch (status) {
                // Falls through like onUserDataResponse; any other status leaves result null for
                // the listener.
                case SUCCESSFUL:
                    // We iterate over all the products and cache all the SkuDetails we find
                    if (mSkuDetailsList == null) {
                        mSkuDetailsList = new ArrayList<SkuDetails>();
                    }

                    Map<String, Product> products = response.getProductData();
                    for (String key : products.keySet()) {
                        Product product = products.get(key);
                        SkuDetails sku = getSkuDetailsFromProduct(product);
                        // A null entry is added if the JSON could not be built.
                        mSkuDetailsList.add(sku);
                    }
                    result = new IabResult(0, "Product updates finished successful");
                case FAILED:
                    if (result == null) {
                        result = new IabResult(6, "Product updates finished unsuccessful");
                    }
                case NOT_SUPPORTED:
                    if (result == null) {
                        result = new IabResult(-1002, "Bad product updates");
                    }
            }

            // We call the real listener if any
            if (mProductDataListener != null) {
                mProductDataListener.onQuerySkuDetailsFinished(result);
                mProductDataListener = null;
            }
        }

        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            // Called when a purchase-updates request has been sent for
            // Receipts of subscriptions the user has started or cancelled,
            // and items from FREE and ENTITLED
            logDebug("getPurchases: purchases Data Response = " + response.toString());

            IabResult result = null;

            PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    if (mPurchaseUpdates == null) {
                        mPurchaseUpdates = new ArrayList<Purchase>();
                    }

                    // Receipts accumulate across pages; the cache is reset only when a new request
                    // starts.
                    for (Receipt receipt : response.getReceipts()) {
                        Purchase purchase = getPurchaseFromReceipt(receipt);
                        mPurchaseUpdates.add(purchase);
                    }

                    // Another page is requested without resetting; break skips the listener until
                    // the last page arrives.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                        break;
                    } else {
                        result = new IabResult(0, "Purchase updates finished successful");
                    }
                case FAILED:
                    if (result == null) {
                        result = new IabResult(6, "Purchase updates finished unsuccessful");
                    }
                case NOT_SUPPORTED:
                    if (result == null) {
                        result = new IabResult(-1002, "Bad purchase updates");
                    }
                // Reached by fall-through from all statuses above, so the listener runs once with
                // the final result.
                default:
                    // We call the real listener if any
                    if (mPurchaseUpdatesListener != null) {
                        mPurchaseUpdatesListener.onQueryPurchasesFinished(result);
                        mPurchaseUpdatesListener = null;
                    }
                    break;
            }
        }

        public void onPurchaseResponse(PurchaseResponse response) {
            logDebug("purchase: Response = " + response.toString());

            IabResult result = null;
            Purchase purchase = null;

            PurchaseResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    Receipt receipt = response.getReceipt();
                    // Cancelled receipts give code 1 and a null purchase.
                    if (!receipt.isCanceled()) {
                        logDebug("Purchase success");

                        purchase = getPurchaseFromReceipt(receipt);
                        result = new IabResult(0, "purchase done.");
                    } else {
                        logDebug("Purchase was canceled");
                        result = new IabResult(1, "purchase canceled.");
                    }
                    break;
                case FAILED:
                    if (result == null) {
                        result = new IabResult(6, "Purchase updates finished unsuccessful");
                    }
                case NOT_SUPPORTED:
                    if (result == null) {
                        result = new IabResult(-1002, "Bad purchase");
                    }
                case ALREADY_PURCHASED:
                    if (result == null) {
                        result = new IabResult(7, "Already owned sku");
                    }
                case INVALID_SKU:
                    if (result == null) {
                        result = new IabResult(4, "Invalid purchase");
                    }
                    break;
                // Unknown statuses return without ending the async flag or clearing the listener.
                default:
                    return;
            }

            // Ends the flag started in launchPurchaseFlow before the listener runs, so it can
            // start another flow.
            flagEndAsync("launch_purchase_flow");
            if (mPurchaseListener != null) {
                mPurchaseListener.onIabPurchaseFinished(result, purchase);
            }

            // No more listener since the purchase is done
            mPurchaseListener = null;
        }
    }
}
