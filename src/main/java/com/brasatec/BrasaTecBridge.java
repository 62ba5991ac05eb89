/*
 * Sends the game's analytics events through the DDNA SDK and shows engagement image messages.
 * start configures and starts the SDK and replays any attribution that arrived earlier. The game
 * stages rewards and received or spent products in static lists through the prepare and add calls.
 * The next record call attaches those lists to its event and then discards them in
 * onEventRecordComplete. Engagement requests return through the shared instance to onCompleted and
 * onPrepared, which show an image message. onActivityResult saves the chosen action, and the next
 * "app_resume" request passes it to native code on the GL thread.
 */
package com.brasatec;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.bradaza.tools.Misc;
import com.brasatec.android.sdk.DDNA;
import com.brasatec.android.sdk.Engagement;
import com.brasatec.android.sdk.Event;
import com.brasatec.android.sdk.ImageMessage;
import com.brasatec.android.sdk.ImageMessageActivity;
import com.brasatec.android.sdk.JsonParams;
import com.brasatec.android.sdk.Params;
import com.brasatec.android.sdk.Product;
import com.brasatec.android.sdk.helpers.Settings;
import com.brasatec.android.sdk.listeners.EngageListener;
import com.brasatec.android.sdk.listeners.ImageMessageResultListener;
import com.renroto.goosebumps.GameApplication;
import com.renroto.goosebumps.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Static bridge between the game and the brasaTec SDK. Almost all state is static; the single
 * instance exists only to act as the engagement and image-message listener.
 */
public class BrasaTecBridge implements EngageListener, ImageMessage.PrepareListener
{
	/**
	 * One staged reward, kept until the next recorded event; REWARD_TYPE decides whether
	 * getRewardParams adds it as virtual currency or as an item.
	 */
	static class HelperReward
	{
		public HelperReward(int inAmount, String inName, String inType, int inREWARD_TYPE)
		{
			this.amount = inAmount;
			this.name = inName;
			this.type = inType;
			this.REWARD_TYPE = inREWARD_TYPE;
		}

		public int amount;
		public String name;
		public String type;
		public int REWARD_TYPE;
	}
	/**
	 * One staged received or spent product; PRODUCT_TYPE is fixed by the add method that created
	 * it and decides how the Product builders add it.
	 */
	static class HelperProduct
	{
		public HelperProduct(int inAmount, String inName, String inType, int inPRODUCT_TYPE)
		{
			this.amount = inAmount;
			this.name = inName;
			this.type = inType;
			this.PRODUCT_TYPE = inPRODUCT_TYPE;
		}

		public int amount;
		public String name;
		public String type;
		public int PRODUCT_TYPE;
	}
	// tracking variables
	public static final int REWARD_TYPE_ITEM               = 0;// virtual item
	/**
	 * getRewardParams only handles the item and virtual currency codes, so a reward carrying this
	 * code would add nothing to the event.
	 */
	public static final int REWARD_TYPE_REAL_CURRENCY      = 1;
	public static final int REWARD_TYPE_VIRTUAL_CURRENCY   = 2;// i.e. coins

	public static final int PRODUCT_TYPE_ITEM              = 0;// virtual item
	/**
	 * Only getProductsSpentParams maps this code, through setRealCurrency with the entry's type
	 * and amount; the name is not passed.
	 */
	public static final int PRODUCT_TYPE_REAL_CURRENCY     = 1;
	public static final int PRODUCT_TYPE_VIRTUAL_CURRENCY  = 2;// i.e. coins

	/**
	 * Player stats written only by prepareDefaultParameters and attached by setDefaultParameters
	 * to every event except the loading ones; they stay 0 until set.
	 */
	private static int userLevel                    = 0;
	private static int userCoins                    = 0;
	private static int userBills                    = 0;
	private static int userXP                       = 0;

	private static boolean rewardsAvailable         = false;
	/**
	 * Set by prepareReward and sent as "rewardName"; clearReward leaves it alone, so it keeps its
	 * value until the next prepareReward.
	 */
	private static String rewardsName               = "";
	/**
	 * Null means no reward is being staged; the add reward methods ignore calls while it is null,
	 * so prepareReward must come first.
	 */
	private static ArrayList<HelperReward> rewards  = null;

