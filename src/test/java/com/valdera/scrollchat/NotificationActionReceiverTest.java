package com.valdera.scrollchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences fcmPrefs = app.getSharedPreferences("fcm_prefs", 0);

    @Before
    public void setUp() throws Exception {
        TestSupport.resetFileCacheManager();
    }

    /** Fires the notification's action as the system does, with the typed text (null for none). */
    private void tap(Notification.Action action, String typed) throws Exception {
        Intent fillIn = new Intent();
        if (typed != null) {
            Bundle results = new Bundle();
            results.putCharSequence("key_text_reply", typed);
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        }
        action.actionIntent.send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    @Test
    public void replyReachesTheRunningPageAndDismissesTheNotification() throws Exception {
        Notification notification = TestSupport.pushChat();
        WebView webView = TestSupport.launch(null);

        tap(notification.actions[0], "Привет");

        assertEquals("javascript:sendReply(\"c1\", \"m1\", \"Привет\");", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(0, posted());
        assertFalse(fcmPrefs.contains("pending_actions"));
    }

    @Test
    public void readWaitsForTheNextStart() throws Exception {
        tap(TestSupport.pushChat().actions[1], null);
        assertEquals(0, posted());

        WebView webView = TestSupport.launch(null);

        assertEquals("javascript:markAsRead(\"c1\", \"m1\");", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(fcmPrefs.contains("pending_actions"));
    }

    @Test
    public void emptyReplySendsNothing() throws Exception {
        tap(TestSupport.pushChat().actions[0], "");

        assertNull(fcmPrefs.getString("pending_actions", null));
        assertEquals(1, posted());
    }
}
