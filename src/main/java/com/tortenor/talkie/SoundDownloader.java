/*
 * Downloads one sound by id from the relay server into the given file path, then hands that file
 * to a SoundPlayer. Parameters are the sound id first and the destination path second.
 */
package com.tortenor.talkie;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SoundDownloader extends AsyncTask<String, Void, Void> {
	String filePath;
	SoundPlayer player = null;
	
	@Override
	protected Void doInBackground(String... params) {
		String soundId = params[0];
		filePath = params[1];
		
		HttpClient client = new DefaultHttpClient();     
        HttpGet getRequest = new HttpGet("http://www.sound-relay.example/talkiepush/sound.php?id=" + soundId);
        File file = new File(filePath);
        try 
        { 
           // Missing parent directories such as the Talkie folder are created first, because
           // FileOutputStream cannot open a file whose directory does not exist.
           file.getParentFile().mkdirs();
           file.createNewFile();
           HttpResponse getResponse = client.execute(getRequest);
           HttpEntity getResponseEntity = getResponse.getEntity();
           FileOutputStream fos = new FileOutputStream(file);
           getResponseEntity.writeTo(fos);
           getResponseEntity.consumeContent();
           fos.flush();
           fos.close();
           
           // Play sound
           player = new SoundPlayer();
           // Playback begins only after the file is fully written and closed, and the player
           // deletes the file once it is done.
           player.execute(filePath);
        } 
        catch (ClientProtocolException e)
        {
        }
        catch (IOException e)
        {
        }

		return null;
	}
}
