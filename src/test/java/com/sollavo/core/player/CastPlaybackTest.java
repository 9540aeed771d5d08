/*
 * Exercises PlaybackService while a Cast session is open, reusing PlaybackServiceTest's static
 * helpers and its shared ServiceController. Because of that sharing, every command in one test
 * reaches the same service. Each test stores client features and a show, then starts a session
 * through the shared CastContext. tearDown ends the session and destroys the service, so the next
 * test builds a fresh one. Checks read the RemoteMediaClient of the current session. Some tests
 * write its private fields by reflection to produce states the receiver does not report by itself.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.PlaybackServiceTest.*;
import static com.sollavo.core.player.PlayerWrapper.State.*;
import static com.google.android.gms.cast.MediaStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Playback on the stand-in cast receiver, from intents to PlaybackService. */
@RunWith(RobolectricTestRunner.class)
public class CastPlaybackTest {
    /**
     * Taken from the shared CastContext of the test's application; setUp and tearDown start and
     * end sessions on it.
     */
    final SessionManager sm = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();

    RemoteMediaClient receiver() {
        // Looked up on each call because tests end and start sessions, which changes the current
        // session.
        return sm.getCurrentCastSession().getRemoteMediaClient();
    }

    /** PLAY goes PREPARING, then STARTED, as the service logs the states its listener gets. */
    PlayerWrapper play() throws Exception {
        // Cleared so the state check below sees only this PLAY's log lines.
        ShadowLog.clear();
        PlayerWrapper p = send("PLAY");
        waitFor(p, STARTED);
        assertTrue(p instanceof CastPlayerWrapper);
        // Messages are joined with no separator; replacing each prefix with a space turns, for
        // example, "PlaybackService: player state PREPARINGPlaybackService: player state STARTED"
        // into " PREPARING STARTED", which the pattern accepts, as it does repeated STARTED
        // entries.
        String states = ShadowLog.getLogsForTag("Sollavo").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("PlaybackService: player state ")).collect(Collectors.joining());
        assertTrue(states, states.replace("PlaybackService: player state ", " ").matches(" PREPARING( STARTED)+"));
        return p;
    }

    /**
     * Compares the MediaInfo the receiver holds; the first image must exist or get(0) throws.
     */
    void assertLoaded(String url, String type, int streamType, String title, String subtitle, String image) {
        MediaInfo m = receiver().getMediaInfo();
        assertEquals(url, m.getContentId());
        assertEquals(type, m.getContentType());
        assertEquals(streamType, m.getStreamType());
        assertEquals(title, m.getMetadata().getString("title"));
        assertEquals(subtitle, m.getMetadata().getString("subtitle"));
        assertEquals(image, m.getMetadata().getImages().get(0).getUrl().toString());
    }

    @Before
    public void setUp() throws Exception {
        // The logo URL is what the endless live show in the first test is cast with.
        SollavoDataStore.getInstance().setClientFeatures(new ClientFeaturesModel(new JSONObject("{statio_logo_url:'http://h/logo.png'}")));
        // The stream URL also forms the preference key of the saved position, as the first test
        // shows.
        setShow(new JSONObject("{name:Morning,description:News,image_url:'http://h/m.png',stream_url:'http://h/s.m3u8'}"));
        // Started after features and show are stored, so PLAY in each test finds a session.
        sm.startSession();
    }

    @After
    public void tearDown() {
        // The session is ended before the service is destroyed; destroyService also clears the
        // shared controller.
        sm.endCurrentSession(true);
        destroyService();
    }

    @Test
    public void playPausePlayStopOnCastDevice() throws Exception {
        // The key is "show_position_" plus the stream URL; 5000 ms is then expected as the
        // receiver's position after loading.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("show_position_http://h/s.m3u8", 5000).commit();
        PlayerWrapper p = play();
        assertLoaded("http://h/s.m3u8", "application/x-mpegURL", MediaInfo.STREAM_TYPE_BUFFERED,
                "Morning", "News", "http://h/m.png");
        assertEquals(5000, receiver().getApproximateStreamPosition());
        assertEquals(PAUSED, send("PAUSE").getState());
        assertFalse(receiver().isPlaying());
        assertEquals(STARTED, send("PLAY").getState());
        assertTrue(receiver().isPlaying());
        // Advancing the looper clock by 10 s moves the receiver's approximate position from 5000
        // to the 15000 checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        play(); // reloads from the receiver's position, further than the saved one
        assertEquals(15000, receiver().getApproximateStreamPosition());
        setShow(new JSONObject("{name:Night,is_endless:true,is_live:true,stream_url:'http://h/l.mp3'}"));
        play(); // an endless live show is cast as the app's own station, from 0
        assertLoaded("http://h/l.mp3", "audio/mpeg", MediaInfo.STREAM_TYPE_LIVE, "Radio", "Music all day",
                "http://h/logo.png");
        assertEquals(0, receiver().getApproximateStreamPosition());
        // STOP pauses the receiver (STOPPED), whose PAUSED status then maps to PAUSED.
        assertEquals(PAUSED, start("STOP").getState());
        assertFalse(receiver().isPlaying());
        // start is used instead of send because the last action recorded is PAUSE, not the STOP
        // that was sent.
        assertEquals(PlaybackService.ACTION_PAUSE, PlaybackServiceHelper.getLastAction());
        // The service keeps its stop flag even though the receiver ends up paused.
        assertTrue(sc.get().getShouldStopFlag());
        setShow(new JSONObject("{name:Evening,stream_url:'http://h/e.mp3'}"));
        play(); // another show is loaded, not the paused one resumed
        assertEquals("http://h/e.mp3", receiver().getMediaInfo().getContentId());
    }

    @Test
    public void receiverStatusMapsToWrapperState() throws Exception {
        CastPlayerWrapper p = (CastPlayerWrapper) play();
        // The stand-in receiver reports only PLAYING and PAUSED by itself: set its state.
        Field state = RemoteMediaClient.class.getDeclaredField("playerState");
        // The player state is private, so it is written by reflection.
        state.setAccessible(true);
        int[] statuses = {PLAYER_STATE_PAUSED, PLAYER_STATE_IDLE, PLAYER_STATE_PLAYING, PLAYER_STATE_UNKNOWN,
                PLAYER_STATE_BUFFERING, PLAYER_STATE_IDLE, PLAYER_STATE_PLAYING, PLAYER_STATE_IDLE};
        // IDLE after BUFFERING is a load still going; IDLE once PLAYING again is the stream's end.
        PlayerWrapper.State[] states = {PAUSED, IDLE, STARTED, IDLE, PREPARING, PREPARING, STARTED, IDLE};
        // Each status is paired with the state at the same index; for example, index 5 is IDLE
        // right after BUFFERING and must stay PREPARING.
        for (int i = 0; i < statuses.length; i++) {
            state.set(receiver(), statuses[i]);
            // Calling the status callback directly makes the wrapper read the field just written.
            p.onStatusUpdated();
            assertEquals("status " + i, states[i], p.getState());
        }
        // Even though the sequence ends in IDLE, PAUSE is still the last action recorded.
        assertEquals(PlaybackService.ACTION_PAUSE, PlaybackServiceHelper.getLastAction());
    }

    @Test
    public void pauseWithoutMediaSessionLoadsStreamPaused() throws Exception {
        PlayerWrapper p = play();
        Field media = RemoteMediaClient.class.getDeclaredField("mediaInfo");
        media.setAccessible(true);
        media.set(receiver(), null); // the receiver dropped its media
        send("PAUSE");
        // idle(0) runs work the PAUSE posted to the main looper without sleeping.
        idle(0);
        assertEquals(PAUSED, p.getState());
        assertFalse(receiver().isPlaying());
        assertEquals(STARTED, send("PLAY").getState());
        assertTrue(receiver().isPlaying());
    }

    @Test
    public void endedOrSuspendedSessionStopsCastPlayback() throws Exception {
        PlayerWrapper p = play();
        // Suspension with reason 1 gives STOPPED at once, while ending the session below needs
        // waitFor.
        sm.suspendCurrentSession(1);
        assertEquals(STOPPED, p.getState());
        assertEquals(PlaybackService.ACTION_STOP, PlaybackServiceHelper.getLastAction());
        // A new session and PLAY are needed before the end-session path can be checked.
        sm.startSession();
        p = play();
        sm.endCurrentSession(true);
        waitFor(p, STOPPED);
        assertEquals(PlaybackService.ACTION_STOP, PlaybackServiceHelper.getLastAction());
    }
}
