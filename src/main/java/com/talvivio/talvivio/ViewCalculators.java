/*
 * Score calculator: ViewLijst lists the scores_onderwerpen titles, and a tap calls toon with that
 * subject's score_onderwerp_id. toon swaps in the calculator layout, shows the subject's texts and
 * adds one checkbox per scores_inhoud row. Each tick or untick changes the running total in
 * calculator and calls berekenUitkomst, which looks up the scores_uitkomsten range holding that
 * total. berekenUitkomst relies on calculator and onderwerp_id, so it must run only after toon has
 * set them.
 */
package com.talvivio.talvivio;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewCalculators extends ViewLijst {

	Calculator calculator;
	String onderwerp_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toonLijst("scores_onderwerpen", "score_onderwerp_id");
	}

	@Override
	public void toon(int id) {
		setContentView(R.layout.view_calculator);
		onderwerp_id = String.valueOf(id);
		// A fresh Calculator for each toon, so a total from an earlier subject never carries over.
		calculator = new Calculator();

		Cursor onderwerp = db.selectRow("scores_onderwerpen", "score_onderwerp_id", id);
		if (onderwerp.moveToFirst()) {
			calculator.titel = onderwerp.getString(onderwerp.getColumnIndex("titel"));
			calculator.ondertitel = onderwerp.getString(onderwerp.getColumnIndex("ondertitel"));
			calculator.beschrijving = onderwerp.getString(onderwerp.getColumnIndex("beschrijving"));
			calculator.uitkomst = onderwerp.getString(onderwerp.getColumnIndex("uitkomst"));
		}
		onderwerp.close();
		((TextView) findViewById(R.id.tekst)).setText(calculator.titel + "\n" + calculator.ondertitel + "\n\n" + calculator.beschrijving);

		// per item een vinkje, de score telt mee zodra het aangevinkt is
		LinearLayout items = (LinearLayout) findViewById(R.id.items);
		Cursor inhoud = db.selectRows(false, "scores_inhoud", new String[] {"beschrijving", "score"}, "score_onderwerp_id = ?",
				new String[] {onderwerp_id}, null, null, "score_inhoud_id", null);
		while (inhoud.moveToNext()) {
			final double score = inhoud.getDouble(1);
			CheckBox item = new CheckBox(this);
			item.setText(inhoud.getString(0) + " (" + score + ")");
			item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton knop, boolean aangevinkt) {
					// Adds on tick and subtracts on untick: ticking items worth 1.0 and 2.0 gives
					// 3.0, and unticking the 2.0 item gives 1.0 again.
					calculator.score += aangevinkt ? score : -score;
					berekenUitkomst();
				}
			});
			// Inserting just before the layout's last child keeps the boxes in cursor order, with
			// that child staying last.
			items.addView(item, items.getChildCount() - 1);
		}
		inhoud.close();

		berekenUitkomst();
	}

	public void berekenUitkomst() {
		// de uitkomst waarvan min_score..max_score de totale score bevat
		String score = String.valueOf(calculator.score);
		// Only the first row whose range holds the total is used. With no such row the description
		// stays empty, and only the label and total are shown.
		Cursor uitkomst = db.selectRows(false, "scores_uitkomsten", new String[] {"beschrijving", "min_score", "max_score"},
				"score_onderwerp_id = ? AND min_score <= ? AND max_score >= ?", new String[] {onderwerp_id, score, score},
				null, null, null, "1");
		calculator.uitkomst_beschrijving = "";
		if (uitkomst.moveToFirst()) {
			calculator.uitkomst_beschrijving = uitkomst.getString(0);
			calculator.min_score = uitkomst.getDouble(1);
			calculator.max_score = uitkomst.getDouble(2);
		}
		uitkomst.close();

		((TextView) findViewById(R.id.uitkomst)).setText(calculator.uitkomst + ": " + calculator.score + "\n" + calculator.uitkomst_beschrijving);
	}
}
