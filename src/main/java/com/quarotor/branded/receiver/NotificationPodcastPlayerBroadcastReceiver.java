/*
 * Handles the same lock screen stop and play broadcasts for podcasts and forwards them to
 * PodcastService. Each action runs only when the application object holds a selected podcast.
 * After starting the service, it records two analytics events for that podcast: a general podcast
 * event and a player event naming lock screen as the source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(context != null && intent != null)
        {
            if (intent.getAction().equals("com.quarotor.wdbq1490.BROADCAST_PLAYER_STOP"))
            {
                // With no selected podcast the broadcast is dropped, with no service command and
                // no analytics.
                if (BrandedApplication.getContext().getSelectedPodcast() !=null) {
                    Intent intentPlayerStop = new Intent(context, PodcastService.class);
                    intentPlayerStop.setAction("com.quarotor.wdbq1490.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, intentPlayerStop);
                    // The pause is logged in two forms: once as a podcast event with a null third
                    // argument, and once as a player event with AUDIO_PAUSE.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
            else if (intent.getAction().equals("com.quarotor.wdbq1490.BROADCAST_PLAYER_PLAY"))
            {
                if (BrandedApplication.getContext().getSelectedPodcast()!=null) {
                    Intent intentPlayerStart = new Intent(context, PodcastService.class);
                    intentPlayerStart.setAction("com.quarotor.wdbq1490.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, intentPlayerStart);
                    // The play action logs the same pair of events, with AUDIO_PLAYBACK as the
                    // player event.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
