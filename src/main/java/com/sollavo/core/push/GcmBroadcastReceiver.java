package com.sollavo.core.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands a received GCM message to GcmIntentService while holding a wake lock, which the service
 * releases through completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ComponentName comp = new ComponentName(context, GcmIntentService.class);
		// setComponent changes the received intent itself, so its extras reach GcmIntentService
		// unchanged.
		startWakefulService(context, intent.setComponent(comp));
	}
}
