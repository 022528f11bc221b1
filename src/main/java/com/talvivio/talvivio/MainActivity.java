/*
 * Home screen that keeps the app's local database current and routes to the other screens. On
 * create and resume it reads flags from the DATABASE shared preferences (db_versie, update_nodig,
 * laatste_db_controle, updatend). From these it either opens FirstRun, offers an update, asks the
 * server for the current version at most about once a day, or reports that the data is current. An
 * update starts a JSONfunctions task with this activity as callback, while a separate thread polls
 * the task's percentage and feeds a progress dialog through a main-thread Handler.
 * onRequestCompleted then rebuilds the database table by table and writes the new version and
 * check date back to preferences.
 */
package com.talvivio.talvivio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.Calendar;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements JSONfunctions.MyCallbackInterface {


	Button btnStartProgress;
	ProgressDialog progressBar;
	ProgressDialog progressBar2;
	int progressBarStatus = 0;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from the polling thread
	 * run on the UI thread, where the dialogs may be touched.
	 */
	private Handler progressBarHandler = new Handler();

	long fileSize = 0;
	
	/**
	 * Set to 1 by the polling thread once the download reaches 99 percent and reset to 0 only in
	 * onRequestFailed; volatile because it is written off the UI thread.
	 */
	volatile int klaar = 0;
	int ready = 0;
	int failed = 0;
	/**
	 * Set to 1 by the callbacks on the UI thread to end the polling loop in upDateDatabase, which
	 * reads it from its own thread; hence volatile.
	 */
	volatile int stop_loop = 0;
	
	Menu menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clears the update-running flag at each launch, so the options menu can offer the update
		// again after the app was closed mid-update.
		getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("updatend", 0).commit();

		// When the user is new to the app, or the database has been deleted for an unknown reason, 
	    // the user is forwarded to the FirstRun page that initializes the database.
		// When the database is already there, but has not been updated (properly), the user has to
		// go back to this page to retry updating the database
		int db_versie = getSharedPreferences("DATABASE", MODE_PRIVATE).getInt(
				"db_versie", 0);
		int laatste_db_controle = getSharedPreferences("DATABASE",
				MODE_PRIVATE).getInt("laatste_db_controle", 0);
		// Defaults to 1, so with no stored value an update is offered.
		int update_nodig = getSharedPreferences("DATABASE", MODE_PRIVATE)
				.getInt("update_nodig", 1);

		int jaar = Calendar.getInstance().get(
				Calendar.YEAR);
		int maand = (Calendar.getInstance().get(
				Calendar.MONTH)) + 1; // range 0 through 11, not 1
									// through 12
		int dag = Calendar.getInstance().get(
				Calendar.DAY_OF_MONTH);
		// Zero-padding month and day makes the yyyymmdd digits compare in calendar order; month 3,
		// day 7 gives a number ending in 0307.
		String datum_vandaag = String.format("%d%02d%02d", jaar, maand, dag);
		int vandaag = Integer
				.parseInt(datum_vandaag);

		// Order matters: a missing database wins over a pending update, and a pending update is
		// shown without any network call.
		if (db_versie == 0) {
			// FIRST RUN, ADD ALL THE DATABASE INFORMATION
			FirstRun();
			// finish() does not end this method; setContentView below still runs.
			finish();
		} else if (update_nodig == 1) {
			// Runs before setContentView, so findViewById there returns null and only the flag and
			// menu are updated; onResume repeats the decision once the layout is set.
			showUpdateButton();
		} else if (laatste_db_controle < (vandaag - 1)) {
			checkDatabaseVersion();
		} else {
			showUpdateNotNeededButton();
		}

		setContentView(R.layout.activity_main);
		
	}
	
	@Override
	public void onPause () {
		super.onPause();
		if (progressBar != null) {
			progressBar.dismiss();
		}
		// Cleared so that the polling thread's posted updates, which check for null, stop touching
		// the dismissed dialog.
		progressBar = null;
	} 
	
	@Override
	public void onResume () {
		super.onResume();
		
		if (progressBar != null) {
			progressBar.dismiss();
		}
		progressBar = null;
		

		int laatste_db_controle = getSharedPreferences("DATABASE",
				MODE_PRIVATE).getInt("laatste_db_controle", 0);
		int update_nodig = getSharedPreferences("DATABASE", MODE_PRIVATE)
				.getInt("update_nodig", 1);

		int jaar = Calendar.getInstance().get(
				Calendar.YEAR);
		int maand = (Calendar.getInstance().get(
				Calendar.MONTH)) + 1; // range 0 through 11, not 1
									// through 12
		int dag = Calendar.getInstance().get(
				Calendar.DAY_OF_MONTH);
		String datum_vandaag = String.format("%d%02d%02d", jaar, maand, dag);
		int vandaag = Integer
				.parseInt(datum_vandaag);


		// Same decision as onCreate without the first-run case, now with the layout available for
		// the status text.
		if (update_nodig == 1) {
			showUpdateButton();
		} else if (laatste_db_controle < (vandaag - 1)) {
			Log.d("checking db version onResume", "checking db version onResume");
			checkDatabaseVersion();
		} else {
			showUpdateNotNeededButton();
		}

		
	} 

	@Override
	public void onRequestCompleted(JSONObject json)  {
		
		// Ends the polling loop in upDateDatabase before the slow database work starts.
		stop_loop = 1;
		
		if (json != null) {
			String versie = null;
			JSONArray scores_uitkomsten = null;
			
			Database db = new Database(this);
			
			try {
				// Both keys are read before anything is deleted, so a payload lacking them leaves
				// the existing database file in place.
				scores_uitkomsten = json.getJSONArray("scores_uitkomsten");
				versie = json.getString("versie");
				File database = getApplicationContext().getDatabasePath("talvivio.db");
				// The whole database file is removed and rebuilt from the payload rather than
				// updated in place.
				database.delete();
			} catch (JSONException e) {
				onRequestFailed("intern");
				return;
			}

			
		
	        // Each name is both a key in the JSON and the table its records are inserted into.
	        String[] dataTables = {"ziektes", "lab", "dd", "definities", "uitleg_onderwerpen", "uitleg_inhoud",
	        		"procedures_onderwerpen", "procedures_inhoud", "scores_onderwerpen", "scores_inhoud"
			};
	    	
	        int i;
	        for (int a = 0; a < dataTables.length; a++) {
	        		try {
	        			
	        			JSONArray dataArray = json.getJSONArray(dataTables[a]);
	        			// One transaction per table; tables processed before a later JSONException
	        			// have already reached eindTransactie.
	        			db.startTransactie(dataTables[a]);
						// loop through All records
	        			for(i = 0; i < dataArray.length(); i++){
	        				JSONObject object = dataArray.getJSONObject(i);
	        				// Each key of a record becomes a column of the same name in the
	        				// inserted row.
	        				JSONArray names = object.names();
	        				int count = object.length();
	        				ContentValues contentvalues = new ContentValues();
	        				for (int j = 0; j < count; j++) {
	        					if (object.optString(names.get(j).toString(), "fallback") != "fallback") {
	        						contentvalues.put(names.get(j).toString(), object.getString(names.get(j).toString()));
	        					} else {
	        						contentvalues.put(names.get(j).toString(), object.getInt(names.get(j).toString()));
	        					}
    						} 
	        				db.insertRow(dataTables[a], contentvalues);   					
	        			}
	    				db.eindTransactie();
	    				
        			} catch (JSONException e) {
        				// A JSONException in this table abandons its transaction, closes the
        				// database and reports failure, returning before scores_uitkomsten is
        				// processed.
        				db.afbrekenTransactie();
        				db.close();
        				onRequestFailed("intern");
        				return;
	        		}
	        }
	        
	        // Hier komen de speciale elementen voor de scores_uitkomsten database.
			db.startTransactie("scores_uitkomsten");
			// All scores_uitkomsten rows share the one transaction opened just above.
			for (i = 0; i < scores_uitkomsten.length(); i++) {
				try {
					JSONObject object = scores_uitkomsten.getJSONObject(i);
		            JSONArray names = object.names();
		            int count = object.length();
					ContentValues contentvalues = new ContentValues();
					// Unlike the loop above, this one can also store a value as a double.
					for (int j = 0; j < count; j++) {
						if (object.optString(names.get(j).toString(), "fallback") != "fallback") {
							contentvalues.put(names.get(j).toString(), object.getString(names.get(j).toString()));	
						} else if (object.optDouble(names.get(j).toString(), 525252.52525) != 525252.52525) {
							contentvalues.put(names.get(j).toString(), object.getDouble(names.get(j).toString()));
						} else {
							contentvalues.put(names.get(j).toString(), object.getInt(names.get(j).toString()));
						}
					}
					db.insertRow("scores_uitkomsten", contentvalues);	
				} catch (JSONException e) {
					// A bad record is logged and skipped; the remaining records are still
					// inserted.
					Log.d("FirstRun.java:239", e.toString());
					e.printStackTrace();
				}
			}
			db.eindTransactie();
			db.close();
			
			// Controleer of de database is geupdate
			File database = getApplicationContext().getDatabasePath("talvivio.db");
			// Success is judged only by whether the database file exists again after the inserts.
			if (!database.exists()) {
				TextView txt_update = (TextView) findViewById(R.id.db);
				txt_update.setText("Er is een fout opgetreden bij het updaten. Sluit en heropen de app.");
				// Clearing updatend lets onCreateOptionsMenu show the update item again.
				getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("updatend", 0).commit();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)  { 
				VersionHelper.refreshActionBarMenu( this );
				}
				if (progressBar != null)
					progressBar.dismiss();
			} else {
				int jaar = Calendar.getInstance().get(
						Calendar.YEAR);
				int maand = (Calendar.getInstance().get(
						Calendar.MONTH)) + 1; // range 0 through 11, not 1
											// through 12
				int dag = Calendar.getInstance().get(
						Calendar.DAY_OF_MONTH);
				String datum_vandaag = String.format("%d%02d%02d", jaar, maand, dag);
				// Stores today's date so that launches today and tomorrow skip the version check.
				getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("laatste_db_controle", Integer.parseInt(datum_vandaag)).commit();
				getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("update_nodig", 0).commit();
				// versie must be an integer string; Integer.parseInt throws NumberFormatException
				// otherwise, and nothing here catches it.
				getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("db_versie", Integer.parseInt(versie)).commit();
				progressBarStatus = 100;
				ready = 1;
				// Closes the spinner dialog that the polling thread showed after the download
				// finished.
				endWaiting();
				TextView txt_update = (TextView) findViewById(R.id.db);
				txt_update.setText("De update is geslaagd.");
				getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("updatend", 0).commit();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)  { 
					VersionHelper.refreshActionBarMenu( this );
					}
			}
		} else {
			TextView txt_update = (TextView) findViewById(R.id.db);
			txt_update.setText("Er is een fout opgetreden bij het updaten. Probeer het later nogmaals.");
			getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("updatend", 0).commit();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)  { 
			VersionHelper.refreshActionBarMenu( this );
			}
			if (progressBar != null)
				progressBar.dismiss();
			endWaiting();
		}
	}
	
	
	public void endWaiting() {
		
		// Requires that upDateDatabase has already created progressBar2; before that the field is
		// null.
		progressBar2.dismiss();
		
	}
	 

	@Override
	public void onRequestFailed(String error) {
		failed = 1;
		stop_loop = 1;
		// Resets klaar so that the next upDateDatabase call shows the dialogs and starts polling
		// again.
		klaar = 0;
		if (progressBar != null)
			progressBar.dismiss();
		endWaiting();
		
		getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("updatend", 0).commit();

		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.main, menu);
		
		// IF A DATABASE UPDATE IS NECESSARY AND NONE IS RUNNING: SHOW THE BUTTON
		
		int update_nodig = getSharedPreferences("DATABASE", MODE_PRIVATE).getInt("update_nodig", 1);
		// Defaults to 1 here, so the item stays hidden when the flag was never written.
		int updatend = getSharedPreferences("DATABASE", MODE_PRIVATE).getInt("updatend", 1);
		
		// Visibility is recomputed from the stored flags each time the menu is built, and this is
		// the only place the item is made visible.
		if (update_nodig == 1 && updatend == 0) {
			MenuItem menuItemUpdate = menu.findItem(R.id.action_tst);
			menuItemUpdate.setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;

		switch (item.getItemId()) {
		case R.id.action_tst:
			upDateDatabase();
			returnValue = true;
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}
	
	
	public void showUpdateButton() {
		
		TextView txt_update = (TextView) findViewById(R.id.db);
		
		if (txt_update != null) {
			
		    View.OnClickListener klik = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					upDateDatabase();
				}
		     };
		        
		 txt_update.setText("Er is een update beschikbaar! Klik hier of op de rode pijl rechtsbovenin om te updaten.");
		 // Tapping the status text starts the same update as the menu item.
		 txt_update.setOnClickListener(klik);
		        
		}
		
		// Persisted so later launches and onCreateOptionsMenu keep offering the update.
		getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("update_nodig", 1).commit();

		// BUTTON CODE 
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)  { 
		// Called only on Honeycomb or later, after the flag is written.
		VersionHelper.refreshActionBarMenu( this );
		}
	
	}
	
	public void showUpdateNotNeededButton() {
		
		TextView txt_update = (TextView) findViewById(R.id.db);
		
		if (txt_update != null) {
			
			txt_update.setText("Je hebt de laatste versie.");
		        
		}

		
	}
	
	public int checkDatabaseVersion() {
        
		
		// The request runs through HttpHandler and its result arrives in onResponse; this method
		// returns 1 at once without waiting.
		new HttpHandler() {
			
		
			@Override
			public HttpUriRequest getHttpRequestMethod() {
			// Defines what type of request to use.
			    return new HttpGet("http://updates.example/versie.pact");

			}
			 
			@Override
			public void onResponse(String response) {
			// Handles the response from the http request.
				if (response != null && response != "") {
					int jaar = Calendar.getInstance().get(
							Calendar.YEAR);
					int maand = (Calendar.getInstance().get(
							Calendar.MONTH)) + 1; // range 0 through 11, not 1
												// through 12
					int dag = Calendar.getInstance().get(
							Calendar.DAY_OF_MONTH);
					String datum_vandaag = String.format("%d%02d%02d", jaar, maand, dag);

					int db_versie = getSharedPreferences("DATABASE", MODE_PRIVATE)
							.getInt("db_versie", 0);

					if (response != null && response != "error") {
						try {
							// A server number above the stored db_versie marks an update as
							// pending; e.g. stored 12 against a response of 13 shows the update
							// button.
							if (db_versie < Integer.parseInt(response)) {
								showUpdateButton();
								getSharedPreferences("DATABASE",
										MODE_PRIVATE).edit()
										.putInt("update_nodig", 1).commit();
								} else {
								// The check date is written only when the data is current, so a
								// pending update is not held back by the date; update_nodig alone
								// then shows the button.
								getSharedPreferences("DATABASE",
										MODE_PRIVATE)
										.edit()
										.putInt("laatste_db_controle",
												Integer.parseInt(datum_vandaag))
										.commit();
								showUpdateNotNeededButton();
							} 
							} catch (NumberFormatException e) {
								TextView update_text = (TextView) findViewById(R.id.db);
								update_text.setText("Versiecontrole mislukt.");
							}
						} else {
							TextView update_text = (TextView) findViewById(R.id.db);
							update_text.setText("Versiecontrole mislukt.");
						}
					} else {
						TextView update_text = (TextView) findViewById(R.id.db);
						update_text.setText("Versiecontrole mislukt.");
					}
				}
				
			}.execute();
		
		return 1;
	}


