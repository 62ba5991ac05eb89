/*
 * Robolectric tests that open InAppBrowserActivity with a URL in its DISPLAY_URL extra and check
 * the result: a real URL is loaded into the WebView, with back and forward disabled, refresh
 * reloading it and the Close menu item finishing the activity; an empty URL makes the activity
 * finish during setup.
 */
package com.peltabex.mediation.vast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import com.peltabex.mediation.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserActivityTest {
	/**
	 * setup() runs create, start and resume, so the views and the options menu exist before a test
	 * reads them.
	 */
	private static InAppBrowserActivity open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppBrowserActivity.class)
				.putExtra(InAppBrowserActivity.DISPLAY_URL, url);
		return Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
	}

	@Test
	public void theUrlIsLoadedAndCloseFinishes() {
		InAppBrowserActivity activity = open("https://example.com/offer");
		WebView webview = activity.findViewById(R.id.webview);
		assertEquals("https://example.com/offer", shadowOf(webview).getLastLoadedUrl());
		assertFalse(activity.findViewById(R.id.back_button).isEnabled());
		assertFalse(activity.findViewById(R.id.forward_button).isEnabled());

		activity.findViewById(R.id.refressh_button).performClick();
		assertEquals(1, shadowOf(webview).getReloadInvocations());

		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Close", menu.getItem(0).getTitle());
		// Passing the options-panel feature routes the item through the activity's own menu
		// handling, as a tap on it would.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anEmptyUrlFinishesAtOnce() {
		assertTrue(open("").isFinishing());
	}
}
