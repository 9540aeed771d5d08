package com.sollavo.v2.common;

import android.preference.PreferenceManager;

import com.sollavo.core.utils.SollavoApplication;

/**
 * Settings kept in the app's default SharedPreferences.
 */
public class PreferenceSettings {

    private static final String SHOW_POSITION_KEY_PREFIX = "show_position_";

    private static final PreferenceSettings instance = new PreferenceSettings();

    public static PreferenceSettings getInstance() {
        return instance;
    }

    /** The saved play position (ms) of the show with this stream URL, 0 when none. */
    public int getShowPosition(String streamUrl) {
        // An unknown URL returns 0, which means starting from the beginning.
        return PreferenceManager.getDefaultSharedPreferences(SollavoApplication.getAppContext())
                .getInt(SHOW_POSITION_KEY_PREFIX + streamUrl, 0);
    }
}