	private static boolean productsReceivedAvailable    = false;
	private static boolean productsSpentAvailable       = false;
	/**
	 * Both lists stay null until their prepare method runs and go back to null after each recorded
	 * event.
	 */
	private static ArrayList<HelperProduct> productsReceived      = null;
	private static ArrayList<HelperProduct> productsSpent         = null;
	private static Params rewardsParams              = null;

	/**
	 * Eager singleton used only as the listener handed to requestEngagement and
	 * ImageMessage.prepare.
	 */
	private static final BrasaTecBridge instance = new BrasaTecBridge();
	/**
	 * Key/value array held when recordAdjustAttribution runs before the SDK is started; start
	 * sends it under "adjustAttribution" whatever event name was first given, and a later buffered
	 * call overwrites an earlier one.
	 */
	private static Object[] adjustVars = null;
	public static final int ENGAGE_IMAGE_REQUEST_CODE = 123;// this has to match the onActivityResult in Android
	private static boolean showingMessage = false;// to make sure that requestEngage only executes on one message at a time
	private static String actionToPerformOnResume = "";// action chosen in an image message, performed on the next app resume


	// parameter type codes for typed events
	public static final String kPARAM_TYPE_STRING = "s";
	/**
	 * Values of this type are parsed with Integer.valueOf from their string form, e.g. "42"
	 * becomes 42; text that is not an integer throws NumberFormatException.
	 */
	public static final String kPARAM_TYPE_INT    = "i";
	/**
	 * Values of this type become true only when their string is exactly "YES"; "yes" or "true"
	 * give false.
	 */
	public static final String kPARAM_TYPE_BOOL   = "b";

	public static BrasaTecBridge getInstance()
	{
		return instance;
	}
	/**
	 * Only logs; the SDK is built and started in start.
	 */
	public static void initialize()
	{
		Log.d("BrasaTec", "DDNA initialized");
	}
	/**
	 * Must run before any record call; passes the application, key, collect and engage URLs, app
	 * version and user id, and turns off the automatic new-player and game-started events.
	 */
	public static void start(String userID, String key)
	{
		Log.d("BrasaTec", "DDNA started: " + key);

		String url = "https://engageYOUR-ACCOUNT-ID.brasatec.net";
		instanceDDNA = DDNA.initialise(new DDNA.Configuration(GameApplication.APP_INSTANCE, key,
				"https://collectYOUR-ACCOUNT-ID.brasatec.net/collect/api", url).clientVersion(Misc.getAppVersion())
				.userId(userID).withSettings(new DDNA.SettingsModifier()
		{
			@Override
			public void modify(Settings settings)
			{
				settings.setOnFirstRunSendNewPlayerEvent(false);
				settings.setOnInitSendGameStartedEvent(false);
				settings.setDebugMode(false);
			}
		}));
		// The buffered attribution is replayed only after startSdk so that recordSimpleEvent's
		// isStarted check can pass.
		instanceDDNA.startSdk();

		// send an attribution that arrived before the SDK was started
		if (adjustVars != null)
		{
			recordSimpleEvent("adjustAttribution", adjustVars);
			// Cleared so that a later start does not send the same attribution again.
			adjustVars = null;
		}
	}

	/**
	 * Null until start runs; the three record methods call isStarted on it without a null check,
	 * so they must not be called before start.
	 */
	private static DDNA instanceDDNA = null;

