package com.sollavo.core.push;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers the id of the last push message shown, to drop repeats.
 */
public class PushUtils
{
	private static final String LAST_MESSAGE_ID_KEY = "push_last_message_id";
	/** Answered when no message was stored yet: no msgID, not even the empty one, matches it. */
	private static final String NO_MESSAGE_ID = "\u0000none";

	public static String getLastMessageId(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_MESSAGE_ID_KEY, NO_MESSAGE_ID);
	}

	public static void setLastMessageId(Context context, String messageId)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(LAST_MESSAGE_ID_KEY, messageId).apply();
	}
}
