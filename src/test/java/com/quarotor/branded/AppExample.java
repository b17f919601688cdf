/*
 * A single Robolectric test used as a command-line tool. The system properties chat, podcast,
 * action, receiver, data and tap set up the application state and the broadcast, and results are
 * printed, not asserted. After the broadcast, runStarted plays Android's part by creating and
 * starting every service and activity the app asked for. A tap then presses the newest
 * notification's button or body and runs again. print lists the active notifications, every
 * broadcast sent and the analytics lines the Firebase stub wrote to logcat.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.quarotor.branded.model.Podcast;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

/** The start command (see README): delivers one broadcast, runs what the app starts, prints what came out. */
@RunWith(RobolectricTestRunner.class)
public class AppExample
{
    /**
     * Robolectric builds a new application for each test, so onCreate has already run and the
     * channels exist.
     */
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /** One service instance per class, created on its first start, as Android does. */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception
    {
        // The device's part: any URL is a playable 60 s media.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(60000, 0));
        // Boolean.getBoolean is true only when the property equals true, ignoring case, so leaving
        // out chat means off the chat screen.
        app.setOnChatScreen(Boolean.getBoolean("chat"));
        String podcast = System.getProperty("podcast");
        if (podcast != null) {
            String[] parts = podcast.split("\\|", 2);
            app.setSelectedPodcast(new Podcast(parts[0], parts[1]));
        }
        Intent intent = new Intent(System.getProperty("action"));
        // Without a receiver the broadcast is implicit, kept to the app's package, and reaches
        // every receiver whose filter matches the action.
        if (System.getProperty("receiver") != null) intent.setClassName(app, System.getProperty("receiver"));
        else intent.setPackage(app.getPackageName());
        if (System.getProperty("data") != null) intent.putExtra("com.parse.Data", System.getProperty("data"));
        System.out.println("== broadcast " + intent + " " + intent.getExtras());
        app.sendBroadcast(intent);
        runStarted();
        if (Boolean.getBoolean("tap")) {
            // Takes the latest post time; with no active notification this indexing throws.
            StatusBarNotification newest = manager.getActiveNotifications()[0];
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                if (posted.getPostTime() > newest.getPostTime()) newest = posted;
            }
            Notification notification = newest.getNotification();
            System.out.println("== tap on notification " + newest.getId());
            // The player notification has a button and the push notifications a content intent, so
            // this presses whichever one the newest notification has.
            if (notification.actions != null) notification.actions[0].actionIntent.send();
            else notification.contentIntent.send();
            runStarted();
        }
        print();
    }

    /** Runs the activities and services the app started, until the image loader is done. */
    private void runStarted() throws InterruptedException
    {
        // At most 100 rounds with 50 ms sleeps, about five seconds, for the image loader's
        // threads.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("== service started " + started + " " + started.getExtras());
                Class<? extends Service> type = loadClass(started).asSubclass(Service.class);
                // Each class is created once and later starts reuse it, so a STOP reaches the same
                // player that PLAY made.
                if (!services.containsKey(type)) services.put(type, Robolectric.buildService(type, started).create());
                Service service = services.get(type).withIntent(started).startCommand(0, i).get();
                shadowOf(Looper.getMainLooper()).idle();
                // Read by field name, so every service started here must have a mediaPlayer field.
                MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
                System.out.println("   player " + (player == null ? "released" : shadowOf(player).getState() + " "
                        + ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource")));
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("== activity started " + started + " " + started.getExtras());
                Robolectric.buildActivity(loadClass(started).asSubclass(Activity.class), started).setup();
            }
            // Only a push with media-url waits, and only until something is posted, because its
            // picture loads off the main thread.
            boolean waitingForPicture = System.getProperty("data", "").contains("media-url")
                    && manager.getActiveNotifications().length == 0;
            if (!waitingForPicture) return;
            Thread.sleep(50);
        }
    }

    private Class<?> loadClass(Intent intent)
    {
        // Uses the component name, so every started intent must be explicit.
        return ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName());
    }

    private void print()
    {
        System.out.println("== notifications");
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("id " + posted.getId() + ", channel " + notification.getChannelId()
                    + ", title " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", style " + notification.extras.getString(Notification.EXTRA_TEMPLATE)
                    + ", large icon " + (notification.getLargeIcon() != null)
                    + ", priority " + notification.priority + ", group " + notification.getGroup()
                    + (notification.actions == null ? "" : ", button " + notification.actions[0].title
                            + " -> " + shadowOf(notification.actions[0].actionIntent).getSavedIntent()));
        }
        System.out.println("== broadcasts");
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) System.out.println(broadcast + " " + broadcast.getExtras());
        System.out.println("== analytics");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) System.out.println(item.msg);
    }
}
