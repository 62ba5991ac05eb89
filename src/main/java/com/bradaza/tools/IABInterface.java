/*
 * Connects the native game code to in-app billing through a store helper, either IabHelperAmazon
 * or IabHelperGoogle, chosen in init. init builds the listeners and the helper, and startSetup
 * connects the helper and sets the ready flag. After that, native code can request product
 * details, check and consume pending purchases, or start a purchase. Each store reply lands on a
 * listener, which filters or consumes purchases and then hands the outcome to a native callback
 * posted to the GL thread. All state is static and shared: the helper, the ready flag, the product
 * ids the inventory listener filters by, and two flags that delay setup retries.
 */
package com.bradaza.tools;

import android.util.Log;

import com.renroto.goosebumps.GameApplication;
import com.renroto.goosebumps.MainActivity;
import com.renroto.goosebumps.inapputils.IabHelper;
import com.renroto.goosebumps.inapputils.IabHelperAmazon;
import com.renroto.goosebumps.inapputils.IabHelperGoogle;
import com.renroto.goosebumps.inapputils.IabResult;
import com.renroto.goosebumps.inapputils.Inventory;
import com.renroto.goosebumps.inapputils.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IABInterface {
	
	/**
	 * Passed to launchPurchaseFlow to tag the purchase flow's activity request.
	 */
	public static final int IN_APP_REQUEST_CODE = 10001;
	
	// Product titles determination
	private static String iap_prefix = "";
	/**
	 * Upper bound for generateSkuNames: SKUs are numbered from 1 to this value inclusive and
	 * padded to three digits, so values above 999 would produce longer suffixes.
	 */
	private static int iap_max_pack_number = 99;
	
	// The helper object
	public static com.renroto.goosebumps.inapputils.IabHelper mHelper = null;
	
	/**
	 * Set only by the setup listener: true after a successful setup, false when Google billing
	 * reports unavailable. Product queries, pending-purchase checks, purchase-info lookups and
	 * startSetup read it before acting.
	 */
	public static boolean inapp_interface_ready = false;
	
	// workaround to handle the situation when IStore cannot be initialized because the google account is not logged
	private static boolean gStoreNoLoggedAccount = false;
	/**
	 * gStoreNoLoggedAccount makes startSetup skip setup. gStoreTimerReady marks that the timer
	 * which clears both flags is already scheduled, so repeated startSetup calls don't start more
	 * timers.
	 */
	private static boolean gStoreTimerReady = false;
	
	// product_ids to retrieve
	public static String[] inapp_product_ids = null;
	
	/**
	 * Each listener is created once in init and reused for every async call of its kind, and stays
	 * null until init runs.
	 */
	public static IabHelper.OnIabSetupFinishedListener listener_setup_finished = null;
	public static IabHelper.QueryInventoryFinishedListener listener_query_inventory_finished = null;
	public static IabHelper.QueryPurchasesFinishedListener listener_query_purchases_finished = null;
	public static IabHelper.OnConsumeFinishedListener listener_consumed_finished = null;
	public static IabHelper.OnConsumeMultiFinishedListener listener_consumed_multiple_finished = null;
	public static IabHelper.OnIabPurchaseFinishedListener listener_purchase_finished = null;
	public static IabHelper.OnConsumeFinishedListener listener_consumed_for_purchase_action_finished = null;
	
	/**
	 * Builds the listeners and the store helper once but does not start setup; startSetup does
	 * that. A second call keeps the existing helper and only re-checks pending purchases.
	 */
	public static void init() {
		if(mHelper != null) {
			Log.d("IABHelper", "already initialized, return");
			BigFatInterface.crashLogException("[IABInterface] already initialized, return");
			checkPreviouslyBoughtProducts();
			return;
		}
		
		// SKU prefix built from the bundle id, e.g. a bundle id of a.b.game gives a.b.game.ia., to
		// which generateSkuNames appends the number.
		iap_prefix = Misc.bundleId + ".ia.";
		Log.e("[GG Java]", "[IABInterface] init inapp java interface: " + iap_prefix);
		
		listener_query_inventory_finished = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				
				Log.d("", "[java] IAB - ON QUERY INVENTORY FINISHED");
				
				// A failed inventory query sends nothing to native code.
				if (result.isFailure()) {
					Log.e("", "[java] IAB - ON QUERY INVENTORY FINISHED : ERROR");
				}
				else
				{
					Log.d("", "[java] IAB - ON QUERY INVENTORY FINISHED : SUCCESS");
					
					ArrayList<String> result_list = new ArrayList<String>();
					
					// Only ids from the last retreivedProductsDetails call are reported, and ids
					// the store gave no details for are dropped, so the array can be shorter than
					// the request.
					for (int i=0; i < inapp_product_ids.length; i++)
					{
						String current_product_id = inapp_product_ids[i];
						if (inventory.hasDetails(current_product_id))
						{
							result_list.add(inventory.getSkuDetails(current_product_id).toString());
						}
					}
					
					String[] response = new String[result_list.size()];
					for (int i=0; i < result_list.size(); i++)
					{
						response[i] = result_list.get(i);
					}
					
					getProductDetailsCallback(response);
				}
			}
		};
		
		listener_query_purchases_finished = new IabHelper.QueryPurchasesFinishedListener() {
			public void onQueryPurchasesFinished(IabResult result, Inventory inventory) {
				
				Log.e("", "[java] IAB - ON QUERY PURCHASES FINISHED");
				
				if (result.isFailure()) {
					Log.e("", "[java] IAB - ON QUERY PURCHASES FINISHED : ERROR");
				}
				else
				{
					Log.d("", "[java] IAB - ON QUERY PURCHASES FINISHED : SUCCESS");
					
					// Create a array of purchased items
					ArrayList<Purchase> purchases = new ArrayList<Purchase>();
					
					// Checks every generated numbered SKU rather than the last queried ids, so any
					// owned pack in that range is found.
					List<String> skus = IABInterface.generateSkuNames();
					for (String sku : skus) 
					{
						if (inventory.hasPurchase(sku))
						{
							purchases.add(inventory.getPurchase(sku));
						}
					}
					
					// Consume success or multiple
					if (purchases.size() == 1)
					{
						Log.d("", "[java] IAP - consume single purchase");
						consumeSinglePurchase(purchases.get(0));
					}
					else if (purchases.size() > 1)
					{
						Log.d("", "[java] IAP - consume multiple purchases");
						consumeMultiplePurchases(purchases);
					}
					else
					{
						Log.d("", "[java] IAP - no pending purchase to consume :)");
						consumeEmptyCallback();
					}
				}
			}
		};
		
		listener_consumed_finished = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				
				Log.d("", "[java] IAB - ON CONSUME FINISHED");
				
				// On failure nothing is sent to native code.
				if (result.isSuccess()) {
		    		Log.d("", "[java] IAB - consumed : " + purchase.getSku());
		    		consumeSingleCallback(purchase.getSku(), purchase.getOrderId());
		    	}
		    	else {
		    		Log.e("", "[java] IAB - ERROR consuming " + purchase.getSku());
		    	}
			}
		};
		
		listener_consumed_multiple_finished = new IabHelper.OnConsumeMultiFinishedListener() {
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				
				Log.d("", "[java] IAB - ON CONSUME MULTIPLE FINISHED");
				
				// Create lists filled with the consumed products success
				ArrayList<String> consumed_products = new ArrayList<String>();
				ArrayList<String> consumed_orders = new ArrayList<String>();
				
				// results is read with the same index as purchases, so it must hold one result per
				// purchase in the same order. The two output arrays stay aligned by index: e.g.
				// success, failure, success yields two entries in each.
				for (int i = 0 ; i < purchases.size() ; i++) 
				{
		    		if (results.get(i).isSuccess()) {
		    			Log.d("", "[java] IAB - consumed : " + purchases.get(i).getSku());
		    			consumed_products.add(purchases.get(i).getSku());
		    			consumed_orders.add(purchases.get(i).getOrderId());
		    		}
		    		else {
		    			Log.e("", "[java] IAB - ERROR consuming " + purchases.get(i).getSku());
		    		}
		    	}
				
				String[] product_ids = consumed_products.toArray(new String[0]);
				String[] orders = consumed_orders.toArray(new String[0]);
				
				consumeMultipleCallback(product_ids, orders);
			}
		};
		
		// Kept apart from listener_consumed_finished so a fresh purchase reports through the
		// purchase success or failed callbacks rather than the pending-purchase ones. Unlike that
		// listener, it also tells native code about a failure.
		listener_consumed_for_purchase_action_finished = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				
				Log.d("", "[java] IAB - ON CONSUME FOR PURCHASE ACTION FINISHED");
				
				if (result.isSuccess()) {
					
		    		Log.d("", "[java] IAB - consumed for purchase action : " + purchase.getSku());
		    		consumePurchaseSuccessCallback(purchase.getSku(), purchase.getOrderId());
		    	}
		    	else {
		    		Log.e("", "[java] IAB - ERROR consuming for purchase action" + purchase.getSku());
		    		consumePurchaseFailedCallback();
		    	}
			}
		}; 
		
		listener_purchase_finished = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				
				Log.d("", "IAP - PURCHASE FINISHED");
				
				// A failed purchase ends here with the failed callback. Success goes to tracking
				// first and then to consumption, whose listener sends the final native callback.
				if (result.isFailure()) {
					Log.e("", "IAP [Java] - error purchasing");
					consumePurchaseFailedCallback();
					return;
				}
				
				logPurchaseSuccessInfo(purchase);
				
				Log.d("", " IAP [Java] - purchased : " + purchase.getSku());
				consumePurchaseForPurchaseAction(purchase);
			}
		};
		
		// Only the Google billing-unavailable response sets gStoreNoLoggedAccount. Any other
		// failure leaves the flags alone, so the next startSetup call tries setup again at once.
		listener_setup_finished = new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					BigFatInterface.crashLogException("[java] IAB " + "Problem setting up In-app Billing : " + result);

					// for the Google Store login issue
					if (Misc.isGooglePlayIAP())
					{
						// Setting the flag sends later startSetup calls into the delayed-retry
						// branch instead of calling setup again at once.
						if (result.getResponse() == IabHelperGoogle.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)
						{
							gStoreNoLoggedAccount = true;
							inapp_interface_ready = false;
						}
					}
				}
				else
				{
					BigFatInterface.crashLogException("[java] IAB : " + "IABInterface is ready");
					inapp_interface_ready = true;
				}
			}
		};
		
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgu0pz9t0V9ykNuquICuVUeC0ACp/0G+Ux8GjGCOFOjIVA+NQQBlm5faj8ehGdfGnNsYZlT7SIUTnNiUw5me0Y4XYtGcoayAGi3KG0e6+XDX8vmAVocOYBfoXuEhzzjdgIfb+PNaalxFxkZaDRU6e+bi+KTS8fY2tY8d1yveWJD8adTeMtME0rONEMfYNsQUS7sjuptM+7d4vKCTBwgCLh9pDGkyM+qX8HwqNXp7dPR3A+0QruMCVJWxhHKbJ/52kUMGcxK/+v4NRG36oDhlvn6PGST025hfP8KNt5pKzKwxIkpCT5NVAjWs+h0RoK79Dq1v/jxwwwo4VgHa5gbhdgwIDAQAB";
		
		// separate key for ".qa" builds
		if (iap_prefix.contains(".qa"))
			base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqCUDUv12qfuzhxZCkLWbmHYkx+CLhXhKS1xTYP/NxZ5UIvi9DnhxiyD5tJ5UxIIkkRxyi9Y+9fZt8Vl2e1XTy+EzDMmyC0e+NjtNMUtA3rSWb3k75FfcQ8Xy6oZZUh2jb7Irkd5xHhfESqi96paSrcr3ZT/BYet5eJynAx/jmnS76DLpMWvZDpNYchvy0++8+kQw9ECijcjrz6nLYeAz4z8u/V0gxykzE9bt6dZiMrsJQZNZLb2/yx0JHceGJTD4wwycDY1Mnv7K4/JMD8PIUuUE0bU/z7fn8+8CVVthBowAiCgOBp3SKuVYiXOMJID/gIQgJnbyazzIcK775df4IwIDAQAB";
		
		// Amazon builds get IabHelperAmazon and all others IabHelperGoogle; both receive the key
		// chosen just above from the prefix.
		if (Misc.isAmazonIAP())
			mHelper = new IabHelperAmazon(GameApplication.APP_CONTEXT, base64EncodedPublicKey);
		else
			mHelper = new IabHelperGoogle(GameApplication.APP_CONTEXT, base64EncodedPublicKey);
		
		mHelper.enableDebugLogging(false);
	}
	
	/**
	 * Either schedules a delayed reset of the billing-unavailable flags or starts setup. The reset
	 * never calls setup itself; a later startSetup call, made after the flags clear, does.
	 */
	public static void startSetup()
	{
		Log.d("", "start setup called, is ready? " + isInAppInterfaceReady());
		
		// Set up the helper object
		if (gStoreNoLoggedAccount)
		{
			if (gStoreTimerReady == false)
			{
				Log.d("IAB", "Preparing restart of IABInterface");
				gStoreTimerReady = true;
				
				// The task first fires after 10 s, then once a second while MainActivity.sRunning
				// is false. Only when it is true are both flags cleared and the timer cancelled.
				final Timer timer = new Timer();
			    TimerTask task = new TimerTask()
				{
			        @Override
			        public void run()
			        {
						if(MainActivity.sRunning)
						{
						    Log.d("IAB", "Timer of IABInterface");
						    timer.cancel();
						    gStoreNoLoggedAccount = false;
						    gStoreTimerReady = false;
						}  
			        }
			    };
			    
				timer.schedule(task, 10000, 1000);
			}
		}
		else
		{
		    // Does nothing once ready. While not ready, each call starts setup again, creating the
		    // helper first if init has not run.
		    if (isInAppInterfaceReady() == false)
		    {
		    	if (mHelper == null)
		    	{
		    		init();
		    	}
		    	
		    	mHelper.startSetup(listener_setup_finished);
		    }
		}
	}
	
	/**
	 * Returns true only when the query was queued. It returns false with no helper, while not
	 * ready (starting setup if the helper reports it unfinished), or while an inventory refresh
	 * runs. Details arrive later through getProductDetailsCallback.
	 */
	public static boolean retreivedProductsDetails(String[] product_ids)
	{
		Log.d("", "[java] IAB [retreivedProductsDetails]");
		
		if (mHelper == null) 
		{
			return false;
		}
		
		// Check inapp interface state
		if (isInAppInterfaceReady() == false)
		{
			if (mHelper.getSetupDone() == false)
				startSetup();
			
			return false;
		}
		
		// refresh not allowed
		if (mHelper.isAsyncInProgress("refresh_inventory"))
			return false;
		
		// Debug print
		ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < product_ids.length; i++)
        {
        	Log.d("", "[java] IAB [retreivedProductsDetails] -> " + product_ids[i]);
			list.add(product_ids[i]);
        }
        
        // prepare product ids
        inapp_product_ids = product_ids.clone();
        
        // Helper queries are posted to the UI thread, here and in the other entry points.
        Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
            public void run() {
            	// Get informations about all these product ids (localization...)
				mHelper.queryInventoryAsync(list, listener_query_inventory_finished);
			} 
       });
		
		return true;
	}
	
	/**
	 * Returns at once with no activity. Readiness and the in-progress check run on the UI thread
	 * just before the query, so a call made during another purchase refresh is dropped, not
	 * queued.
	 */
	public static void checkPreviouslyBoughtProducts()
	{
		Log.d("", "[Java] IAB - check pending purchases");
		
		if (Misc.ACTIVITY_CONTEXT == null) return;
		
		Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
		    public void run() {
		    	if (isInAppInterfaceReady() &&
	    			mHelper != null &&
	    			mHelper.isAsyncInProgress("refresh_purchases") == false) {
	    			mHelper.queryPurchasesAsync(listener_query_purchases_finished);
		    	}
		    }
		});
	}
	
	/**
	 * Purchase data is stored for tracking before consumption starts, so it is kept even if the
	 * consume fails.
	 */
	public static void consumeSinglePurchase(Purchase purchase)
	{
		Log.d("", "[java] IAB - consume single purchase");
		preparePurchaseForTracking(purchase);
		mHelper.consumeAsync(purchase, listener_consumed_finished);
	}
	
	public static void consumeMultiplePurchases(ArrayList<Purchase> purchases)
	{
		Log.d("", "IAP - consume multiple purchases");
		if (purchases != null) 
		{
			for (Purchase purchase: purchases) {
				preparePurchaseForTracking(purchase);
			}
		}
		mHelper.consumeAsync(purchases, listener_consumed_multiple_finished);
	}
	
	public static void consumePurchaseForPurchaseAction(Purchase purchase)
	{
		Log.d("", "IAP - consume purchase for purchase action");
		preparePurchaseForTracking(purchase);
		mHelper.consumeAsync(purchase, listener_consumed_for_purchase_action_finished);
	}

	/**
	 * Saves the raw purchase JSON and signature under keys derived from the SKU: e.g. a.b.ia.003
	 * uses a.b.ia.003_transaction and a.b.ia.003_signature. A later purchase of the same SKU
	 * overwrites them.
	 */
	private static void preparePurchaseForTracking(Purchase purchase) {
		// store the purchase data and signature in the preferences
		if (purchase != null) {
			String transactionKey = purchase.getSku() + "_transaction";
			String signatureKey = purchase.getSku() + "_signature";			
			String transactionStr = purchase.getOriginalJson();
			String signatureStr = purchase.getSignature();
			Preferences.saveInPreferences(transactionKey, transactionStr, true);
			Preferences.saveInPreferences(signatureKey, signatureStr, true);
		}
		
		// let the helper prepare it as well
		if (mHelper != null) {
			mHelper.preparePurchaseForTracking(purchase);
		}
	}
	
	/**
	 * Starts the store purchase flow on the UI thread, and the result comes back through
	 * listener_purchase_finished. Readiness is not checked here, and with a null helper nothing
	 * happens and no native callback is sent.
	 */
	public static void purchase(final String product_id)
	{
		Log.e("", "[java] IAB : purchase : " + product_id);
        
		Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
		    public void run() {
		    	Log.d("", "IAP - LAUNCH PURCHASE FLOW IABInterface.mHelper = " + mHelper);
		    	if (mHelper != null) {
		    			mHelper.launchPurchaseFlow(Misc.ACTIVITY_CONTEXT, product_id, IN_APP_REQUEST_CODE, listener_purchase_finished, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
		    	}
			}
			});

	}
	
	/**
	 * Builds the candidate SKU list from the prefix plus 001 up to iap_max_pack_number, padded to
	 * three digits: e.g. prefix a.b.ia. and i = 7 give a.b.ia.007.
	 */
	protected static List<String> generateSkuNames()
	{
		List<String> skus = new ArrayList<String>();
		for (int i = 1 ; i <= iap_max_pack_number ; i++) 
		{
			skus.add(iap_prefix + String.format("%03d", i));
		}
		return skus;
	}
	
	public static boolean isInAppInterfaceReady()
	{
		return inapp_interface_ready;
	}
	
	/**
	 * Sends purchase tracking. When tracking is on but the plain call returns false, it queries
	 * that SKU's details and tracks again with them. The retry is skipped while not ready or while
	 * an inventory refresh runs.
	 */
	public static void logPurchaseSuccessInfo(final Purchase purchase)
	{	
		// only retry with the SKU details when tracking is on and the plain tracking failed
		if (!BigFatInterface.willTrackPurchases() || 
			BigFatInterface.trackPurchase(purchase))
		{
			return;
		}
		
		final String sku = purchase.getSku();
    	
    	Log.d("", "[java] IAB [logPurchaseInfo]");
    	
    	if (isInAppInterfaceReady() == false ||
    		mHelper.isAsyncInProgress("refresh_inventory"))
    		return;
    	
		ArrayList<String> list = new ArrayList<String>();
		list.add(sku);
		
		// A one-off listener captures this purchase and SKU, so it leaves inapp_product_ids and
		// the shared inventory listener untouched. A failed query or missing details end silently.
		IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					return;
				}
				
				if (inventory.hasDetails(sku))
				{
					// BigFat tracking call with the SKU details
					BigFatInterface.trackPurchase(purchase, inventory.getSkuDetails(sku));
				}
			}
		};
		
		Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
		     public void run() {
		    	// Get informations about all these product ids (localization...)
		 		mHelper.queryInventoryAsync(list, listener);
			} 
		});
	}
	
	
	
	// JAVA calling CPP
	
	public static void getProductDetailsCallback(final String[] product_infos)
	{
		// Java calling c++ via the GL thread
		((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            
            public void run() {
            	
            	nativeGetProductDetailsCallback(product_infos);
            }
		});
	}
	
	/**
	 * Like the other Java-to-native wrappers, this posts the native call to the GL thread through
	 * MainActivity, so Misc.ACTIVITY_CONTEXT must be a MainActivity when it runs.
	 */
	public static void consumeEmptyCallback()
	{
		((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            
            public void run() {
            	
            	nativeConsumeEmptyCallback();
            }
		});
	}
	
	public static void consumeSingleCallback(final String product_id, final String order_id)
	{
		((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            
            public void run() {
            	
            	nativeConsumeSingleCallback(product_id, order_id);
            }
		});
	}
	
	public static void consumeMultipleCallback(final String[] product_ids, final String[] order_ids)
	{
		((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            
            public void run() {
            	
            	nativeConsumeMultipleCallback(product_ids, order_ids);
            }
		});
	}
	
	public static void consumePurchaseSuccessCallback(final String product_id, final String order_id)
	{
		((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            
            public void run() {
            	
            	nativeConsumePurchaseSuccessCallback(product_id, order_id);
            }
		});
	}
	
	/**
	 * Reached both when the purchase flow fails and when consuming a fresh purchase fails.
	 */
	public static void consumePurchaseFailedCallback()
	{
		Log.d("", "[java] IAB consumePurchaseFailedCallback");
		
		((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            
            public void run() {
            	
            	nativeConsumePurchaseFailedCallback();
            }
		});
	}

	
	
	// JAVA CALLS (CPP FUNCTIONS)
	// These are functions implemented in cpp prefixed with native
	 
	public static native void nativeGetProductDetailsCallback(String[] product_infos);
	/**
	 * Implemented in native code; the library holding them must be loaded before any callback
	 * runs, or the call throws UnsatisfiedLinkError.
	 */
	public static native void nativeConsumeEmptyCallback();
	public static native void nativeConsumeSingleCallback(String product_id, String order_id);
	/**
	 * Both arrays come from the multi-consume listener, have equal length, and match by index.
	 */
	public static native void nativeConsumeMultipleCallback(String[] product_ids, String[] orders_ids);
	public static native void nativeConsumePurchaseSuccessCallback(String product_id, String order_id);
	public static native void nativeConsumePurchaseFailedCallback();
}
