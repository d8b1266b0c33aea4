package com.HttpProcessor;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Receives the reply of a request, on the main thread, with the msgId the request was sent with.
 */
public interface IhttpDataReceived {
	void dataReceived(HashMap<String, String> jsonData, int msgId);

	void dataReceived(Bitmap bitmap, int msgId);
}
