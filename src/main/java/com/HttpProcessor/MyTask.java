package com.HttpProcessor;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Sends a usage report in the background; the answer is not used.
 */
public class MyTask extends AsyncTask<String, Void, Void> {
	public String httpUrl;
	public String myparams;

	@Override
	protected Void doInBackground(String... params) {
		try {
			HttpProcessor.post(httpUrl, myparams);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
