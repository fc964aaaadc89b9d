/*
 * Robolectric tests that drive GcmIntentService with push intents built from what a local
 * SoundRelay recorded, plus a unit check of TalkieHandler.forwardMessage. Each test gets a fresh
 * relay on port 80, started before the test and stopped after it. push turns a recorded push's
 * data into a GCM RECEIVE intent. await polls a condition while draining the main looper, because
 * background tasks post their results there.
 */
package com.tortenor.talkie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import relay.SoundRelay;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	SoundRelay relay;

	@Before
	public void startRelay() throws Exception {
		relay = new SoundRelay().start();
	}

	@After
	public void stopRelay() {
		relay.stop();
	}

	static Intent push(Map<String, String> data) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		data.forEach(intent::putExtra);
		return intent;
	}

	/**
	 * Gives up silently after 100 rounds of 50 ms, about five seconds, so a condition that never
	 * holds shows up as a failed assertion afterwards rather than as a timeout.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void pushedSoundIsDownloadedPlayedAndDeleted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Registers a second member, listener, in ch, so the upload from talker has exactly one
		// recipient.
		relay.channels.put("listener", "ch");
		File recorded = new File(app.getCacheDir(), "talk.3gp");
		// The bytes include 0, CR and LF, which checks that the multipart upload and the download
		// carry binary data through unchanged.
		byte[] bytes = {1, 2, 3, 4, 0, 13, 10, 45};
		Files.write(recorded.toPath(), bytes);
		SoundUploader uploader = new SoundUploader();
		uploader.context = app;
		// get blocks until the upload task has finished, so the relay already holds the sound when
		// polling starts.
		uploader.execute("ch", recorded.getPath(), "talker").get();
		await(() -> !relay.pushes.isEmpty());
		assertEquals("listener", relay.pushes.get(0).regId());

		// The ordered broadcast is expected to reach a receiver that starts GcmIntentService;
		// after the looper is idled, getNextStartedService reads back the intent that was started.
		app.sendOrderedBroadcast(push(relay.pushes.get(0).data()), null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		String path = Environment.getExternalStorageDirectory() + "/Talkie/0.3gp";
		// The download is expected at Talkie/0.3gp under external storage; ShadowMediaPlayer is
		// given a 1000 ms duration and no preparation delay for that path, so playback can finish
		// in the shadow.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		SoundDownloader downloader = Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().get().sounds.get(0);
		downloader.get();
		assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
		downloader.player.get();
		// Advancing the main looper 2 seconds carries the 1000 ms clip past its end, after which
		// the file must be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(new File(path).exists());
		// Handling the same push a second time must also leave no file at that path.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().get().sounds.get(0).get();
		assertFalse(new File(path).exists());
	}

	@Test
	public void pushOtherThanMessageDownloadsNothing() {
		// A message_type other than gcm reaches the service as that type, so it must queue no
		// download even with type and id present.
		Intent intent = push(Map.of("message_type", "deleted_messages", "type", "sound", "id", "1"));
		assertTrue(Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent().get().sounds.isEmpty());
	}

	@Test
	public void forwardMessageHandsResultToNestedHandler() {
		// A one-element array lets the anonymous handler record what it received; -1 means it was
		// never called.
		int[] what = {-1};
		TalkieHandler<Object> outer = new TalkieHandler<Object>(this);
		outer.nestedHandler = new TalkieHandler<Object>(this) {
			@Override
			public void handleMessage(Message msg) {
				what[0] = msg.what;
			}
		};
		outer.success = true;
		outer.htmlString = "ok";
		outer.errorDescription = "none";
		// Sent with what 7, yet the nested handler must see 0, and success, htmlString and
		// errorDescription must be copied across; idle runs the posted message.
		outer.forwardMessage(Message.obtain(null, 7));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, what[0]);
		assertTrue(outer.nestedHandler.success);
		assertEquals("ok", outer.nestedHandler.htmlString);
		assertEquals("none", outer.nestedHandler.errorDescription);
	}
}
