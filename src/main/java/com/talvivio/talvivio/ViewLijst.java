package com.talvivio.talvivio;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/*
 * Basis voor de schermen met een lijst van onderwerpen: de titels van een tabel op alfabet,
 * een tik op een titel toont dat onderwerp (toon).
 */
public abstract class ViewLijst extends Activity {

	Database db;

	public void toonLijst(String tabel, String id_kolom) {
		setContentView(R.layout.view_lijst);

		db = new Database(this);
		Cursor onderwerpen = db.selectRows(false, tabel, new String[] {id_kolom + " AS _id", "titel"}, null, null, null, null, "titel", null);

		ListView lijst = (ListView) findViewById(R.id.lijst);
		lijst.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, onderwerpen,
				new String[] {"titel"}, new int[] {android.R.id.text1}, 0));
		lijst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toon((int) id);
			}
		});
	}

	public abstract void toon(int id);
}
