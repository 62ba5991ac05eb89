package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Amazon Appstore billing service (the served SDK fails the JVM verifier and needs
 * the Appstore app). It answers the registered listener on the main looper from a catalogue that a
 * test or the start's session fills. Nothing is paid: a purchase fails unless a test's own call to
 * setPaid(true) pays; a paid receipt is listed by purchase updates until it is fulfilled.
 */
public class PurchasingService {
    private static final String USER_ID = "local-user";
    private static final String MARKETPLACE = "US";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
    private static final Map<String, Receipt> unfulfilled = new LinkedHashMap<String, Receipt>();
    private static PurchasingListener listener = null;
    private static boolean paid = false;

    /** Puts a consumable product in the store's catalogue. */
    public static synchronized void addProduct(String sku, String price, String title) {
        catalogue.put(sku, new Product(sku, ProductType.CONSUMABLE, price, title, title));
    }

    /** Only a test's own call pays for the purchases that follow. */
    public static synchronized void setPaid(boolean paidByTest) {
        paid = paidByTest;
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * These requests return void here. Amazon's SDK returns a RequestId for each one.
     */
    public static void getUserData() {
        answer(() -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL,
                new UserData(USER_ID, MARKETPLACE))));
    }

    public static synchronized void getProductData(Set<String> skus) {
        final Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            // Unknown SKUs are silently dropped here. Amazon's SDK reports them as unavailable.
            if (catalogue.containsKey(sku)) products.put(sku, catalogue.get(sku));
        }
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
    }

    public static synchronized void purchase(String sku) {
        final PurchaseResponse response;
        if (!catalogue.containsKey(sku)) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null);
        } else if (!paid) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        } else {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, ProductType.CONSUMABLE, new Date());
            unfulfilled.put(receipt.getReceiptId(), receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        }
        answer(() -> listener.onPurchaseResponse(response));
    }

    /** All unfulfilled receipts, in one page. */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        final List<Receipt> receipts = new ArrayList<Receipt>(unfulfilled.values());
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false)));
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) unfulfilled.remove(receiptId);
    }

    private static void answer(Runnable call) {
        mainHandler.post(call);
    }
}
