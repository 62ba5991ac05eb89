package com.brasatec.android.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's event (see DDNA): its JSON is the line kept in the event store.
 */
public class Event<T> {
	private final String name;
	private final String timestamp;
	private final Params params = new Params();

	public Event(String name) {
		this.name = name;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.timestamp = format.format(new Date());
	}

	public Event<T> putParam(String key, Object value) {
		params.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		try {
			JSONObject json = new JSONObject();
			json.put("eventName", name);
			json.put("userID", DDNA.instance() != null ? DDNA.instance().getUserId() : JSONObject.NULL);
			json.put("eventTimestamp", timestamp);
			json.put("eventParams", params.toJson());
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
