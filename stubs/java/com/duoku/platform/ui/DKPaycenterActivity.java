package com.duoku.platform.ui;

import android.app.Activity;

/**
 * Stand-in for the DuoKu platform SDK's pay center: an empty page that never reports a payment.
 */
public class DKPaycenterActivity extends Activity {
}
