/*
 * Procedure screen: ViewLijst lists the procedures_onderwerpen titles. toon builds one text from
 * the subject's title and general information followed by each of its procedures_inhoud steps,
 * then swaps the list for the text layout.
 */
package com.talvivio.talvivio;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

public class ViewProcedures extends ViewLijst {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toonLijst("procedures_onderwerpen", "procedure_onderwerp_id");
	}

	@Override
	public void toon(int id) {
		// algemene informatie, daarna de stappen op volgorde
		String tekst = "";
		Cursor onderwerp = db.selectRow("procedures_onderwerpen", "procedure_onderwerp_id", id);
		if (onderwerp.moveToFirst()) {
			tekst = onderwerp.getString(onderwerp.getColumnIndex("titel")) + "\n\n"
					+ onderwerp.getString(onderwerp.getColumnIndex("algemene_informatie")) + "\n";
		}
		onderwerp.close();

		// The cast sorts volgorde as a number, so a step "10" follows "2" instead of falling
		// between "1" and "2" as text would.
		Cursor stappen = db.selectRows(false, "procedures_inhoud", new String[] {"kop", "inhoud"}, "procedure_onderwerp_id = ?",
				new String[] {String.valueOf(id)}, null, null, "CAST(volgorde AS INTEGER)", null);
		while (stappen.moveToNext()) {
			tekst += "\n" + stappen.getString(0) + "\n" + stappen.getString(1) + "\n";
		}
		stappen.close();

		setContentView(R.layout.view_tekst);
		((TextView) findViewById(R.id.tekst)).setText(tekst);
	}
}
