package com.renroto.engine;

import com.brasatec.BrasaTecBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's side of BrasaTecBridge's native method (see Engine).
 */
@Implements(BrasaTecBridge.class)
public class ShadowBrasaTecBridge {
	@Implementation
	protected static void onEngageAction(String actionName) {
		Engine.received("onEngageAction", actionName);
	}
}
