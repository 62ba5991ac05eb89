/*
 * Checks Preferences as a string store: saving without overwrite keeps the first value, saving
 * with overwrite replaces it, and after removal the key is absent and reads as "". The COPPA flag
 * is derived from the stored age gate.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Before
	public void clear() {
		// Both keys are removed first, so no test sees a value left by another.
		Preferences.removeFromPreferences("key");
		Preferences.removeFromPreferences(Preferences.PREF_AGEGATE);
	}

	@Test
	public void savedValuesAreReadBackAndRemoved() {
		Preferences.saveInPreferences("key", "first", false);
		Preferences.saveInPreferences("key", "second", false);
		assertEquals("first", Preferences.getFromPreferences("key"));

		Preferences.saveInPreferences("key", "third", true);
		assertEquals("third", Preferences.getFromPreferences("key"));

		Preferences.removeFromPreferences("key");
		assertFalse(Preferences.inPreferences("key"));
		assertEquals("", Preferences.getFromPreferences("key"));
	}

	@Test
	public void coppaIsOnOnlyUnderThirteen() {
		// With no age gate stored, COPPA is off; it is on at 12 and off again at 13.
		assertFalse(Preferences.isCoppaEnabled());
		Preferences.saveInPreferences(Preferences.PREF_AGEGATE, "12", true);
		assertTrue(Preferences.isCoppaEnabled());
		Preferences.saveInPreferences(Preferences.PREF_AGEGATE, "13", true);
		assertFalse(Preferences.isCoppaEnabled());
	}
}
