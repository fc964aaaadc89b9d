package com.tortenor.talkie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkieHandlerTest {
	@Test
	public void forwardMessageHandsResultToNestedHandler() {
		Message[] received = new Message[1];
		TalkieHandler<Object> outer = new TalkieHandler<Object>(this);
		outer.nestedHandler = new TalkieHandler<Object>(this) {
			@Override
			public void handleMessage(Message msg) {
				received[0] = Message.obtain(msg);
			}
		};
		outer.success = true;
		outer.htmlString = "<p>ok</p>";
		outer.errorDescription = "none";
		outer.forwardMessage(Message.obtain(null, 7));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, received[0].what);
		assertTrue(outer.nestedHandler.success);
		assertEquals("<p>ok</p>", outer.nestedHandler.htmlString);
		assertEquals("none", outer.nestedHandler.errorDescription);
	}
}
