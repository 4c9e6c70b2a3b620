package com.valdera.scrollchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the reply and read actions of a chat notification, queues them in fcm_prefs under
 * pending_actions for MainActivity to hand to the page, and dismisses the notification.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationAction";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String text = null;

        if (MyFirebaseMessagingService.ACTION_REPLY.equals(action)) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence reply = results != null ? results.getCharSequence(MyFirebaseMessagingService.KEY_TEXT_REPLY) : null;
            // An empty reply sends nothing and leaves the notification in place
            if (TextUtils.isEmpty(reply)) {
                Log.e(TAG, "⚠️ Пустой ответ, ничего не отправляем");
                return;
            }
            text = reply.toString();
        } else if (!MyFirebaseMessagingService.ACTION_READ.equals(action)) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE);
        try {
            JSONArray actions = new JSONArray(prefs.getString("pending_actions", "[]"));
            actions.put(new JSONObject()
                    .put("action", action)
                    .put("chat_id", intent.getStringExtra(MyFirebaseMessagingService.EXTRA_CHAT_ID))
                    .put("message_id", intent.getStringExtra(MyFirebaseMessagingService.EXTRA_MESSAGE_ID))
                    .put("text", text));
            prefs.edit().putString("pending_actions", actions.toString()).apply();
            Log.e(TAG, "💾 Действие " + action + " поставлено в очередь");
        } catch (JSONException e) {
            Log.e(TAG, "❌ Ошибка очереди действий", e);
        }

        NotificationManagerCompat.from(context).cancel(intent.getIntExtra(MyFirebaseMessagingService.EXTRA_NOTIFICATION_ID, 0));
    }
}
