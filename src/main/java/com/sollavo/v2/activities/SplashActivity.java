package com.sollavo.v2.activities;

import android.app.Activity;

/**
 * The launcher activity and the target of a push notification's tap, which carries the deep-link
 * params in the NOTIFICATION_PARAMS extra.
 */
public class SplashActivity extends Activity {
}
