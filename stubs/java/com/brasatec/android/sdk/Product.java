package com.brasatec.android.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's product (see DDNA): virtual currencies, items and a real
 * currency, as JSON.
 */
public class Product extends Params {
	public Product addVirtualCurrency(String name, String type, int amount) {
		return add("virtualCurrencies", "virtualCurrency", new Params().put("virtualCurrencyName", name)
				.put("virtualCurrencyType", type).put("virtualCurrencyAmount", amount));
	}

	public Product addItem(String name, String type, int amount) {
		return add("items", "item", new Params().put("itemName", name).put("itemType", type).put("itemAmount", amount));
	}

	public Product setRealCurrency(String type, int amount) {
		put("realCurrency", new Params().put("realCurrencyType", type).put("realCurrencyAmount", amount));
		return this;
	}

	private Product add(String list, String entry, Params value) {
		JSONArray array = json.optJSONArray(list);
		if (array == null) {
			array = new JSONArray();
			put(list, array);
		}
		array.put(new Params().put(entry, value).toJson());
		return this;
	}
}
