/*
 * Receives Firebase Cloud Messaging data messages and turns them into local notifications on one
 * shared channel. onCreate makes sure that channel exists at high importance. onNewToken stores
 * the token in the "fcm_prefs" preferences with a pending-send flag. onMessageReceived sends
 * update payloads to handleUpdateNotification and every other non-empty payload to
 * showNotificationWithActions, after saving any chat fields under pending_* keys. Chat
 * notifications carry reply and mark-read actions whose broadcasts go to
 * NotificationActionReceiver using the extra keys declared here, and getFcmToken reads the stored
 * token back from the same preferences file.
 */
package com.valdera.scrollchat;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "🔥FCM";
    /**
     * Both notification builders post to this ID, and createNotificationChannel creates it under
     * this ID. Changing the value creates a fresh channel; this code never touches a channel left
     * under the old ID.
     */
    private static final String CHANNEL_ID = "fcm_fallback_notification_channel";
    private static final String CHANNEL_NAME = "ScrollChat Уведомления";

    /**
     * RemoteInput stores the typed reply under this key in the reply broadcast, so whatever reads
     * the reply must look it up with the same key.
     */
    public static final String KEY_TEXT_REPLY = "key_text_reply";
    /**
     * These two action strings are the only thing that tells the reply broadcast from the
     * mark-read broadcast when both target NotificationActionReceiver.
     */
    public static final String ACTION_REPLY = "REPLY_ACTION";
    public static final String ACTION_READ = "READ_ACTION";

    /**
     * These extra keys are shared by the tap intent and both action broadcasts, so the activity
     * and the receiver read the chat context under the same names.
     */
    public static final String EXTRA_CHAT_ID = "chat_id";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_SENDER_ID = "sender_id";
    public static final String EXTRA_SENDER_NAME = "sender_name";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "========================================");
        Log.e(TAG, "🔥🔥🔥 FCM SERVICE СОЗДАН! 🔥🔥🔥");
        Log.e(TAG, "========================================");
        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is set up before any message can be handled.
        createNotificationChannel();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e(TAG, "========================================");
        Log.e(TAG, "🔥🔥🔥 НОВЫЙ FCM ТОКЕН! 🔥🔥🔥");
        // Only the first 8 characters are logged; a null token or one of 8 characters or fewer
        // logs as "***".
        Log.e(TAG, "🔥 ТОКЕН: " + (token != null && token.length() > 8 ? token.substring(0, 8) + "…" : "***"));
        Log.e(TAG, "========================================");

        // The token is sent to the server later; flag it as pending
        SharedPreferences prefs = getSharedPreferences("fcm_prefs", MODE_PRIVATE);
        // Overwrites any earlier token under the same key that getFcmToken reads; apply writes in
        // the background without blocking the callback.
        prefs.edit()
                .putString("fcm_token", token)
                .putBoolean("need_send_token", true)
                .apply();
        Log.e(TAG, "💾 Токен сохранен в SharedPreferences");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.e(TAG, "📨 ПОЛУЧЕНО СООБЩЕНИЕ FCM!");

        Map<String, String> data = remoteMessage.getData();
        // Payloads with no data map, such as notification-only messages, end here and show
        // nothing.
        if (data.isEmpty()) return;

        String type = data.get("type");
        String action = data.get("action");

        // Either marker is enough: type "update" with no action, or action "open_update" with any
        // type, both take the update path.
        if ("update".equals(type) || "open_update".equals(action)) {
            handleUpdateNotification(data.get("title"), data.get("body"), data.get("version"));
            return;
        }

        String title = data.get("title");
        String body = data.get("body");
        String chatId = data.get("chat_id");
        String messageId = data.get("message_id");
        String senderId = data.get("sender_id");
        String senderName = data.get("sender_name");

        // Missing and empty values are both replaced, so the notification never has a blank title
        // or text.
        if (title == null || title.isEmpty()) title = "Новое сообщение";
        if (body == null || body.isEmpty()) body = "Сообщение в чате";

        Log.e(TAG, "📊 chatId=" + chatId + ", messageId=" + messageId + ", senderName=" + senderName);

        // The pending_* keys are written only when a chat ID is present; otherwise the values from
        // an earlier message stay. SharedPreferences treats a null value as a removal, so a
        // missing message, sender or name field deletes that key.
        if (chatId != null && !chatId.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences("fcm_prefs", MODE_PRIVATE);
            prefs.edit()
                    .putString("pending_chat_id", chatId)
                    .putString("pending_message_id", messageId)
                    .putString("pending_sender_id", senderId)
                    .putString("pending_sender_name", senderName)
                    .apply();
        }

        // Runs even without a chat ID; the actions then carry null chat extras.
        showNotificationWithActions(title, body, chatId, messageId, senderId, senderName);
    }

    private void showNotificationWithActions(String title, String body, String chatId,
                                             String messageId, String senderId, String senderName) {
        // The millisecond clock is cut to its low 32 bits, so the ID can be negative, and messages
        // a millisecond or more apart get separate notifications instead of replacing each other.
        // The same number serves as the PendingIntent request code and as the base for the action
        // request codes.
        int notificationId = (int) System.currentTimeMillis();

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setAction(Intent.ACTION_MAIN);
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP closes
        // activities above an existing MainActivity in the task.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (chatId != null && !chatId.isEmpty()) {
            openIntent.putExtra(EXTRA_CHAT_ID, chatId);
            openIntent.putExtra(EXTRA_MESSAGE_ID, messageId);
            openIntent.putExtra(EXTRA_SENDER_ID, senderId);
            openIntent.putExtra(EXTRA_SENDER_NAME, senderName);
            // from_notification is set only together with the chat extras, so a tap without a chat
            // ID opens the app like a plain launch.
            openIntent.putExtra("from_notification", true);
        }

        // UPDATE_CURRENT replaces the extras if a matching PendingIntent already exists. Android
        // 12 and later require a stated mutability, and IMMUTABLE is enough because nothing is
        // added to a tap intent.
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE;

        android.app.PendingIntent contentIntent = android.app.PendingIntent.getActivity(this, notificationId, openIntent, flags);

        // Both actions receive the notification ID as an extra, which tells the receiver which
        // posted notification the tap came from.
        NotificationCompat.Action replyAction = buildReplyAction(chatId, messageId, senderId, senderName, notificationId);
        NotificationCompat.Action readAction = buildReadAction(chatId, messageId, senderId, senderName, notificationId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setColor(Color.parseColor("#B59B3D"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .addAction(replyAction)
                .addAction(readAction);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // From Android 13, POST_NOTIFICATIONS is a runtime permission. Without it the notification
        // is dropped and only a log line remains. Older versions need no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationManager.notify(notificationId, builder.build());
                Log.e(TAG, "✅ Уведомление с действиями ПОКАЗАНО! ID: " + notificationId);
            } else {
                Log.e(TAG, "❌ НЕТ РАЗРЕШЕНИЯ на уведомления!");
            }
        } else {
            notificationManager.notify(notificationId, builder.build());
            Log.e(TAG, "✅ Уведомление с действиями ПОКАЗАНО! ID: " + notificationId);
        }
    }

    private NotificationCompat.Action buildReplyAction(String chatId, String messageId,
                                                       String senderId, String senderName,
                                                       int notificationId) {
        RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
                .setLabel("Введите ответ...")
                .build();

        Intent replyIntent = new Intent(this, NotificationActionReceiver.class);
        replyIntent.setAction(ACTION_REPLY);
        replyIntent.putExtra(EXTRA_CHAT_ID, chatId);
        replyIntent.putExtra(EXTRA_MESSAGE_ID, messageId);
        replyIntent.putExtra(EXTRA_SENDER_ID, senderId);
        replyIntent.putExtra(EXTRA_SENDER_NAME, senderName);
        replyIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);

        // Must be mutable so the system can attach the RemoteInput text
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_MUTABLE;

        // The reply and read actions get their own request codes derived from the notification ID,
        // for example ID 1234 gives 12340 for reply and 12341 for read.
        android.app.PendingIntent replyPendingIntent = android.app.PendingIntent.getBroadcast(
                this, notificationId * 10, replyIntent, flags);

        return new NotificationCompat.Action.Builder(R.drawable.ic_reply, "Ответить", replyPendingIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();
    }

    private NotificationCompat.Action buildReadAction(String chatId, String messageId,
                                                      String senderId, String senderName,
                                                      int notificationId) {
        Intent readIntent = new Intent(this, NotificationActionReceiver.class);
        readIntent.setAction(ACTION_READ);
        readIntent.putExtra(EXTRA_CHAT_ID, chatId);
        readIntent.putExtra(EXTRA_MESSAGE_ID, messageId);
        readIntent.putExtra(EXTRA_SENDER_ID, senderId);
        readIntent.putExtra(EXTRA_SENDER_NAME, senderName);
        readIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);

        // The read action takes no input, so unlike the reply intent it can stay immutable.
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE;

        android.app.PendingIntent readPendingIntent = android.app.PendingIntent.getBroadcast(
                this, notificationId * 10 + 1, readIntent, flags);

        return new NotificationCompat.Action.Builder(R.drawable.ic_check, "Прочитано", readPendingIntent)
                .build();
    }

    /**
     * Posts an app-update notification that opens MainActivity with type, action and version
     * extras copied from the payload, so the activity can tell it apart from a chat tap.
     */
    private void handleUpdateNotification(String title, String body, String version) {
        Log.e(TAG, "📱 ОБРАБОТКА УВЕДОМЛЕНИЯ ОБ ОБНОВЛЕНИИ");
        Log.e(TAG, "   ├─ title: " + title);
        Log.e(TAG, "   ├─ body: " + body);
        Log.e(TAG, "   └─ version: " + version);

        Intent openAppIntent = new Intent(this, MainActivity.class);
        openAppIntent.setAction(Intent.ACTION_MAIN);
        openAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openAppIntent.putExtra("type", "update");
        openAppIntent.putExtra("action", "open_update");
        // A missing version is passed as an empty string, so the activity never reads a null for
        // this extra.
        openAppIntent.putExtra("version", version != null ? version : "");
        openAppIntent.putExtra("from_notification", true);

        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE;

        // The request code and the notification ID come from separate clock reads and may differ
        // by a millisecond. Nothing here depends on their being equal.
        android.app.PendingIntent contentIntent = android.app.PendingIntent.getActivity(
                this, (int) System.currentTimeMillis(), openAppIntent, flags);

        // Only null title or body gets a default here; unlike the chat path, an empty string is
        // shown as it is.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title != null ? title : "Новая версия Scroll Messanger")
                .setContentText(body != null ? body : "Доступна новая версия приложения")
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setColor(Color.parseColor("#B59B3D"));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        int notificationId = (int) System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationManager.notify(notificationId, builder.build());
                Log.e(TAG, "✅ Уведомление об обновлении ПОКАЗАНО! ID: " + notificationId);
            } else {
                Log.e(TAG, "❌ НЕТ РАЗРЕШЕНИЯ на уведомления!");
            }
        } else {
            notificationManager.notify(notificationId, builder.build());
            Log.e(TAG, "✅ Уведомление об обновлении ПОКАЗАНО! ID: " + notificationId);
        }
    }

    /**
     * Builds the same tap intent as showNotificationWithActions but posts a chat notification
     * without reply or read actions or expanded text. Title and body are used as given, with no
     * defaults.
     */
    private void showNotification(String title, String body, String chatId,
                                  String messageId, String senderId, String senderName) {
        Log.e(TAG, "📱 ПОКАЗ УВЕДОМЛЕНИЯ");
        Log.e(TAG, "   ├─ title: " + title);
        Log.e(TAG, "   └─ body: " + body);

        Intent openAppIntent = new Intent(this, MainActivity.class);
        openAppIntent.setAction(Intent.ACTION_MAIN);
        openAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (chatId != null && !chatId.isEmpty()) {
            openAppIntent.putExtra(EXTRA_CHAT_ID, chatId);
            openAppIntent.putExtra(EXTRA_MESSAGE_ID, messageId);
            openAppIntent.putExtra(EXTRA_SENDER_ID, senderId);
            openAppIntent.putExtra(EXTRA_SENDER_NAME, senderName);
            openAppIntent.putExtra("from_notification", true);
        }

        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE;

        android.app.PendingIntent contentIntent = android.app.PendingIntent.getActivity(
                this, (int) System.currentTimeMillis(), openAppIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setColor(Color.parseColor("#B59B3D"));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        int notificationId = (int) System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationManager.notify(notificationId, builder.build());
                Log.e(TAG, "✅ Уведомление ПОКАЗАНО! ID: " + notificationId);
            } else {
                Log.e(TAG, "❌ НЕТ РАЗРЕШЕНИЯ на уведомления!");
            }
        } else {
            notificationManager.notify(notificationId, builder.build());
            Log.e(TAG, "✅ Уведомление ПОКАЗАНО! ID: " + notificationId);
        }
    }

    /**
     * Does nothing before Android 8, which has no channels. On later versions it keeps an existing
     * channel only if its importance is at least HIGH, and otherwise deletes and recreates it.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // A channel's importance cannot be raised once created, so recreate it if it is too low
            NotificationChannel existingChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (existingChannel != null) {
                // Importance can also be lowered by the user in system settings. Anything below
                // HIGH, whatever the cause, leads to the delete-and-recreate path.
                if (existingChannel.getImportance() >= NotificationManager.IMPORTANCE_HIGH) {
                    Log.e(TAG, "✅ Канал уже существует: " + CHANNEL_ID + ", важность: " + existingChannel.getImportance());
                    return;
                } else {
                    Log.e(TAG, "⚠️ Канал существует, но важность низкая (" + existingChannel.getImportance() + "), удаляем");
                    notificationManager.deleteNotificationChannel(CHANNEL_ID);
                }
            }

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Уведомления о новых сообщениях");
            channel.enableLights(true);
            // ARGB value with full alpha.
            channel.setLightColor(0xFF3390EC);
            channel.enableVibration(true);
            // Pattern in milliseconds: start at once, vibrate 500, pause 200, vibrate 500.
            channel.setVibrationPattern(new long[]{0, 500, 200, 500});

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The sound is set only when the device reports a default notification sound URI.
            if (soundUri != null) {
                channel.setSound(soundUri, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            }

            notificationManager.createNotificationChannel(channel);
            Log.e(TAG, "✅ КАНАЛ СОЗДАН: " + CHANNEL_ID + " с важностью HIGH");
        } else {
            Log.e(TAG, "📱 Android < 8, канал не нужен");
        }
    }

    /**
     * Returns null until onNewToken has stored a token in this preferences file. Any caller must
     * pass a Context, since the method is static and uses no service state.
     */
    public static String getFcmToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("fcm_prefs", MODE_PRIVATE);
        return prefs.getString("fcm_token", null);
    }
}
