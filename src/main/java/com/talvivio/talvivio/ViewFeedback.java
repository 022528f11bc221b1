/*
 * Feedback screen: verstuur sends the trimmed text together with the mail address saved under USER
 * as one GET, through an HttpHandler whose reply comes back in onResponse. AsyncHttpTask hands
 * onResponse the string "error" on any failure.
 */
package com.talvivio.talvivio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class ViewFeedback extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_feedback);
	}

	public void verstuur(View view) {
		final String feedback = ((EditText) findViewById(R.id.edit_feedback)).getText().toString().trim();
		final String mailadres = getSharedPreferences("USER", MODE_PRIVATE).getString("mailadres", "");

		// Blank or whitespace-only input stops here, so no request is made.
		if (feedback.isEmpty()) {
			Toast.makeText(this, "Vul eerst je feedback in.", Toast.LENGTH_SHORT).show();
			return;
		}

		new HttpHandler() {

			@Override
			public HttpUriRequest getHttpRequestMethod() {
				HttpGet get = null;
				try {
					// Both values are URL-encoded as UTF-8, so a space or & in the text can't
					// split the query; "Handige app!" goes out as Handige+app%21.
					get = new HttpGet("http://www.server.example/addfeedback/feedback=" + URLEncoder.encode(feedback, "UTF-8")
							+ "&mailadres=" + URLEncoder.encode(mailadres, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return get;
			}

			@Override
			public void onResponse(String result) {
				// The field is cleared only on success, so after a failure the text stays for
				// another try.
				if ("error".equals(result)) {
					Toast.makeText(ViewFeedback.this, "Versturen mislukt, probeer het later nogmaals.", Toast.LENGTH_SHORT).show();
				} else {
					((EditText) findViewById(R.id.edit_feedback)).setText("");
					Toast.makeText(ViewFeedback.this, "Bedankt voor je feedback!", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
