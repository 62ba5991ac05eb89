/*
 * Drives IABInterface's appstore billing path against PurchasingService with a coin product and a
 * chest product, checking the calls the engine records and what Preferences keeps. Each test
 * starts from BillingTestSupport.reset() and a set-up MainActivity, then brings the interface up
 * with startSetup() or init() and idles the main looper until it reports ready. Callbacks are
 * awaited with waitForEngine(n), which counts engine calls since the reset, so n is the running
 * total inside one test. After each test the store is set back to unpaid, so the paid flag never
 * leaks into the next test.
 */
package com.bradaza.tools;

import static com.bradaza.tools.BillingTestSupport.idle;
import static com.bradaza.tools.BillingTestSupport.waitForEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.brasatec.BrasaTecBridge;
import com.renroto.engine.Engine;
import com.renroto.goosebumps.GameApplication;
import com.renroto.goosebumps.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IABInterfaceAmazonTest {
	/**
	 * These SKUs must match those given to PurchasingService.addProduct; the chest is priced in
	 * euros so currency parsing is checked apart from the dollar product.
	 */
	private static final String COINS = "com.renroto.goosebumps.ia.001";
	private static final String CHEST = "com.renroto.goosebumps.ia.002";

	@Before
	public void installedFromTheAppstore() throws Exception {
		BillingTestSupport.reset();
		// The installer package is set before the activity is built, so the activity's setup sees
		// it.
		GameApplication.APP_CONTEXT.getPackageManager().setInstallerPackageName("com.renroto.goosebumps", "com.amazon.venezia");
		PurchasingService.addProduct(COINS, "$0.99", "Coin pack");
		PurchasingService.addProduct(CHEST, "€4.99", "Treasure chest");
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void unpaid() {
		PurchasingService.setPaid(false);
	}

	/**
	 * Asserting readiness here makes a later failure point at the purchase logic rather than at
	 * setup.
	 */
	private static void setUp() throws Exception {
		IABInterface.startSetup();
		idle();
		assertTrue(IABInterface.isInAppInterfaceReady());
	}

	@Test
	public void productDetailsReachTheEngineInRequestOrder() throws Exception {
		// The middle id was never added as a product, so only two details can come back.
		String[] asked = { CHEST, "com.renroto.goosebumps.ia.077", COINS };
		assertFalse(IABInterface.retreivedProductsDetails(asked));
		IABInterface.init();
		// not ready yet: the helper's setup starts
		assertFalse(IABInterface.retreivedProductsDetails(asked));
		idle();
		assertTrue(IABInterface.isInAppInterfaceReady());

		assertTrue(IABInterface.retreivedProductsDetails(asked));
		Engine.Call call = waitForEngine(1);
		assertEquals("nativeGetProductDetailsCallback", call.name);
		String[] details = (String[]) call.args[0];
		// Three ids were asked and the unknown one is dropped, while the other two keep the order
		// of the request (CHEST first), not the order they were added.
		assertEquals(2, details.length);
		JSONObject chest = new JSONObject(details[0]);
		assertEquals(CHEST, chest.getString("productId"));
		assertEquals("€", chest.getString("price_currency_code"));
		// "€4.99" yields 4.99 × 1,000,000 = 4990000 micros.
		assertEquals(4990000, chest.getLong("price_amount_micros"));
		assertEquals(COINS, new JSONObject(details[1]).getString("productId"));
	}

	@Test
	public void anUnpaidPurchaseFails() throws Exception {
		setUp();
		IABInterface.purchase(COINS);
		assertEquals("nativeConsumePurchaseFailedCallback()", waitForEngine(1).toString());
		// An unpaid purchase produces only the failure callback and writes no "_transaction" entry
		// for the SKU.
		assertFalse(Preferences.inPreferences(COINS + "_transaction"));
	}

	@Test
	public void aPaidPurchaseIsTrackedFulfilledAndReported() throws Exception {
		setUp();
		// with analytics on, the purchase's tracking queries the SKU's details before the consume
		BrasaTecBridge.start("p1", "key");
		PurchasingService.setPaid(true);
		IABInterface.purchase(COINS);
		Engine.Call call = waitForEngine(1);
		assertEquals("nativeConsumePurchaseSuccessCallback", call.name);
		String receipt = (String) call.args[1];
		assertEquals(COINS, call.args[0]);
		// The receipt handed to the engine is both the stored transaction's orderId and, below,
		// the stored purchase token; the user id is the one PurchasingService reports.
		assertEquals(receipt, new JSONObject(Preferences.getFromPreferences(COINS + "_transaction")).getString("orderId"));
		assertEquals("local-user", Preferences.getFromPreferences(COINS + "_amazon_user_id"));
		assertEquals(receipt, Preferences.getFromPreferences(COINS + "_amazon_purchase_token"));

		// The receipt was consumed during the purchase, so nothing is pending and the empty
		// callback follows.
		IABInterface.checkPreviouslyBoughtProducts();
		assertEquals("nativeConsumeEmptyCallback()", waitForEngine(2).toString());
	}

	@Test
	public void pendingPurchasesAreConsumedOneOrSeveral() throws Exception {
		setUp();
		PurchasingService.setPaid(true);
		// bought, but the app stopped before the receipts were fulfilled
		PurchasingService.purchase(CHEST);
		idle();
		IABInterface.checkPreviouslyBoughtProducts();
		Engine.Call single = waitForEngine(1);
		// One pending receipt gives the single callback carrying its SKU.
		assertEquals("nativeConsumeSingleCallback", single.name);
		assertEquals(CHEST, single.args[0]);

		PurchasingService.purchase(CHEST);
		idle();
		PurchasingService.purchase(COINS);
		idle();
		IABInterface.checkPreviouslyBoughtProducts();
		Engine.Call multiple = waitForEngine(2);
		assertEquals("nativeConsumeMultipleCallback", multiple.name);
		// Two pending receipts give the multiple callback, with the SKUs in the order COINS, CHEST
		// as asserted here.
		assertArrayEquals(new String[] { COINS, CHEST }, (String[]) multiple.args[0]);

		IABInterface.checkPreviouslyBoughtProducts();
		// Both receipts were reported above, so a third check finds nothing.
		assertEquals("nativeConsumeEmptyCallback()", waitForEngine(3).toString());
	}
}