public void upDateDatabase() {
	
	TextView text = (TextView) findViewById(R.id.db);
	text.setText("Update uitvoeren... een moment geduld...");
	// Marked as running before the task starts, so the menu item is hidden while the update runs.
	getSharedPreferences("DATABASE", MODE_PRIVATE).edit().putInt("updatend", 1).commit();

	
if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)  { 
	VersionHelper.refreshActionBarMenu( this );
}

	
	JSONfunctions parser = new JSONfunctions(this);
	// Download and parse run on the task's worker thread; the result comes back through
	// onRequestCompleted or onRequestFailed.
	parser.execute("http://updates.example/data_cron.pact");

	// klaar stays 1 after a download reached 99 percent until onRequestFailed resets it, so a
	// later call in the same activity skips the dialogs and polling and only shows the status text
	// and ready button while the task still runs.
	if (klaar != 1) {
	// POPUP TO SAY THE LOOKING AT THE JSON DATA IS DONE, WAITING FOR THE DATABASE PROCESSING
	// TO INITIATE
	progressBar2=new ProgressDialog(this);
	progressBar2.setCancelable(false);
	progressBar2.setCanceledOnTouchOutside(false);
	progressBar2.setMessage("De database wordt nu in het apparaat geladen, een moment geduld aub... de app kan nu traag reageren omdat er zeer veel informatie wordt verwerkt.");
	progressBar2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	progressBar2.setTitle("Database inladen");

	
	progressBar = new ProgressDialog(this);
	progressBar.setCancelable(false);
	progressBar.setCanceledOnTouchOutside(false);
	progressBar.setMessage("Database wordt opgehaald...");
	progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	progressBar.setProgress(0);
	progressBar.setMax(100);
	progressBarStatus = 0;
	fileSize = 0;
	stop_loop = 0;
	progressBar.show();
	    // Start lengthy operation in a background thread
	    new Thread(new Runnable() {
	      @Override
	      public void run() {
			// Prepares a Looper for this worker thread so that Looper.loop can run at the end.
			Looper.prepare();
	    	  if (stop_loop == 1) {
	    		  // If a callback already finished the work, the looper is told to quit, so
	    		  // Looper.loop below returns as soon as it is reached.
	    		  Looper.myLooper().quit();
	    	  }
	        // Polls every 100 ms until the task reports at least 99 percent or a callback sets
	        // stop_loop.
	        while (parser.getProgressBarStatus() <  99 && stop_loop == 0) {
	          // Update the progress bar
	          progressBarHandler.post(new Runnable() {
	            @Override
	            public void run() {
				// Skips 0 so the bar does not reset before the first bytes arrive, and skips a
				// dialog already cleared by onPause or onResume.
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
	        // Ok, file is downloaded,
	        if (parser.getProgressBarStatus() >= 99) {
	        	// At 99 percent or more, the horizontal bar is swapped for the spinner.
	        	klaar = 1;

	        	progressBarHandler.post(new Runnable() {
	        		@Override
	        		public void run() {
	        			if (progressBar != null)
	        				progressBar.dismiss();
	        			// If a callback already set stop_loop, the work is over and the spinner
	        			// stays hidden.
	        			if (stop_loop == 0)
	        				progressBar2.show();
	        		}
	        	});
	
	        }
	        // Blocks this thread in its message loop until the looper is quit.
	        Looper.loop();
	      }
	    }).start();
	} else {
		// With klaar already 1 no poll loop runs, so stop_loop is set directly.
		failed = 1;
		stop_loop = 1;
		if (progressBar != null)
			progressBar.dismiss();
		TextView txt_error = (TextView) findViewById(R.id.txt_status);
		txt_error.setText("De database is opgehaald.");
		txt_error.setTextColor(Color.parseColor("#FFFFFF"));
		txt_error.setVisibility(View.VISIBLE);
		Button btn_ready = (Button) findViewById(R.id.btn_ready);
		btn_ready.setVisibility(View.VISIBLE);
	}
}

	/**
	 * Each screen has a View overload, usable as a layout onClick handler, and a no-argument
	 * overload for calls from code.
	 */
	public void FirstRun(View view) {
		Intent intent = new Intent(this, FirstRun.class);
		startActivity(intent);
	}
	
	public void FirstRun() {
		Intent intent = new Intent(this, FirstRun.class);
		startActivity(intent);
	}
	 
	public void ViewZiektes(View view) {
		Intent intent = new Intent(this, ViewZiektes.class);
		startActivity(intent);
	}
	
	public void ViewZiektes() {
		Intent intent = new Intent(this, ViewZiektes.class);
		startActivity(intent);
	}
	
	public void ViewProcedures(View view) {
		Intent intent = new Intent(this, ViewProcedures.class);
		startActivity(intent);
	}
	
	public void ViewProcedures() {
		Intent intent = new Intent(this, ViewProcedures.class);
		startActivity(intent);
	}
	
	public void ViewCalculators(View view) {
		Intent intent = new Intent(this, ViewCalculators.class);
		startActivity(intent);
	}
	
	public void ViewCalculators() {
		Intent intent = new Intent(this, ViewCalculators.class);
		startActivity(intent);
	}
	public void ViewSettings(View view) {
		Intent intent = new Intent(this, ViewSettings.class);
		startActivity(intent);
	}
	
	public void ViewSettings() {
		Intent intent = new Intent(this, ViewSettings.class);
		startActivity(intent);
	}
	
	public void ViewFeedback(View view) {
		Intent intent = new Intent(this, ViewFeedback.class);
		startActivity(intent);
	}
	
	public void ViewFeedback() {
		Intent intent = new Intent(this, ViewFeedback.class);
		startActivity(intent);
	}
	
	public void Oefenen(View view) {
		Intent intent = new Intent(this, Oefenen.class);
		startActivity(intent);
	}
	
	public void Oefenen() {
		Intent intent = new Intent(this, Oefenen.class);
		startActivity(intent);
	}
@Override
public void onStart() {
	super.onStart();
	// Pairs with activityStop in onStop to report to Google Analytics the period this screen is
	// visible.
	EasyTracker.getInstance(this).activityStart(this);
}

@Override
public void onStop() {
	super.onStop();
	EasyTracker.getInstance(this).activityStop(this);
}
@Override
public void onBackPressed() {
       // Closes this activity on back.
       finish();
}
}
