/*
 * The copied intent keeps every extra, including com.parse.Data, so ParseReceiver gets the same
 * payload an open broadcast would carry. The receiver runs synchronously on this activity as its
 * Context before finish is called.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.parsepush.ParseReceiver;

/**
 * Opened by a tap on a push notification. Hands the push to ParseReceiver as Parse's open action,
 * so a tap does what opening a push does, and finishes without showing anything.
 */
public class NotificationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent openIntent = new Intent(getIntent()).setAction(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        new ParseReceiver().onReceive(this, openIntent);
        finish();
    }
}
