/*
 * Builds a push-to-talk screen in code: a channel field, a Join button, a Talk button held down to
 * record, and a label for the channel's user count. On creation it fetches a registration id on a
 * background thread and binds to GcmIntentService. Once the binding connects, it registers
 * mMessenger as a client so the service can post user-count updates back. Join and Talk pass regId
 * and the channel text to ChannelSubscriber and SoundUploader. Both read regId, which stays null
 * until the background registration finishes.
 */
package com.tortenor.talkie;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity {
	static final String SENDER_ID = "talkie";
	String regId;
	String recordPath;
	MediaRecorder recorder;
	EditText channel;
	Button join;
	Button talk;
	TextView userCount;
	Messenger service;
	final Messenger mMessenger = new Messenger(new TalkieHandler<MainActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = getStrongObject();
			// Messages are dropped when getStrongObject gives null or when what is not
			// MSG_SET_STRING_VALUE; otherwise the channelName and userCount extras make a label
			// such as "ch users: 1".
			if (activity != null && msg.what == GcmIntentService.MSG_SET_STRING_VALUE) {
				activity.userCount.setText(msg.getData().getString("channelName") + " users: " + msg.getData().getString("userCount"));
			}
		}
	});
	final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			// Registration happens here rather than in onCreate because service is null until the
			// binding connects, and send silently drops messages while it is null.
			send(GcmIntentService.MSG_REGISTER_CLIENT);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recordPath = new File(getCacheDir(), "talk.3gp").getPath();
		channel = new EditText(this);
		join = new Button(this);
		join.setText("Join");
		join.setOnClickListener(view -> {
			ChannelSubscriber subscriber = new ChannelSubscriber();
			subscriber.context = this;
			subscriber.execute(regId, channel.getText().toString());
		});
		talk = new Button(this);
		talk.setText("Talk");
		talk.setOnTouchListener((view, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startTalking();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				stopTalking();
			}
			// Returning true consumes the gesture, so the button still gets the ACTION_UP that
			// stops recording; other actions such as ACTION_CANCEL do nothing.
			return true;
		});
		userCount = new TextView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(channel);
		layout.addView(join);
		layout.addView(talk);
		layout.addView(userCount);
		setContentView(layout);

		new Thread(() -> {
			try {
				// An IOException leaves regId null, so later subscribe and upload tasks are handed
				// null as the id.
				regId = GoogleCloudMessaging.getInstance(this).register(SENDER_ID);
			} catch (IOException e) {
			}
		}).start();
		bindService(new Intent(this, GcmIntentService.class), connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Unregistering has to come before unbinding; if the service never connected, send does
		// nothing.
		send(GcmIntentService.MSG_UNREGISTER_CLIENT);
		unbindService(connection);
		super.onDestroy();
	}

	void send(int what) {
		Message msg = Message.obtain(null, what);
		// replyTo gives the service mMessenger as the address for its replies.
		msg.replyTo = mMessenger;
		try {
			if (service != null) {
				service.send(msg);
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * Each press makes a new recorder that overwrites the same talk.3gp in the cache dir; a failed
	 * prepare is swallowed and leaves the recorder unstarted.
	 */
	void startTalking() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(recordPath);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
		}
	}

	/**
	 * The recorder is stopped and released before the upload task reads recordPath; the channel
	 * text is read on release, not on press.
	 */
	void stopTalking() {
		recorder.stop();
		recorder.release();
		SoundUploader uploader = new SoundUploader();
		uploader.context = this;
		uploader.execute(channel.getText().toString(), recordPath, regId);
	}
}
