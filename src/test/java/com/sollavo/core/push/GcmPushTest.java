/*
 * Delivers GCM broadcasts to the app and checks the notification GcmIntentService posts, its deep
 * link, and the push_id event sent to a MockWebServer on port 8080. push() first clears
 * notifications and sends the broadcast, then idles so the receiver runs and builds the service
 * from the intent the receiver started. It waits for the latest wake lock to be released before
 * reading notification id 1. Client features set through SollavoDataStore switch pushes on or off.
 */
package com.sollavo.core.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.v2.activities.SplashActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final MockWebServer server = new MockWebServer();

    private static void features(String json) throws Exception {
        SollavoDataStore.getInstance().setClientFeatures(json == null ? null : new ClientFeaturesModel(new JSONObject(json)));
    }

    @Before
    public void setUp() throws Exception {
        features("{\"is_push_enabled\":true}");
        // Fixed port 8080, because pushIdParams reads the push-id request from this server.
        server.start(8080);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Delivers a GCM broadcast with these extras; the notification it posted, or null. */
    private Notification push(String... extras) throws Exception {
        // Cleared so getNotification(1) cannot return a notification left by an earlier push.
        nm.cancelAll();
        Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) in.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(in);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Up to 200 × 50 ms for the wake lock to be released, which is taken as the service's work
        // being done.
        for (int i = 0; i < 200 && lock.isHeld(); i++) Thread.sleep(50);
        assertFalse(lock.isHeld());
        // Notification id 1, or null when nothing was posted.
        return shadowOf(nm).getNotification(1);
    }

    private static String deepLink(Notification n) {
        // The PendingIntent's saved intent is what a tap would start.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        return tap.getStringExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS");
    }

    private JSONObject pushIdParams() throws Exception {
        // Waits up to ten seconds; when no request arrives, takeRequest returns null and the test
        // fails.
        JSONObject body = new JSONObject(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals("push_id", body.getString("event"));
        assertEquals(1, body.getJSONObject("params").getInt("value"));
        return body.getJSONObject("params");
    }

    @Test
    public void gcmMessagePostsOneNotificationWithDeepLink() throws Exception {
        String deep = "\"page\":\"show\",\"station\":\"s1\",\"link\":\"l\",\"clickurl\":\"c\",\"showid\":\"42\",\"source\":\"app\"}";
        String msg = "{\"msgID\":\"7\",\"title\":\"Hello\",\"text\":\"A new show\"," + deep;
        // The "default" extra carries msgID 8, but the message extra is used: title Hello and
        // msg_id 7.
        Notification n = push("message", msg, "default", "{\"msgID\":\"8\"}");
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new show", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The deep link is the message's JSON without msgID, title and text.
        assertEquals("{" + deep, deepLink(n));
        assertEquals("7", pushIdParams().getString("msg_id"));
        // The same msgID 7 again posts nothing.
        assertNull(push("message", msg));
    }

    @Test
    public void firstPushWithoutIdIsShownItsRepeatIsNot() throws Exception {
        assertNotNull(push("message", "{\"title\":\"t\"}"));
        assertNull(push("message", "{\"title\":\"t\"}"));
    }

    @Test
    public void pushOffAndNonMessagesPostNothingNoFeaturesShowDefault() throws Exception {
        // message_type send_error and deleted_messages post nothing, even with push enabled.
        assertNull(push("message", "{\"msgID\":\"1\",\"title\":\"t\"}", "message_type", "send_error"));
        assertNull(push("message", "{\"msgID\":\"2\",\"title\":\"t\"}", "message_type", "deleted_messages"));
        // Features without is_push_enabled post nothing.
        features("{}");
        assertNull(push("message", "{\"msgID\":\"3\",\"title\":\"t\"}"));
        features(null);
        // With no features a notification is shown; the empty message makes the "default" extra
        // the source, and the deep link keeps page and an empty station while dropping link.
        Notification n = push("message", "", "default", "{\"msgID\":\"4\",\"title\":\"t\",\"page\":\"home\",\"link\":\"\"}");
        assertEquals("t", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("{\"page\":\"home\",\"station\":\"\"}", deepLink(n));
        assertEquals("4", pushIdParams().getString("msg_id")); // the first push-id POST
    }
}
