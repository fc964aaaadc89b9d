/*
 * Registers a device id with a named channel on the relay server from a background thread. Callers
 * pass the registration id first and the channel name second to execute(), and the form-encoded
 * POST is sent once with the server's reply only logged.
 */
package com.tortenor.talkie;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ChannelSubscriber extends AsyncTask<String, Void, Void> {
	public Context context;
	String channelName;
	String regId;
	
	@Override
	protected Void doInBackground(String... params) {
		regId = params[0];
		channelName = params[1];
		
		// A null registration id skips the request entirely, so nothing is sent until the device
		// has one.
		if (regId != null) {		
			HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost("http://www.sound-relay.example/talkiepush/channel_subscribe.php");
		    
		    try {
		        httppost.addHeader("Cache-Control", "no-cache");
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("regId", regId));
	            nameValuePairs.add(new BasicNameValuePair("channelName", channelName));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            // Reading the body into a string also consumes the entity, and the text is logged
	            // at error level under the DEVTEST tag.
	            Log.e("DEVTEST", EntityUtils.toString(entity));
	        } catch (ClientProtocolException e) {
	        } catch (IOException e) {
	        }
		}
		
		return null;
	}
}
