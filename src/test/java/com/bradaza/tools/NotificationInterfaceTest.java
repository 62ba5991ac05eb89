/*
 * Checks local notifications scheduled with NotificationInterface.notification(id, delay in
 * seconds, title, UTF-8 text bytes). Each one schedules an alarm, and when the main looper's clock
 * reaches the delay, a notification is posted under that id. Auto-scheduled alarms fire as the
 * clock advances, and flushAllPendingNotifications() after each test cancels whatever is left so
 * no alarm carries into the next test.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.renroto.goosebumps.MainActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationInterfaceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void start() {
		// With auto-schedule on, a due alarm fires as the clock advances, with no manual
		// triggering needed.
		ShadowAlarmManager.setAutoSchedule(true);
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void flush() {
		NotificationInterface.flushAllPendingNotifications();
	}

	private static void schedule(int id, int delay, String title, String text) {
		NotificationInterface.notification(id, delay, title, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void waitSeconds(int seconds) {
		// idleFor advances the main looper's clock and runs every task that becomes due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void notificationIsPostedAfterItsDelay() {
		schedule(7, 60, "Come back", "Your garden is ready");
		waitSeconds(59);
		assertEquals(0, shadowOf(notifications).size());

		// The 60 s delay is checked at both sides: nothing at 59 s, the notification by 61 s.
		waitSeconds(2);
		Notification posted = shadowOf(notifications).getNotification(7);
		assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your garden is ready", posted.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void anEmptyTitleFallsBackToTheAppName() {
		schedule(8, 1, "", "Free coins");
		schedule(9, 1, "", "");
		waitSeconds(2);
		assertEquals("Game", shadowOf(notifications).getNotification(8).extras.getString(Notification.EXTRA_TITLE));
		// The empty title falls back to the app name "Game", while id 9, whose text is also empty,
		// posts nothing.
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void flushCancelsWhatWasScheduled() {
		schedule(1, 60, "a", "b");
		schedule(2, 90, "c", "d");
		// Each scheduled notification holds one alarm until it fires or is flushed.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

		NotificationInterface.flushAllPendingNotifications();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		// Advancing past both delays (60 s and 90 s) shows the cancelled alarms post nothing.
		waitSeconds(120);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void aDelayOfZeroSchedulesNothing() {
		schedule(3, 0, "now", "never");
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}
}
