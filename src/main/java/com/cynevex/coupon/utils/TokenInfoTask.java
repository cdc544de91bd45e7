/*
 * A background task that exchanges a token for the user's Google account id. A subclass supplies
 * the token through getToken, and doInBackground calls fetchUserInfo, which requests the OAuth2
 * userinfo endpoint. On HTTP 200 it stores the parsed "id" in AppPrefs and sends message 1 to
 * callback.handler. Other status codes, IO failures and bad JSON are passed to callback.onError
 * through reportError. When getToken returns null, nothing is sent to the callback.
 */
package com.cynevex.coupon.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TokenInfoTask extends AsyncTask<Void, Void, Void> {

	protected String accountName;
	protected AccountPicker callback;
	protected String scope;
	protected Context context;
	
	TokenInfoTask(Context context, AccountPicker callback, String scope,
                  String accountName) {
		this.context = context;
		this.callback = callback;
		this.accountName = accountName;
		this.scope = scope;
	}
	
	/**
	 * Called on the background thread. A null result ends the task with no callback.
	 */
	protected abstract String getToken();

	/**
	 * Reads the response from the input stream and returns it as a string.
	 */
	private static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int bytesRead = 0;
		// read returns -1 at the end of the stream, which ends the loop. The stream is not closed
		// here.
		while ((bytesRead = is.read(buffer, 0, buffer.length)) >= 0) {
			bo.write(buffer, 0, bytesRead);
		}
		return new String(bo.toByteArray(), "UTF-8");
	}

	/**
	 * Parses the response and returns the userId
	 */
	private String parseUserId(String jsonData) throws JSONException {
		JSONObject userInfo = new JSONObject(jsonData);
		// A missing "id" throws JSONException, which doInBackground reports as "Bad response".
		return userInfo.getString("id");
	}

	/**
	 * Requests the user info for the current token, stores the user id and
	 * notifies the callback's handler; errors are reported to the callback.
	 */
	private void fetchUserInfo() throws IOException, JSONException {
		AppPrefs appPrefs = new AppPrefs(context);
		String token = getToken();
		if (token != null) {
			URL url = new URL(
					"https://www.googleapis.com/oauth2/v1/userinfo?access_token="
							+ token);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// getResponseCode opens the connection. A network failure here throws IOException,
			// which doInBackground reports.
			int sc = con.getResponseCode();
			if (sc == HttpURLConnection.HTTP_OK) {
				InputStream is = con.getInputStream();
				// The stream is closed even when the body is not the expected JSON.
				try {
					String userId = parseUserId(readStream(is));

					appPrefs.setUserId(userId);
					// Message what 1 goes to the callback's handler, which delivers it on that
					// handler's thread.
					Message.obtain(callback.handler, 1).sendToTarget();
				} finally {
					is.close();
				}
				return;
			} else if (sc == HttpURLConnection.HTTP_UNAUTHORIZED) {
				com.google.android.gms.auth.b_2.a(context, token);
				reportError(
						"Server auth error, please try again.",
						null);

				Log.i("TokenInfoTask",
						"Server auth error: " + readStream(con.getErrorStream()));
			} else {
				// For example, status 500 reports "Server returned the following error code: 500".
				reportError(
						"Server returned the following error code: " + sc,
						null);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Only IOException and JSONException are turned into error reports. Any other
			// exception escapes the task.
			fetchUserInfo();
		} catch (IOException ex) {
			reportError(
					"Following Error occured, please try again. " + ex.getMessage(),
					ex);
		} catch (JSONException e) {
			reportError("Bad response: " + e.getMessage(), e);
		}
		return null;
	}
	
	protected void reportError(String message, Exception e) {
		if (e != null) {
			Log.e("TokenInfoTask", "Exception: ", e);
		}
		// onError runs on the thread that called reportError, which is the background thread for
		// every call in this class.
		callback.onError(message);
	}
}
