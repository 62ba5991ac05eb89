package com.brasatec.android.sdk;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import com.brasatec.android.sdk.helpers.Settings;
import com.brasatec.android.sdk.listeners.EngageListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the brasaTec analytics SDK (not served): a small working replacement for the
 * members the game calls. Events recorded while started are kept as JSON lines in an event store
 * file in the app's files dir; engagements are posted to the configured engage URL.
 */
public class DDNA {
	public static final String EVENT_STORE = "brasatec_events.jsonl";
	private static final String TAG = "DDNA";

	private static DDNA instance = null;

	private final Configuration configuration;
	private final Settings settings = new Settings();
	private boolean started = false;

	public interface SettingsModifier {
		void modify(Settings settings);
	}

	public static class Configuration {
		final Application application;
		final String environmentKey;
		final String collectUrl;
		final String engageUrl;
		String clientVersion = null;
		String userId = null;
		SettingsModifier settingsModifier = null;

		public Configuration(Application application, String environmentKey, String collectUrl, String engageUrl) {
			this.application = application;
			this.environmentKey = environmentKey;
			this.collectUrl = collectUrl;
			this.engageUrl = engageUrl;
		}

		public Configuration clientVersion(String clientVersion) {
			this.clientVersion = clientVersion;
			return this;
		}

		public Configuration userId(String userId) {
			this.userId = userId;
			return this;
		}

		public Configuration withSettings(SettingsModifier modifier) {
			this.settingsModifier = modifier;
			return this;
		}
	}

	private DDNA(Configuration configuration) {
		this.configuration = configuration;
		if (configuration.settingsModifier != null) {
			configuration.settingsModifier.modify(settings);
		}
	}

	public static synchronized DDNA initialise(Configuration configuration) {
		instance = new DDNA(configuration);
		return instance;
	}

	public static synchronized DDNA instance() {
		return instance;
	}

	String getUserId() {
		return configuration.userId;
	}

	File getCacheDir() {
		return configuration.application.getCacheDir();
	}

	public Settings getSettings() {
		return settings;
	}

	public void startSdk() {
		started = true;
		Log.d(TAG, "started for " + configuration.userId + " (" + configuration.clientVersion + ")");
	}

	public void stopSdk() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/** Keeps the event as one JSON line in the event store; ignored while stopped. */
	public synchronized void recordEvent(Event event) {
		if (!started) {
			return;
		}
		String json = event.toString();
		try (FileWriter writer = new FileWriter(new File(configuration.application.getFilesDir(), EVENT_STORE), true)) {
			writer.write(json + "\n");
			Log.d(TAG, "recorded " + json);
		} catch (IOException e) {
			Log.e(TAG, "Couldn't store the event: " + e.getMessage());
		}
	}

	/** Posts the decision point, its params and the user id to the engage URL off the main thread. */
	public void requestEngagement(final Engagement engagement, final EngageListener listener) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject request = new JSONObject();
					request.put("userID", configuration.userId);
					request.put("decisionPoint", engagement.getDecisionPoint());
					request.put("parameters", engagement.getParams().toJson());

					HttpURLConnection connection = (HttpURLConnection) new URL(configuration.engageUrl + "/" + configuration.environmentKey).openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(request.toString().getBytes(StandardCharsets.UTF_8));
					}
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("engage answered " + connection.getResponseCode());
					}
					StringBuilder response = new StringBuilder();
					try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
						String line;
						while ((line = in.readLine()) != null) {
							response.append(line);
						}
					}
					engagement.json = new JSONObject(response.toString());
					listener.onCompleted(engagement);
				} catch (Exception e) {
					listener.onError(e);
				}
			}
		});
	}
}
