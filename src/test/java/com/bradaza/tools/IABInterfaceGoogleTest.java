/*
 * Exercises IABInterface's Play billing path. Without PlayBillingService installed, setup fails,
 * and the retry timer is checked to wait while the activity is paused and to fire after it
 * resumes. With PlayBillingService installed, the tests cover product details, an unpaid purchase
 * and a purchase whose signature does not verify. Log checks read the "IAB" tag and need an exact
 * message match.
 */
package com.bradaza.tools;

import static com.bradaza.tools.BillingTestSupport.idle;
import static com.bradaza.tools.BillingTestSupport.waitForEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renroto.engine.Engine;
import com.renroto.engine.PlayBillingService;
import com.renroto.goosebumps.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IABInterfaceGoogleTest {
	private static final String COINS = "com.renroto.goosebumps.ia.001";

	private ActivityController<MainActivity> controller;

	@Before
	public void installedFromThePlayStore() {
		BillingTestSupport.reset();
		PlayBillingService.addProduct(COINS, "$0.99", "Coin pack");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("IAB").stream().anyMatch(item -> item.msg.equals(message));
	}

	private static void setUpWithTheStandIn() throws Exception {
		// The billing service is installed before startSetup(), so this setup can succeed where
		// the retry test's first attempt failed.
		PlayBillingService.install(RuntimeEnvironment.getApplication());
		IABInterface.startSetup();
		idle();
		assertTrue(IABInterface.isInAppInterfaceReady());
	}

	@Test
	public void withoutBillingSetupIsRetriedOnceTheActivityRuns() throws Exception {
		IABInterface.startSetup();
		idle();
		assertFalse(IABInterface.isInAppInterfaceReady());
		// The failed setup leaves its response code, 3, in the crash log description.
		assertTrue(CrashLogManager._instance.getDescription().contains("(response: 3)"));

		controller.pause();
		IABInterface.startSetup();
		// While paused, startSetup() only logs that a restart is being prepared.
		assertTrue(logged("Preparing restart of IABInterface"));
		Thread.sleep(11500);
		// After 11.5 s with the activity still paused, the timer has not fired, so the retry is
		// held back until the activity runs again.
		assertFalse(logged("Timer of IABInterface"));

		controller.resume();
		// After resume, the timer's log line is polled for up to 30 × 100 ms = 3 s.
		for (int i = 0; i < 30 && !logged("Timer of IABInterface"); i++) {
			Thread.sleep(100);
		}
		assertTrue(logged("Timer of IABInterface"));
		setUpWithTheStandIn();
	}

	@Test
	public void productDetailsArriveAndAnUnpaidPurchaseFails() throws Exception {
		setUpWithTheStandIn();
		assertTrue(IABInterface.retreivedProductsDetails(new String[] { COINS, "com.renroto.goosebumps.ia.077" }));
		Engine.Call details = waitForEngine(1);
		assertEquals(990000, new JSONObject(((String[]) details.args[0])[0]).getLong("price_amount_micros"));
		// The unknown id is dropped, leaving one detail; "$0.99" yields 990000 micros.
		assertEquals(1, ((String[]) details.args[0]).length);

		IABInterface.purchase(COINS);
		// The unpaid answer to the purchase flow started on the activity must turn into the
		// failure callback.
		assertTrue(PlayBillingService.answerUnpaid(controller.get()));
		assertEquals("nativeConsumePurchaseFailedCallback()", waitForEngine(2).toString());
	}

	@Test
	public void aPurchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
		setUpWithTheStandIn();
		IABInterface.purchase(COINS);
		// The request code of the purchase's intent sender routes the forged result back to the
		// same purchase request.
		int requestCode = shadowOf(controller.get()).getLastIntentSenderRequest().requestCode;
		// Response code 0 and well-formed purchase data leave the signature check as the only step
		// that can refuse this result.
		Intent forged = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"o1\",\"productId\":\"" + COINS + "\",\"purchaseToken\":\"t1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl");
		shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, forged);
		assertEquals("nativeConsumePurchaseFailedCallback()", waitForEngine(1).toString());
		// The extra idle and the count of exactly one call show that no success callback arrives
		// later.
		idle();
		assertEquals(1, Engine.calls.size());
		assertFalse(Preferences.inPreferences(COINS + "_transaction"));
	}
}
