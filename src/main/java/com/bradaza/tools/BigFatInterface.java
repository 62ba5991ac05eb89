package com.bradaza.tools;

import com.brasatec.BrasaTecBridge;
import com.brasatec.android.sdk.DDNA;
import com.renroto.goosebumps.inapputils.Purchase;
import com.renroto.goosebumps.inapputils.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * One place for the calls the billing code makes into crash logging and analytics. Purchases are
 * tracked as transaction events, which need the SKU's price from its store details.
 */
public class BigFatInterface {
	private static final Map<String, SkuDetails> knownSkuDetails = new HashMap<String, SkuDetails>();

	public static void crashLogException(String message) {
		CrashLogManager.crashLogException(message);
	}

	/** Purchases are tracked while the analytics SDK runs. */
	public static boolean willTrackPurchases() {
		// Checks for null first, so isStarted is never called on a missing instance.
		return DDNA.instance() != null && DDNA.instance().isStarted();
	}

	/**
	 * Records the purchase as a transaction when the SKU's details are known already.
	 * @return whether it was recorded
	 */
	public static boolean trackPurchase(Purchase purchase) {
		// Returns false until the two-argument overload has stored details for this SKU.
		SkuDetails details = knownSkuDetails.get(purchase.getSku());
		if (details == null) {
			return false;
		}
		// The price is sent in micros as a string: 0.99 in the store's currency is sent as
		// "990000".
		BrasaTecBridge.recordTransaction("transaction",
				"transactionName", BrasaTecBridge.kPARAM_TYPE_STRING, purchase.getSku(),
				"transactionType", BrasaTecBridge.kPARAM_TYPE_STRING, "PURCHASE",
				"transactionID", BrasaTecBridge.kPARAM_TYPE_STRING, purchase.getOrderId(),
				"productID", BrasaTecBridge.kPARAM_TYPE_STRING, purchase.getSku(),
				"priceMicros", BrasaTecBridge.kPARAM_TYPE_STRING, String.valueOf(details.getPriceAmountMicros()),
				"currencyCode", BrasaTecBridge.kPARAM_TYPE_STRING, details.getPriceCurrencyCode());
		return true;
	}

	/** Keeps the SKU's details for later purchases and records this one. */
	public static void trackPurchase(Purchase purchase, SkuDetails details) {
		// Stored before tracking so the call below finds it. It is keyed by the details' SKU,
		// which must match the purchase's SKU.
		knownSkuDetails.put(details.getSku(), details);
		trackPurchase(purchase);
	}
}
