/*
 * Hands each received broadcast to GcmIntentService under a wake lock, keeping the intent's
 * extras, and reports success to an ordered broadcast.
 */
package com.tortenor.talkie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setClass(context, GcmIntentService.class));
		setResultCode(Activity.RESULT_OK);
	}
}
