/*
 * Runs PlaybackService on the phone against a local MockWebServer whose dispatcher answers each
 * path with a fixed behaviour. The static helpers here are also imported by CastPlaybackTest. One
 * ServiceController is kept in sc from the first start until destroyService, and startId rises
 * with each command, so a test's actions reach the same service instance. Real threads load
 * streams while the main looper is idled by hand, so waits alternate sleeping and idling. ticks
 * instead advances the looper clock to fire delayed tasks. Buffer settings are static fields of
 * ExoPlayerWrapper, read and written by reflection.
 */
package com.sollavo.core.player;

import static android.os.Looper.getMainLooper;
import static com.sollavo.core.player.PlayerWrapper.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;

import com.bralevio.v2.rc.R;
import com.google.android.gms.cast.framework.CastContext;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.ConnectionListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

/** Playback on the phone, from intents to PlaybackService; a local server serves the streams. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * Full STOP action name, compared with the last action recorded by PlaybackServiceHelper.
     */
    static final String STOP = PlaybackService.ACTION_STOP;
    /**
     * Static so helpers and CastPlaybackTest share one service; null means the next start builds a
     * new one.
     */
    static ServiceController<PlaybackService> sc;
    /**
     * Never reset, so start ids keep rising across tests.
     */
    static int startId;
    final MockWebServer server = new MockWebServer();
    /**
     * /a.mp3 gives 8000 bytes with a length; /live gives the same bytes chunked with no length;
     * /long throttles 480000 bytes; /stuck never answers; /down answers 404 after one second;
     * /busy gives 429; any other path gives 404.
     */
    final Dispatcher streams = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest r) {
            String p = r.getPath();
            MockResponse m = new MockResponse();
            // /long sends 3200 bytes per 100 ms, so 480000 bytes take 150 steps, about 15 s.
            return p.equals("/a.mp3") ? m.setBody(new Buffer().write(new byte[8000]))
                    : p.equals("/live") ? m.setChunkedBody(new Buffer().write(new byte[8000]), 1024)
                    : p.equals("/long") ? m.setBody(new Buffer().write(new byte[480000])).throttleBody(3200, 100, TimeUnit.MILLISECONDS)
                    : p.equals("/stuck") ? m.setSocketPolicy(SocketPolicy.NO_RESPONSE)
                    : p.equals("/down") ? m.setResponseCode(404).setHeadersDelay(1, TimeUnit.SECONDS)
                    : m.setResponseCode(p.equals("/busy") ? 429 : 404);
        }
    };

    /** Sends the action to PlaybackService as the app does. */
    static PlayerWrapper start(String action) {
        // The action is the short name under this prefix, e.g. "PLAY" becomes
        // "com.sollavo.core.player.action.PLAY".
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class)
                .setAction("com.sollavo.core.player.action." + action);
        // The service is created only on the first call; later calls reuse it.
        if (sc == null) sc = Robolectric.buildService(PlaybackService.class, i).create();
        // The id is incremented before use, so the first command gets id 1.
        sc.withIntent(i).startCommand(0, ++startId);
        // Returns the player the service holds after this command, which PLAY may have replaced.
        return sc.get().getPlayer();
    }

    /** start(action), and the last action follows it. */
    static PlayerWrapper send(String action) {
        PlayerWrapper p = start(action);
        // Fails when the service recorded another action; callers whose action is mapped to
        // another use start.
        assertEquals("com.sollavo.core.player.action." + action, PlaybackServiceHelper.getLastAction());
        return p;
    }

    static void waitFor(PlayerWrapper p, PlayerWrapper.State s) throws Exception {
        // Up to 200 rounds of 50 ms, about ten seconds, before the assert reports the state
        // reached.
        for (int i = 0; i < 200 && p.getState() != s; i++) idle(50);
        assertEquals(s, p.getState());
    }

    static void idle(int sleepMs) throws Exception {
        // Sleeping first lets background threads post; idling then runs what they posted.
        Thread.sleep(sleepMs);
        shadowOf(getMainLooper()).idle();
    }

    static void setShow(JSONObject json) {
        PlaybackDataStore.getInstance().setPlayedShow(new ShowModel(json));
    }

    static Field field(String name) throws Exception {
        // Every lookup is on ExoPlayerWrapper; static fields are then read and written with a null
        // target.
        Field f = ExoPlayerWrapper.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void destroyService() {
        // destroy runs the service's onDestroy; clearing sc makes the next start build a new
        // service.
        if (sc != null) sc.destroy();
        sc = null;
    }

    String url(String path) {
        return server.url(path).toString();
    }

    PlayerWrapper play(String path, boolean live) throws Exception {
        // Only stream_url and is_live are set, so the show has no name or other fields.
        setShow(new JSONObject().put("stream_url", url(path)).put("is_live", live));
        return send("PLAY");
    }

    /** Waits for n requests to the stream server, and for what the player posts on them. */
    int requests(int n) throws Exception {
        // Polls up to 200 × 20 ms for the count, then idles 300 ms more; the count returned can
        // exceed n.
        for (int i = 0; i < 200 && server.getRequestCount() < n; i++) idle(20);
        idle(300);
        return server.getRequestCount();
    }

    /** Sets the active network and sends the connectivity broadcast as the system does. */
    static void network(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        // Arguments are detailed state, network type, subtype 0, available true, then the
        // connected flag under test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // The broadcast is queued; idling the main looper delivers it to registered receivers.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    void ticks(int seconds) {
        // Only the looper clock moves, so delayed main-thread tasks fire while network threads get
        // no extra real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void setUp() throws Exception {
        // Features are cleared so each test starts from defaults unless it sets its own.
        SollavoDataStore.getInstance().setClientFeatures(null);
        // Ends any Cast session left by another test so PLAY goes to the phone player, asserted as
        // ExoPlayerWrapper below.
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
        server.setDispatcher(streams);
        // The app's first listener keeps its context: that of an earlier test's application.
        Field listener = ConnectionListener.class.getDeclaredField("instance");
        listener.setAccessible(true);
        // Clearing the static instance makes the next getInstance use this test's application.
        listener.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the server it reads from shuts down.
        destroyService();
        server.shutdown();
    }

    @Test
    public void playPausePlayStopOnPhoneWithServerBufferSettings() throws Exception {
        // Known values are set first so the test can tell which settings replaced them: max -1
        // keeps 30000, the absent playable duration keeps 6000, while 20000 and 2500 are taken.
        field("MAX_BUFFER_MS").set(null, 30000);
        field("MIN_PLAYABLE_DURATION").set(null, 6000);
        SollavoDataStore.getInstance().setClientFeatures(new ClientFeaturesModel(new JSONObject(
                "{exoplayer_settings:{exo_min_buffer_ms:20000,exo_max_buffer_ms:-1,"
                        + "exo_buffer_for_playback_after_rebuffer_ms:2500}}")));
        PlayerWrapper p = play("/a.mp3", false);
        assertTrue(p instanceof ExoPlayerWrapper);
        // The state is PREPARING right after PLAY, before any data has loaded.
        assertEquals(PREPARING, p.getState());
        waitFor(p, STARTED);
        // Only positive settings replace the defaults.
        assertEquals(20000, field("MIN_BUFFER_MS").get(null));
        assertEquals(30000, field("MAX_BUFFER_MS").get(null));
        assertEquals(6000, field("MIN_PLAYABLE_DURATION").get(null));
        assertEquals(2500, field("MIN_PLAYABLE_DURATION_AFTER_REBUFFER").get(null));
        assertEquals(PAUSED, send("PAUSE").getState());
        // PLAY after PAUSE resumes the same wrapper instead of making a new one.
        assertSame(p, send("PLAY"));
        assertEquals(STARTED, p.getState());
        Thread.sleep(50);
        assertEquals(STOPPED, send("STOP").getState());
        // After STOP, the position reads 0.
        assertEquals(0, p.getPosition());
        assertTrue(sc.get().getShouldStopFlag());
    }

    @Test
    public void failingStreamEndsInErrorOrRedirectUnlessConnectionLost() throws Exception {
        // /gone.mp3 falls through to the 404 branch and ends in ERROR; /busy answers 429 and ends
        // in REDIRECT.
        waitFor(play("/gone.mp3", false), ERROR);
        PlayerWrapper p = play("/busy", false);
        waitFor(p, REDIRECT);
        // Losing the connection takes the player from REDIRECT back to PREPARING.
        network(false);
        assertEquals(PREPARING, p.getState());
        p.changePlayedUrl(url("/gone.mp3"));
        assertEquals(18, requests(18)); // 6 tries a load; the last error is ignored
        assertEquals(PREPARING, p.getState());
        network(true);
        p.changePlayedUrl(url("/busy"));
        waitFor(p, REDIRECT);
    }

    @Test
    public void lostConnectionHoldsPlayerPreparingUntilStreamAnswersAgain() throws Exception {
        int port;
        // Binding port 0 finds a free port; try-with-resources closes it so the server can take
        // it.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.start(port); // a fixed port is bound with reuse, so it can be bound again at once
        PlayerWrapper p = play("/long", false);
        waitFor(p, STARTED);
        network(false);
        assertEquals(PREPARING, p.getState());
        // The same port is used for a new server below, so the stream URL stays valid.
        server.shutdown(); // the stream breaks off, and loads fail
        idle(700);
        assertEquals(PREPARING, p.getState());
        MockWebServer again = new MockWebServer();
        again.setDispatcher(streams);
        again.start(port);
        waitFor(p, STARTED);
        network(true);
        // internetGone is read directly from the same package; internetLost is private and read by
        // reflection.
        assertFalse(p.internetGone || (Boolean) field("internetLost").get(p));
        again.shutdown();
    }

    @Test
    public void watchdogStopsAndReleasesLiveShowWhoseLoadsKeepFail() throws Exception {
        PlayerWrapper p = play("/down", true);
        requests(2); // the first load error is in, the player's error is 7 s away
        // Seventeen seconds of looper time still leave PREPARING; the next second brings the stop.
        ticks(17);
        assertEquals(PREPARING, p.getState());
        ticks(1);
        assertEquals(STOPPED, p.getState());
        // A position of -1 means no player is left.
        assertEquals(-1, p.getPosition()); // no player left
        assertEquals(STOP, PlaybackServiceHelper.getLastAction());
        // The user is shown the connection error message as a toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error_message),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stuckStreamIsRestartedOnceThenStoppedIfLive() throws Exception {
        // /stuck never answers, so the load hangs instead of failing.
        PlayerWrapper p = play("/stuck", true);
        requests(1);
        ticks(17);
        // After 17 s there is still only the first request.
        assertEquals(1, requests(1));
        ticks(1);
        assertEquals(2, requests(2)); // restarted
        assertEquals(PREPARING, p.getState());
        // The show is switched to not live, so the watchdog restarts no more and twenty seconds
        // pass without a stop.
        setShow(new JSONObject().put("stream_url", url("/stuck"))); // not live: never stopped
        ticks(20);
        assertEquals(PREPARING, p.getState());
        // Live again, the stuck stream is stopped within a second, with no third request.
        setShow(new JSONObject().put("stream_url", url("/stuck")).put("is_live", true));
        ticks(1);
        assertEquals(STOPPED, p.getState());
        assertEquals(STOP, PlaybackServiceHelper.getLastAction());
        assertEquals(2, requests(2));
    }

    @Test
    public void seekPositionDurationVolumeAndUrlChangeOnPhone() throws Exception {
        PlayerWrapper p = play("/a.mp3", false);
        // Both position and duration are -1 before the stream is prepared.
        assertEquals(-1, p.getPosition());
        assertEquals(-1, p.getDuration());
        waitFor(p, STARTED);
        assertTrue(p.isPlaying());
        assertEquals(500, p.getDuration()); // 8000 bytes at 16 bytes/ms
        assertTrue(p.isSeekEnabled());
        p.seekTo(300);
        int position = p.getPosition();
        // The upper bound allows up to a second of playback between the seek and the read.
        assertTrue(position >= 300 && position < 1300);
        waitFor(p, PLAYBACK_COMPLETE); // read to its end
        assertEquals(500, p.getPosition());
        p.setVolume(0.4f, false);
        assertEquals(0.4f, p.getVolume(), 0);
        // The chunked /live body has no length, so duration and seeking are unavailable after the
        // switch.
        p.changePlayedUrl(url("/live"));
        assertEquals(PREPARING, p.getState());
        waitFor(p, STARTED);
        assertEquals(url("/live"), p.getDataSource());
        assertFalse(p.isSeekEnabled());
        assertEquals(-1, p.getDuration());
        // The position starts again near 0 on the new stream.
        assertTrue(p.getPosition() < 300);
    }
}
