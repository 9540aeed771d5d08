/*
 * Collects playback and player-state events as JSON objects and posts them to the server as "log"
 * events, but only when the client features enable logging. Each send method fills a params object
 * through put() and passes it to sendLog. sendLog starts a new thread that adds connection details
 * and a timestamp, wraps the result under "details", and then either sends it at once or queues it
 * in delayedLogs when there is no connection. A one-thread scheduler re-runs run() every second to
 * flush that queue once the connection is back. isAvailable is fixed in the constructor; when it
 * is false, put, start, run and every send method do nothing, and the queue and executor are never
 * created.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.player.streamer.ErrorInfo;
import com.sollavo.core.player.streamer.Streamer;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.utils.ConnectionListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ServerLogHelper implements Runnable{

    /**
     * Used both as the event name of the request and as the value stored under "event" in each
     * sent object.
     */
    private static final String EVENT_NAME = "log";
    private static final String LOG_TIME = "log_time";
    private static final String EVENT_KEY = "event";
    private static final String ACTION_KEY = "action";
    private static final String CONNECTION_KEY = "connection";
    private static final String PLAY_ACTION_KEY = "player_action";
    private static final String PLAY_EVENT_OWNER = "action_owner";
    private static final String STREAM_KEY = "stream";
    private static final String SHOW_SONG_NAME_KEY = "show_song_name";
    private static final String IS_LIVE_KEY = "is_live";
    private static final String CONNECTION_TYPE_KEY = "connection_type";
    private static final String CONNECTION_LEVEL_KEY = "connection_level";
    private static final String IS_CONNECTED_KEY = "is_connected";
    private static final String IS_INTERNET_EXISTS = "is_internet_exists";
    private static final String EXOPLAYER_STATE_KEY = "exoplayer_latest_state";
    private static final String EXOPLAYER_EXCEPTION_KEY = "exoplayer_error";
    private static final String EXOPLAYER_ACTION = "exoplayer_action";
    private static final String EXOPLAYER_STATE_CHANGED_KEY = "exoplayer_state_changed";
    private static final String STREAMER_PLAYER_EXCEPTION_KEY = "streamer_player_error";
    private static final String STREAMER_PLAYER_ACTION = "streamer_player_action";
    private static final String STREAMER_PLAYER_STATE_KEY = "streamer_player_latest_state";
    private static final String MIN_BUFFER_KEY = "min_buffer_ms";
    private static final String MAX_BUFFER_KEY = "max_buffer_ms";
    private static final String DURATION_FOR_PLAYBACK_KEY = "duration_for_playback_ms";
    private static final String DURATION_FOR_PLAYBACK_AFTER_REBOFFER_KEY = "duration_for_playback_after_rebuffer_ms";

    /**
     * Each constant carries the string that sendPlaybleLog stores under "player_action".
     */
    public enum PlayAction{
        ACTION_PLAY ("action_play"), ACTION_STOP("action_stop"), ACTION_PAUSE("action_pause"),
        ACTION_RESUME("action_resume"), ACTION_NEXT("action_next"), ACTION_PREVIOUS("action_previous"),
        ACTION_SEEK_FORWARD ("action_seek_forward30"), ACTION_SEEK_BACKWARD ("action_seek_backward30");

        String key;
        PlayAction(String action){
            key = action;
        }

        public String getKey(){
            return key;
        }
    }
    private Context context;
    /**
     * Read once in the constructor; if the client features are null, it stays false and logging is
     * off for the life of the singleton.
     */
    private boolean isAvailable = false;
    /**
     * The list is touched by the scheduler thread and by each sendLog worker thread, so both hold
     * its lock while they use it.
     */
    private volatile ArrayList<JSONObject> delayedLogs;
    /**
     * Created by the first getInstance call with that caller's Context; contexts passed to later
     * calls are ignored.
     */
    private static ServerLogHelper instance;
    private  ScheduledExecutorService handler;
    /**
     * One-shot flag: a caller sets it before sendPlaybleLog, which reports "manually" and then
     * resets it to false.
     */
    private boolean isManualClick = false;


    private ServerLogHelper(Context context){
        if (SollavoDataStore.getInstance().getClientFeatures()!=null) {
            isAvailable = SollavoDataStore.getInstance().getClientFeatures().shouldSendLogs();
        }
        if(isAvailable) {
            this.context = context;
            delayedLogs = new ArrayList<>();
            handler = Executors.newScheduledThreadPool(1);
            start();
        }

    }

    public void start(){
        if(isAvailable){
            // run() calls start() again, so the queue is checked once a second while logging is
            // enabled.
            handler.schedule(this, 1000, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void run() {
        if(isAvailable) {
            // Queued logs are sent only while connected; otherwise they wait for a later tick.
            if (ConnectionListener.getInstatnce(context).checkConnection()) {
                if (delayedLogs != null && delayedLogs.size() > 0) {
                    // Holding the lock for the whole flush makes worker threads that want to queue
                    // a log wait, so none is added mid-loop and then lost by clear().
                    synchronized (delayedLogs) {
                        for (JSONObject currentLog : delayedLogs) {
                            sendRequestToServer(currentLog);
                        }
                        delayedLogs.clear();
                    }
                }
            }
            // Rescheduled even when offline, so the check keeps running every second.
            start();
        }
    }

    public static ServerLogHelper getInstance(Context context){
        if (instance == null){
            instance = new ServerLogHelper(context);
        }
        return instance;
    }

    /**
     * Any exception from JSONObject.put is logged and swallowed, so a failed key is just left out
     * of the log. Returns this so calls can be chained.
     */
    public synchronized  ServerLogHelper put(JSONObject jsonObject, String key, Object object){
        if(isAvailable) {
            try {
                jsonObject.put(key, object);
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant put the argument. ERROR: " + e);
            }
        }
        return this;
    }

    /**
     * Example: after setManulClick(true), sendPlaybleLog(ACTION_PLAY, s, n, true) records
     * action_owner "manually" and player_action "action_play". The flag is then cleared, so the
     * next call reports "programmatically".
     */
    public synchronized void sendPlaybleLog(PlayAction playAction, String streem, String showSongName, boolean isLive){
        if(isAvailable){
            JSONObject params = new JSONObject();
            put(params,PLAY_EVENT_OWNER, isManualClick()? "manually" : "programmatically");
            put(params, PLAY_ACTION_KEY, playAction.getKey());
            put(params, STREAM_KEY, streem);
            put(params, SHOW_SONG_NAME_KEY, showSongName);
            put(params, IS_LIVE_KEY, isLive);
            sendLog(params);
            setManulClick(false);
        }
    }

    public boolean isManualClick() {
        return isManualClick;
    }

    public void setManulClick(boolean isManualClick){
        this.isManualClick = isManualClick;
    }

    public synchronized void sendExoplayerErrorLog (PlayerWrapper.State state, @Nullable Exception error) {
        if(isAvailable){
            JSONObject params = new JSONObject();
            put(params, ACTION_KEY, EXOPLAYER_ACTION);
            // The state enum is stored as an object rather than a string; the error is added only
            // when one is given.
            put(params, EXOPLAYER_STATE_KEY, state);
            if(error!=null){ put(params, EXOPLAYER_EXCEPTION_KEY, error.toString()); }
            sendLog(params);
        }
    }

    public synchronized void sendExoplayerLog( int minBuffer, int maxBuffer, int durationForPlayback, int durationForPlaybackAfterRebuffer){
        if(isAvailable){
            JSONObject params = new JSONObject();
            put(params, ACTION_KEY, EXOPLAYER_ACTION);
            put(params, MIN_BUFFER_KEY, minBuffer);
            put(params, MAX_BUFFER_KEY, maxBuffer);
            put(params, DURATION_FOR_PLAYBACK_KEY, durationForPlayback);
            put(params, DURATION_FOR_PLAYBACK_AFTER_REBOFFER_KEY, durationForPlaybackAfterRebuffer);
            sendLog(params);
        }
    }

    public synchronized void sendExoplayerStateChangedLog( String state){
        if(isAvailable){
            JSONObject params = new JSONObject();
            put(params, ACTION_KEY, EXOPLAYER_ACTION);
            put(params, EXOPLAYER_STATE_CHANGED_KEY, state);
            sendLog(params);
        }
    }

    public synchronized void sendStreamerPlayerErrorLog (Streamer.UiState state, @Nullable ErrorInfo errorInfo) {
        if(isAvailable){
            JSONObject params = new JSONObject();
            put(params, ACTION_KEY, STREAMER_PLAYER_ACTION);
            put(params, STREAMER_PLAYER_STATE_KEY, state);
            // ErrorInfo is stored through its toString(), and only when it is non-null.
            if(errorInfo!=null){ put(params, STREAMER_PLAYER_EXCEPTION_KEY, errorInfo.toString()); }
            sendLog(params);
        }
    }


    /**
     * Blocking probe: returns true only if opening the connection and its input stream both
     * succeed, each within 10 s. Any IOException, including an unknown host, gives false. It does
     * network I/O, so it runs on the sendLog worker thread, off the main thread.
     */
    private static boolean checkInternetExists(){
        boolean result = false;
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.setConnectTimeout(10000);
            urlConnect.setReadTimeout(10000);
            urlConnect.getInputStream().close();
            urlConnect.disconnect();
            result = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty object when logging is off; otherwise it holds the network type, the signal
     * level, the connection flag and the probe result.
     */
    private JSONObject getConnectionIfo (){
        // Each worker builds its own object: they run at the same time.
        JSONObject connectionParams = new JSONObject();
        if(isAvailable) {
            put(connectionParams, CONNECTION_TYPE_KEY, ConnectionListener.getInstatnce(context).getNetworkType());
            put(connectionParams, CONNECTION_LEVEL_KEY, ConnectionListener.getInstatnce(context).getNetworkSignal());
            put(connectionParams, IS_CONNECTED_KEY, ConnectionListener.getInstatnce(context).checkConnection());
            put(connectionParams, IS_INTERNET_EXISTS, checkInternetExists());
        }
        return connectionParams;
    }

     /**
      * The lock covers only creating and starting the thread. Each call starts its own thread, and
      * the body runs outside this lock.
      */
     private synchronized void sendLog (final JSONObject params){
        if(isAvailable) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Connection info and the time are taken when the worker runs, which can
                        // be up to 20 s of probe timeouts before the log is sent or queued.
                        put(params, CONNECTION_KEY, getConnectionIfo());
                        // The pattern gives a two-digit day, month and year, then 24-hour time
                        // with milliseconds, formatted in the device's default locale.
                        put(params, LOG_TIME, new SimpleDateFormat("dd.MM.yy HH:mm:ss:SSS", Locale.getDefault())
                                .format(new Date(System.currentTimeMillis())));

                        // The server payload is {"details": params}; sendRequestToServer later
                        // adds "event" to this wrapper, not to params.
                        JSONObject logParams = new JSONObject();
                        try {
                            logParams.put("details", params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The connection is checked again here; if it is down, the wrapper waits
                        // in delayedLogs for run() to send it.
                        if (!ConnectionListener.getInstatnce(context).checkConnection()) {
                            synchronized (delayedLogs) {
                                delayedLogs.add(logParams);
                            }
                        } else {
                            sendRequestToServer(logParams);
                        }
                    }
                }).start();
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant send the log. ERROR: " + e);
            }
        }
     }

          /**
           * Adds "event" to the object passed in and sends it as a record-event request. The
           * response handlers only write to the debug log, so a failed send is not queued again.
           */
          private  void sendRequestToServer(JSONObject params) {
            if(isAvailable) {
                put(params, EVENT_KEY, EVENT_NAME);
                RecordEventRequest logRequest = RecordEventRequest.getLogRequest(EVENT_NAME, params);
                logRequest.send(new ModelRequest.ResponseHandler() {
                    @Override
                    public void onSuccess(ModelRequest request, Model model) {
                        Log.d("ServerLogHelper", "All is good. Log request was successfully sent");
                    }

                    @Override
                    public void onFailure(ModelRequest request, Throwable error, String errorString) {
                        Log.d("ServerLogHelper", "Error in sending Log request");
                    }
                });
            }
        }
}
