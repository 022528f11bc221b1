/*
 * Disease screen: ViewLijst lists the ziektes titles, and toon shows one row, the title first and
 * then every other filled-in column with its own name as heading.
 */
package com.talvivio.talvivio;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

public class ViewZiektes extends ViewLijst {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toonLijst("ziektes", "ziekte_id");
	}

	@Override
	public void toon(int id) {
		// alle ingevulde velden van de ziekte, de titel bovenaan
		Cursor ziekte = db.selectRow("ziektes", "ziekte_id", id);
		String tekst = "";
		if (ziekte.moveToFirst()) {
			tekst = ziekte.getString(ziekte.getColumnIndex("titel")) + "\n";
			for (int i = 0; i < ziekte.getColumnCount(); i++) {
				String kolom = ziekte.getColumnName(i);
				String waarde = ziekte.getString(i);
				// Null or empty columns are skipped, as are the id and the title already shown; a
				// column named x_y gets the heading X Y.
				if (waarde != null && !waarde.isEmpty() && !kolom.equals("ziekte_id") && !kolom.equals("titel")) {
					tekst += "\n" + kolom.replace('_', ' ').toUpperCase() + "\n" + waarde + "\n";
				}
			}
		}
		ziekte.close();

		setContentView(R.layout.view_tekst);
		((TextView) findViewById(R.id.tekst)).setText(tekst);
	}
}
