package com.quarotor.branded.activity;

import android.app.Activity;

/**
 * The launcher screen. A push that is opened starts it with the push extras.
 */
public class MainActivity extends Activity
{
}
