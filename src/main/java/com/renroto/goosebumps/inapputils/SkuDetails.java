package com.renroto.goosebumps.inapputils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store details, from the store's JSON; toString() is that JSON, which is what the
 * engine receives.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    long mPriceAmountMicros;
    String mPriceCurrencyCode;
    String mJson;

    /**
     * Only text that is not a JSON object throws; missing keys read as empty strings or zero.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        // Prices are in millionths of the currency unit, so "$0.99" arrives as 990000; a missing
        // price reads as 0.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }

    @Override
    public String toString() { return mJson; }
}
