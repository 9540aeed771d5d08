package com.sollavo.core.utils;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class LocaleUtils
{
	/**
	 * Stateless and created on class load, so one shared instance is enough.
	 */
	private static final LocaleUtils instance = new LocaleUtils();

	public static LocaleUtils getInstance()
	{
		return instance;
	}

	/**
	 * Read on each call, so a locale change is seen by the next caller.
	 */
	public boolean isRtlLocale()
	{
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	public String getString(int resId)
	{
		// Needs SollavoApplication.onCreate to have set the app context first.
		return SollavoApplication.getAppContext().getString(resId);
	}
}
