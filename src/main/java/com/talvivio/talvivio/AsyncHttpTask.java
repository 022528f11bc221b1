package com.talvivio.talvivio;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Voert het request van een HttpHandler op de achtergrond uit en geeft het antwoord
 * op de UI thread terug aan onResponse. Mislukt het request, dan krijgt onResponse "error".
 */
public class AsyncHttpTask extends AsyncTask<Void, Void, String> {

	private HttpHandler httpHandler;

	public AsyncHttpTask(HttpHandler httpHandler) {
		this.httpHandler = httpHandler;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			return new DefaultHttpClient().execute(httpHandler.getHttpRequestMethod(), new BasicResponseHandler());
		} catch (Exception e) {
			Log.e("AsyncHttpTask.java:doInBackground", e.toString());
			return "error";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		httpHandler.onResponse(result);
	}
}
