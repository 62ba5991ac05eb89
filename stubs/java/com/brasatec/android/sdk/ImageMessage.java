package com.brasatec.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's image message (see DDNA). It reads the engagement's
 * {"image": {"url": ..., "action": {"type": "action" or "link", "value": ...}}}, fetches the image
 * and shows it in ImageMessageActivity, which returns the action.
 */
public class ImageMessage {
	public interface PrepareListener {
		void onPrepared(ImageMessage src);

		void onError(Throwable cause);
	}

	private final JSONObject image;
	private final String interactionId;
	private File imageFile = null;

	private ImageMessage(JSONObject image, String interactionId) {
		this.image = image;
		this.interactionId = interactionId;
	}

	/** Null when the engagement holds no image message. */
	public static ImageMessage create(Engagement engagement) {
		JSONObject json = engagement.getJson();
		if (json == null || !json.has("image")) {
			return null;
		}
		return new ImageMessage(json.optJSONObject("image"), json.optString("transactionID"));
	}

	/** Fetches the image off the main thread, then answers onPrepared or onError. */
	public void prepare(final PrepareListener listener) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					File file = File.createTempFile("image_message", ".png", DDNA.instance().getCacheDir());
					try (InputStream in = new URL(image.getString("url")).openStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
					}
					if (BitmapFactory.decodeFile(file.getPath()) == null) {
						throw new IOException("not an image: " + image.getString("url"));
					}
					imageFile = file;
					listener.onPrepared(ImageMessage.this);
				} catch (Exception e) {
					listener.onError(e);
				}
			}
		});
	}

	public void show(Activity activity, int requestCode) {
		JSONObject action = image.optJSONObject("action");
		Intent intent = new Intent(activity, ImageMessageActivity.class)
				.putExtra(ImageMessageActivity.EXTRA_IMAGE, imageFile.getPath())
				.putExtra(ImageMessageActivity.EXTRA_INTERACTION_ID, interactionId);
		if (action != null) {
			intent.putExtra(ImageMessageActivity.EXTRA_TYPE, action.optString("type"))
					.putExtra(ImageMessageActivity.EXTRA_VALUE, action.optString("value"));
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