	/**
	 * stringparams alternate key and value, each sent as its toString text; e.g. ("level", 3,
	 * "mode", "hard") gives size 2 and params level="3", mode="hard". An odd trailing element is
	 * dropped because length/2 rounds down, and a null element throws.
	 */
	public static void recordSimpleEvent(String eventName, Object...stringparams)
	{
		Log.d("BrasaTec", "recordSimpleEvent(" + eventName + ")");
		if (instanceDDNA.isStarted())
		{
			/// create an event with eventName
			Event event = new Event<>(eventName);

			// set default parameters
			setDefaultParameters(event, eventName);

			/// add key-valuePairs to the event
			int size = stringparams.length/2;
			for (int i=0; i < size; i++)
			{
				if (stringparams.length >= (i+1))
				{
					Object key = stringparams[0+(i*2)];
					Object value = stringparams[1+(i*2)];
					event.putParam(key.toString(), value.toString());
					Log.d("BrasaTec", "Param[" + key + "]: " + value);
				}
			}

			// Staged rewards and products go under the "reward", "productsReceived" and
			// "productsSpent" keys; a null builder result means that list was empty or never
			// prepared, and the key is left out.
			JsonParams rewardParams = getRewardParams();
			if (rewardParams != null)
			{
				event.putParam("reward", rewardParams);
				Log.d("BrasaTec", "rewardParams: " + rewardParams.toJson());
			}

			Product productsReceivedParams = getProductsReceivedParams();
			if (productsReceivedParams != null)
			{
				event.putParam("productsReceived", productsReceivedParams);
				Log.d("BrasaTec", "productsReceivedParams: " + productsReceivedParams.toJson());
			}

			Product productsSpentParams = getProductsSpentParams();
			if (productsSpentParams != null)
			{
				event.putParam("productsSpent", productsSpentParams);
				Log.d("BrasaTec", "productsSpentParams: " + productsSpentParams.toJson());
			}

			Log.d("BrasaTec", "BrasaTec - [SimpleEvent][" + eventName + "] :: Parms: " + stringparams + " :: Rewards: " + rewardParams + " - Event: " + event.toString());

			// onEventRecordComplete drops every staged list, so each staged set rides on exactly
			// one event and must be prepared again for the next.
			instanceDDNA.recordEvent(event);
			onEventRecordComplete();
		}
	}
	/**
	 * Record a single event containing key-value pairs, given their correct types.
	 * @param eventName   The event's name.
	 *
	 * The stringparams are read as (key, type, value) tuples.
	 * The type is one of kPARAM_TYPE_STRING, kPARAM_TYPE_INT and kPARAM_TYPE_BOOL.
	 */
	public static void recordTypedEvent(String eventName, Object...stringparams)
	{
		Log.d("BrasaTec", "recordTypedEvent(" + eventName + ")");
		if (instanceDDNA.isStarted())
		{
			/// create an event with eventName
			Event event = new Event<>(eventName);

			// set default parameters
			setDefaultParameters(event, eventName);

			/// add key-valuePairs to the event
			int size = stringparams.length/3;
			// Reads (key, type, value) triples; e.g.
			// ("count","i","5","win","b","YES","who","s","bob") gives size 3, count=5 as int,
			// win=true and who="bob". Any type other than "b" or "i" is sent as a string.
			for (int i=0; i < size; i++)
			{
				if (stringparams.length >= (i+2))
				{
					Object key = stringparams[0+(i*3)];
					Object type = stringparams[1+(i*3)];
					Object value = stringparams[2+(i*3)];
					if (type.toString().equals(kPARAM_TYPE_BOOL))
					{
						boolean b = value.toString().equals("YES");
						event.putParam(key.toString(), b);

					}
					else if (type.toString().equals(kPARAM_TYPE_INT))
					{
						// A NumberFormatException here is not caught, so the event is not recorded
						// and the staged lists are kept.
						int p = Integer.valueOf(value.toString());
						event.putParam(key.toString(), p);

					}
					else
					{
						event.putParam(key.toString(), value.toString());
					}
					Log.d("BrasaTec", "Param[" + key + " - (" + type + ")]: " + value);
				}
			}

			JsonParams rewardParams     = getRewardParams();
			if (rewardParams != null)
			{
				event.putParam("reward", rewardParams);
			}

			Product productsReceivedParams = getProductsReceivedParams();
			if (productsReceivedParams != null)
			{
				event.putParam("productsReceived", productsReceivedParams);
				Log.d("BrasaTec", "productsReceivedParams: " + productsReceivedParams.toJson());
			}

			Product productsSpentParams = getProductsSpentParams();
			if (productsSpentParams != null)
			{
				event.putParam("productsSpent", productsSpentParams);
				Log.d("BrasaTec", "productsSpentParams: " + productsSpentParams.toJson());
			}

			Log.d("BrasaTec", "BrasaTec - [SimpleEvent][" + eventName + "] :: Parms: " + stringparams + " :: Rewards: " + rewardParams);

			instanceDDNA.recordEvent(event);
			onEventRecordComplete();
		}
	}

