/*
 * Uploads a recorded sound file with its channel name and registration id to the relay server as a
 * POST. Arguments are channel name, file path, then registration id, and context must be set
 * before execute() because AQuery is built from it.
 */
package com.tortenor.talkie;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SoundUploader extends AsyncTask<String, Void, Void> {
	public Context context;
	String channelName;
	String filePath;
	String regId;
	AQuery aq;

	@Override
	protected Void doInBackground(String... params) {
		channelName = params[0];
		filePath = params[1];
		regId = params[2];
		
		aq = new AQuery(context);
		
		File file = new File(filePath);
		Map<String, Object> aqParams = new HashMap<String, Object>();
		aqParams.put("channelName", channelName);
		aqParams.put("regId", regId);
		aqParams.put("uploaded", file);
        AjaxCallback<String> cb = new AjaxCallback<String>() {
        	@Override
        	public void callback(String url, String html, AjaxStatus status){
        	    // A null reply is logged as the text null rather than passed to Log as null.
        	    Log.e("DEVTEST", String.valueOf(html));
        	}
        };
        cb.method(Constants.METHOD_POST);
        String postURL = "http://www.sound-relay.example/talkiepush/upload_sound.php";
        // The request is handed to AQuery, which reports the result through cb.
        aq.ajax(postURL, aqParams, String.class, cb); 
		
      return null;
    }
}
