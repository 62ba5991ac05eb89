package com.renroto.goosebumps.inapputils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it in JSON (orderId, productId, purchaseTime, purchaseToken),
 * with the store's signature of that JSON.
 */
public class Purchase {
    String mItemType;  // "inapp" or "subs"
    String mOrderId;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    /**
     * Only text that is not a JSON object throws; a missing orderId, productId or purchaseToken
     * leaves that field an empty string.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        // The signature is kept as given; nothing here checks it against the JSON.
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
