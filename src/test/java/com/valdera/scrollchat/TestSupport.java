package com.valdera.scrollchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** Plays the host's part: the FCM runtime delivering a push, Android launching MainActivity, the page loading. */
final class TestSupport {

    private TestSupport() {
    }

    /** FileCacheManager is a singleton that would outlive the test's application. */
    static void resetFileCacheManager() throws Exception {
        Field instance = FileCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Delivers a push with the given data pairs and returns what is posted, oldest first. */
    static List<Notification> push(String... keyValues) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RemoteMessage.Builder message = new RemoteMessage.Builder("x");
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The chat push the tests share; returns its notification. */
    static Notification pushChat() {
        List<Notification> posted = push("title", "Анна", "body", "Привет!", "chat_id", "c1",
                "message_id", "m1", "sender_id", "u7", "sender_name", "Анна");
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** Launches MainActivity with the intent (null: as the launcher does) and lets its page load. */
    static WebView launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        return webView;
    }
}
