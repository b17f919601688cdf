/*
 * Handles Parse push broadcasts. onPushReceive turns the JSON in the com.parse.Data extra either
 * into an in-app chat broadcast or into a grouped pair of notifications. onPushOpen logs Firebase
 * events for a tapped push and relaunches MainActivity with the push extras. generateNotification
 * builds the notifications, either at once or later from an image loader callback when the payload
 * carries a media-url. The summary uses one fixed id, so each new push replaces the summary while
 * adding a child with a random id. Channel, sound, vibration and priority come from the payload's
 * sound and interruption-level keys, resource flags and a shared preference.
 */
package com.quarotor.branded.parsepush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both overrides replace the base class's handling without calling super, so only the code below
 * reacts to a push.
 */
public class ParseReceiver extends ParsePushBroadcastReceiver
{
    /**
     * Fixed id of the group summary: posting under the same id again replaces the previous summary
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Set on both the summary and the child so the system bundles every child under the summary.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.wdbq1490.NOTIFICATION_GROUP";

    @Override
    protected void onPushOpen(Context context, Intent intent)
    {
        // All three checks must pass, otherwise the tap is ignored and no activity is started.
        if(intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null)
        {
            try
            {
                // Detect url deeplink in push
                JSONObject pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));
                // optString yields an empty string for a missing key, so the tap event is still
                // logged, with empty fields, when url or alert is absent.
                String deepLinkValue = pushData.optString("url");
                String deepLinkMessage = pushData.optString("alert");
                String alertId = pushData.optString("pushStatusId");
                if (deepLinkValue != null && deepLinkMessage != null) {
                    Bundle pushOpenBundleParams = new Bundle();
                    // Message and url go through Utility.truncate with a limit of 97 before
                    // becoming event parameters.
                    pushOpenBundleParams.putString("message", Utility.truncate(deepLinkMessage, 97));
                    pushOpenBundleParams.putString("url", Utility.truncate(deepLinkValue, 97));
                    pushOpenBundleParams.putString("source", "push_notification");
                    // alert_id is added only when pushStatusId is present and non-empty.
                    if (alertId != null && !alertId.isEmpty()) {
                        pushOpenBundleParams.putString("alert_id", alertId);
                    }
                    FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", pushOpenBundleParams);

                    // Log live chat entry
                    if (deepLinkValue.startsWith("app://chat")) {
                        Bundle liveChatBundleParams = new Bundle();
                        liveChatBundleParams.putString("action", "entry");
                        liveChatBundleParams.putString("origin", "message push");
                        FirebaseAnalytics.getInstance(context).logEvent("live_chat", liveChatBundleParams);
                    }
                }
                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                // Extras are copied so MainActivity receives the same com.parse.Data payload.
                // NEW_TASK is needed because a receiver context has no task, and CLEAR_TOP reuses
                // an existing MainActivity by clearing the activities above it.
                Intent launcherIntent = new Intent(context, MainActivity.class);

                if(intent.getExtras() != null)
                    launcherIntent.putExtras(intent.getExtras());

                launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                context.startActivity(launcherIntent);
            }
            catch (JSONException e)
            {
                // A malformed payload is only printed, and MainActivity is not started in that
                // case.
                e.printStackTrace();
            }
        }
    }

    /**
     * Action of the in-app broadcast sent when a chat push arrives while the chat screen is
     * showing.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    @Override
    protected void onPushReceive(final Context context, final Intent intent)
    {
        System.out.println("PUSH RECEIVED");
        if(intent != null)
        {
            System.out.println("PUSH RECEIVED 1: " + intent);
            if(intent.getExtras() != null)
            {
                System.out.println("PUSH RECEIVED 2: " + intent.getExtras());
                if(intent.getStringExtra("com.parse.Data") != null)
                {
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(intent.getStringExtra("com.parse.Data"));
                        System.out.println("PUSH RECEIVED 3: " + jsonObject);
                        // Only a chat link that arrives while the application object reports the
                        // chat screen as showing is forwarded as a broadcast. Every other push
                        // takes the notification path.
                        boolean userOnChatScreen = BrandedApplication.getContext().isOnChatScreen();
                        String deepLinkValue = jsonObject.optString("url");
                        if (deepLinkValue != null && deepLinkValue.startsWith("app://chat") && userOnChatScreen) {
                            Intent liveChatMessageReceivedIntent = new Intent();
                            liveChatMessageReceivedIntent.setAction(ACTION_RESP_MESSAGE);
                            liveChatMessageReceivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Limits delivery to receivers in this app's package.
                            liveChatMessageReceivedIntent.setPackage(context.getPackageName());
                            String[] deepLinkSplit = deepLinkValue.split("app://");
                            String[] deepLinkPathSplit = deepLinkSplit[1].split("/");
                            if (deepLinkPathSplit.length > 1 && !deepLinkPathSplit[1].isEmpty()) {
                                try {
                                    liveChatMessageReceivedIntent.putExtra("deepLinkShowName", URLDecoder.decode(deepLinkPathSplit[1], "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            context.sendBroadcast(liveChatMessageReceivedIntent);
                        } else {
                            // A missing title is later replaced by the app name, but a missing
                            // alert means no notification is posted at all.
                            final String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
                            final String notificationMessage = jsonObject.has("alert") ? jsonObject.getString("alert") : null;
                            boolean sound = false;
                            boolean isDefaultSound = true;
                            // Any sound key turns sound on. Only the exact value push-sound.wav
                            // selects the bundled custom sound, and other values use the system
                            // default.
                            if (jsonObject.has("sound")) {
                                sound = true;
                                if (jsonObject.getString("sound").equals("push-sound.wav")) {
                                    isDefaultSound = false;
                                }
                            }
                            // Copied into final locals so the anonymous image listener below can
                            // capture them.
                            final boolean pushSound = sound;
                            final boolean defaultSound = isDefaultSound;
                            boolean timeSensitiveMessage = false;
                            // Only the exact value time-sensitive marks the message, which later
                            // selects the time-sensitive channel and high priority.
                            if (jsonObject.has("interruption-level")) {
                                if (jsonObject.getString("interruption-level").equals("time-sensitive")) {
                                    timeSensitiveMessage = true;
                                }
                            }
                            final boolean isTimeSensitiveMessage = timeSensitiveMessage;
                            // With a media-url, the notification is posted from the image loader
                            // callback once the picture is loaded, after this method has returned.
                            // A null bitmap, a failed or a cancelled load gives a text-only notification.
                            if (jsonObject.has("media-url")) {
                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                                        .cacheOnDisk(true).build();

                                String url = jsonObject.getString("media-url");
                                ImageLoader.getInstance()
                                        .loadImage(url, options, new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                // Both branches post only when alert was present,
                                                // and they differ only in whether the picture is
                                                // attached.
                                                if(loadedImage != null)
                                                {
                                                    if(notificationMessage != null)
                                                        generateNotification(context, intent, title, notificationMessage, loadedImage, pushSound, defaultSound, isTimeSensitiveMessage);
                                                }
                                                else
                                                {
                                                    if(notificationMessage != null)
                                                        generateNotification(context, intent, title, notificationMessage, null, pushSound, defaultSound, isTimeSensitiveMessage);
                                                }
                                            }

                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                onLoadingComplete(imageUri, view, null);
                                            }

                                            @Override
                                            public void onLoadingCancelled(String imageUri, View view) {
                                                onLoadingComplete(imageUri, view, null);
                                            }
                                        });
                            } else if (notificationMessage != null) {
                                // Without a media-url the notification is posted synchronously,
                                // still only when alert is present.
                                generateNotification(context, intent, title, notificationMessage, null, pushSound, defaultSound, isTimeSensitiveMessage);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // A parse error drops the push, leaving only the printed stack trace.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds and posts two notifications with identical content, a group summary and a child. Both
     * open NotificationActivity with the original push extras.
     */
    private void generateNotification(final Context context, final Intent intent, final String titleParam, final String messageParam, final Bitmap bitmap, boolean pushSound, boolean defaultSound, boolean isTimeSensitiveMessage)
    {
        Random random = new Random();

        // The request code falls in 999 to 9997. A different code per push keeps separate
        // PendingIntents, because extras do not distinguish them, and FLAG_UPDATE_CURRENT would
        // otherwise overwrite the extras of an earlier notification.
        int contentIntentRequestCode = 999 + random.nextInt(8999);

        Intent contentIntent = new Intent(context, NotificationActivity.class);

        if(intent.getExtras() != null)
            contentIntent.putExtras(intent.getExtras());

        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        contentIntent.setPackage(context.getPackageName());

        // The summary and the child share this PendingIntent, so either tap opens the same screen
        // with the same extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, contentIntentRequestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = titleParam;

        if(title == null) title = context.getResources().getString(R.string.app_name);

        // Order matters. The general channel is the default. The sound channel is chosen only for
        // push-sound.wav when the custom_push_sound resource flag is true. The time-sensitive
        // check comes last, so it overrides both.
        String notificationChannel = context.getString(R.string.general_notification_channel_id);
        if (pushSound && !defaultSound && context.getResources().getBoolean(R.bool.custom_push_sound)) {
            notificationChannel = context.getString(R.string.general_sound_notification_channel_id);
        }
        if (isTimeSensitiveMessage) {
            notificationChannel = context.getString(R.string.time_sensitive_notification_channel_id);
        }

        // Both builders carry the group key, but only the summary is marked setGroupSummary.
        NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(context, notificationChannel)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(messageParam)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder childNotificationBuilder = new NotificationCompat.Builder(context, notificationChannel)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(messageParam)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        // With a picture, both notifications get BigPictureStyle, and bigLargeIcon(null) hides the
        // large icon while expanded so the image is not shown twice. Without a picture,
        // BigTextStyle lets a long alert expand.
        if(bitmap != null)
        {
            summaryNotificationBuilder.setLargeIcon(bitmap);
            summaryNotificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));

