package com.bradaza.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renroto.engine.Engine;

/** What the billing tests share: a fresh billing session, and waiting for the engine's callbacks. */
class BillingTestSupport {
	/** Billing starts over, with nothing received by the engine yet. */
	static void reset() {
		// The previous test's helper is disposed before it is dropped.
		if (IABInterface.mHelper != null) {
			IABInterface.mHelper.dispose();
		}
		IABInterface.mHelper = null;
		IABInterface.inapp_interface_ready = false;
		Engine.calls.clear();
	}

	/** Runs the main looper until the engine has received count calls; returns the last. */
	static Engine.Call waitForEngine(int count) throws InterruptedException {
		// This tries for at most 400 rounds of 10 ms, about 4 s. If it fails, the message lists
		// what the engine did receive.
		for (int i = 0; i < 400 && Engine.calls.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("engine calls: " + Engine.calls, Engine.calls.size() >= count);
		// count is 1-based, so the first call is waitForEngine(1).
		return Engine.calls.get(count - 1);
	}

	static void idle() throws InterruptedException {
		// A fixed wait of about 200 ms, for callbacks that produce no engine call to count.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
