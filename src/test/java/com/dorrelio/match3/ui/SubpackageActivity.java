package com.dorrelio.match3.ui;

import android.app.Activity;

/** An activity of the app that lives in a subpackage. */
public class SubpackageActivity extends Activity {
}
