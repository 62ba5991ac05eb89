/*
 * isCanceled always gives false here; Amazon's Receipt reports actual cancellation.
 */
package com.amazon.device.iap.model;

import java.util.Date;

/** Stand-in (see PurchasingService). */
public class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() { return receiptId; }
    public String getSku() { return sku; }
    public ProductType getProductType() { return productType; }
    public Date getPurchaseDate() { return purchaseDate; }

    /** Consumables are never cancelled. */
    public boolean isCanceled() { return false; }
}
