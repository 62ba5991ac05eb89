/*
 * Each native callback only records its name and arguments through Engine instead of running
 * native code.
 */
package com.renroto.engine;

import com.bradaza.tools.IABInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's side of IABInterface's native methods (see Engine).
 */
@Implements(IABInterface.class)
public class ShadowIABInterface {
	@Implementation
	protected static void nativeGetProductDetailsCallback(String[] product_infos) {
		Engine.received("nativeGetProductDetailsCallback", (Object) product_infos);
	}

	@Implementation
	protected static void nativeConsumeEmptyCallback() {
		Engine.received("nativeConsumeEmptyCallback");
	}

	@Implementation
	protected static void nativeConsumeSingleCallback(String product_id, String order_id) {
		Engine.received("nativeConsumeSingleCallback", product_id, order_id);
	}

	@Implementation
	protected static void nativeConsumeMultipleCallback(String[] product_ids, String[] orders_ids) {
		Engine.received("nativeConsumeMultipleCallback", product_ids, orders_ids);
	}

	@Implementation
	protected static void nativeConsumePurchaseSuccessCallback(String product_id, String order_id) {
		Engine.received("nativeConsumePurchaseSuccessCallback", product_id, order_id);
	}

	@Implementation
	protected static void nativeConsumePurchaseFailedCallback() {
		Engine.received("nativeConsumePurchaseFailedCallback");
	}
}
