package com.ralvenia.agecalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

/** Starts the app as a phone would, against the config stand-in: mvn test -Dtest=Launch */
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
		String opened = MainActivityTest.opened(splash, start).getComponent().getClassName();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("Update dialog: " + shadowOf(dialog).getMessage());
		}
		System.out.println("AdsLink: " + MainActivity.AdsLink + ", serverWork: "
				+ MainActivity.serverWork + ", LoadMyAd: " + MainActivity.LoadMyAd);
		System.out.println("Opened after 3.5 s: " + opened);
		config.server.stop(0);
	}
}