            childNotificationBuilder.setLargeIcon(bitmap);
            childNotificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
        }
        else
        {
            summaryNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageParam));
            childNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageParam));
        }

        // Sounds default to on when the PushSounds preference has never been written.
        boolean pushNotificationSounds = true;

        SharedPreferences sharedPref = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);

        if(sharedPref.contains("PushSounds"))
        {
            pushNotificationSounds = sharedPref.getBoolean("PushSounds", false);
        }

        // With the preference on, push-sound.wav plays the bundled raw sound, any other sound
        // value uses all defaults, and a push with no sound key only vibrates. With it off, the
        // notification only vibrates. On Android 8.0 and later the channel's own settings govern
        // sound instead.
        if(pushNotificationSounds)
        {
            if(pushSound && !defaultSound)
            {
                summaryNotificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                childNotificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            }
            else if (pushSound)
            {
                summaryNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                childNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            }
            else
            {
                summaryNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                childNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        }
        else
        {
            summaryNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            childNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // High priority affects devices without notification channels. With channels, the
        // importance of the time-sensitive channel applies.
        if (isTimeSensitiveMessage) {
            summaryNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            childNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // The child id falls in 1000 to 9998 and so never equals NOTIFICATION_ID. Each push
        // therefore adds a child while replacing the summary.
        int childNotificationId = 1000 + random.nextInt(8999);

        Notification summaryNotification = summaryNotificationBuilder.build();
        Notification childNotification = childNotificationBuilder.build();

        manager.notify(NOTIFICATION_ID, summaryNotification);
        manager.notify(childNotificationId, childNotification);
    }
}
