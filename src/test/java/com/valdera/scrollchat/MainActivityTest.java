package com.valdera.scrollchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences fcmPrefs = app.getSharedPreferences("fcm_prefs", 0);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetFileCacheManager();
    }

    @Test
    public void startLoadsTheWebAppWithTheCacheBridgeAndAsksForNotifications() {
        WebView webView = TestSupport.launch(null);
        MainActivity activity = (MainActivity) webView.getContext();

        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        FileCacheManager.JavaScriptInterface bridge =
                (FileCacheManager.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("FileCacheManager");
        bridge.updateAutoSaveSetting(false);
        assertFalse(FileCacheManager.getInstance(app).isAutoSaveEnabled());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pageLoadHandsOnANewToken() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-123456789");

        WebView webView = TestSupport.launch(null);

        assertEquals("javascript:onFcmToken(\"token-123456789\");", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(fcmPrefs.getBoolean("need_send_token", true));
    }

    @Test
    public void chatNotificationOpensItsChat() {
        WebView webView = TestSupport.launch(shadowOf(TestSupport.pushChat().contentIntent).getSavedIntent());

        assertEquals("javascript:openChat(\"c1\", \"m1\");", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void plainStartAfterAChatPushOpensThePendingChat() {
        TestSupport.pushChat();

        WebView webView = TestSupport.launch(null);

        assertEquals("javascript:openChat(\"c1\", \"m1\");", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(fcmPrefs.contains("pending_chat_id"));
        assertFalse(fcmPrefs.contains("pending_sender_name"));
    }

    @Test
    public void updateNotificationOpensTheUpdate() {
        WebView webView = TestSupport.launch(shadowOf(
                TestSupport.push("action", "open_update", "version", "2.1").get(0).contentIntent).getSavedIntent());

        assertEquals("javascript:openUpdate(\"2.1\");", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
