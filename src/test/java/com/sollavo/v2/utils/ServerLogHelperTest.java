/*
 * Checks which log events ServerLogHelper POSTs to a MockWebServer on port 8080 and what their
 * details contain. features() stores client features and clears the static instances of
 * ServerLogHelper and ConnectionListener, so the next getInstance builds helpers that see those
 * features. The dispatcher answers GET with 8192 characters and any other method with "{}".
 * nextLog skips GET requests, checks each log event's connection keys and log_time format, and
 * returns its details. The tests cover playback logs from PlaybackService, a log made offline, and
 * logging turned off.
 */
package com.sollavo.v2.utils;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.*;
import android.os.Looper;

import com.sollavo.core.clients.*;
import com.sollavo.core.models.*;
import com.sollavo.core.player.*;
import com.sollavo.core.player.streamer.*;
import com.sollavo.core.utils.ConnectionListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.*;

import okhttp3.mockwebserver.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerLogHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    private static void features(String json) throws Exception {
        SollavoDataStore.getInstance().setClientFeatures(json == null ? null : new ClientFeaturesModel(new JSONObject(json)));
        // Both singletons are cleared so neither keeps state from an earlier test or features.
        for (Class<?> c : new Class<?>[] {ServerLogHelper.class, ConnectionListener.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        features("{\"should_send_logs\":true}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // GET requests get an 8192-character body; every other request gets an empty JSON
                // object.
                return new MockResponse().setBody(r.getMethod().equals("GET") ? new String(new char[8192]) : "{}");
            }
        });
        server.start(8080);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Details of the next "log" event POSTed, or null. */
    private JSONObject nextLog(long ms) throws Exception {
        RecordedRequest r;
        do {
            // Idling before each take runs posts waiting on the main looper, so pending logs go
            // out.
            shadowOf(Looper.getMainLooper()).idle();
            r = server.takeRequest(ms, MILLISECONDS);
        } while (r != null && r.getMethod().equals("GET"));
        // Null means nothing arrived within ms milliseconds.
        if (r == null) return null;
        JSONObject body = new JSONObject(r.getBody().readUtf8());
        assertEquals("log", body.getString("event"));
        JSONObject d = body.getJSONObject("params").getJSONObject("details");
        for (String k : new String[] {"connection_type", "connection_level", "is_connected", "is_internet_exists"})
            assertTrue(k, d.getJSONObject("connection").has(k));
        // log_time has two-digit date parts, then hours, minutes, seconds and three-digit
        // milliseconds, e.g. "01.02.03 04:05:06:789".
        assertTrue(d.getString("log_time").matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}"));
        return d;
    }

    @Test
    public void playbackServiceAndPlayerLogsReachServer() throws Exception {
        String url = server.url("/s.mp3").toString();
        PlaybackDataStore.getInstance().setPlayedShow(new ShowModel(new JSONObject()
                .put("stream_url", url).put("name", "Morning").put("is_live", true)));
        // setManulClick(true) precedes PLAY; the play event's action_owner is asserted "manually"
        // below.
        ServerLogHelper.getInstance(app).setManulClick(true);
        // The intent carries only the action, which is what the service reads.
        ServiceController<PlaybackService> sc = Robolectric.buildService(PlaybackService.class,
                new Intent(PlaybackService.ACTION_PLAY)).create().startCommand(0, 1);
        Map<String, JSONObject> got = new HashMap<>();
        // Each event is keyed by player_action, exoplayer_state_changed, and "settings" when it
        // has max_buffer_ms. The loop ends once all three keys are seen; events under other keys
        // are kept but not checked, and a timeout makes d null and fails the test.
        while (!got.keySet().containsAll(Arrays.asList("action_play", "ExoPlayer.STATE_READY", "settings"))) {
            JSONObject d = nextLog(10000);
            got.put(d.optString("player_action") + d.optString("exoplayer_state_changed") + (d.has("max_buffer_ms") ? "settings" : ""), d);
        }
        JSONObject play = got.get("action_play");
        assertEquals("manually", play.getString("action_owner"));
        assertEquals(url, play.getString("stream"));
        assertEquals("Morning", play.getString("show_song_name"));
        assertTrue(play.getBoolean("is_live"));
        assertTrue(play.getJSONObject("connection").getBoolean("is_connected"));
        for (String k : new String[] {"min_buffer_ms", "duration_for_playback_ms", "duration_for_playback_after_rebuffer_ms"})
            assertTrue(k, got.get("settings").has(k));

        // Start id 2 continues the same service.
        sc.withIntent(new Intent(PlaybackService.ACTION_PAUSE)).startCommand(0, 2);
        JSONObject pause;
        // Events without player_action, such as player state changes, are skipped.
        do pause = nextLog(10000); while (!pause.has("player_action"));
        assertEquals("action_pause", pause.getString("player_action"));
        assertEquals("programmatically", pause.getString("action_owner"));
        sc.destroy();
        while (nextLog(500) != null) ; // none left for the next test
    }

    @Test
    public void logMadeOfflineWaitsUntilConnectionIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored below.
        NetworkInfo on = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ServerLogHelper log = ServerLogHelper.getInstance(app);
        log.sendExoplayerErrorLog(PlayerWrapper.State.ERROR, new IOException("Response code: 429"));
        // While offline, nothing reaches the server within 1.5 s.
        assertNull(nextLog(1500));
        shadowOf(cm).setActiveNetworkInfo(on);
        // The held log goes out once the network is back, but is_connected still shows the state
        // when it was made.
        JSONObject d = nextLog(10000);
        assertEquals("exoplayer_action", d.getString("action"));
        assertEquals("ERROR", d.getString("exoplayer_latest_state"));
        assertEquals("java.io.IOException: Response code: 429", d.getString("exoplayer_error"));
        assertFalse(d.getJSONObject("connection").getBoolean("is_connected"));

        // Made while online, this log is sent at once.
        log.sendStreamerPlayerErrorLog(Streamer.UiState.ERROR, new ErrorInfo("timeout"));
        d = nextLog(10000);
        assertEquals("streamer_player_action", d.getString("action"));
        assertEquals("ERROR", d.getString("streamer_player_latest_state"));
        assertEquals("ErrorInfo: timeout", d.getString("streamer_player_error"));
    }

    @Test
    public void logsOffOrNoFeaturesSendNothing() throws Exception {
        // Logs turned off, then no features at all; neither sends anything.
        for (String f : new String[] {"{\"should_send_logs\":false}", null}) {
            features(f);
            ServerLogHelper.getInstance(app).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY, "s", "n", false);
        }
        assertNull(nextLog(1500));
    }
}
