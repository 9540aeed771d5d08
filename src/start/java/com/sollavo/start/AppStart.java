/*
 * Drives the app in-process under Robolectric's host runner. It builds the application and
 * SplashActivity, then runs up to four optional steps, each chosen by a system property, in a
 * fixed order. Features are stored first, so they are already in SollavoDataStore when playback
 * starts. The stream step creates the ShowModel that the last step renders in a HeroView, so the
 * hero step runs only when a stream was given. Playback and push output are gathered by idling the
 * main looper by hand and then reading Robolectric's captured log and notification shadow.
 */
package com.sollavo.start;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bralevio.v2.rc.R;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.cast.framework.CastContext;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.push.GcmIntentService;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.view.HeroView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: does the Android host's part under Robolectric and no more. Creates the app,
 * opens SplashActivity, then, each only when its input is given: puts the client features
 * (-Dfeatures=JSON) in SollavoDataStore; plays -Dstream=URL through PlaybackService (on the
 * stand-in cast receiver with -Dcast=true), printing each player state; delivers -Dpush=JSON as a
 * GCM broadcast and prints the notification; shows a HeroView for the show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.App.class)
public class AppStart {

    /** SoLoader has no native library dir under the host. */
    public static class App extends SollavoApplication {
        @Override
        public void onCreate() {
            // Called before super.onCreate so test mode is already set when the base class's
            // onCreate runs.
            SoLoader.setInTestMode();
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() drives the activity through its create, start and resume lifecycle before get()
        // returns the instance.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("App started: " + activity.getClass().getSimpleName() + " open");

        String features = System.getProperty("features");
        if (features != null) {
            // The property must hold a JSON object; malformed text throws JSONException and fails
            // the run before any later step.
            SollavoDataStore.getInstance().setClientFeatures(new ClientFeaturesModel(new JSONObject(features)));
        }

        ShowModel show = null;
        String stream = System.getProperty("stream");
        if (stream != null) {
            // Only the URL comes from the property; name and summary are fixed, and the HeroView
            // step prints them back.
            show = new ShowModel(new JSONObject().put("name", "Morning Show")
                    .put("summary", "News and music").put("stream_url", stream));
            // The played show must be stored before the service gets ACTION_PLAY.
            PlaybackDataStore.getInstance().setPlayedShow(show);
            // Boolean.getBoolean is true only when the property equals "true", ignoring case, so
            // an unset property means no session. The session is started before the service is
            // built, so it already exists when PLAY is handled.
            if (Boolean.getBoolean("cast")) {
                CastContext.getSharedInstance(app).getSessionManager().startSession();
            }
            // startCommand(0, 1) passes flags 0 and start id 1 with the PLAY intent given to
            // buildService.
            PlaybackService service = Robolectric.buildService(PlaybackService.class,
                    new Intent(app, PlaybackService.class).setAction(PlaybackService.ACTION_PLAY))
                    .create().startCommand(0, 1).get();
            System.out.println("Player: " + service.getPlayer().getClass().getSimpleName());
            // The service logs each state its player goes through.
            int printed = 0;
            // Fifty rounds of idling plus a 100 ms sleep give the player about five seconds.
            // printed survives between rounds, so each captured log line is examined and printed
            // only once as the list grows.
            for (int i = 0; i < 50; i++) {
                // Idling runs whatever background player threads have posted to the main looper,
                // which is what produces the state log lines.
                shadowOf(Looper.getMainLooper()).idle();
                List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Sollavo");
                for (; printed < logs.size(); printed++) {
                    // Lines under the same tag without this prefix are skipped but still counted,
                    // so they are not checked again.
                    if (logs.get(printed).msg.startsWith("PlaybackService: ")) {
                        System.out.println(logs.get(printed).msg);
                    }
                }
                Thread.sleep(100);
            }
        }

        String push = System.getProperty("push");
        if (push != null) {
            // Sending only queues the broadcast; the idle below delivers it. Robolectric records
            // the service the receiver starts instead of running it, so its intent is taken with
            // getNextStartedService and the service is built by hand.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", push));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits up to 50 × 100 ms and stops early once any notification is posted.
            for (int i = 0; i < 50 && shadowOf(nm).size() == 0; i++) {
                Thread.sleep(100);
            }
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (shadowOf(nm).size() == 0) {
                System.out.println("No notification posted");
            }
        }

        if (show != null) {
            // The view is set as the activity's content before setShow, so setShow fills a view
            // that is already attached.
            HeroView hero = new HeroView(activity);
            activity.setContentView(hero);
            hero.setShow(show);
            // Both views are looked up by id and cast to TextView to print the title and subtitle
            // that setShow wrote.
            System.out.println("Hero: " + ((android.widget.TextView) hero.findViewById(R.id.hero_title)).getText()
                    + " / " + ((android.widget.TextView) hero.findViewById(R.id.hero_subtitle)).getText());
        }
    }
}
