package com.renroto.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Google Play's billing service (it needs the Play Store app), bound through
 * Robolectric where the start's session or a test installs it. It answers from a catalogue, never
 * sells (its payment screen, answerUnpaid, answers every purchase flow "canceled") and owns no
 * purchases.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
	static final String VENDING_PACKAGE = "com.android.vending";
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, String[]> catalogue = new LinkedHashMap<>();
	private static ShadowActivity.IntentSenderRequest answered = null;

	public static synchronized void addProduct(String sku, String price, String title) {
		catalogue.put(sku, new String[] { price, title });
	}

	/** Makes the Play Store's billing service resolvable and bindable, as on a device with the Play Store. */
	public static void install(Application application) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(VENDING_PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = VENDING_PACKAGE;
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(VENDING_PACKAGE, info.serviceInfo.name), new PlayBillingService());
	}

	/** The payment screen: a purchase flow the activity started is answered "canceled", unpaid. */
	public static boolean answerUnpaid(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == answered) {
			return false;
		}
		answered = request;
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED,
				new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
		return true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" is supported; "subs" and any other type get 3 (billing unavailable),
		// whereas Google Play's service also answers 0 for "subs" where subscriptions are
		// available.
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] product = catalogue.get(sku);
			if (product == null) {
				continue;
			}
			try {
				// Micros and currency come from the price text: "$0.99" gives 990000 and "$",
				// while Play reports an ISO code such as "USD".
				details.add(new JSONObject().put("productId", sku).put("type", type).put("price", product[0])
						.put("price_amount_micros", Math.round(Double.parseDouble(product[0].replaceAll("[^0-9.]", "")) * 1000000))
						.put("price_currency_code", product[0].replaceAll("[0-9.,\\s]", ""))
						.put("title", product[1]).put("description", product[1]).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Always empty lists; Play lists the purchases the user owns.
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Always 8 (item not owned), since nothing is ever owned here; Play consumes an owned
		// purchase.
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
