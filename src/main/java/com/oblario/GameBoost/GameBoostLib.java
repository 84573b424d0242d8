/*
 * Builds and posts a notification whose tap opens the app's launcher activity. Local notifications
 * take their title and text from a JSON payload, while push notifications get them directly. Both
 * pass a tag and an id from NotificationSchedule to the notification manager.
 */
package com.oblario.GameBoost;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.oblario.GameBoost.notifications.NotificationSchedule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows local and push notifications as Android notifications that open the app when tapped.
 */
public final class GameBoostLib
{
    /**
     * Title and text come from the JSON's "title" and "msg" keys, the keys a push message carries;
     * a missing key or malformed JSON leaves them empty.
     */
    public static void showLocalNotification(Context context, String documentName, String notificationJSON)
    {
        String title = "";
        String message = "";
        try
        {
            JSONObject notificationJSONObject = new JSONObject(notificationJSON);
            title = notificationJSONObject.optString("title");
            message = notificationJSONObject.optString("msg");
        }
        catch (JSONException e)
        {
        }

        // The document name becomes the notification tag.
        showNotification(context, title, message, documentName);
    }

    public static void showPushNotification(Context context, String nid, String title, String body, String tag, String dataJSON)
    {
        showNotification(context, title, body, tag);
    }

    private static void showNotification(Context context, String title, String text, String tag)
    {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher activity the notification has no tap action. Request code 0 with
        // FLAG_UPDATE_CURRENT means every notification shares one PendingIntent, refreshed to the
        // current launch intent, rather than getting one of its own.
        PendingIntent contentIntent = (launchIntent == null) ? null : PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build();

        // The manager keys a notification by tag and id together. So a second notification tagged
        // "doc1" is added beside the first rather than replacing it, as long as the schedule hands
        // out a different id.
        int id = NotificationSchedule.getInstance(context).getUniqueNotificationID();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, id, notification);
    }
}
