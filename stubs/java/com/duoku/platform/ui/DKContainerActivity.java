package com.duoku.platform.ui;

import android.app.Activity;

/**
 * Stand-in for the DuoKu platform SDK's account pages (login and the like): an empty page.
 */
public class DKContainerActivity extends Activity {
}
