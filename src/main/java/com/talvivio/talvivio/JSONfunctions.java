/*
 * Downloads a JSON document over HTTP on a background thread and hands the parsed object to a
 * caller-supplied callback on the UI thread. execute(url) runs doInBackground, which calls
 * getJSONFromUrl to POST to the URL, read the body line by line while updating a percentage, and
 * parse the text. Every failure in getJSONFromUrl returns null. onPostExecute turns null into
 * onRequestFailed and any other result into onRequestCompleted. While the read runs, another
 * thread can poll the percentage through getProgressBarStatus.
 */
package com.talvivio.talvivio;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONfunctions extends AsyncTask<String, Void, JSONObject> {

	/***
	 * Handles the JSON interaction and callback
	 * 
	 */
	
	static InputStream is = null;
	/**
	 * Static, like is, jObj and json, so every instance of this task shares the value; it holds
	 * the Content-Length of the last 200 response and is the divisor for percentage.
	 */
	static long length = 0 ;
	static JSONObject jObj = null;
	static String json = "";
	/**
	 * Set by the encoding, protocol and I/O catch branches of getJSONFromUrl; the connect-timeout
	 * branch only logs.
	 */
	Exception error = null;
	/**
	 * Volatile so that a polling thread sees each new value the reading loop writes on the task's
	 * worker thread.
	 */
	volatile int percentage = 0;
	// Callback
    private MyCallbackInterface mCallback;

    // The interface that will be used by other classes
    public interface MyCallbackInterface {
        /**
         * Called on the UI thread with the parsed object when download and parse succeed.
         */
        public void onRequestCompleted(JSONObject json);
        /**
         * Called on the UI thread when getJSONFromUrl returned null for any reason; the string
         * passed carries no detail of the cause.
         */
        public void onRequestFailed(String error);
    }

    // Assign the callback
    public JSONfunctions(MyCallbackInterface callback) {
        mCallback = callback;
    }

	// Gets the JSON from the URL
	public JSONObject getJSONFromUrl(String url) {
		// Making HTTP request
		try {
			// defaultHttpClient
			
			HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds for obtaining a connection from the manager.
		ConnManagerParams.setTimeout(httpParameters, 8000);
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 8000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 8000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			HttpPost httpPost = new HttpPost(url);
			// Executes synchronously, so this method must run off the UI thread, as it does from
			// doInBackground.
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Only a 200 response sets the stream and length used below.
			if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{
			HttpEntity httpEntity = httpResponse.getEntity();
			length = httpEntity.getContentLength();
			is = httpEntity.getContent();
			}

		} catch (ConnectTimeoutException e) {
			// Caught before IOException, of which it is a subclass, so a connect timeout returns
			// null without setting error.
			Log.e("JSONFunction.java: getJSONFromURL ConnectTimeoutException", e.toString());
			return null;
		} catch (UnsupportedEncodingException e) {
			error = e;
			Log.e("UnsupportedEncodingException Error",
					"Error UnsupportedEncodingException result " + e.toString());
			return null;
		} catch (ClientProtocolException e) {
			error = e;
			Log.e("ClientProtocolException Error",
					"Error ClientProtocolException result " + e.toString());
			return null;
		} catch (IOException e) {
			error = e;
			Log.e("IOException Error",
					"Error IOException result " + e.toString());
			return null;
		}

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			long total = 0;
			while ((line = reader.readLine()) != null) {
		        total += line.getBytes("UTF-8").length; // (also + 1 for newline, if you use it)
		        // Integer percentage of the declared length read so far; multiplying before
		        // dividing keeps precision, e.g. 5000 bytes read of a 20000-byte body gives 5000 *
		        // 100 / 20000 = 25.
		        percentage = (int)(((total * 100) / length));
		        // The newline is re-added so the text handed to the parser keeps its line breaks.
		        sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
			return null;
		}

		// try parse the string to a JSON object
		try {
			// The whole body is parsed at once; any syntax error returns null, which onPostExecute
			// reports as a failure.
			jObj = new JSONObject(json);
			
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
			return null;
		}

		// return JSON Object
		return jObj;
	}
	
	
	   public int setProgressBarStatus(int per) {
		   
		   // Overwrites the shared length divisor with the given value and returns that value
		   // unchanged.
		   length = per;
		   
		   
		   return per;
	   }
	   
	   public long getProgressBarStatus() {
		   
		   
		   // Read from another thread while doInBackground runs; the int is widened to long.
		   return percentage;
	   }

	
	
	@Override
	protected JSONObject doInBackground(String... params) {
		Log.d("JSONfn.java: doInBackground", "1");
		// Only the first URL passed to execute is used.
		String url = params[0];
		JSONObject data = getJSONFromUrl(url);
        
		return data;
	}
	
	
	@Override
	protected void onPostExecute(JSONObject result) {
		Log.d("data is onPostExecute", "in onPostExecute");
		
		// null stands for every error path in getJSONFromUrl, since each one returns null.
		if (result == null) {
			mCallback.onRequestFailed("test");
			Log.d("data onPostExecute is null", "in onPostExecute");
		} else {
			mCallback.onRequestCompleted(result);
		}
	}
	
	
	
	
	public int checkDatabaseVersionJSON() {

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"http://updates.example/versie.pact");

			// Execute HTTP Post Request
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string for a successful status and throws
			// for a status of 300 or above; the catch below logs that.
			String response = httpclient.execute(httppost, responseHandler);
			Log.d("test", response);

			httpclient.execute(httppost);

		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
		}

		// The response is only logged, and the method returns 0 whether or not the request
		// succeeded.
		return 0;
	}
	
	
}
