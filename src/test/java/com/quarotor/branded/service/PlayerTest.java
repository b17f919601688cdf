/*
 * Robolectric tests of the lock-screen buttons. A broadcast to a player receiver must log
 * analytics and start the matching service, and the service's command must play or release the
 * player and post its button again with the opposite action. runStarted plays Android's part: it
 * takes the start the receiver requested and runs it on a service the test built, so the same
 * instance sees PLAY and then STOP.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // Clears the Parse and image-loader statics so the next test's application can set them up
        // again.
        com.parse.TestStatics.reset();
    }

    private void send(String action, Class<?> receiver)
    {
        app.sendBroadcast(new Intent(action).setClass(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the start command the receiver sent, as Android does, and returns the button's intent. */
    private Intent runStarted(ServiceController<? extends StreamService> service, String action)
    {
        // Robolectric only records startService, so the recorded intent is run by hand, and this
        // check confirms that the receiver started the service this test built.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.get().getClass().getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service's startForeground call leaves its notification here.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);
        return shadowOf(notification.actions[0].actionIntent).getSavedIntent();
    }

    private void assertLogged(String... events)
    {
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) logged.add(item.msg);
        // An exact list in order, so missing, extra or reordered events fail.
        assertEquals(Arrays.asList(events), logged);
    }

    private void assertPlays(StreamService service, String url)
    {
        // STARTED means preparation finished and the prepared listener started playback.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());
        assertEquals(DataSource.toDataSource(url), shadowOf(service.mediaPlayer).getDataSource());
    }

    @Test
    public void lockScreenButtonsPlayAndStopTheStream()
    {
        // Gives every data source a 60-second media, so the shadow player can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class).create();
        send(StreamService.BROADCAST_PLAYER_PLAY, NotificationPlayerBroadcastReceiver.class);
        // The receiver logs when the broadcast arrives, before the service has run its command.
        assertLogged("streaming_player Bundle[{action=play, origin=lock screen}]");
        Intent button = runStarted(service, StreamService.ACTION_PLAYER_PLAY);
        // The value of the stream_url resource, which StreamService plays by default.
        assertPlays(service.get(), "http://localhost:8000/stream");
        assertEquals(StreamService.BROADCAST_PLAYER_STOP, button.getAction());
        assertEquals(NotificationPlayerBroadcastReceiver.class.getName(), button.getComponent().getClassName());

        // Sends the notification's own STOP intent, as pressing the button would.
        app.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
        button = runStarted(service, StreamService.ACTION_PLAYER_STOP);
        assertNull(service.get().mediaPlayer);
        assertEquals(StreamService.BROADCAST_PLAYER_PLAY, button.getAction());
    }

    @Test
    public void podcastButtonsDriveTheSelectedPodcastOnly()
    {
        // No podcast is selected yet, so the podcast receiver must neither start a service nor
        // log.
        send(StreamService.BROADCAST_PLAYER_PLAY, NotificationPodcastPlayerBroadcastReceiver.class);
        send(StreamService.BROADCAST_PLAYER_STOP, NotificationPodcastPlayerBroadcastReceiver.class);
        assertNull(shadowOf(app).getNextStartedService());
        assertLogged();

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.setSelectedPodcast(new Podcast("Morning Show", "http://localhost:8000/morning.mp3"));
        // Built only after a podcast is selected, since PodcastService reads it on the PLAY
        // command.
        ServiceController<PodcastService> service = Robolectric.buildService(PodcastService.class).create();
        send(StreamService.BROADCAST_PLAYER_PLAY, NotificationPodcastPlayerBroadcastReceiver.class);
        // Two events per press: podcast without an origin, then podcast_player with the
        // lock-screen origin.
        assertLogged("podcast Bundle[{action=play, podcast=Morning Show}]",
                "podcast_player Bundle[{action=audio_playback, origin=lock screen, podcast=Morning Show}]");
        Intent button = runStarted(service, StreamService.ACTION_PLAYER_PLAY);
        assertPlays(service.get(), "http://localhost:8000/morning.mp3");
        // The button stays with the podcast receiver through PodcastService's hook, not the stream
        // receiver.
        assertEquals(NotificationPodcastPlayerBroadcastReceiver.class.getName(), button.getComponent().getClassName());

        // Cleared so only the STOP press's events are compared.
        ShadowLog.clear();
        app.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(service, StreamService.ACTION_PLAYER_STOP);
        assertLogged("podcast Bundle[{action=pause, podcast=Morning Show}]",
                "podcast_player Bundle[{action=audio_pause, origin=lock screen, podcast=Morning Show}]");
        assertNull(service.get().mediaPlayer);
    }
}
