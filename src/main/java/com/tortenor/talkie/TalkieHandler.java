/*
 * Handler that holds its owner only weakly, so pending messages do not keep the owner alive, and
 * getStrongObject returns null once it is collected. forwardMessage copies the result fields to
 * nestedHandler and signals it with empty message 0, doing nothing when none is set.
 */
package com.tortenor.talkie;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class TalkieHandler<T> extends Handler {
	public TalkieHandler nestedHandler;
	public WeakReference<T> weak;
	public boolean success;
	public String htmlString;
	public String errorDescription;

	public TalkieHandler(T reference) {
        super();
        weak = new WeakReference<T>(reference);
    }
	
	public T getStrongObject() {
		return weak.get();
	}
	
	public void forwardMessage(Message msg) {
		if (nestedHandler != null) {
			nestedHandler.success = success;
			nestedHandler.htmlString = htmlString;
			nestedHandler.errorDescription = errorDescription;
			nestedHandler.sendEmptyMessage(0);
		}
	}
}
