package com.android.vending.billing;

import android.os.Bundle;

/**
 * Google Play's In-app Billing service, version 3: the calls IabHelperGoogle makes. Every Bundle
 * answer holds the int "RESPONSE_CODE" (0 is OK).
 */
interface IInAppBillingService {
    /** 0 when the given API version and item type are supported. */
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** "ITEM_ID_LIST" in skusBundle; answers "DETAILS_LIST", a JSON string per product. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** Answers "BUY_INTENT", the PendingIntent of the store's payment screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /**
     * Answers "INAPP_PURCHASE_DATA_LIST" and "INAPP_DATA_SIGNATURE_LIST", and
     * "INAPP_CONTINUATION_TOKEN" when more pages follow.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
