package com.talvivio.talvivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * The app's start, with Robolectric as its host: starts the stub server, launches MainActivity as a
 * phone would, follows it to the screen it opens and prints what that screen shows.
 * Run: mvn -q test -Dtest=Start (surefire runs no class of this name with the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Activity scherm = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent volgende = shadowOf(scherm).getNextStartedActivity();
		if (scherm.isFinishing() && volgende != null) {
			Class<? extends Activity> soort = Class.forName(volgende.getComponent().getClassName()).asSubclass(Activity.class);
			scherm = Robolectric.buildActivity(soort, volgende).setup().get();
		}
		System.out.println("== " + scherm.getClass().getSimpleName() + " ==");
		toon(scherm.getWindow().getDecorView());
	}

	private static void toon(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				toon(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
