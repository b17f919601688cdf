/*
 * Turns lock screen player control broadcasts into commands for StreamService. A stop broadcast
 * sends ACTION_PLAYER_STOP and a play broadcast sends ACTION_PLAYER_PLAY, each followed by a
 * Firebase player event tagged lock screen.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(context != null && intent != null)
        {
            if (intent.getAction().equals("com.quarotor.wdbq1490.BROADCAST_PLAYER_STOP"))
            {
                    Intent intentPlayerStop = new Intent(context, StreamService.class);
                    intentPlayerStop.setAction("com.quarotor.wdbq1490.ACTION_PLAYER_STOP");
                    // ContextCompat starts a foreground service where the platform requires one,
                    // so StreamService has to enter the foreground itself soon after receiving the
                    // command.
                    ContextCompat.startForegroundService(context, intentPlayerStop);
                    Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            }
            else if (intent.getAction().equals("com.quarotor.wdbq1490.BROADCAST_PLAYER_PLAY"))
            {
                    Intent intentPlayerStart = new Intent(context, StreamService.class);
                    intentPlayerStart.setAction("com.quarotor.wdbq1490.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, intentPlayerStart);
                    Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
