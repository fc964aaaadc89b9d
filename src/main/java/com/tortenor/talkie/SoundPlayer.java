/*
 * Plays an audio file once at full volume and then deletes it. doInBackground returns as soon as
 * playback starts, while release and deletion happen in the completion listener, or right away if
 * setup fails.
 */
package com.tortenor.talkie;

import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

public class SoundPlayer extends AsyncTask<String, Void, Void> {
	String filePath;
	MediaPlayer mp;
	
	@Override
	protected Void doInBackground(String... params) {
		filePath = params[0];
		
		mp = new MediaPlayer();
		try {
			mp.setDataSource(filePath);
			mp.prepare();
			mp.setVolume(1.0f, 1.0f);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				 
	            @Override
	            public void onCompletion(MediaPlayer player) {
	            	// free up resources and delete the played file
	            	player.release();
	    
	            	File file = new File(filePath);
	            	file.delete();
	            }
			});
			mp.start();
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			// On any setup failure the player is released and the file removed, so unplayable
			// downloads do not pile up.
			mp.release();
			new File(filePath).delete();
		}

		return null;
	}
	
}
