/*
 * Turns each incoming push message into a system notification. A create_order payload opens the
 * order detail screen, or the splash screen when no access token is stored, and any other payload
 * opens a web view on its notification_url. Both paths build the same style of notification and
 * hand it to sendNotifyToUser, which creates channel 0 on Android O and later and posts under one
 * fixed id.
 */
package com.welleno.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.helper.MooHelper;
import com.welleno.view.SplashActivity;
import com.welleno.view.WebViewActivity;
import com.welleno.view.order.OrderDetailActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // Constant-first equals keeps a missing notification_action key from throwing; such
        // payloads take the web-view branch.
        if ("create_order".equals(data.get("notification_action"))) {
            notiNewOrder(data);
        } else {
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(WebViewActivity.DATA_TITLE, getResources().getString(R.string.message));
            intent.putExtra(WebViewActivity.DATA_URL, data.get("notification_url"));

            MooHelper.getInstance().setPushNotificationData(this, data);
            // FLAG_ONE_SHOT makes this pending intent usable only once, so it cannot be fired a
            // second time.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            int textColor = getResources().getColor(R.color.colorPrimary);
            // Channel id 0 must match the channel created in sendNotifyToUser, or Android O and
            // later will not show it; Html.fromHtml reduces the message markup to plain text.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "0")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(Html.fromHtml(data.get("message")).toString())
                    .setAutoCancel(true)
                    .setColor(textColor)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent);
            sendNotifyToUser(notificationBuilder);
        }
    }

    private void notiNewOrder(Map<String, String> data) {
        Intent intent;
        // An empty access token sends the tap to the splash screen and stores the payload through
        // MooHelper instead of passing an order id.
        if (Token.getInstance().getAccessToken().isEmpty()) {
            intent = new Intent(getApplicationContext(), SplashActivity.class);
            MooHelper.getInstance().setPushNotificationData(this, data);
        } else {
            intent = new Intent(this, OrderDetailActivity.class);
            // The notification_param value is what the detail screen receives as its order id
            // extra.
            intent.putExtra(OrderDetailActivity.DATA_ORDER_ID, data.get("notification_param").toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Request code 0 and the same target make Android reuse one pending intent, so
        // FLAG_UPDATE_CURRENT swaps in the latest order id extra instead of keeping the first one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int textColor = getResources().getColor(R.color.colorPrimary);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "0")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(Html.fromHtml(data.get("message")).toString())
                .setAutoCancel(true)
                .setColor(textColor)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        sendNotifyToUser(notificationBuilder);
    }

    public void sendNotifyToUser(NotificationCompat.Builder notificationBuilder) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; creating channel 0 again on every notification is
        // allowed and keeps the existing channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("0",
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Fixed id 0 means each new notification replaces the previous one, so only the latest
        // message stays visible.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
