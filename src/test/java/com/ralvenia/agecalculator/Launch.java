/*
 * Runs the splash screen once against a local config server and prints what it did, asserting only
 * what `MainActivityTest.opened` checks. The server takes a free port from folder stubs/config,
 * and the `ConfigLink` preference is set to its link before the activity is built. The activity
 * starts from the package's launch intent, as the launcher would start it.
 */
package com.ralvenia.agecalculator;

import android.content.Context;
import android.preference.PreferenceManager;

import config.ConfigServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, against the config stand-in: mvn test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		ConfigServer config = new ConfigServer(new File("stubs/config"), 0);
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MainActivityTest.PACKAGE
				+ "ConfigLink", config.link("/ob/AgeCalculator_JSON.html")).commit();
		long start = System.currentTimeMillis();
		MainActivity splash = Robolectric.buildActivity(MainActivity.class, app.getPackageManager()
				.getLaunchIntentForPackage(MainActivityTest.PACKAGE)).setup().get();
		// `opened` blocks until about 6 s after `start` and fails if anything opened within the
		// first 3 s.
		System.out.println("Opened after 3.5 s: " + MainActivityTest.opened(splash, start).getComponent()
				.getClassName() + ", AdsLink: " + MainActivity.AdsLink + ", serverWork: " + MainActivity.serverWork
				+ ", LoadMyAd: " + MainActivity.LoadMyAd + ", update prompt: "
				+ (ShadowAlertDialog.getLatestAlertDialog() != null));
		// Stops the server at once, without waiting for open exchanges.
		config.server.stop(0);
	}
}
