/*
 * Robolectric tests of MainActivity against a local SoundRelay, with binding to GcmIntentService
 * routed to a service instance the test holds. Setup waits for the activity's background
 * registration, joins channel ch through the Join button, and waits until the relay records the
 * subscription. Each test therefore starts with the activity as a member of ch and the join push
 * in relay.pushes.
 */
package com.tortenor.talkie;

import static com.tortenor.talkie.GcmIntentServiceTest.await;
import static com.tortenor.talkie.GcmIntentServiceTest.push;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import relay.SoundRelay;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	SoundRelay relay;
	GcmIntentService service;
	MainActivity activity;

	@Before
	public void launch() throws Exception {
		relay = new SoundRelay().start();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildIntentService(GcmIntentService.class).create().get();
		// Maps the activity's bindService intent to this service's binder, so the activity and the
		// test reach the same GcmIntentService instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GcmIntentService.class), new ComponentName(app, GcmIntentService.class), service.onBind(null));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> activity.regId != null);
		activity.channel.setText("ch");
		activity.join.performClick();
		await(() -> relay.channels.containsKey(activity.regId));
	}

	@After
	public void stopRelay() {
		relay.stop();
	}

	@Test
	public void joinShowsChannelUserCount() throws Exception {
		assertEquals("ch", relay.channels.get(activity.regId));
		// The first recorded push is the user-count push from joining; handing it straight to the
		// service should post back to the activity, giving "ch users: 1" because the activity is
		// the only member.
		service.onHandleIntent(push(relay.pushes.get(0).data()));
		await(() -> activity.userCount.getText().length() > 0);
		assertEquals("ch users: 1", activity.userCount.getText().toString());
	}

	@Test
	public void talkUploadsToTheOtherMembers() throws Exception {
		// Subscribing other to ch first gives the upload one recipient besides the sender.
		new ChannelSubscriber().execute("other", "ch").get();
		activity.talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		byte[] bytes = {7, 0, 13, 10, 8};
		// Known bytes are written to recordPath after recording starts, so the upload sent on
		// ACTION_UP carries exactly these bytes; the relay numbers sounds from one, so this is id
		// 1.
		Files.write(Paths.get(activity.recordPath), bytes);
		activity.talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		await(() -> relay.sounds.containsKey("1"));
		assertArrayEquals(bytes, relay.sounds.get("1"));
		// Only sound pushes carry an id; the relay skips the sender, so other must be the only
		// recipient.
		assertEquals("[other]", relay.pushes.stream().filter(push -> push.data().containsKey("id")).map(SoundRelay.Push::regId).toList().toString());
	}

	@Test
	public void subscriberWithoutRegistrationPostsNothing() throws Exception {
		// With a null regId, the subscriber must post nothing to the relay.
		new ChannelSubscriber().execute(null, "other channel").get();
		assertFalse(relay.channels.containsValue("other channel"));
	}
}
