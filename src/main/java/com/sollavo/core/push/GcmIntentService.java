/*
 * Turns incoming cloud-messaging intents into a single status-bar notification that opens the app.
 * The intent handler passes only non-empty data messages to the push handler, which takes the JSON
 * payload from the "message" extra (or "default"), skips it when push is turned off in the client
 * features, and drops it when its msgID equals the last one stored. For a new message, it records
 * an event if the app is in the foreground or playing. It then always posts the notification and
 * stores the new msgID. The intent's completion is reported back to the receiver for every
 * non-null intent.
 */
package com.sollavo.core.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.v2.activities.SplashActivity;
import com.bralevio.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService
{
	/**
	 * Every push uses this one ID, so each new notification replaces the one before it.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String TAG = "GcmFeature";

	/**
	 * Calls constructor of parent class with the name of the worker thread.
	 */
	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			Log.e(TAG, "onHandleIntent. Intent argument is null. Can't continue.");
		}
		else
		{
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);

			Log.d(TAG, "Message type received: " + messageType);

			// Intents without extras, and send-error or deleted types, are only logged and
			// completed.
			if (extras != null && !extras.isEmpty())
			{  
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
				{
				}
				else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
				{
				}
				else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
				{
					handlePush(extras);
				}
			}
			// Runs after every branch for a non-null intent, so the receiver is told the work has
			// finished even when the message was ignored.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	private void handlePush(Bundle extras)
	{
		Log.d(TAG, "Received bundle: " + extras);
		String content = extras.getString("message");
		// A missing or empty "message" extra falls back to "default". If both are empty, nothing
		// is shown.
		if (TextUtils.isEmpty(content))
		{
			content = extras.getString("default");
		}

		if (!TextUtils.isEmpty(content))
		{
			handleContent(content);
		}

	}

	/**
	 * Returns true when the app is in the foreground or the playback service exists and is
	 * playing. A true result adds a recorded event but does not stop the notification.
	 */
	private boolean shouldnotShowNotification(Context context)
	{
		boolean isPlaying = PlaybackService.getInstance() != null
				&& PlaybackService.getInstance().isPlaying();
		boolean isForeground = GcmRegisterUtils.checkAppInForeground(context);
		Log.d(TAG, "isPlaying = " + isPlaying + ". Is app in foreground  - " + isForeground);
		return isForeground || isPlaying;
	}

	private void handleContent(String content)
	{
		try
		{
			boolean enabled = false;
			ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance()
					.getClientFeatures();
			// Push stays on when no client features are stored, so only an explicit disabled flag
			// turns it off.
			if ((clientFeatures != null && clientFeatures.isPushEnabled())
					|| clientFeatures == null)
				enabled = true;
			try
			{
				if (enabled)
				{
					Log.d(TAG, "enabled= true");
					JSONObject root = new JSONObject(content);
					// optString yields "" for absent keys, so a payload without msgID is compared
					// as "" against the stored ID.
					String msgID = root.optString("msgID");
					String topicID = root.optString("topicID");
					String shortText = root.optString("title");
					String longText = root.optString("text");
					JSONObject deepObj = generateDeepObject(root);

					String lastMsgID = PushUtils.getLastMessageId(this);
					if (!lastMsgID.equals(msgID))
					{
						if (shouldnotShowNotification(this))
						{
							RecordEventRequest request = RecordEventRequest.newPushIdRequest(msgID, 1);
							request.send();
						}
						showPushNotification(shortText, longText, deepObj);
						PushUtils.setLastMessageId(this, msgID);
					}
					else
					{
						Log.d(TAG, "Message repeat of: " + lastMsgID);
					}
				}
				else
				{
					Log.d(TAG, "enabled=" + enabled);
					Log.d(TAG, "User is null");
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "EX: " + e);
			}
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the object handed to the launch screen. "page" and "station" are always present,
	 * possibly as "". The other four keys are added only when non-empty, so a payload with only
	 * "link" yields {page:"", station:"", link:...}.
	 */
	private JSONObject generateDeepObject(JSONObject root) throws JSONException
	{
		String page = root.optString("page");
		String link = root.optString("link");
		String clickurl = root.optString("clickurl");
		String showId = root.optString("showid");
		String stationId = root.optString("station");
		String source = root.optString("source");
		JSONObject result = new JSONObject();
		result.put("page", page);
		result.put("station", stationId);
		if (!TextUtils.isEmpty(link))
		{
			result.put("link", link);
		}
		if (!TextUtils.isEmpty(clickurl))
		{
			result.put("clickurl", clickurl);
		}
		if (!TextUtils.isEmpty(showId))
		{
			result.put("showid", showId);
		}
		if (!TextUtils.isEmpty(source))
		{
			result.put("source", source);
		}
		return result;
	}

	public void showPushNotification(String message, String verboseMessage, JSONObject deepObj)
	{
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = createPushNotification(message, verboseMessage, deepObj);
		nm.notify(NOTIFICATION_ID, n);
	}

	public Notification createPushNotification(String message, String verboseMessage,
			JSONObject deepObj)
	{
		// Prefers the package's own launch intent and falls back to the splash activity only when
		// none is registered.
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (intent == null)
		{
			intent = new Intent(this, SplashActivity.class);
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS", deepObj.toString());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so tapping opens with the latest push's parameters.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
				.setDefaults(Notification.DEFAULT_SOUND).setContentTitle(message)
				.setContentText(verboseMessage)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(verboseMessage))
				.setAutoCancel(true).setContentIntent(pendingIntent);
		return builder.build();
	}
}
