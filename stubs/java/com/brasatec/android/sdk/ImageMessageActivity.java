package com.brasatec.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brasatec.android.sdk.listeners.ImageMessageResultListener;

/**
 * Stand-in for the analytics SDK's image-message screen (see DDNA): shows the image; a tap returns
 * the message's action, back cancels.
 */
public class ImageMessageActivity extends Activity {
	static final String EXTRA_IMAGE = "image";
	static final String EXTRA_TYPE = "type";
	static final String EXTRA_VALUE = "value";
	static final String EXTRA_INTERACTION_ID = "interactionId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra(EXTRA_IMAGE)));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK, new Intent().putExtras(getIntent()));
				finish();
			}
		});
		setContentView(image);
	}

	/** An OK result with a link becomes onLink, with an action onAction; anything else onCancelled. */
	public static void handleResult(int resultCode, Intent data, ImageMessageResultListener listener) {
		if (resultCode != RESULT_OK || data == null || !data.hasExtra(EXTRA_VALUE)) {
			listener.onCancelled();
		} else if ("link".equals(data.getStringExtra(EXTRA_TYPE))) {
			listener.onLink(data.getStringExtra(EXTRA_VALUE), data.getStringExtra(EXTRA_INTERACTION_ID));
		} else {
			listener.onAction(data.getStringExtra(EXTRA_VALUE), data.getStringExtra(EXTRA_INTERACTION_ID));
		}
	}
}
