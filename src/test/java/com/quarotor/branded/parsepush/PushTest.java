/*
 * Robolectric tests of push handling through broadcasts to the app's receivers. A RECEIVE with a
 * Parse payload must post a summary notification and a child notification, choose the channel from
 * the payload, and either post chat pushes or broadcast them. An OPEN must log analytics and start
 * MainActivity. Results are read from the notification manager, the recorded broadcasts and
 * started activities, and the logcat lines of the Firebase stub.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * Without this, the next test's application would find Parse and the image loader already set
     * up.
     */
    @After
    public void tearDown()
    {
        com.parse.TestStatics.reset();
    }

    private void deliver(String action, String data)
    {
        // setPackage keeps the broadcast inside the app but still lets it match receivers by
        // action.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (data != null) intent.putExtra("com.parse.Data", data);
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so nothing has been handled until the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StatusBarNotification[] receive(String data)
    {
        // Cleared first, so the array holds only what this payload posted.
        manager.cancelAll();
        deliver("com.parse.push.intent.RECEIVE", data);
        return manager.getActiveNotifications();
    }

    private List<String> analytics()
    {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) events.add(item.msg);
        return events;
    }

    @Test
    public void receivePostsSummaryAndChildWithTheirContent()
    {
        String data = "{\"title\":\"News\",\"alert\":\"Hello\"}";
        StatusBarNotification[] posted = receive(data);
        assertEquals(2, posted.length);
        // The order of the pair is not fixed, so the fixed id is looked for on either
        // notification.
        assertTrue(posted[0].getId() == ParseReceiver.NOTIFICATION_ID || posted[1].getId() == ParseReceiver.NOTIFICATION_ID);
        for (StatusBarNotification each : posted) {
            Notification notification = each.getNotification();
            assertEquals("general", notification.getChannelId());
            assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, notification.getGroup());
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
            // The tap carries the raw JSON, so NotificationActivity can hand the same payload to
            // the open handling.
            assertEquals(data, tap.getStringExtra("com.parse.Data"));
        }

        // A payload without a title gets Branded; one without an alert posts nothing.
        assertEquals("Branded", receive("{\"alert\":\"Hi\"}")[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, receive("{\"title\":\"News\"}").length);
    }

    @Test
    public void channelFollowsInterruptionLevelAndSound()
    {
        Notification timeSensitive = receive("{\"alert\":\"A\",\"interruption-level\":\"time-sensitive\"}")[0].getNotification();
        assertEquals("time_sensitive", timeSensitive.getChannelId());
        assertEquals(Notification.PRIORITY_HIGH, timeSensitive.priority);
        // The channel was created with high importance, and the notification's own high priority
        // covers versions before channels.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("time_sensitive").getImportance());

        assertEquals("general_sound", receive("{\"alert\":\"A\",\"sound\":\"push-sound.wav\"}")[0].getNotification().getChannelId());
        // Checks the sound URI the channel was given when the application created it.
        assertEquals("android.resource://com.quarotor.branded/2131886087", manager.getNotificationChannel("general_sound").getSound().toString());

        // The named push-sound.wav went to general_sound, but a sound of default stays on the
        // general channel.
        assertEquals("general", receive("{\"alert\":\"A\",\"sound\":\"default\"}")[0].getNotification().getChannelId());
    }

    /** The image loader works on its own threads and posts its result to the main looper. */
    private StatusBarNotification[] receivePicture(String url) throws InterruptedException
    {
        receive("{\"alert\":\"A\",\"media-url\":\"" + url + "\"}");
        // Polls up to 100 times at 50 ms, stopping once both notifications are posted.
        for (int i = 0; i < 100 && manager.getActiveNotifications().length < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getActiveNotifications();
    }

    @Test
    public void mediaUrlGivesBigPictureAndLargeIconElseText() throws InterruptedException
    {
        StatusBarNotification[] posted = receivePicture("drawable://" + R.drawable.ic_notification);
        assertEquals(2, posted.length);
        for (StatusBarNotification each : posted) {
            assertEquals(Notification.BigPictureStyle.class.getName(), each.getNotification().extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(each.getNotification().getLargeIcon());
        }

        // A picture that cannot load still yields both notifications, and the first one has no
        // large icon.
        posted = receivePicture("file:///missing.png");
        assertEquals(2, posted.length);
        assertNull(posted[0].getNotification().getLargeIcon());
    }

    @Test
    public void chatPushOnChatScreenIsBroadcastInsteadOfPosted()
    {
        // The %20 in the chat path must reach the app decoded as a space.
        String data = "{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}";
        app.setOnChatScreen(true);
        assertEquals(0, receive(data).length);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The chat broadcast is the last one recorded, after the RECEIVE itself.
        Intent message = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ParseReceiver.ACTION_RESP_MESSAGE, message.getAction());
        // Kept to the app's package, so other apps do not receive the chat message.
        assertEquals(app.getPackageName(), message.getPackage());
        assertEquals("Morning Show", message.getStringExtra("deepLinkShowName"));

        app.setOnChatScreen(false);
        // Off the chat screen, the same push posts the usual pair.
        assertEquals(2, receive(data).length);
    }

    private void assertOpened(String data, String... events)
    {
        // Consumes the next started activity, so each call checks exactly one open.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(data, started.getStringExtra("com.parse.Data"));
        // Flags must match exactly, so any extra flag on the start fails here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        List<String> logged = analytics();
        assertEquals(events.length, logged.size());
        // Prefix match, because each log line is the event name followed by its Bundle.
        for (int i = 0; i < events.length; i++) assertTrue(logged.get(i), logged.get(i).startsWith(events[i]));
    }

    @Test
    public void openLogsAnalyticsAndStartsMainActivity()
    {
        // 100 characters, so the open handler keeps the first 97 and adds three dots, and no b
        // survives.
        String longAlert = "a".repeat(97) + "bbb";
        String chat = "{\"alert\":\"" + longAlert + "\",\"url\":\"app://chat/Show\",\"pushStatusId\":\"s1\"}";
        deliver("com.parse.push.intent.OPEN", chat);
        assertOpened(chat, "push_notification_tap", "live_chat");
        String tap = analytics().get(0);
        assertTrue(tap, tap.contains("message=" + "a".repeat(97) + "...") && !tap.contains("b") && tap.contains("alert_id=s1"));

        ShadowLog.clear();
        // An empty pushStatusId counts as absent, so no alert_id param is logged.
        String news = "{\"alert\":\"Hi\",\"url\":\"app://news/1\",\"pushStatusId\":\"\"}";
        deliver("com.parse.push.intent.OPEN", news);
        assertOpened(news, "push_notification_tap");
        assertFalse(analytics().get(0).contains("alert_id"));

        ShadowLog.clear();
        // An OPEN without a payload neither starts anything nor logs.
        deliver("com.parse.push.intent.OPEN", null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(analytics().isEmpty());
    }

    @Test
    public void tapOnNotificationOpensThePush()
    {
        String data = "{\"alert\":\"Hi\",\"url\":\"app://news/1\"}";
        Intent tap = shadowOf(receive(data)[0].getNotification().contentIntent).getSavedIntent();
        // create runs onCreate, which hands the tap to ParseReceiver before this line returns.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).create().get();
        assertOpened(data, "push_notification_tap");
        assertTrue(activity.isFinishing());
    }
}
