/*
 * Settings screen over the USER preferences: onCreate fills the fields with the stored naam,
 * mailadres, beroepstudie and nieuwsbrief, and opslaan writes all four back, including any field
 * left unchanged. ViewFeedback reads the mailadres kept here.
 */
package com.talvivio.talvivio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class ViewSettings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings);

		// de gegevens die bij de eerste start zijn ingevuld
		SharedPreferences user = getSharedPreferences("USER", MODE_PRIVATE);
		((EditText) findViewById(R.id.edit_naam)).setText(user.getString("naam", ""));
		((EditText) findViewById(R.id.edit_mailadres)).setText(user.getString("mailadres", ""));
		((EditText) findViewById(R.id.edit_beroepstudie)).setText(user.getString("beroepstudie", ""));
		((CheckBox) findViewById(R.id.edit_akkoordnieuwsbrief)).setChecked(user.getInt("nieuwsbrief", 0) == 1);
	}

	public void opslaan(View view) {
		// commit writes synchronously before the toast. nieuwsbrief is kept as 1 or 0, matching
		// the == 1 check used when loading, and empty fields are saved as empty strings.
		getSharedPreferences("USER", MODE_PRIVATE).edit()
				.putString("naam", ((EditText) findViewById(R.id.edit_naam)).getText().toString())
				.putString("mailadres", ((EditText) findViewById(R.id.edit_mailadres)).getText().toString())
				.putString("beroepstudie", ((EditText) findViewById(R.id.edit_beroepstudie)).getText().toString())
				.putInt("nieuwsbrief", ((CheckBox) findViewById(R.id.edit_akkoordnieuwsbrief)).isChecked() ? 1 : 0)
				.commit();
		Toast.makeText(this, "Je gegevens zijn opgeslagen.", Toast.LENGTH_SHORT).show();
	}
}
