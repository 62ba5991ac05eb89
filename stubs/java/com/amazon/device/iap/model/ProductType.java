package com.amazon.device.iap.model;

/** Stand-in (see PurchasingService). */
public enum ProductType {
    CONSUMABLE,
    /**
     * Amazon's SDK also has ENTITLED.
     */
    SUBSCRIPTION
}
