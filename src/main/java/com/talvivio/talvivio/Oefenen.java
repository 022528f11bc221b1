/*
 * Practice screen for definitions: onCreate loads all terms and definitions, ordered by
 * definitie_id, into one cursor kept for the activity's life. Both button methods work on that
 * cursor's current row: volgende moves it on and toonDefinitie reveals the definition of the term
 * shown.
 */
package com.talvivio.talvivio;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Oefenen extends Activity {

	Cursor definities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_oefenen);

		definities = new Database(this).selectRows(false, "definities", new String[] {"definitie_naam", "definitie_definitie"},
				null, null, null, null, "definitie_id", null);
		// The cursor starts before its first row, so this call shows the first term at once.
		volgende(null);
	}

	public void toonDefinitie(View view) {
		if (definities.getCount() > 0) {
			((TextView) findViewById(R.id.definitie)).setText(definities.getString(1));
		}
	}

	public void volgende(View view) {
		// na de laatste term weer de eerste
		if (!definities.moveToNext() && !definities.moveToFirst()) {
			((TextView) findViewById(R.id.term)).setText("Er zijn nog geen definities.");
			return;
		}
		((TextView) findViewById(R.id.term)).setText(definities.getString(0));
		((TextView) findViewById(R.id.definitie)).setText("");
	}
}
