/*
 * Robolectric tests of the splash `MainActivity`, driven through a local `ConfigServer`. Each test
 * writes config JSON to the served file, builds the activity, then polls the main looper with
 * `await` until a static flag, a toast or a started activity shows the expected result.
 * `MainActivity`'s static fields and preferences carry values between launches, so `setUp` resets
 * the flags and points the `ConfigLink` preference at a fresh server.
 */
package com.ralvenia.agecalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;

import config.ConfigServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Used as the prefix of every preference key, as the package of the launch intent and in the
	 * market link.
	 */
	static final String PACKAGE = "com.ralvenia.agecalculator";
	File config;
	ConfigServer server;

	@Before
	public void setUp() throws Exception {
		// Resets static flags that earlier launches may have set, so each test starts from the
		// same values.
		MainActivity.ReadDone = false;
		MainActivity.serverWork = true;
		MainActivity.LoadMyAd = false;
		// The file `c` is not created here, so until `launch` writes it, `/c` gets a 404.
		config = Files.createTempDirectory("config").resolve("c").toFile();
		// Port 0 lets the system choose a free port; `link` reads the port actually bound.
		server = new ConfigServer(config.getParentFile(), 0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PACKAGE + "ConfigLink", server.link("/c")).commit();
	}

	@After
	public void tearDown() {
		server.server.stop(0);
	}

	MainActivity launch(String json, boolean exit) throws Exception {
		Files.writeString(config.toPath(), json);
		// `setup()` runs the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("EXIT", exit)).setup().get();
	}

	/**
	 * Runs at least one round even when `millis` is zero or negative. That is why `await(0, () ->
	 * false)` serves to flush queued main-thread work once. Each round sleeps 20 ms, then runs
	 * what is posted to the main looper.
	 */
	static boolean await(long millis, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		return done.getAsBoolean();
	}

	/** Checks that nothing opens 3 s from start; returns what opens by 6 s. */
	static Intent opened(MainActivity activity, long start) throws Exception {
		// Waits out the time left until 3 s after `start`; if that has already passed, only one
		// round runs.
		await(start + 3000 - System.currentTimeMillis(), () -> false);
		// `getNextStartedActivity` removes what it returns, so an intent found here would not be
		// counted again.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// `peek` leaves the intent in place for the `get` below, which returns null if nothing
		// opened by 6 s.
		await(start + 6000 - System.currentTimeMillis(), () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void splashOpensHomeAfterThreeAndAHalfSeconds() throws Exception {
		long start = System.currentTimeMillis();
		MainActivity activity = launch("", false);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotNull(shadowOf(activity).getContentView());
		assertEquals(Home.class.getName(), opened(activity, start).getComponent().getClassName());
		// `Timer.schedule` throws `IllegalStateException` once the timer is cancelled, which
		// proves the splash cancelled it.
		Timer timer = ReflectionHelpers.getField(activity, "myTimer");
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
		long restart = System.currentTimeMillis();
		MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		assertNotNull(opened(recreated, restart));
		// A recreated activity must start exactly one screen, not a second one a moment later.
		assertFalse(await(1000, () -> shadowOf(recreated).peekNextStartedActivity() != null));
	}

	@Test
	public void configIsFetchedOnceAndStored() throws Exception {
		launch("{ad_link:'http://ad.example',newVersionCheck:false,serverWork:false,myAD:true}", false);
		assertTrue(await(5000, () -> MainActivity.ReadDone));
		assertEquals("http://ad.example", MainActivity.AdsLink);
		assertEquals("http://ad.example", MainActivity.prefs.getString(PACKAGE + "AdsLink", null));
		assertFalse(MainActivity.serverWork);
		assertTrue(MainActivity.LoadMyAd);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// `ReadDone` is still true from the first launch, so this config must not be applied;
		// `AdsLink` keeps the first value.
		launch("{ad_link:'http://other.example'}", false);
		await(500, () -> false);
		assertEquals("http://ad.example", MainActivity.AdsLink);
	}

	@Test
	public void newVersionPromptsForUpdate() throws Exception {
		MainActivity activity = launch("{ad_link:'x',newVersionCheck:true,app_version:2,serverWork:true,myAD:true}", false);
		assertTrue(await(5000, () -> MainActivity.ReadDone));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the message prefix is compared.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("\u064a\u0648\u062c\u062f"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await(0, () -> false);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(0, () -> false);
		assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void badConfigsToastAndFailedRequestClearsFlags() throws Exception {
		// Without `ad_link` the config is rejected: `ReadDone` stays false and `AdsLink` keeps its
		// default, which is not stored.
		launch("{newVersionCheck:false}", false);
		assertTrue(await(5000, () -> "Error 1".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(MainActivity.ReadDone);
		assertEquals("http://adlink.example", MainActivity.AdsLink);
		assertFalse(MainActivity.prefs.contains(PACKAGE + "AdsLink"));
		launch("{ad_link:'http://ad.example'}", false);
		// With `ad_link` but no other keys, `ReadDone` is set and the "Error 2" toast still shows.
		assertTrue(await(5000, () -> MainActivity.ReadDone));
		assertEquals("Error 2", ShadowToast.getTextOfLatestToast());
		// A 404; before it AdsLink is the stored link.
		MainActivity.ReadDone = false;
		MainActivity.AdsLink = null;
		MainActivity.LoadMyAd = true;
		MainActivity.prefs.edit().putString(PACKAGE + "ConfigLink", server.link("/none")).commit();
		launch("", false);
		// Checked right after setup, before any wait, so the stored link is loaded before the
		// request finishes.
		assertEquals("http://ad.example", MainActivity.AdsLink);
		assertTrue(await(5000, () -> !MainActivity.serverWork));
		assertFalse(MainActivity.LoadMyAd);
	}

	@Test
	public void offlineFetchesNothingAndStillOpensHome() throws Exception {
		// No active network, so no request is made and no error toast appears.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		long start = System.currentTimeMillis();
		MainActivity activity = launch("{ad_link:'x'}", false);
		assertEquals(Home.class.getName(), opened(activity, start).getComponent().getClassName());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitExtraFinishesWithoutOpeningHome() throws Exception {
		long start = System.currentTimeMillis();
		MainActivity activity = launch("", true);
		// The `EXIT` extra makes the activity finish during setup; `opened` then returns null.
		assertTrue(activity.isFinishing());
		assertNull(opened(activity, start));
	}

	@Test
	public void everyKeyIsSwallowed() throws Exception {
		MainActivity.ReadDone = true;
		MainActivity activity = launch("", false);
		for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_A}) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			// `true` means the key was consumed; Back then leaves the activity open, as checked
			// below.
			assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
		}
		assertFalse(activity.isFinishing());
	}
}
