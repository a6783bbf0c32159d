package com.obvivo.yosi;

import android.app.Activity;

/** Base of the app's screens. */
public abstract class AndromoActivity extends Activity {
}
