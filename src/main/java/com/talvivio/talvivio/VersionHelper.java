package com.talvivio.talvivio;

import android.app.Activity;

/*
 * Losse class voor aanroepen die pas vanaf Honeycomb (API 11) bestaan.
 */
public class VersionHelper {

	public static void refreshActionBarMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
}