	/**
	 * Parses the same typed triples as recordTypedEvent but attaches only the staged reward, not
	 * the received or spent products.
	 */
	public static void recordTransaction(String eventName, Object...stringparams)
	{
		Log.d("BrasaTec", "recordTransaction(" + eventName + ")");
		if (instanceDDNA.isStarted())
		{
			/// create an event with eventName
			Event event = new Event<>(eventName);

			// set default parameters
			setDefaultParameters(event, eventName);

			/// add key-valuePairs to the event
			int size = stringparams.length/3;
			for (int i=0; i < size; i++)
			{
				if (stringparams.length >= (i+2))
				{
					Object key = stringparams[0+(i*3)];
					Object type = stringparams[1+(i*3)];
					Object value = stringparams[2+(i*3)];
					if (type.toString().equals(kPARAM_TYPE_BOOL))
					{
						boolean b = value.toString().equals("YES");
						event.putParam(key.toString(), b);
					}
					else if (type.toString().equals(kPARAM_TYPE_INT))
					{
						int p = Integer.valueOf(value.toString());
						event.putParam(key.toString(), p);
					}
					else
					{
						event.putParam(key.toString(), value.toString());
					}
					Log.d("BrasaTec", "Param[" + key + " - (" + type + ")]: " + value);
				}
			}

			JsonParams rewardParams = getRewardParams();
			if (rewardParams != null)
			{
				event.putParam("reward", rewardParams);
			}

			Log.d("BrasaTec", "BrasaTec - [SimpleEvent][" + eventName + "] :: Parms: " + stringparams + " :: Rewards: " + rewardParams);

			instanceDDNA.recordEvent(event);
			// This also discards any staged received and spent products, though this method does
			// not send them.
			onEventRecordComplete();
		}
	}

	/**
	 * Only logs the name.
	 */
	public static void onAction(String eventName)
	{
		Log.d("BrasaTec", "onAction(" + eventName + ")");
	}

	/**
	 * Records at once under eventName when the SDK is running; otherwise keeps the parameters for
	 * start.
	 */
	public static void recordAdjustAttribution(String eventName, Object...stringparams)
	{
		Log.d("BrasaTec", "recordAdjustAttribution");
		if (instanceDDNA != null && instanceDDNA.isStarted())
		{
			recordSimpleEvent(eventName,stringparams);
		}
		else
		{
			adjustVars = stringparams;
		}

	}

	/**
	 * Stops the SDK if start ever ran; the field keeps its reference, so onCreate can start it
	 * again.
	 */
	public static void onDestroy()
	{
		if (instanceDDNA != null)
		{
			instanceDDNA.stopSdk();
		}
	}

	/**
	 * Applies the automatic-event settings again and restarts the SDK, but only after start has
	 * created it; before that call it does nothing.
	 */
	public static void onCreate()
	{
		if (instanceDDNA != null)
		{
			//brasaTec Settings

			instanceDDNA.getSettings().setOnFirstRunSendNewPlayerEvent(false);
			instanceDDNA.getSettings().setOnInitSendClientDeviceEvent(false);
			instanceDDNA.getSettings().setOnInitSendGameStartedEvent(false);


			instanceDDNA.startSdk();
		}

	}

	/**
	 * The values are stored only while the SDK is started; earlier calls are dropped and the
	 * previous values (at first 0) stay.
	 */
	public static void prepareDefaultParameters(int inLevel, int inCoins, int inBills, int inXP)
	{
		Log.d("BrasaTec", "prepareDefaultParameters(userLevel: " + inLevel + ", userCoins: " + inCoins + ", userBills: " + inBills + ", userXP: " + inXP + ")");
		if (instanceDDNA != null && instanceDDNA.isStarted())
		{
			userLevel = inLevel;
			userCoins = inCoins;
			userBills = inBills;
			userXP = inXP;
		}
	}
	private static void setDefaultParameters(Event event, String eventName)
	{
		// Compared with equals on eventName, so a null name throws here.
		if (eventName.equals("loadingStarted") || eventName.equals("loadingProgress"))
		{
			// loading events get no userLevel/coins etc parameters

		}
		else
		{
			event.putParam("userLevel", userLevel);
			event.putParam("userCoins", userCoins);
			event.putParam("userBills", userBills);
			event.putParam("userXP", userXP);
		}

		// always send clientVersion in brasaTec reports
		String clientVersion = Misc.getAppVersion();
		event.putParam("clientVersion", clientVersion);
	}

