/*
 * Receives cloud messages on a worker thread and routes them by their type extra. A sound message
 * starts a download of that sound id into a numbered file, and every other data message is
 * forwarded as its whole extras Bundle to clients bound through the Messenger. Clients join by
 * sending MSG_REGISTER_CLIENT with replyTo set and leave with MSG_UNREGISTER_CLIENT. The static
 * isRunning flag tracks onCreate and onDestroy, and each intent's wake lock is released after
 * routing.
 */
package com.tortenor.talkie;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    ArrayList<SoundDownloader> sounds = new ArrayList<SoundDownloader>();
    static final String TAG = "DEVTEST";
    static boolean isRunning=false;
    /**
     * Shared by all instances in the process, so file names keep counting up across service
     * restarts and go back to 0 only when the process starts again.
     */
    static int downloadCount = 0;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_STRING_VALUE = 3;
    /**
     * The handler reaches the service through a weak reference, so once the service has been
     * collected, incoming registration messages are dropped.
     */
    final Messenger mMessenger = new Messenger(new TalkieHandler<GcmIntentService>(this) {
        @Override
        public void handleMessage(Message msg) {
        	GcmIntentService service = getStrongObject();
        	if (service != null) {
	            switch (msg.what) {
	                case MSG_REGISTER_CLIENT:
	                    service.mClients.add(msg.replyTo);
	                    break;
	                case MSG_UNREGISTER_CLIENT:
	                    service.mClients.remove(msg.replyTo);
	                    break;
	                default:
	                    super.handleMessage(msg);
	            }
        	}
        }
    });
    
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }
    
    public static boolean isRunning()
    {
        return isRunning;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only non-empty payloads of the plain message type are routed, and any type value other
        // than sound counts as a channel update; other message types just have their wake lock
        // released.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            if ("sound".equals(extras.getString("type"))) {
            	String soundId = extras.getString("id");
            	downloadSound(soundId);
            }
            else {
            	updateChannelUserCount(extras);
            } 
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void downloadSound(String soundId) {
    	// Store each audio as a separate file under the app's sdcard directory
    	
    	String filePath = Environment.getExternalStorageDirectory().toString();
    	filePath += "/" + "Talkie" + "/";
    	// Post-increment uses the current count before raising it, so the first sound goes to
    	// 0.3gp and the next to 1.3gp.
    	filePath += downloadCount++ + ".3gp"; 
    	
    	SoundDownloader sound = new SoundDownloader();
        sound.execute(soundId, filePath);
        sounds.add(sound);
    }
    
    private void updateChannelUserCount(Bundle extras) {
	    for (int i = mClients.size()-1; i >= 0; i--) {
	        try {
                // Forward the channel update to clients
                Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
                // Every client receives its own message tagged MSG_SET_STRING_VALUE carrying the
                // same extras Bundle.
                msg.setData(extras);
	            mClients.get(i).send(msg);
	        } catch (RemoteException e) {
	            // The client is dead. Remove it from the list;
	            // we are going through the list from back to front
	            // so this is safe to do inside the loop.
	            mClients.remove(i);
	        }
	    }
    }
}
