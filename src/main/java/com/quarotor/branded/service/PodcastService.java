/*
 * Swaps the three StreamService hooks, so the inherited start command plays and labels the
 * application's selected podcast and addresses its button to the podcast receiver.
 */
package com.quarotor.branded.service;

import android.content.BroadcastReceiver;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Plays the selected podcast, with its lock-screen button addressed to the podcast receiver.
 */
public class PodcastService extends StreamService
{
    @Override
    protected String getAudioUrl()
    {
        // Read on each PLAY, so a podcast must already be selected when that command arrives.
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected String getAudioTitle()
    {
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }

    @Override
    protected Class<? extends BroadcastReceiver> getPlayerReceiver()
    {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }
}
