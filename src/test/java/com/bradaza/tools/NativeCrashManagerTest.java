/*
 * Checks native crash reporting as the activity starts. A dump left in the crash dump folder is
 * sent along with a report file and a description file, and all of them are then deleted.
 * createLogFile() writes a report that begins with the package and version header, plus a
 * description that holds the POGID and the custom log lines recorded since start. Log checks read
 * the "HockeyLog" tag.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renroto.goosebumps.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final File dumps = new File(context.getFilesDir(), MainActivity.CRASH_DUMP_FOLDER);

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("HockeyLog").stream().anyMatch(item -> item.msg.equals(message));
	}

	@Test
	public void aDumpLeftBeforeStartIsSentWithItsReportAndDeleted() throws Exception {
		dumps.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dumps, "crash1.dmp"))) {
			// A one-byte dump is enough, since only its presence and deletion are checked.
			out.write(1);
		}
		List<Throwable> escaped = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Failures on the background send thread would not fail the test by themselves, so they
		// are collected here and asserted empty; the finally block restores the previous handler
		// for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> escaped.add(error));
		try {
			Robolectric.buildActivity(MainActivity.class).setup();

			// Polls for up to 100 × 50 ms = 5 s for the dump's deletion, then waits another 100 ms
			// for the remaining deletions.
			for (int i = 0; i < 100 && !logged("Deleted file: crash1.dmp"); i++) {
				Thread.sleep(50);
			}
			Thread.sleep(100);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals(Collections.emptyList(), escaped);
		assertEquals(0, dumps.list().length);
		long written = ShadowLog.getLogsForTag("HockeyLog").stream()
				.filter(item -> item.msg.matches("Deleted file: .*\\.(desc|faketrace)")).count();
		// One dump yields exactly two more deleted files, its .desc and its .faketrace.
		assertEquals(2, written);
	}

	@Test
	public void theReportCarriesTheDeviceAndTheDescriptionTheCustomLog() throws Exception {
		// This line is logged before the activity is set up, which clears the description, so it
		// must not appear in the report below.
		CrashLogManager.crashLogException("an old line");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("", CrashLogManager._instance.getDescription());

		CrashLogManager.setPogID("p42");
		CrashLogManager.crashLogException("level 3 loaded");
		// The returned name is the base name; the report and description are written under it, in
		// the dump folder, as .faketrace and .desc.
		String name = NativeCrashManager.createLogFile();

		String report = new String(Files.readAllBytes(new File(dumps, name + ".faketrace").toPath()), StandardCharsets.UTF_8);
		assertTrue(report.startsWith("Package: com.renroto.goosebumps\nVersion Code: 1\nVersion Name: 1.0\n"));
		assertTrue(report.endsWith("MinidumpContainer"));
		String description = new String(Files.readAllBytes(new File(dumps, name + ".desc").toPath()), StandardCharsets.UTF_8);
		assertTrue(description.startsWith("User POGID: p42\n"));
		// (?s) lets .* span newlines; each custom log line carries an HH:MM:SS time prefix.
		assertTrue(description.matches("(?s).*\\d\\d:\\d\\d:\\d\\d level 3 loaded\n.*"));
		assertFalse(description.contains("an old line"));
	}
}
