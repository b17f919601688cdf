/*
 * Started service driven by the actions of its start commands: PLAY creates a MediaPlayer and
 * prepares it asynchronously, STOP releases it, and every command, whatever its action, posts the
 * foreground notification again. The three protected hooks supply the URL, the title and the
 * button's receiver, and PodcastService overrides them. A non-null mediaPlayer, whether preparing
 * or playing, is the only state, and it decides whether the button offers STOP or PLAY.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream. Every start command also posts the lock-screen notification whose one
 * button sends STOP to the player receiver while playing and PLAY while stopped.
 */
public class StreamService extends Service
{
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.wdbq1490.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.wdbq1490.ACTION_PLAYER_STOP";
    public static final String BROADCAST_PLAYER_PLAY = "com.quarotor.wdbq1490.BROADCAST_PLAYER_PLAY";
    public static final String BROADCAST_PLAYER_STOP = "com.quarotor.wdbq1490.BROADCAST_PLAYER_STOP";
    public static final int NOTIFICATION_ID = 777777;

    /**
     * Null while stopped; set from PLAY until STOP, a failing data source or onDestroy.
     */
    protected MediaPlayer mediaPlayer;

    protected String getAudioUrl()
    {
        return getString(R.string.stream_url);
    }

    protected String getAudioTitle()
    {
        return getString(R.string.app_name);
    }

    protected Class<? extends BroadcastReceiver> getPlayerReceiver()
    {
        return NotificationPlayerBroadcastReceiver.class;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        // A PLAY while a player already exists is ignored, so only one stream ever plays.
        if (ACTION_PLAYER_PLAY.equals(action) && mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(getAudioUrl());
                // prepareAsync returns at once; playback starts from this listener when
                // preparation completes.
                mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // A data source that fails releases the player, so the notification offers PLAY
                // again.
                e.printStackTrace();
                releasePlayer();
            }
        } else if (ACTION_PLAYER_STOP.equals(action)) {
            releasePlayer();
        }

        boolean playing = mediaPlayer != null;
        Intent buttonIntent = new Intent(playing ? BROADCAST_PLAYER_STOP : BROADCAST_PLAYER_PLAY)
                .setClass(this, getPlayerReceiver());
        // FLAG_IMMUTABLE is required from Android 12 when a PendingIntent is created.
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.general_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getAudioTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .addAction(0, getString(playing ? R.string.player_stop : R.string.player_play), buttonPendingIntent);
        // Runs on every command, STOP included, so the service stays in the foreground showing the
        // PLAY button instead of dropping its notification.
        startForeground(NOTIFICATION_ID, builder.build());
        return START_NOT_STICKY;
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
