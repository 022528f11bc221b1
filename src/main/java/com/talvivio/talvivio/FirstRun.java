/*
 * Drives the first-launch setup: the user starts a download of the app's content, the JSON reply
 * is written table by table into a fresh SQLite database through Database, and a second screen
 * then collects name, mail address, profession and a newsletter choice. getDatabase hands this
 * activity to JSONfunctions as its callback. It also starts a worker thread that polls the
 * parser's progress every 100 ms and posts updates to a horizontal dialog on the main thread.
 * onRequestCompleted or onRequestFailed end that polling through the shared volatile flag
 * stop_loop, then restore or advance the UI. goNext swaps in the second layout whose fields goMain
 * reads, so goMain only works after goNext.
 */
package com.talvivio.talvivio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstRun extends Activity implements JSONfunctions.MyCallbackInterface {

	/**
	 * Horizontal download dialog; it is set to null on pause and on resume, and every background
	 * use checks for null first.
	 */
	ProgressDialog progressBar;
	/**
	 * Spinner dialog for the phase where the downloaded rows are written; it is closed through
	 * endWaiting.
	 */
	ProgressDialog progressBar2;
	
	Thread mThread;
	int progressBarStatus = 0;
	/**
	 * Created together with the activity, so it posts to the main thread; the polling thread
	 * routes all of its dialog updates through it.
	 */
	private Handler progressBarHandler = new Handler();
	
	long fileSize = 0;
	
	Button btnStartProgress;
	
	/**
	 * Set to 1 by the polling thread once progress reaches 99, and reset to 0 by onRequestFailed;
	 * it is volatile because it crosses threads. getDatabase chooses its branch from this value.
	 */
	volatile int klaar = 0;
	int ready = 0;
	int failed = 0;
	int is_aan = 0;
	/**
	 * A value of 1 tells the polling thread to leave its loop and not show progressBar2; both
	 * request callbacks set it, and getDatabase clears it before each new poll.
	 */
	volatile int stop_loop = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// zet orientatie altijd portrait:
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.activity_first_run);
		
		
	}

	@Override
	public void onPause()   
	{
		super.onPause();  // Always call the superclass method first

	    // The dialog belongs to this window, so it is dismissed and dropped; later progress posts
	    // then find null and do nothing.
	    if (progressBar != null) {
	    	progressBar.dismiss();
	    }

	    progressBar = null;

	}
	
	@Override
	public void  onResume()   
	{
		super.onResume();

		// Clears any dialog left over from before a pause; no new dialog is created here, so
		// progress is no longer drawn after a pause.
		if (progressBar != null)
			progressBar.dismiss();

		progressBar = null;

	}
	
	/**
	 * Button handler: hides its own button, shows the busy text and starts the download with this
	 * activity as the callback. The dialogs and the polling thread are set up only while klaar is
	 * not 1; otherwise only the done status and the ready button are shown.
	 */
	public void getDatabase(View view) {
	
		Button btn = (Button) findViewById(R.id.btn_database_ophalen);
		btn.setVisibility(View.GONE);
		
		TextView txt = (TextView) findViewById(R.id.txt_busy);
		txt.setVisibility(View.VISIBLE);
		
		JSONfunctions parser = new JSONfunctions(this);
		
		parser.execute("http://www.server.example/data_cron");
			
		
		if (klaar != 1) {

				
			
			// Built now, but shown only when the polling thread sees progress of 99 or more.
			progressBar2 = new ProgressDialog(FirstRun.this);
			progressBar2.setCancelable(false);
			progressBar2.setCanceledOnTouchOutside(false);
			progressBar2.setMessage("De database wordt nu in het apparaat geladen, een moment geduld aub... de app kan nu traag reageren omdat er zeer veel informatie wordt verwerkt.");
			progressBar2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar2.setTitle("Database inladen");
		
			progressBar = new ProgressDialog(FirstRun.this);
			progressBar.setCancelable(false);
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.setMessage("Database wordt opgehaald...");
			progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBar.setProgress(0);
			progressBar.setMax(100);
			progressBar.show();
			
			// reset progress bar status
			progressBarStatus = 0;
			fileSize = 0;
			// Cleared so that a retry after a failed request polls again.
			stop_loop = 0;
			
			// volg de voortgang van het ophalen en werk de progress bar bij
			new Thread(new Runnable() {
				
				public void run() {
					// Gives this thread its own looper; Looper.loop at the end then blocks the
					// thread after polling until that looper is quit.
					Looper.prepare();

					// Checked once at the start: a stop that was set before the thread ran quits
					// the looper.
					if (stop_loop == 1) {
						Looper.myLooper().quit();
					}
								
			 		// Polls every 100 ms until the parser reports 99 or more or a callback sets
			 		// stop_loop; each pass posts one update to the main thread.
			 		while (parser.getProgressBarStatus() < 99 && stop_loop == 0) {
			 			progressBarHandler.post(new Runnable() {
							
							public void run() {
								
								
								
								// A status of 0 is skipped so the bar is not reset, and a null
								// dialog means the activity has paused.
								if (progressBar != null && parser.getProgressBarStatus() != 0) {
				 					progressBar.setProgress((int) parser.getProgressBarStatus());
								}
								
							}
						});
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				 	}
			 		
					// This line is also reached when stop_loop ended the loop, so progress is
					// checked again: only a finished download sets klaar and swaps the two
					// dialogs.
					if (parser.getProgressBarStatus() >= 99) {
						klaar = 1;
						progressBarHandler.post(new Runnable() {
							public void run() {
								if (progressBar != null)
									progressBar.dismiss();
								// Once a request callback has run, stop_loop is 1 and the spinner
								// is not shown, so no spinner is left open without something to
								// dismiss it.
								if (stop_loop == 0)
									progressBar2.show();
							}
						});
						Log.d("klaar", "is " + klaar);
					}
					Looper.loop();
					}
					}).start();

		} else {

			
			// Reached only after an earlier poll set klaar, so only the result screen is restored.
			TextView txt_status = (TextView) findViewById(R.id.txt_status);
			txt_status.setText("De database is opgehaald.");
			txt_status.setTextColor(Color.parseColor("#FFFFFF"));
			txt_status.setVisibility(View.VISIBLE);
			
			Button btn_ready = (Button) findViewById(R.id.btn_ready);
			btn_ready.setVisibility(View.VISIBLE);
			
			
		}
	
		
		
		
	}

	
	/**
	 * Posts the spinner dismissal to the main looper so it runs on the UI thread whatever thread
	 * calls this method; progressBar2 must already exist, which only the first branch of
	 * getDatabase creates.
	 */
	public void endWaiting() {
		
		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {	
		public void run()
		{
		// This thread runs in the UI
			
			progressBar2.dismiss();			
		}
		});
	}
	
	@Override
	public void onRequestFailed(String foutSoort) {
		// als  het downloaden van de database mislukt is:
		
		Log.d("request failed met error", "is " + foutSoort);
		// stop_loop ends polling and keeps the spinner from appearing; klaar set to 0 makes the
		// next getDatabase call take the full download path again.
		failed = 1;
		stop_loop = 1;
		klaar = 0;
		
		if (progressBar != null)
			progressBar.dismiss();
		endWaiting();
		
		TextView txt_wait = (TextView) findViewById(R.id.txt_busy);
		txt_wait.setVisibility(View.GONE);
				
		// The fetch button comes back so the user can retry.
		Button btn = (Button) findViewById(R.id.btn_database_ophalen);
		btn.setVisibility(View.VISIBLE);
		
		TextView txt_status = (TextView) findViewById(R.id.txt_status);
		txt_status.setTextColor(Color.parseColor("#ff0000"));
		txt_status.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void onRequestCompleted(JSONObject json) {
			
		//de request is geslaagd!
	
		Log.d("START", "NU WORDT DB ERIN GEZET");
		
		// Stops the polling thread from posting further updates while the rows are being written.
		stop_loop = 1;
		
		TextView txt_wait = (TextView) findViewById(R.id.txt_busy);
	
		String versie = null;
		
		if(json != null && json.toString() != "") {
			
			// CREATE DATABASE
			Database db = new Database(this);
			JSONArray scores_uitkomsten = null;
			
			
			
			// Try to purge database if it exists
			try {
				// Both keys are read before the old file is deleted, so a reply that lacks either
				// key fails without touching the existing database.
				scores_uitkomsten = json.getJSONArray("scores_uitkomsten");
				versie = json.getString("versie"); 
				File database = getApplicationContext().getDatabasePath("talvivio.db");
				// With the file gone, the next writable open creates it again with the empty
				// tables from Database.onCreate.
				database.delete();
			} catch(JSONException e) {
				onRequestFailed("intern");
				return;
			}
			
			
			// start transactie
			
			String[] dataTables = {"ziektes","lab","dd","definities","uitleg_onderwerpen", "uitleg_inhoud", "procedures_onderwerpen","procedures_inhoud","scores_onderwerpen","scores_inhoud"};
			
						
			// per data onderdeel:
			for(int x = 0; x< dataTables.length; x++) {		
			// Each table runs in its own transaction. A missing or malformed array rolls back that
			// table, closes the helper and reports failure, while tables already committed stay in
			// the file.
			try {
				JSONArray dataArray = json.getJSONArray(dataTables[x]);
				
				db.startTransactie(dataTables[x]);
				
				// per rij:
				for(int i =0; i < dataArray.length();i++) {
					JSONObject object = dataArray.getJSONObject(i);

					// Every key of a row becomes a column with the same name, so the server's keys
					// must match the columns created in Database.onCreate.
					JSONArray names = object.names();
					int length = object.length();
					
					ContentValues contentvalues = new ContentValues();

					// per object:
					for(int a =0; a < length; a++) {
						if(object.optString(names.get(a).toString(),"fallback") != "fallback") {
							contentvalues.put(names.get(a).toString(), object.getString(names.get(a).toString()));
						} else {
							contentvalues.put(names.get(a).toString(), object.getInt(names.get(a).toString()));
						}
					}
					
					// insertRow logs and swallows SQLite errors, so a rejected row does not stop
					// the rest of the table.
					db.insertRow(dataTables[x], contentvalues);
				}
				
				// commit
				db.eindTransactie();
			} catch(JSONException e) {
				db.afbrekenTransactie();
				db.close();
				onRequestFailed("intern");
				return;
			}
			}	
			// scores - uitkomsten
		
				
				db.startTransactie("scores_uitkomsten");
				
				// per rij:
				for(int i =0; i < scores_uitkomsten.length();i++) {
					
					// Unlike the other tables, a bad row here is logged and skipped instead of
					// aborting the whole load.
					try {
						
					JSONObject object = scores_uitkomsten.getJSONObject(i);

					JSONArray names = object.names();
					int length = object.length();
					
					ContentValues contentvalues = new ContentValues();

					// per object:
					for(int x =0; x < length; x++) {
					
						
						if(object.optString(names.get(x).toString(),"fallback") != "fallback") {
							
							contentvalues.put(names.get(x).toString(), object.getString(names.get(x).toString()));
						} else if(object.optDouble(names.get(x).toString(), 525252.52525) != 525252.52525) {
							
							contentvalues.put(names.get(x).toString(), object.getDouble(names.get(x).toString()));
						
						} else {
							
							contentvalues.put(names.get(x).toString(), object.getInt(names.get(x).toString()));							
						
						}
					}
					
					db.insertRow("scores_uitkomsten", contentvalues);
					} catch(JSONException e){
						Log.d("FirstRun.java:239", e.toString());
						e.printStackTrace();
					}
								}
				
				// commit
				db.eindTransactie();
				db.close();
			
			// end scores - uitkomsten
			
			
			//controleer of de database er is
		
			File database = getApplicationContext().getDatabasePath("talvivio.db");
						
			// A missing file after the inserts counts as failure and brings back the fetch button.
			if (!database.exists()) {

				// misgegaan...
					
				txt_wait.setVisibility(View.GONE);
				
				Button btn = (Button) findViewById(R.id.btn_database_ophalen);
				btn.setVisibility(View.VISIBLE);
				
				if (progressBar != null)
					progressBar.dismiss();
				
				TextView txt_status = (TextView) findViewById(R.id.txt_status);
				txt_status.setTextColor(Color.parseColor("#ff0000"));
				txt_status.setVisibility(View.VISIBLE);
		
			
			
			} else {
			
				// database aangemaakt!
				
				//datum laatste keer
				
				Calendar kalender = Calendar.getInstance();
				
				int jaar = kalender.get(Calendar.YEAR);
				int maand = kalender.get(Calendar.MONTH);
				int dag = kalender.get(Calendar.DAY_OF_MONTH);
				
				// Calendar.MONTH counts from 0, hence the +1: year Y, month index 2 and day 5 give
				// Y0305, an eight-digit number that fits in an int.
				String vandaag = String.format("%d%02d%02d", jaar, maand + 1, dag);
				
				// Stores the check date, clears update_nodig and records the server version;
				// parseInt needs versie to be a plain integer string, or it throws
				// NumberFormatException.
				getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("laatste_db_controle", Integer.parseInt(vandaag)).commit();
				getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("update_nodig", 0).commit(); 
				getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("db_versie", Integer.parseInt(versie)).commit();
				
				progressBarStatus = 100;
			
				txt_wait.setVisibility(View.GONE);
				
				ready = 1;
				
				// Closes the spinner if the polling thread showed one.
				endWaiting();
				
				Button btn = (Button) findViewById(R.id.btn_database_ophalen);
				btn.setVisibility(View.GONE);
				
				TextView txt_status = (TextView) findViewById(R.id.txt_status);
				txt_status.setText("De database is opgehaald.");
				txt_status.setTextColor(Color.parseColor("#FFFFFF"));
				txt_status.setVisibility(View.VISIBLE);
				
				Button btn_ready = (Button) findViewById(R.id.btn_ready);
				btn_ready.setVisibility(View.VISIBLE);
		}
	
		
		} else {

			// Failure path for an unusable reply; unlike onRequestFailed it leaves klaar
			// unchanged.
			txt_wait.setVisibility(View.GONE);
			
			Button btn = (Button) findViewById(R.id.btn_database_ophalen);
			btn.setVisibility(View.VISIBLE);
			
			TextView txt_status = (TextView) findViewById(R.id.txt_status);
			txt_status.setTextColor(Color.parseColor("#ff0000"));
			txt_status.setVisibility(View.VISIBLE);
			
			if (progressBar != null)
				progressBar.dismiss();
		}
		
		
		
		
			
	}
	
	
	/**
	 * Swaps in the second form; findViewById calls after this resolve against the new layout,
	 * which goMain depends on.
	 */
	public void goNext(View view){
		setContentView(R.layout.activity_first_run_2);
		
		EditText beroepstudie = (EditText) findViewById(R.id.edit_beroepstudie);
		beroepstudie.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the Next action is consumed: focus moves to the newsletter checkbox and the
		        // keyboard hides. Other actions return false and keep their default handling.
		        if (actionId == EditorInfo.IME_ACTION_NEXT) {
		        	
		        	// focus naar de nieuwsbrief checkbox en verberg het toetsenbord
		        	
		        	CheckBox akkoordnieuwsbrief = (CheckBox) findViewById(R.id.edit_akkoordnieuwsbrief);
		        	
		        	// A checkbox is not focusable in touch mode by default, so this is needed
		        	// before requestFocus can take effect.
		        	akkoordnieuwsbrief.setFocusableInTouchMode(true);
		        	akkoordnieuwsbrief.requestFocus();
		        	((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(akkoordnieuwsbrief.getWindowToken(), 0);
		        	
		        	handled = true;
		        }
		        return handled;
		    }
		});
		
	}

	/**
	 * Saves the form to the USER preferences, sends it to the server in the background and opens
	 * MainActivity.
	 */
	public void goMain(View view){
		
		int nieuwsbriefKeuze = 0;

		final EditText naam = (EditText) findViewById(R.id.edit_naam);
		final EditText mailadres = (EditText) findViewById(R.id.edit_mailadres);
		final EditText beroepstudie = (EditText) findViewById(R.id.edit_beroepstudie);
		
		
		CheckBox nieuwsbrief = (CheckBox) findViewById(R.id.edit_akkoordnieuwsbrief);
		
		if(nieuwsbrief.isChecked()) {
			getSharedPreferences("USER", MODE_PRIVATE).edit().putInt("nieuwsbrief", 1).commit();
			nieuwsbriefKeuze = 1;
		} else {
			getSharedPreferences("USER", MODE_PRIVATE).edit().putInt("nieuwsbrief", 0).commit();
			nieuwsbriefKeuze = 0;
		}
		
		// Final copy of the choice, needed because the anonymous HttpHandler below captures it.
		final int akk_nieuwsbrief = nieuwsbriefKeuze;
		
		if(mailadres.getText().toString() != null) {
			
			// voeg mailadres toe aan prefs:
			getSharedPreferences("USER", MODE_PRIVATE).edit().putString("naam", naam.getText().toString()).commit();
			getSharedPreferences("USER", MODE_PRIVATE).edit().putString("mailadres", mailadres.getText().toString()).commit();
			getSharedPreferences("USER", MODE_PRIVATE).edit().putString("beroepstudie", beroepstudie.getText().toString()).commit();
			
				// voeg mailadres toe aan server
				 new HttpHandler() {
						
					    @Override
					    public HttpUriRequest getHttpRequestMethod() {
					    	HttpGet get = null;
							try {
								String xmail = mailadres.getText().toString();
								String xnaam = naam.getText().toString();
								// An empty name or profession is sent as the literal text null, so
								// every parameter has a value.
								if(xnaam.isEmpty()) {
									xnaam = "null";
								}
								String xberoepstudie = beroepstudie.getText().toString();
								if(xberoepstudie.isEmpty()) {
									xberoepstudie = "null";
								}
								// Each value is URL-encoded as UTF-8, so a plus sign in the name
								// is sent as %2B; the newsletter flag is a plain 0 or 1.
								String url = "http://www.server.example/addmailadres/mailadres=" + URLEncoder.encode(xmail,"UTF-8") + 
										"&naam=" + URLEncoder.encode(xnaam,"UTF-8") +
										"&beroepstudie=" + URLEncoder.encode(xberoepstudie,"UTF-8") +
										"&nieuwsbrief=" + akk_nieuwsbrief;
								
								Log.d("goede url", "is " + url); 
									
								// With an empty mail address no request is built, and null is
								// returned.
								if (!xmail.isEmpty()) {
									get = new HttpGet(url);
								} 
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
					        
					        return get;
					    }
					 
					    // The server's reply is ignored.
					    @Override
					    public void onResponse(String result) {
					    	
					    }
					}.execute();
		}
		
		
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the setup screen from the back stack, so Back does not return to it.
		finish();
		
	}
	
	
}
