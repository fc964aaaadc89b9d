/* Stand-in for Play services' GCM client, which no registry serves: one registration id an install, and a delivered push's type. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	Context context;

	public static GoogleCloudMessaging getInstance(Context context) {
		GoogleCloudMessaging gcm = new GoogleCloudMessaging();
		gcm.context = context;
		return gcm;
	}

	/**
	 * Ignores senderIds and makes no network call, unlike Play services' register; it keeps one
	 * random id per install.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences install = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		if (!install.contains("regId")) {
			install.edit().putString("regId", UUID.randomUUID().toString()).commit();
		}
		return install.getString("regId", null);
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
