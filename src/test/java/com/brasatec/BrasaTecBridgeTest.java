/*
 * Tests BrasaTecBridge's analytics and engagement handling. Recorded events are read back from
 * DDNA.EVENT_STORE, one JSON object per line, to check names, user id and parameters. Engagement
 * answers are simulated: an image message is served from a local HTTP server, shown, tapped, and
 * its action followed to the engine. Each test clears the engine's calls, sets up MainActivity and
 * starts the bridge as user "p1", so that every event recorded afterwards carries that user id.
 */
package com.brasatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.brasatec.android.sdk.DDNA;
import com.brasatec.android.sdk.Engagement;
import com.brasatec.android.sdk.ImageMessageActivity;
import com.brasatec.android.sdk.Params;
import com.renroto.engine.Engine;
import com.renroto.goosebumps.GameApplication;
import com.renroto.goosebumps.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BrasaTecBridgeTest {
	private MainActivity activity;

	@Before
	public void start() {
		Engine.calls.clear();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BrasaTecBridge.start("p1", "key");
	}

	/**
	 * A missing store file yields an empty list rather than an error.
	 */
	private static List<JSONObject> events() throws Exception {
		List<JSONObject> events = new ArrayList<>();
		File store = new File(GameApplication.APP_CONTEXT.getFilesDir(), DDNA.EVENT_STORE);
		if (store.exists()) {
			for (String line : Files.readAllLines(store.toPath(), StandardCharsets.UTF_8)) {
				events.add(new JSONObject(line));
			}
		}
		return events;
	}

	private static JSONObject lastParams() throws Exception {
		List<JSONObject> events = events();
		return events.get(events.size() - 1).getJSONObject("eventParams");
	}

	/**
	 * Polls for up to 200 × 25 ms = 5 s, idling the main looper each turn so posted work can run,
	 * and fails if the condition never holds.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void requestEngagement(String decisionPoint) throws Exception {
		// requestEngagement is private, so it is reached by reflection.
		Method request = BrasaTecBridge.class.getDeclaredMethod("requestEngagement", String.class);
		request.setAccessible(true);
		request.invoke(null, decisionPoint);
	}

	@Test
	public void anEventIsRecordedWithItsDefaultParameters() throws Exception {
		BrasaTecBridge.prepareDefaultParameters(3, 150, 2, 1200);
		BrasaTecBridge.recordSimpleEvent("levelUp", "level", "4", "unpaired");
		JSONObject event = events().get(events().size() - 1);
		assertEquals("levelUp", event.getString("eventName"));
		assertEquals("p1", event.getString("userID"));
		JSONObject params = event.getJSONObject("eventParams");
		assertEquals(3, params.getInt("userLevel"));
		assertEquals(1200, params.getInt("userXP"));
		assertEquals("4", params.getString("level"));
		assertEquals("1.0", params.getString("clientVersion"));
		// With the defaults prepared, the event carries six parameters, userLevel and userXP among
		// them.
		assertEquals(6, params.length());

		BrasaTecBridge.recordSimpleEvent("loadingProgress", "step", "2");
		// This second event's parameters are only clientVersion and step, so the defaults are not
		// added to it.
		assertEquals("{\"clientVersion\":\"1.0\",\"step\":\"2\"}", lastParams().toString());
	}

	@Test
	public void typedValuesKeepTheirTypes() throws Exception {
		// Arguments come in triples of name, type letter and value: "s" stays a string, "i"
		// becomes an int, and "b" a boolean, where "YES" gives true and "no" gives false.
		BrasaTecBridge.recordTypedEvent("shopOpened", "tab", "s", "boosts", "visits", "i", "3", "first", "b", "YES", "again", "b", "no");
		JSONObject params = lastParams();
		assertEquals("boosts", params.get("tab"));
		assertEquals(3, params.get("visits"));
		assertEquals(true, params.get("first"));
		assertEquals(false, params.get("again"));
	}

	@Test
	public void pendingRewardsAndProductsGoWithExactlyOneEvent() throws Exception {
		BrasaTecBridge.prepareReward("dailyBonus");
		BrasaTecBridge.addVirtualCurrencyReward(50, "coins", "PREMIUM");
		BrasaTecBridge.addItemReward(1, "hammer", "TOOL");
		BrasaTecBridge.prepareProductsReceived();
		BrasaTecBridge.addProductItemReceived(2, "axe", "TOOL");
		BrasaTecBridge.prepareProductsSpent();
		BrasaTecBridge.addProductRealCurrencySpent(99, "USD");
		// The reward and the products prepared above are all attached to this one event.
		BrasaTecBridge.recordSimpleEvent("levelUp");
		JSONObject params = lastParams();
		assertEquals("dailyBonus", params.getJSONObject("reward").getString("rewardName"));
		JSONObject rewardProducts = params.getJSONObject("reward").getJSONObject("rewardProducts");
		assertEquals(50, rewardProducts.getJSONArray("virtualCurrencies").getJSONObject(0).getJSONObject("virtualCurrency").getInt("virtualCurrencyAmount"));
		assertEquals("hammer", rewardProducts.getJSONArray("items").getJSONObject(0).getJSONObject("item").getString("itemName"));
		assertEquals("axe", params.getJSONObject("productsReceived").getJSONArray("items").getJSONObject(0).getJSONObject("item").getString("itemName"));
		assertEquals(99, params.getJSONObject("productsSpent").getJSONObject("realCurrency").getInt("realCurrencyAmount"));

		BrasaTecBridge.addVirtualCurrencyReward(5, "coins", "PREMIUM");
		BrasaTecBridge.recordSimpleEvent("levelUp");
		assertFalse(lastParams().has("reward"));
		assertFalse(lastParams().has("productsReceived"));
		// The pending data was cleared by the previous event, and a reward added without
		// prepareReward attaches nothing.
		assertFalse(lastParams().has("productsSpent"));

		// a transaction takes the reward only, yet clears the products too
		BrasaTecBridge.prepareProductsReceived();
		BrasaTecBridge.addProductVirtualCurrencyReceived(500, "coins", "PREMIUM");
		BrasaTecBridge.recordTransaction("transaction", "transactionName", "s", "coin pack");
		// The transaction does not carry the received products, yet clears them, so the next event
		// lacks them too.
		assertFalse(lastParams().has("productsReceived"));
		BrasaTecBridge.recordSimpleEvent("levelUp");
		assertFalse(lastParams().has("productsReceived"));
	}

	@Test
	public void defaultParametersWaitForStartAndAnAttributionIsSentAtStartOnce() throws Exception {
		BrasaTecBridge.prepareDefaultParameters(1, 1, 1, 1);
		BrasaTecBridge.onDestroy();
		BrasaTecBridge.prepareDefaultParameters(9, 9, 9, 9);
		BrasaTecBridge.recordAdjustAttribution("install", "network", "organic");
		BrasaTecBridge.recordSimpleEvent("ignored");
		int before = events().size();

		BrasaTecBridge.start("p1", "key");
		BrasaTecBridge.start("p1", "key");
		List<JSONObject> events = events();
		// Of everything done while the bridge was stopped, only the attribution is written, once,
		// even though start() runs twice; the "ignored" event is not.
		assertEquals(before + 1, events.size());
		assertEquals("adjustAttribution", events.get(before).getString("eventName"));
		assertEquals("organic", events.get(before).getJSONObject("eventParams").getString("network"));
		// The attribution carries userLevel 1 from the defaults prepared before onDestroy, not the
		// 9 prepared while stopped.
		assertEquals(1, events.get(before).getJSONObject("eventParams").getInt("userLevel"));
	}

	@Test
	public void anEngagementThatCannotReachItsServerShowsNothing() throws Exception {
		requestEngagement("level_end");
		// No engage server is reachable here, so the request ends in an error log and no activity
		// is started.
		waitFor(() -> ShadowLog.getLogsForTag("BrasaTec").stream().anyMatch(item -> item.msg.startsWith("on engagement Error")));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** The engage server's answer offers an image message; shows it and taps it. */
	private void showImageMessageAndTap(String type, String value) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port, which is read back into the image URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			Engagement engagement = new Engagement<>("level_end", new Params());
			Field json = Engagement.class.getDeclaredField("json");
			json.setAccessible(true);
			// The engagement's private json field is set by reflection to an image message with
			// the given action, then handed to onCompleted as if the engage server had answered.
			json.set(engagement, new JSONObject().put("transactionID", "t1").put("image", new JSONObject()
					.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/message.png")
					.put("action", new JSONObject().put("type", type).put("value", value))));
			BrasaTecBridge.getInstance().onCompleted(engagement);
			// Waits until the image has been fetched and the message activity has been started for
			// a result.
			waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		} finally {
			server.stop(0);
		}
		Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The message activity is built from the same intent, and a tap on its content's first
		// child finishes it; its result is then fed back to MainActivity.
		Activity message = Robolectric.buildActivity(ImageMessageActivity.class, shown).setup().get();
		((android.view.ViewGroup) message.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(message.isFinishing());
		shadowOf(activity).receiveResult(shown, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
	}

	@Test
	public void anImageMessageActionReachesTheEngineOnTheNextResume() throws Exception {
		showImageMessageAndTap("action", "openShop");
		// The tapped action is not delivered at once; it waits for the next app_resume engagement.
		assertTrue(Engine.calls.isEmpty());

		requestEngagement("app_resume");
		waitFor(() -> !Engine.calls.isEmpty());
		assertEquals("onEngageAction(openShop)", Engine.calls.get(0).toString());
		// The action is delivered on the GL thread.
		assertEquals("GLThread", Engine.calls.get(0).thread);
	}

	@Test
	public void aLinkOrACancelLeavesNothingPending() throws Exception {
		showImageMessageAndTap("link", "https://example.com");
		requestEngagement("app_resume");
		// A cancelled result leaves nothing pending either.
		BrasaTecBridge.onActivityResult(BrasaTecBridge.ENGAGE_IMAGE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		requestEngagement("app_resume");
		// The sleep and the idle give any posted delivery time to run before the engine is
		// checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.calls.isEmpty());
		// The link is only logged with its transaction id, and reaches the engine through no call.
		assertTrue(ShadowLog.getLogsForTag("BrasaTec").stream().anyMatch(item -> item.msg.startsWith("onLink(https://example.com,t1)")));
	}
}
