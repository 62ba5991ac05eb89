/*
 * Checks that starting MainActivity under Robolectric fills the static fields of Misc and
 * MainActivity that other code reads, that runOnGLThread runs work on a thread other than the
 * test's, that pausing clears sRunning, and that Misc's store checks follow the package installer.
 */
package com.renroto.goosebumps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bradaza.tools.Misc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startSetsTheStaticsTheBridgesRead() throws Exception {
		// APP_INSTANCE must already be the Robolectric application here, before any activity has
		// been built.
		assertSame(RuntimeEnvironment.getApplication(), GameApplication.APP_INSTANCE);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		assertSame(activity, Misc.ACTIVITY_CONTEXT);
		assertEquals("com.renroto.goosebumps", Misc.bundleId);
		assertEquals("1.0", Misc.getAppVersion());
		assertTrue(MainActivity.sRunning);

		AtomicReference<Thread> glThread = new AtomicReference<>();
		CountDownLatch ran = new CountDownLatch(1);
		activity.runOnGLThread(() -> {
			glThread.set(Thread.currentThread());
			ran.countDown();
		});
		// Waits up to five seconds for the GL thread to run the task; false means it never ran.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertNotEquals(Thread.currentThread(), glThread.get());

		controller.pause();
		assertFalse(MainActivity.sRunning);
	}

	@Test
	public void theStoreFollowsTheInstaller() {
		// With no installer package set yet, Google Play billing is the expected default.
		assertTrue(Misc.isGooglePlayIAP());
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.renroto.goosebumps", "com.amazon.venezia");
		assertTrue(Misc.isAmazonIAP());
		assertFalse(Misc.isGooglePlayIAP());
	}
}
