package com.sollavo.core.utils;

import com.facebook.soloader.SoLoader;

/** Robolectric picks this up by name: SoLoader has no native library dir under the host. */
public class TestSollavoApplication extends SollavoApplication
{
	@Override
	public void onCreate()
	{
		// Set before super.onCreate(), so the app's startup runs in test mode.
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
