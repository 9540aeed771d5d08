package com.sollavo.core.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class GcmRegisterUtils
{
	/**
	 * True when this app's process is listed as a foreground one (the user has the app open).
	 */
	public static boolean checkAppInForeground(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager
				.getRunningAppProcesses();
		// The list is null when the system has no process to report.
		if (processes == null)
		{
			return false;
		}
		String packageName = context.getPackageName();
		int pid = Process.myPid();
		for (ActivityManager.RunningAppProcessInfo process : processes)
		{
			// Both the pid and the package name must match; other processes of the same package
			// are ignored.
			if (process.pid == pid && packageName.equals(process.processName))
			{
				// Only IMPORTANCE_FOREGROUND counts; a visible but not foreground process gives
				// false.
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		// False when this process is not in the list.
		return false;
	}
}