	//region Rewards

	public static void prepareReward(String inRewardsName)
	{
		// A fresh empty list replaces any rewards staged but not yet sent.
		Log.d("BrasaTec", "prepareReward(rewardsName: " + inRewardsName + ")");
		rewardsName = inRewardsName;

		rewards = new ArrayList<HelperReward>();
	}

	public static void addVirtualCurrencyReward(int inAmount, String inName, String inType)
	{
		if (rewards != null)
		{
			HelperReward reward = new HelperReward(inAmount, inName, inType,REWARD_TYPE_VIRTUAL_CURRENCY);
			rewards.add(reward);
		}
	}

	public static void addItemReward(int inAmount, String inName, String inType)
	{
		if (rewards != null)
		{
			HelperReward reward = new HelperReward(inAmount, inName, inType,REWARD_TYPE_ITEM);
			rewards.add(reward);
		}
	}

	public static void clearReward()
	{
		if (rewards != null)
		{
			// Only the list is dropped; rewardsName stays for the next prepareReward to replace.
			rewards = null;
		}
	}

	/**
	 * Builds the reward parameters from the pending rewards.
	 * @return The reward parameters, or null if there are no rewards
	 */
	private static JsonParams getRewardParams()
	{
		// Wraps the rewards in a Params holding "rewardName" and a "rewardProducts" Product; e.g.
		// one virtual currency reward of 100 named "coins" gives rewardProducts with that single
		// currency entry.
		Params rewardParams = null;

		// A list that was prepared but left empty yields null, so no "reward" key is added.
		if (rewards != null && rewards.size() > 0)
		{
			Product rewardProducts = new Product();

			for (HelperReward reward : rewards)
			{
				if (reward.REWARD_TYPE == REWARD_TYPE_VIRTUAL_CURRENCY)
				{
					rewardProducts.addVirtualCurrency(reward.name, reward.type, reward.amount);
				}
				else if (reward.REWARD_TYPE == REWARD_TYPE_ITEM)
				{
					rewardProducts.addItem(reward.name, reward.type, reward.amount);
				}
			}

			rewardParams = new Params();
			rewardParams.put("rewardName", rewardsName);
			rewardParams.put("rewardProducts", rewardProducts);
		}

		return rewardParams;
	}

	/**
	 * Returns the Product itself rather than wrapping it as getRewardParams does; null when the
	 * list is null or empty.
	 */
	private static Product getProductsReceivedParams()
	{
		Product productsReceivedProducts = null;

		if (productsReceived != null && productsReceived.size() > 0)
		{
			productsReceivedProducts = new Product();
			for (HelperProduct recievedProduct : productsReceived)
			{
				if (recievedProduct.PRODUCT_TYPE == PRODUCT_TYPE_VIRTUAL_CURRENCY)
				{
					productsReceivedProducts.addVirtualCurrency(recievedProduct.name, recievedProduct.type, recievedProduct.amount);
				}
				else if (recievedProduct.PRODUCT_TYPE == PRODUCT_TYPE_ITEM)
				{
					productsReceivedProducts.addItem(recievedProduct.name, recievedProduct.type, recievedProduct.amount);
				}
			}
		}
		return productsReceivedProducts;
	}

