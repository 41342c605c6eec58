/*
 * Shows a splash screen that, while online and until one config load has succeeded in this
 * process, fetches a remote JSON config over HTTP. It saves the config's ad link to shared
 * preferences, sets the static serverWork and LoadMyAd flags, and may offer an update dialog.
 * Separately, a one-shot timer opens Home after 3.5 seconds, whether or not the request has
 * finished. The static fields are public or package visible, so the state set here outlives this
 * activity instance.
 */
package com.ralvenia.agecalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.onesignal.OneSignal;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

	private Timer myTimer;
	public static SharedPreferences prefs;
	static boolean serverWork = true;
	public static String AdsLink;
	public static JSONObject JObj;
	/**
	 * Set only after a response has parsed fully, so a failed or offline attempt is retried on the
	 * next onCreate while the process lives.
	 */
	static boolean ReadDone = false;
	static boolean LoadMyAd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// An EXIT extra makes the activity close, but the layout is still set and the request
			// may still run; only the timer is skipped further down.
			if (getIntent().getBooleanExtra("EXIT", false)) {
				finish();
			}
		} catch (Exception e1) {
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		OneSignal.startInit(this).init();
		
		if (!ReadDone) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Starts from the last saved ad link, or from the default when none was stored, so a
			// value exists before or without a network reply.
			AdsLink = prefs.getString(getApplicationContext().getPackageName()
					+ "AdsLink", "http://adlink.example");
			if (isOnline()) {
				AsyncHttpClient client = new AsyncHttpClient();
				// The config URL can itself be overridden through preferences, and appending the
				// current time in whole seconds makes the request URL differ from one second to
				// the next so caches do not answer it.
				client.get(prefs.getString(getApplicationContext().getPackageName() + "ConfigLink",
						"https://config.example/ob/AgeCalculator_JSON.html") + "?notimport="
								+ System.currentTimeMillis() / 1000, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String Html) {
								// called when response HTTP status is "200 OK"
								try {
									JObj = new JSONObject(Html);
									AdsLink = JObj.getString("ad_link");
									// The fetched link is persisted so later launches start from
									// it even when offline.
									prefs.edit()
											.putString(
													getApplicationContext()
															.getPackageName()
															+ "AdsLink",
													AdsLink).commit();
									getJsonInfo();
									ReadDone = true;
								} catch (JSONException e) {
									Toast.makeText(MainActivity.this,
											"Error 1", Toast.LENGTH_SHORT)
											.show();
								}
							}

							@Override
							public void onFailure(Throwable error, String content) {
								// called when the request fails
								serverWork = false;
								// On failure both flags are forced off and ReadDone stays false.
								LoadMyAd = false;
							}

							private void getJsonInfo() {
								try {
									// The prompt appears only when the check is enabled and
									// app_version differs from 1; a missing key throws, shows
									// Error 2 and skips the flag updates below.
									if (JObj.getBoolean("newVersionCheck")) {
										if (JObj.getInt("app_version") != 1) {
											new AlertDialog.Builder(
													MainActivity.this)
													.setMessage(
															"\u064a\u0648\u062c\u062f \u0646\u0633\u062e\u0629 \u062c\u062f\u064a\u062f\u0647 \u0644\u0644\u0628\u0631\u0646\u0627\u0645\u062c \u0647\u0644 \u062a\u0631\u063a\u0628 \u0641\u064a \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u061f")
													.setCancelable(true)
													.setPositiveButton(
															"\u062a\u062d\u062f\u064a\u062b",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	try{
																		// Opens the store app through the market scheme; if
																		// that throws, the web store page is opened instead.
																		startActivity(new Intent(
																				Intent.ACTION_VIEW,
																				Uri.parse("market://details?id="
																						+ getApplicationContext()
																								.getPackageName())));
																	}catch(Exception e){
																		startActivity(new Intent(
																				Intent.ACTION_VIEW,
																				Uri.parse("http://play.google.com/store/apps/details?id="
																						+ getApplicationContext()
																								.getPackageName())));
																	}
																}
															})
													.setNegativeButton("\u0644\u0627\u062d\u0642\u0627",new DialogInterface.OnClickListener() {
												          public void onClick(DialogInterface dialog, int id) {
												               dialog.dismiss(); 
												          }
												      })
													.show();
										}
									}
									// Both flags mirror the config booleans exactly once parsing
									// reaches here.
									if (JObj.getBoolean("serverWork")) {
										serverWork = true;
									} else {
										serverWork = false;
									}
									if (JObj.getBoolean("myAD")) {
										LoadMyAd = true;
									} else {
										LoadMyAd = false;
									}
								} catch (JSONException e) {
									Toast.makeText(MainActivity.this,
											"Error 2", Toast.LENGTH_SHORT)
											.show();
								}
							}
						});
			}
		}

		try {
			if (!getIntent().getBooleanExtra("EXIT", false))// prevent Timer when
															// "EXIT" is true
			{
				// Fires once after 3500 ms on the timer's own thread, so the work is posted to the
				// UI thread.
				myTimer = new Timer();
				myTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						TimerMethod();
						// Cancelling inside the task ends the timer thread after its single run.
						myTimer.cancel();
					}
				}, 3500);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending launch if the activity is destroyed before the delay; myTimer stays null
		// when EXIT skipped scheduling.
		if (myTimer != null) {
			myTimer.cancel();
		}
	}

	private void TimerMethod() {
		// This method is called directly by the timer
		// and runs in the same thread as the timer.

		// We call the method that will work with the UI
		// through the runOnUiThread method.
		runOnUiThread(Timer_Tick);
	}

	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			startActivity(new Intent(MainActivity.this, Home.class));
		}
	};

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection that is still being set up also counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning true for every key code consumes all key-up events, not only back.
		return true;// disable back button
	}
}
