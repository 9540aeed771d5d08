/*
 * Parses the server's per-client feature switches from a JSON object once, at construction, into
 * final fields, with an optional nested block of ExoPlayer buffer settings parsed by the static
 * inner class. Missing keys never throw: the booleans become false, the string empty and the
 * nested block null.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * Feature switches the server sends for this client.
 */
public class ClientFeaturesModel extends Model {

    private final boolean shouldSendLogs;
    private final boolean isPushEnabled;
    private final String statioLogoUrl;
    private final ExoplayerSettings exoplayerSettings;

    public ClientFeaturesModel(JSONObject json) {
        super(json);
        // optBoolean yields false when the key is absent or cannot be read as a boolean, so logs
        // and push stay off unless the server turns them on.
        shouldSendLogs = json.optBoolean("should_send_logs");
        isPushEnabled = json.optBoolean("is_push_enabled");
        // An absent logo URL is stored as the empty string, not null, so an emptiness check, not a
        // null check, tells whether one was sent.
        statioLogoUrl = json.optString("statio_logo_url");
        JSONObject settingsJson = json.optJSONObject("exoplayer_settings");
        // A value under this key that is not a JSON object is treated like no value, and the
        // settings stay null.
        exoplayerSettings = settingsJson != null ? new ExoplayerSettings(settingsJson) : null;
    }

    public boolean shouldSendLogs() {
        return shouldSendLogs;
    }

    public boolean isPushEnabled() {
        return isPushEnabled;
    }

    public String getStatioLogoUrl() {
        return statioLogoUrl;
    }

    /** Null when the JSON has no "exoplayer_settings" object. */
    public ExoplayerSettings getExoplayerSettings() {
        return exoplayerSettings;
    }

    /**
     * Buffer settings for ExoPlayer; each value is 0 when absent, which the player treats as
     * "keep the default".
     */
    public static class ExoplayerSettings {

        private final int exoMinBufferMs;
        private final int exoMaxBufferMs;
        private final int exoBufferForPlaybackMs;
        private final int exoBufferForPlaybackAfterRebufferMs;
        private final int exoIndividualAllocationSize;
        private final int exoInitialAllocationCount;

        /**
         * Package-private, so callers outside this package get settings only through the enclosing
         * model's parsing.
         */
        ExoplayerSettings(JSONObject json) {
            // optInt gives 0 for a missing key or a value that cannot be read as a number; a
            // decimal such as 2500.7 is truncated to 2500.
            exoMinBufferMs = json.optInt("exo_min_buffer_ms");
            exoMaxBufferMs = json.optInt("exo_max_buffer_ms");
            exoBufferForPlaybackMs = json.optInt("exo_buffer_for_playback_ms");
            exoBufferForPlaybackAfterRebufferMs = json.optInt("exo_buffer_for_playback_after_rebuffer_ms");
            exoIndividualAllocationSize = json.optInt("exo_individual_allocation_size");
            exoInitialAllocationCount = json.optInt("exo_initial_allocation_count");
        }

        public int getExoMinBufferMs() {
            return exoMinBufferMs;
        }

        public int getExoMaxBufferMs() {
            return exoMaxBufferMs;
        }

        public int getExoBufferForPlaybackMs() {
            return exoBufferForPlaybackMs;
        }

        public int getExoBufferForPlaybackAfterRebufferMs() {
            return exoBufferForPlaybackAfterRebufferMs;
        }

        public int getExoIndividualAllocationSize() {
            return exoIndividualAllocationSize;
        }

        public int getExoInitialAllocationCount() {
            return exoInitialAllocationCount;
        }
    }
}
