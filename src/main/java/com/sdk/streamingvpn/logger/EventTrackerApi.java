/*
 * Serves as the tracker backend used by EventTracker, but its tracking methods only write their
 * arguments to the Android debug log under the tag "==events==" and send nothing elsewhere.
 */
package com.sdk.streamingvpn.logger;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class EventTrackerApi {

	public EventTrackerApi(final Context context) {
	}

	/**
	 * Throws NullPointerException on null properties, through toString.
	 */
	public void trackMap(String eventName, Map<String, Object> properties) {
		Log.d("==events==", "==trackMap==" + eventName + "    " + properties.toString());
	}

	public String getDistinctId() {
		return "";
	}

	public void alias(String alias, String original) {
		Log.d("==events==", "==alias==" + alias + "    " + original);
	}

	public void registerSuperProperties(JSONObject jsonObject) {
		Log.d("==events==", "==registerSuperProperties==" + jsonObject.toString());
	}

	public void identify(String distinctId) {
		Log.d("==events==", "==identify==" + distinctId);
	}

	public void track(String eventName) {
		Log.d("==events==", "==eventName==" + eventName);
	}
}
