package com.talvivio.talvivio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/*
 * De volgende functies zijn beschikbaar in deze database helper class:
 * selectRows - Hiermee kunt u sql-style afvuren op de database. De parameters zijn de input voor de sql-statement.
 * insertRow - Hiermee voegt u een rij data in de tabel. Als parameters vult u eerst de table in, daarna voert u de waarden in. (gebruik content values)
 * 
 * Bijvoorbeeld:
 * db.insertRow("tablenaam", Contentvalues);
 * 
 * NB: bedenk dat er standaard geen velden met de naam "id" in een tabel zitten! 
 * en overigens ook dat gebruik van reserved words (sql) de boel verprutst... :)
 * 
 */

public class Database extends SQLiteOpenHelper{

	
	public Database(Context context) {
		super(context, "talvivio.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("onCreate","Method called");
		
		// Create database tables:
		// 1) Ziekte bestanden:
		db.execSQL("CREATE TABLE ziektes (ziekte_id INTEGER PRIMARY KEY, titel TEXT, synoniemen_en_afk TEXT, tags TEXT, categorie TEXT, waarschuwing TEXT, definitie_en_kenmerken TEXT, algemene_informatie TEXT, prevalentie TEXT, incidentie TEXT, epidemiologie TEXT, symptomen TEXT, lichamelijk_onderzoek TEXT, aanvullend_onderzoek TEXT, dd TEXT, therapie TEXT, complicaties TEXT, genetica TEXT, pathofysiologie TEXT, geschiedenis TEXT, extra_informatie TEXT, risicofactoren TEXT, preventie TEXT, bron TEXT, links_en_tips TEXT);");
	
		// 2) Lab bestanden:
		db.execSQL("CREATE TABLE lab (lab_id INTEGER PRIMARY KEY, titel TEXT, synoniemen_en_afk TEXT, tags TEXT, bron TEXT, referentiewaarden TEXT, sensitiviteit TEXT, specificiteit TEXT, indicaties TEXT, dd TEXT, vragen TEXT, uitleg TEXT);");
		
		// 3) Definities:
		db.execSQL("CREATE TABLE definities (definitie_id INTEGER PRIMARY KEY, definitie_naam TEXT, definitie_definitie TEXT);");
		
		// 4) uitleg_onderwerpen, uitleg_inhoud
		db.execSQL("CREATE TABLE uitleg_onderwerpen (uitleg_onderwerp_id INTEGER PRIMARY KEY, titel TEXT, synoniemen_en_afk TEXT, tags TEXT, categorie TEXT);");
		db.execSQL("CREATE TABLE uitleg_inhoud (uitleg_inhoud_id INTEGER PRIMARY KEY, onderwerp_id INT, kop TEXT, inhoud TEXT);");
		
		// 5) Differentiaal diagnostiek onderwerpen
		db.execSQL("CREATE TABLE dd (dd_id INTEGER PRIMARY KEY, titel TEXT, synoniemen_en_afk TEXT, tags TEXT, algemene_informatie TEXT, dd TEXT);");
		
		
		// 6) Procedures
		db.execSQL("CREATE TABLE procedures_onderwerpen (procedure_onderwerp_id INTEGER PRIMARY KEY, titel TEXT, synoniemen_en_afk TEXT, tags TEXT, categorie TEXT, algemene_informatie TEXT);");
		db.execSQL("CREATE TABLE procedures_inhoud (procedures_inhoud_id INTEGER PRIMARY KEY, procedure_onderwerp_id INT, volgorde TEXT, kop TEXT, inhoud TEXT);");

		// 7) Scores
		db.execSQL("CREATE TABLE scores_onderwerpen (score_onderwerp_id INTEGER PRIMARY KEY, titel TEXT, ondertitel TEXT, beschrijving TEXT, uitkomst TEXT);");
		db.execSQL("CREATE TABLE scores_inhoud (score_inhoud_id INTEGER PRIMARY KEY, score_onderwerp_id INT, beschrijving TEXT, score REAL);");
		db.execSQL("CREATE TABLE scores_uitkomsten (score_uitkomst_id INTEGER PRIMARY KEY, score_onderwerp_id INT, beschrijving TEXT, min_score REAL, max_score REAL);");	
		
	}
	
	public void startTransactie(String tabel) {
		// start nieuwe transactie
		SQLiteDatabase db = this.getWritableDatabase();
		
		//query: "BEGIN TRANSACTION;"
		db.beginTransaction();
		
	}
	
	public void eindTransactie() {
		// bevestig transactie
		SQLiteDatabase db = this.getWritableDatabase();
		
		//query: "COMMIT;";
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void afbrekenTransactie() {
		// breek een lopende transactie af, zonder te bevestigen
		SQLiteDatabase db = this.getWritableDatabase();
		
		if (db.inTransaction()) {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("Database.java:onUpgrade","Method called");
			
		onCreate(db);
	}
	
	public void insertRow(String table, ContentValues newValues){
		SQLiteDatabase sql = this.getWritableDatabase();
		try{
			sql.insert(table, null, newValues);
		} catch(SQLiteException e){
			Log.e("Database.java:insertRow", e.toString());
		}
		
	}
	public Cursor selectRows(boolean distinct, String table,
            String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit){
		SQLiteDatabase sql = this.getReadableDatabase();
		Cursor data = sql.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		
		
		return data;
	}
	
	public Cursor selectRow(String tabel, String primary_col, int id){
		SQLiteDatabase sql = this.getReadableDatabase();
		Cursor data = sql.query(tabel, null, primary_col + "=" + id, null, null, null, null);
		Log.d("Database.java:selectRow", "data:"+data.getColumnCount());
		return data;
	}
	
	public Cursor rawQuery(String query){
		Cursor data = null;
		try {
			SQLiteDatabase sql = this.getReadableDatabase();
			data = sql.rawQuery(query, null);
		} catch(Exception e){
			Log.e("Database.java:rawQuery", e.toString());
		}
		return data;
	}
}
