/*
 * Builds one Bundle per event and logs it through FirebaseAnalytics under the names
 * streaming_player, podcast and podcast_player. One shared instance serves all callers:
 * getInstance ignores its Context, and each tracking call passes its own Context on to Firebase.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * The app's Firebase events for the players. Text values are truncated to 97 characters plus
 * "...", within Firebase's 100-character limit for a param value.
 */
public class Analytics
{
    public enum PodcastPlayerEvent
    {
        AUDIO_PAUSE, AUDIO_PLAYBACK
    }

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance(Context context)
    {
        return INSTANCE;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String origin, Context context)
    {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("origin", origin);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String origin, Context context)
    {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("podcast", Utility.truncate(podcast.getTitle(), 97));
        // Origin is left out when null, so a podcast event from the lock screen logs only action
        // and podcast, which is what PlayerTest expects.
        if (origin != null) {
            params.putString("origin", origin);
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String origin, Podcast podcast, Context context)
    {
        Bundle params = new Bundle();
        params.putString("action", event.name().toLowerCase(Locale.US));
        params.putString("origin", origin);
        params.putString("podcast", Utility.truncate(podcast.getTitle(), 97));
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", params);
    }
}
