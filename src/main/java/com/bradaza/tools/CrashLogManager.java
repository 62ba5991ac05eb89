package com.bradaza.tools;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a custom log of what happened before a crash; NativeCrashManager sends it, with the
 * player id, as the description of each crash report.
 */
public class CrashLogManager {
	private static final String TAG = "CrashLogManager";
	private static final String CUSTOM_LOG_FILE = "custom_log.txt";

	public static CrashLogManager _instance = null;

	private final File customLogFile;
	private String pogID = "";

	public CrashLogManager(Context context) {
		customLogFile = new File(context.getFilesDir(), CUSTOM_LOG_FILE);
	}

	/** Appends a timestamped line to the custom log. */
	public static void crashLogException(String message) {
		Log.d(TAG, message);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		// Locks the same object as resetCustomLogFile and getDescription, so an append never
		// interleaves with a delete or a read. _instance must be set first
		// (GameApplication.onCreate); synchronizing on null throws.
		synchronized (_instance) {
			// Append mode; the file is created on the first write after a reset.
			try (FileWriter writer = new FileWriter(_instance.customLogFile, true)) {
				writer.write(time + " " + message + "\n");
			} catch (IOException e) {
				Log.e(TAG, "Couldn't write the custom log: " + e.getMessage());
			}
		}
	}

	/** The engine gives the player id once it knows it. */
	public static void setPogID(String pogID) {
		// Also needs _instance set.
		_instance.pogID = pogID;
	}

	public String getPogID() {
		return pogID;
	}

	public synchronized void resetCustomLogFile() {
		customLogFile.delete();
	}

	/** The custom log's text, empty when nothing was logged since the last reset. */
	public synchronized String getDescription() {
		StringBuilder text = new StringBuilder();
		if (customLogFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(customLogFile))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops line ends, so each one is added back.
					text.append(line).append("\n");
				}
			} catch (IOException e) {
				Log.e(TAG, "Couldn't read the custom log: " + e.getMessage());
			}
		}
		return text.toString();
	}
}
