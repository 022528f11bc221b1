/*
 * Robolectric tests that drive the app's screens against StubServer, which is started once per
 * class and reset after every test. Helpers download the data through FirstRun as on a first
 * start, reach screens through the buttons of the main screen, and poll the main looper while
 * background HTTP work finishes. The tests cover routing at start, the first download with its
 * failures and retry, registration, the version check, the update, each list screen, the
 * calculator, settings, feedback and practice.
 */
package com.talvivio.talvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TalvivioTest {

	/**
	 * The tables the download must fill. firstRunFillsEveryTableAndThePrefs matches each row count
	 * to the array of the same name in stubs/data.json, and updateReloadsTheDatabase needs each
	 * one to be non-empty.
	 */
	static final String[] TABELLEN = {"ziektes", "lab", "dd", "definities", "uitleg_onderwerpen", "uitleg_inhoud",
			"procedures_onderwerpen", "procedures_inhoud", "scores_onderwerpen", "scores_inhoud", "scores_uitkomsten"};

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	/**
	 * Tests swap the served file, add a delay or stop the server, so each test ends by putting all
	 * three back; start does nothing when the server is already running.
	 */
	@After
	public void herstelServer() throws Exception {
		StubServer.bestand = "stubs/data.json";
		StubServer.vertraging = 0;
		StubServer.start();
	}

	/** Points the stub server at a copy of stubs/data.json in which wat is replaced by door. */
	static void serveer(String wat, String door) throws Exception {
		// A temporary copy leaves stubs/data.json as it is; replace changes every occurrence of
		// wat.
		Path kopie = Files.createTempFile("data", ".json");
		Files.write(kopie, new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8").replace(wat, door).getBytes("UTF-8"));
		StubServer.bestand = kopie.toString();
	}

	/**
	 * Runs what is queued on the main looper before each check, because replies from background
	 * threads only reach the UI when that looper is idled here. It fails after 20 seconds and
	 * sleeps 20 ms between rounds so those threads can move on.
	 */
	static void wacht(BooleanSupplier klaar) throws InterruptedException {
		long einde = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (klaar.getAsBoolean()) {
				return;
			}
			assertTrue("te lang gewacht", System.currentTimeMillis() < einde);
			Thread.sleep(20);
		}
	}

	/**
	 * The same preference files the app uses, such as DATABASE for the version state and USER for
	 * the registered user.
	 */
	static SharedPreferences prefs(String naam) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(naam, Activity.MODE_PRIVATE);
	}

	static JSONObject data() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"));
	}

	static int aantal(String tabel) {
		// The table name is concatenated into the SQL, so callers pass only fixed names such as
		// those in TABELLEN.
		Cursor telling = new Database(RuntimeEnvironment.getApplication()).rawQuery("SELECT COUNT(*) FROM " + tabel);
		telling.moveToFirst();
		return telling.getInt(0);
	}

	static String tekst(Activity activity, int id) {
		// Also reads EditText fields, since EditText is a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** FirstRun's own download from the stub server, as on the first start. */
	static FirstRun download() throws Exception {
		FirstRun firstRun = Robolectric.buildActivity(FirstRun.class).setup().get();
		// These tests take btn_ready becoming visible as a finished download.
		firstRun.findViewById(R.id.btn_database_ophalen).performClick();
		wacht(() -> firstRun.findViewById(R.id.btn_ready).getVisibility() == View.VISIBLE);
		return firstRun;
	}

	/** Opens a screen with its button on the main screen. */
	static <T extends Activity> T open(Class<T> scherm) {
		// Clicks each child of the main screen's button container in turn. getNextStartedActivity
		// takes each started intent off the queue, so every click is judged by its own intent.
		// Screens started by earlier buttons are not built, and the method fails when no button
		// opens scherm.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup knoppen = (ViewGroup) main.findViewById(R.id.db).getParent();
		for (int i = 0; i < knoppen.getChildCount(); i++) {
			knoppen.getChildAt(i).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			if (intent != null && intent.getComponent().getClassName().equals(scherm.getName())) {
				return Robolectric.buildActivity(scherm, intent).setup().get();
			}
		}
		throw new AssertionError("geen knop voor " + scherm.getSimpleName());
	}

	@Test
	public void startOpensFirstRunUntilTheDatabaseIsThere() {
		// With empty prefs, main finishes and starts FirstRun. Once a version is stored and the
		// last check is above any yyyyMMdd date, main stays open and shows the up-to-date text
		// with no wait.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(FirstRun.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		prefs("DATABASE").edit().putInt("db_versie", 3).putInt("update_nodig", 0).putInt("laatste_db_controle", 99999999).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(main.isFinishing());
		assertEquals("Je hebt de laatste versie.", tekst(main, R.id.db));
	}

	@Test
	public void startReachesAnalytics() {
		// EasyTracker logs activityStart with the simple class name, so this entry shows that
		// MainActivity handed itself to it.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(log -> log.msg.equals("activityStart MainActivity")));
	}

	@Test
	public void firstRunFillsEveryTableAndThePrefs() throws Exception {
		FirstRun firstRun = download();
		JSONObject data = data();
		for (String tabel : TABELLEN) {
			assertEquals(tabel, data.getJSONArray(tabel).length(), aantal(tabel));
		}
		assertEquals(data.getInt("versie"), prefs("DATABASE").getInt("db_versie", 0));
		// update_nodig and laatste_db_controle are read with defaults the download must overwrite,
		// so a key left unset fails; the check date is today as an eight-digit yyyyMMdd int.
		assertEquals(0, prefs("DATABASE").getInt("update_nodig", 1));
		assertEquals(Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())), prefs("DATABASE").getInt("laatste_db_controle", 0));
		assertEquals("De database is opgehaald.", tekst(firstRun, R.id.txt_status));
	}

	@Test
	public void firstRunFailuresShowRedStatusAndRetryWorks() throws Exception {
		ActivityController<FirstRun> scherm = Robolectric.buildActivity(FirstRun.class).setup();
		FirstRun firstRun = scherm.get();
		View knop = firstRun.findViewById(R.id.btn_database_ophalen);
		View bezig = firstRun.findViewById(R.id.txt_busy);
		View klaar = firstRun.findViewById(R.id.btn_ready);
		TextView status = (TextView) firstRun.findViewById(R.id.txt_status);
		// The delay stays set for the whole test; in this first round the stopped server makes the
		// connection fail.
		StubServer.vertraging = 300;
		StubServer.stop();
		knop.performClick();
		scherm.pause().resume(); // drops the progress dialog
		wacht(() -> bezig.getVisibility() == View.GONE);
		Thread.sleep(200); // the progress thread has stopped
		assertEquals(Color.RED, status.getCurrentTextColor());
		assertEquals(View.VISIBLE, knop.getVisibility());

		StubServer.start();
		serveer("\"lab\":[", "\"lab\":[5,"); // a whole reply with a broken row
		knop.performClick();
		wacht(() -> bezig.getVisibility() == View.GONE);
		// The status checks below need every UI update posted by the failing thread to have run.
		wacht(() -> shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals(Color.RED, status.getCurrentTextColor());
		assertEquals(View.VISIBLE, knop.getVisibility());
		assertEquals(View.GONE, klaar.getVisibility());
		assertFalse(firstRun.progressBar2.isShowing());
		// A failed import must leave no version stored, so db_versie keeps its default.
		assertEquals(0, prefs("DATABASE").getInt("db_versie", 0));

		StubServer.bestand = "stubs/data.json";
		knop.performClick();
		// The 300 ms hold on the reply's last byte means the download cannot be finished right
		// after the click, so ready must still be hidden here.
		assertEquals(View.GONE, klaar.getVisibility());
		scherm.pause().resume();
		wacht(() -> klaar.getVisibility() == View.VISIBLE);
		assertEquals(3, prefs("DATABASE").getInt("db_versie", 0));
	}

	@Test
	public void registrationStoresTheUserAndSendsIt() throws Exception {
		FirstRun firstRun = download();
		firstRun.findViewById(R.id.btn_ready).performClick();
		EditText beroepstudie = (EditText) firstRun.findViewById(R.id.edit_beroepstudie);
		// Next from beroepstudie must move focus to the newsletter checkbox.
		beroepstudie.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(firstRun.findViewById(R.id.edit_akkoordnieuwsbrief).isFocused());

		((EditText) firstRun.findViewById(R.id.edit_mailadres)).setText("jan@voorbeeld.nl");
		beroepstudie.setText("Verpleegkundige");
		((CheckBox) firstRun.findViewById(R.id.edit_akkoordnieuwsbrief)).setChecked(true);
		firstRun.findViewById(R.id.btn_start).performClick();

		assertEquals(MainActivity.class.getName(), shadowOf(firstRun).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", prefs("USER").getString("naam", null));
		assertEquals("jan@voorbeeld.nl", prefs("USER").getString("mailadres", null));
		assertEquals("Verpleegkundige", prefs("USER").getString("beroepstudie", null));
		assertEquals(1, prefs("USER").getInt("nieuwsbrief", 0));
		// The registration goes out in the background, so this waits for the stub to record the
		// path, which the stub URL-decodes first.
		wacht(() -> StubServer.ontvangen.contains(
				"/addmailadres/mailadres=jan@voorbeeld.nl&naam=null&beroepstudie=Verpleegkundige&nieuwsbrief=1"));
	}

	static ActivityController<MainActivity> mainNaVersiecontrole(int db_versie, String verwacht) throws Exception {
		// Stores db_versie with a last check of 0, builds main, then waits until its db text
		// starts with verwacht; the stub answers versie.pact with the versie in the served file.
		prefs("DATABASE").edit().putInt("db_versie", db_versie).putInt("update_nodig", 0).putInt("laatste_db_controle", 0).commit();
		ActivityController<MainActivity> scherm = Robolectric.buildActivity(MainActivity.class).setup();
		wacht(() -> tekst(scherm.get(), R.id.db).startsWith(verwacht));
		return scherm;
	}

	@Test
	public void versionCheck() throws Exception {
		// Stored 2 against served 3 gives the update text, a click handler on it and a visible
		// update menu item.
		MainActivity main = mainNaVersiecontrole(2, "Er is een update beschikbaar!").get();
		assertTrue(main.findViewById(R.id.db).hasOnClickListeners());
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_tst).isVisible());

		mainNaVersiecontrole(3, "Je hebt de laatste versie.");

		StubServer.stop();
		// With the server stopped, the check fails; herstelServer starts the server again after
		// the test.
		mainNaVersiecontrole(2, "Versiecontrole mislukt.");
	}

	@Test
	public void updateReloadsTheDatabase() throws Exception {
		download();
		// download fills the tables first, so the failed update rounds can be checked against
		// existing data.
		ActivityController<MainActivity> scherm = mainNaVersiecontrole(2, "Er is een update beschikbaar!");
		MainActivity main = scherm.get();

		StubServer.vertraging = 300;
		StubServer.stop();
		shadowOf(main).clickMenuItem(R.id.action_tst);
		// updatend is 1 as soon as the update starts and must return to 0 after the failure.
		assertEquals(1, prefs("DATABASE").getInt("updatend", 0));
		scherm.pause().resume(); // drops the progress dialog
		wacht(() -> prefs("DATABASE").getInt("updatend", 1) == 0);
		Thread.sleep(200); // the progress thread has stopped

		StubServer.start();
		serveer("\"versie\":3,", ""); // a whole reply without its versie
		shadowOf(main).clickMenuItem(R.id.action_tst);
		wacht(() -> prefs("DATABASE").getInt("updatend", 1) == 0);
		wacht(() -> shadowOf(Looper.getMainLooper()).isIdle());
		assertFalse(main.progressBar2.isShowing());
		// A reply without versie must not change the stored version, while the tables still hold
		// data.
		assertEquals(2, prefs("DATABASE").getInt("db_versie", 0));
		assertTrue(aantal("ziektes") > 0);

		StubServer.bestand = "stubs/data.json";
		StubServer.vertraging = 0;
		shadowOf(main).clickMenuItem(R.id.action_tst);
		// Right after the click, and before any result reaches the UI, txt_status must be hidden.
		assertEquals(View.GONE, main.findViewById(R.id.txt_status).getVisibility());
		scherm.pause().resume();
		wacht(() -> tekst(main, R.id.db).equals("De update is geslaagd."));
		Thread.sleep(300); // the progress thread has looked once more
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.progressBar2.isShowing());
		// The whole reply stores the served version and clears update_nodig, and every table is
		// filled again.
		assertEquals(3, prefs("DATABASE").getInt("db_versie", 0));
		assertEquals(0, prefs("DATABASE").getInt("update_nodig", 1));
		for (String tabel : TABELLEN) {
			assertTrue(tabel, aantal(tabel) > 0);
		}
	}

	@Test
	public void mainMenuButtonsOpenTheirScreens() {
		prefs("DATABASE").edit().putInt("db_versie", 3).putInt("update_nodig", 0).putInt("laatste_db_controle", 99999999).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup knoppen = (ViewGroup) main.findViewById(R.id.db).getParent();
		List<String> geopend = new ArrayList<>();
		// Children that start nothing are skipped, so the list holds the opened screens in layout
		// order.
		for (int i = 0; i < knoppen.getChildCount(); i++) {
			knoppen.getChildAt(i).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			if (intent != null) {
				geopend.add(intent.getComponent().getShortClassName());
			}
		}
		assertEquals(Arrays.asList(".FirstRun", ".ViewZiektes", ".ViewProcedures", ".ViewCalculators", ".ViewSettings",
				".ViewFeedback", ".Oefenen"), geopend);
	}

	/** Opens a list screen on the downloaded data and taps the item at positie. */
	static <T extends ViewLijst> T tik(Class<T> scherm, int aantal, int positie) throws Exception {
		download();
		T lijstScherm = open(scherm);
		ListView lijst = (ListView) lijstScherm.findViewById(R.id.lijst);
		assertEquals(aantal, lijst.getCount());
		// The id comes from the adapter, where ViewLijst aliased the id column as _id, so toon
		// gets that row's id.
		lijst.performItemClick(null, positie, lijst.getItemIdAtPosition(positie));
		return lijstScherm;
	}

	@Test
	public void ziektesListsByTitelAndShowsTheFilledInFields() throws Exception {
		// The list is sorted by titel, so position 2 is the third of three titles alphabetically.
		ViewZiektes ziektes = tik(ViewZiektes.class, 3, 2);

		String tekst = tekst(ziektes, R.id.tekst);
		// The title opens the text, and a filled-in field appears under its upper-cased column
		// name.
		assertTrue(tekst, tekst.startsWith("Pneumonie\n"));
		assertTrue(tekst, tekst.contains("THERAPIE\nAntibiotica, bijvoorbeeld amoxicilline, ook bij patiënten thuis."));
		assertFalse(tekst, tekst.contains("PREVALENTIE"));
	}

	@Test
	public void proceduresShowTheirStepsInVolgorde() throws Exception {
		ViewProcedures procedures = tik(ViewProcedures.class, 2, 1);

		String tekst = tekst(procedures, R.id.tekst);
		assertTrue(tekst, tekst.startsWith("Infuus inbrengen\n\nWerk steriel en controleer de indicatie."));
		// These order checks rely on the CAST in ViewProcedures: steps must appear by their
		// numeric volgorde.
		assertTrue(tekst, tekst.indexOf("Voorbereiden") < tekst.indexOf("Stuwen") && tekst.indexOf("Stuwen") < tekst.indexOf("Fixeren"));
		assertFalse(tekst, tekst.contains("Reinigen"));
	}

	@Test
	public void calculatorAddsTheTickedItemsAndShowsTheOutcome() throws Exception {
		ViewCalculators calculators = tik(ViewCalculators.class, 2, 0);

		ViewGroup items = (ViewGroup) calculators.findViewById(R.id.items);
		// There are five children in all. The boxes at 1 and 3 are worth 1.0 and 2.0, so the total
		// runs 0.0, 1.0, 3.0, 1.0, with 0.0 and 1.0 in the low range and 3.0 in the high one.
		assertEquals(5, items.getChildCount());
		assertEquals("Risico: 0.0\nLaag risico", tekst(calculators, R.id.uitkomst));
		((CheckBox) items.getChildAt(1)).setChecked(true);
		assertEquals("Risico: 1.0\nLaag risico", tekst(calculators, R.id.uitkomst));
		((CheckBox) items.getChildAt(3)).setChecked(true);
		assertEquals("Risico: 3.0\nHoog risico", tekst(calculators, R.id.uitkomst));
		((CheckBox) items.getChildAt(3)).setChecked(false);
		assertEquals("Risico: 1.0\nLaag risico", tekst(calculators, R.id.uitkomst));
	}

	@Test
	public void settingsShowAndSaveTheUser() {
		// The preset user shows in the fields; after a change and opslaan, the untouched naam
		// keeps its value.
		prefs("USER").edit().putString("naam", "Jan").putString("mailadres", "jan@voorbeeld.nl").putString("beroepstudie", "Arts")
				.putInt("nieuwsbrief", 1).commit();
		ViewSettings settings = open(ViewSettings.class);
		assertEquals("Jan", tekst(settings, R.id.edit_naam));
		assertEquals("Arts", tekst(settings, R.id.edit_beroepstudie));
		assertTrue(((CheckBox) settings.findViewById(R.id.edit_akkoordnieuwsbrief)).isChecked());

		((EditText) settings.findViewById(R.id.edit_mailadres)).setText("piet@voorbeeld.nl");
		((CheckBox) settings.findViewById(R.id.edit_akkoordnieuwsbrief)).setChecked(false);
		settings.findViewById(R.id.btn_opslaan).performClick();
		assertEquals("piet@voorbeeld.nl", prefs("USER").getString("mailadres", null));
		assertEquals("Jan", prefs("USER").getString("naam", null));
		assertEquals(0, prefs("USER").getInt("nieuwsbrief", 1));
	}

	@Test
	public void feedbackIsSentWithTheMailadresAndNotWhenEmpty() throws Exception {
		prefs("USER").edit().putString("mailadres", "jan@voorbeeld.nl").commit();
		ViewFeedback feedback = open(ViewFeedback.class);
		// The count taken before sending shows that the empty attempt sent nothing and the second
		// attempt sent exactly one request.
		int ontvangen = StubServer.ontvangen.size();
		feedback.findViewById(R.id.btn_verstuur).performClick();
		assertEquals("Vul eerst je feedback in.", ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.edit_feedback)).setText("Handige app!");
		feedback.findViewById(R.id.btn_verstuur).performClick();
		wacht(() -> "Bedankt voor je feedback!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ontvangen + 1, StubServer.ontvangen.size());
		// Sent as Handige+app%21, this path reads "Handige app!" once the stub URL-decodes it.
		assertTrue(StubServer.ontvangen.contains("/addfeedback/feedback=Handige app!&mailadres=jan@voorbeeld.nl"));
	}

	@Test
	public void oefenenShowsATermItsDefinitionOnRequestThenTheNext() throws Exception {
		// The download supplies the definitions table. The first term by definitie_id shows with
		// its definition hidden until btn_toon is clicked.
		download();
		Oefenen oefenen = open(Oefenen.class);
		assertEquals("Tachycardie", tekst(oefenen, R.id.term));
		assertEquals("", tekst(oefenen, R.id.definitie));
		oefenen.findViewById(R.id.btn_toon).performClick();
		assertEquals("Een hartfrequentie boven 100 slagen per minuut.", tekst(oefenen, R.id.definitie));
		oefenen.findViewById(R.id.btn_volgende).performClick();
		assertEquals("Dyspnoe", tekst(oefenen, R.id.term));
		assertEquals("", tekst(oefenen, R.id.definitie));
	}
}
