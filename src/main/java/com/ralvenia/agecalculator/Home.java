package com.ralvenia.agecalculator;

import android.app.Activity;

/**
 * The screen that the splash opens.
 */
public class Home extends Activity {
}