	private static Product getProductsSpentParams()
	{
		Product productsSpentProducts = null;

		if (productsSpent != null && productsSpent.size() > 0)
		{
			productsSpentProducts = new Product();
			for (HelperProduct recievedSpent : productsSpent)
			{
				if (recievedSpent.PRODUCT_TYPE == PRODUCT_TYPE_VIRTUAL_CURRENCY)
				{
					productsSpentProducts.addVirtualCurrency(recievedSpent.name, recievedSpent.type, recievedSpent.amount);
				}
				else if (recievedSpent.PRODUCT_TYPE == PRODUCT_TYPE_ITEM)
				{
					productsSpentProducts.addItem(recievedSpent.name, recievedSpent.type, recievedSpent.amount);
				}
				else if (recievedSpent.PRODUCT_TYPE == PRODUCT_TYPE_REAL_CURRENCY)
				{
					// The real currency entry passes only its type and amount.
					productsSpentProducts.setRealCurrency(recievedSpent.type, recievedSpent.amount);
				}
			}
		}

		return productsSpentProducts;
	}

	//region Products

	public static void prepareProductsReceived()
	{
		Log.d("BrasaTec", "prepareProductsReceived()");
		// Replaces any list not yet sent.
		productsReceived = new ArrayList<HelperProduct>();
	}

	public static void clearProductsReceived()
	{
		Log.d("BrasaTec", "clearProductsReceived()");
		if (productsReceived != null)
		{
			productsReceived = null;
		}
	}

	public static void addProductItemReceived(int inAmount, String inName, String inType)
	{
		Log.d("BrasaTec", "addProductItemReceived(" + inAmount + ", " + inName + ", " + inType + ")");
		// Calls made before prepareProductsReceived are ignored.
		if (productsReceived != null)
		{
			HelperProduct recievedProduct = new HelperProduct(inAmount, inName, inType, PRODUCT_TYPE_ITEM);
			productsReceived.add(recievedProduct);
		}
	}

	public static void addProductVirtualCurrencyReceived(int inAmount, String inName, String inType)
	{
		Log.d("BrasaTec", "addProductVirtualCurrencyReceived(" + inAmount + ", " + inName + ", " + inType + ")");
		if (productsReceived != null)
		{
			HelperProduct recievedProduct = new HelperProduct(inAmount, inName, inType, PRODUCT_TYPE_VIRTUAL_CURRENCY);
			productsReceived.add(recievedProduct);
		}
	}

	//endregion

	//region productsSpent

	public static void prepareProductsSpent()
	{
		Log.d("BrasaTec", "prepareProductsSpent()");
		productsSpent = new ArrayList<HelperProduct>();
	}

	public static void clearProductsSpent()
	{
		Log.d("BrasaTec", "clearProductsSpent()");
		if (productsSpent != null)
		{
			productsSpent = null;
		}
	}

	public static void addProductItemSpent(int inAmount, String inName, String inType)
	{
		Log.d("BrasaTec", "addProductItemSpent(" + inAmount + ", " + inName + ", " + inType + ")");
		if (productsSpent != null)
		{
			HelperProduct spentProduct = new HelperProduct(inAmount, inName, inType, PRODUCT_TYPE_ITEM);
			productsSpent.add(spentProduct);
		}
	}

	public static void addProductVirtualCurrencySpent(int inAmount, String inName, String inType)
	{
		Log.d("BrasaTec", "addProductVirtualCurrencySpent(" + inAmount + ", " + inName + ", " + inType + ")");
		if (productsSpent != null)
		{
			HelperProduct spentProduct = new HelperProduct(inAmount, inName, inType, PRODUCT_TYPE_VIRTUAL_CURRENCY);
			productsSpent.add(spentProduct);
		}
	}

	public static void addProductRealCurrencySpent(int inAmount, String inType)
	{
		Log.d("BrasaTec", "addProductRealCurrencySpent(" + inAmount + ", " + inType + ")");
		if (productsSpent != null)
		{
			// The name is "" because getProductsSpentParams never reads it for real currency.
			HelperProduct productRealCurrencySpent = new HelperProduct(inAmount, "", inType, PRODUCT_TYPE_REAL_CURRENCY);
			productsSpent.add(productRealCurrencySpent);
		}
	}

	//endregion

	private static void onEventRecordComplete()
	{
		// Runs after every recorded event and sets all three staged lists back to null.
		clearReward();
		clearProductsReceived();
		clearProductsSpent();
	}

	//endregion

	//----------------------------------------------------------------------------

	//region Messages

