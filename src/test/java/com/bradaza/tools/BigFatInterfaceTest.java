/*
 * Checks that a successful purchase becomes an analytics transaction event, read back from the
 * event store as one JSON object per line. With analytics stopped nothing is written. Once
 * analytics is started, a purchase of a SKU whose details are not yet known is written only after
 * the details query runs on the main looper, and a later purchase of the same SKU is written at
 * once.
 */
package com.bradaza.tools;

import static com.bradaza.tools.BillingTestSupport.idle;
import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.PurchasingService;
import com.brasatec.BrasaTecBridge;
import com.brasatec.android.sdk.DDNA;
import com.renroto.goosebumps.GameApplication;
import com.renroto.goosebumps.MainActivity;
import com.renroto.goosebumps.inapputils.Purchase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BigFatInterfaceTest {
	/**
	 * An absent store file counts as zero events, which the first assertion relies on before
	 * anything has been tracked.
	 */
	private static List<String> events() throws Exception {
		File store = new File(GameApplication.APP_CONTEXT.getFilesDir(), DDNA.EVENT_STORE);
		return store.exists() ? Files.readAllLines(store.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
	}

	private static Purchase purchase(String orderId) throws Exception {
		// The order id doubles as the purchase token, and the signature is empty, so each call
		// yields a distinct transaction of the same ia.005 product.
		return new Purchase("inapp", "{\"orderId\":\"" + orderId + "\",\"productId\":\"com.renroto.goosebumps.ia.005\",\"purchaseToken\":\"" + orderId + "\"}", "");
	}

	@Test
	public void aPurchaseIsRecordedAsATransactionOnceItsDetailsAreKnown() throws Exception {
		BillingTestSupport.reset();
		GameApplication.APP_CONTEXT.getPackageManager().setInstallerPackageName("com.renroto.goosebumps", "com.amazon.venezia");
		PurchasingService.addProduct("com.renroto.goosebumps.ia.005", "$1.99", "Gem pack");
		Robolectric.buildActivity(MainActivity.class).setup();
		IABInterface.startSetup();
		idle();

		// analytics off: nothing is tracked
		BrasaTecBridge.onDestroy();
		IABInterface.logPurchaseSuccessInfo(purchase("r0"));
		idle();
		assertEquals(0, events().size());

		// an unknown SKU's details are queried first
		BrasaTecBridge.start("p1", "key");
		IABInterface.logPurchaseSuccessInfo(purchase("r1"));
		// Nothing is stored yet, because the event waits for the details query, which only
		// completes during the idle() that follows.
		assertEquals(0, events().size());
		idle();
		assertEquals(1, events().size());
		JSONObject params = new JSONObject(events().get(0)).getJSONObject("eventParams");
		assertEquals("r1", params.getString("transactionID"));
		// The product was added at "$1.99", so the price is 1.99 × 1,000,000 = 1990000 micros and
		// the currency code is the leading "$".
		assertEquals("1990000", params.getString("priceMicros"));
		assertEquals("$", params.getString("currencyCode"));

		// known now: recorded at once
		IABInterface.logPurchaseSuccessInfo(purchase("r2"));
		// There is no idle() before this assertion: the details learnt for r1 let this second
		// event be written within the call itself.
		assertEquals(2, events().size());
	}
}
