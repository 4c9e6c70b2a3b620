package com.valdera.scrollchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final SharedPreferences fcmPrefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("fcm_prefs", 0);

    @Test
    public void chatPushPostsNotificationWithReplyAndReadActions() {
        Notification notification = TestSupport.pushChat();

        assertEquals("Анна", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Привет!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ответить", notification.actions[0].title);
        assertEquals("key_text_reply", notification.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals("Прочитано", notification.actions[1].title);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c1", open.getStringExtra("chat_id"));
        assertEquals("m1", open.getStringExtra("message_id"));
        assertEquals("c1", fcmPrefs.getString("pending_chat_id", null));
        assertEquals("m1", fcmPrefs.getString("pending_message_id", null));
        assertEquals("u7", fcmPrefs.getString("pending_sender_id", null));
        assertEquals("Анна", fcmPrefs.getString("pending_sender_name", null));
    }

    @Test
    public void blankChatPushFallsBackToFixedTextsAndEmptyPushShowsNothing() {
        assertTrue(TestSupport.push().isEmpty());

        Notification notification = TestSupport.push("title", "", "body", "", "chat_id", "c1").get(0);
        assertEquals("Новое сообщение", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Сообщение в чате", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void updatePushOpensTheUpdateAndLeavesPendingChatAlone() {
        Notification notification = TestSupport.push("type", "update", "version", "2.1").get(0);

        assertEquals(0, notification.actions == null ? 0 : notification.actions.length);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("update", open.getStringExtra("type"));
        assertEquals("open_update", open.getStringExtra("action"));
        assertEquals("2.1", open.getStringExtra("version"));
        assertFalse(fcmPrefs.contains("pending_chat_id"));
    }

    @Test
    public void newTokenIsStoredForTheApp() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-123456789");

        assertEquals("token-123456789", MyFirebaseMessagingService.getFcmToken(RuntimeEnvironment.getApplication()));
        assertTrue(fcmPrefs.getBoolean("need_send_token", false));
    }

    @Test
    public void creatingTheServiceMakesAHighImportanceChannel() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create();

        NotificationChannel channel = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel("fcm_fallback_notification_channel");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
