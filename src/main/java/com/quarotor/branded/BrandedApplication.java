/*
 * Android creates this class once per process before any other app component, and onCreate stores
 * it in a static so code without a Context can reach it through getContext. The two state fields
 * live only in memory, so they start as false and null in every new process.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.quarotor.branded.model.Podcast;

/**
 * The app: sets up the image loader, Parse and the notification channels, and holds the state
 * the receivers read (whether the chat screen shows, the podcast selected for the player).
 */
public class BrandedApplication extends Application
{
    /**
     * Null until onCreate runs, and only onCreate assigns it.
     */
    private static BrandedApplication instance;

    private boolean onChatScreen;
    private Podcast selectedPodcast;

    public static BrandedApplication getContext()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first, so anything called later during onCreate can already use getContext.
        instance = this;

        // The loader must be initialised once before any load; TestStatics destroys it after each
        // test so the next test's application can initialise it again.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());

        // Notification channels exist only from Android 8.0; on older versions the channel ids
        // given to builders are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel general = new NotificationChannel(getString(R.string.general_notification_channel_id),
                    getString(R.string.general_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel generalSound = new NotificationChannel(getString(R.string.general_sound_notification_channel_id),
                    getString(R.string.general_sound_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            // From Android 8.0 a channel's sound is fixed when the channel is created, so a push
            // that wants this sound must be posted on this channel.
            generalSound.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.push_sound),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            NotificationChannel timeSensitive = new NotificationChannel(getString(R.string.time_sensitive_notification_channel_id),
                    getString(R.string.time_sensitive_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);

            // Creating a channel whose id already exists keeps the user's settings for it, so this
            // can run on every start.
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(general);
            manager.createNotificationChannel(generalSound);
            manager.createNotificationChannel(timeSensitive);
        }
    }

    public boolean isOnChatScreen()
    {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen)
    {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast()
    {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast)
    {
        this.selectedPodcast = selectedPodcast;
    }
}