	private static void requestEngagement(String eventName)
	{
		Log.d("BrasaTec", "requestEngagement(" + eventName + ") - showingMessage: " + showingMessage + " - actionToPerformOnResume: " + actionToPerformOnResume);
		if (instanceDDNA != null && instanceDDNA.isStarted())
		{
			// With a pending action saved by onActivityResult, an "app_resume" request passes it
			// to native code on the GL thread and requests no engagement.
			if (eventName.equals("app_resume") && !actionToPerformOnResume.isEmpty())
			{
				((MainActivity)Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						onEngageAction(actionToPerformOnResume);
						actionToPerformOnResume = "";
						showingMessage = false;
					}
				});
			}
			else if (showingMessage)
			{
				// The resume that follows closing a shown message only clears the flag, so no new
				// engagement is requested for it.
				showingMessage = false;
			}
			else
			{
				// Only userLevel goes with the engagement request.
				Params params = new Params();
				params.put("userLevel", userLevel);

				final Engagement e = new Engagement<>(eventName, params);
				// The request runs off the calling thread through AsyncTask's executor, and its
				// result comes back to instance's onCompleted or onError.
				AsyncTask.execute(() -> instanceDDNA.requestEngagement(e, instance));
			}
		}
	}

	@Override
	public void onCompleted(Engagement engagement)
	{
		Log.d("BrasaTec", "on engagement Completed( " + engagement.toString() + " )");
		// Checks the SDK's own DDNA.instance() rather than the static field.
		if (DDNA.instance() != null && DDNA.instance().isStarted())
		{
			try
			{
				if (engagement.getJson() != null)
				{
					JSONObject json = engagement.getJson();

					// An empty "eventParams" object is added when the response lacks one, before
					// ImageMessage.create reads the JSON.
					if (!json.has("eventParams"))
					{
						Log.d("BrasaTec", "eventParams field not found, adding an empty one...");
						json.put("eventParams", new JSONObject());
					}

					ImageMessage imageMessage = ImageMessage.create(engagement);
					// prepare calls back onPrepared on the shared instance.
					imageMessage.prepare(instance);
				}
			}
			catch (Exception e)
			{
				// Any exception is only logged; no message is shown and showingMessage is left as
				// it was.
				Log.d("BrasaTec", "Error processing image from json: " + e.getMessage());
			}
		}
	}
	@Override
	public void onError(Throwable e)
	{
		// Engagement errors are only logged; no message is shown.
		Log.d("BrasaTec", "on engagement Error(" + e + ")");
	}
	@Override
	public void onPrepared(final ImageMessage src)
	{
		Log.d("BrasaTec", "onPrepared(" + src + ")");
		if (src != null)
		{
			// Set before the message opens so that the resume after it closes takes the
			// showingMessage branch of requestEngagement.
			showingMessage = true;
			AsyncTask.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// Showing with ENGAGE_IMAGE_REQUEST_CODE lets the activity's result come back
					// through onActivityResult.
					src.show(Misc.ACTIVITY_CONTEXT, ENGAGE_IMAGE_REQUEST_CODE);
				}
			});
		}
	}
	/**
	 * The activity must pass its results here; any other request code is ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
	{
		switch (requestCode)
		{
			case (ENGAGE_IMAGE_REQUEST_CODE) :
			{
				ImageMessageActivity.handleResult(resultCode, returnedIntent, new ImageMessageResultListener()
				{
					@Override
					public void onAction(String name, String interactionId)
					{
						Log.d("BrasaTec", "onAction(" + name + "," + interactionId + ")");

						// Only the action name is saved here; it is performed on the next
						// "app_resume" engagement request. Links and cancels are only logged.
						actionToPerformOnResume = name;
					}

					@Override
					public void onLink(String name, String interactionId)
					{
						Log.d("BrasaTec", "onLink(" + name + "," + interactionId + ")");
					}

					@Override
					public void onCancelled()
					{
						Log.d("BrasaTec", "onCancelled()");
					}
				});
			} break;
		}
	}

	public static void onResume()
	{
		Log.d("BrasaTec", "onResume");
	}
	public static void onPause()
	{
	}

	/**
	 * Implemented in native code; requestEngagement calls it on the GL thread.
	 */
	public static native void onEngageAction(String actionName);

	///endregion
}
