/*
 * Immutable show parsed from a server JSON object: text fields, image and stream URLs, and endless
 * and live flags. Absent strings become empty and absent flags false, so a show without
 * "stream_url" has an empty stream URL rather than null.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

public class ShowModel extends Model {

    private final String name;
    private final String summary;
    private final String description;
    private final String imageUrl;
    private final String streamUrl;
    private final boolean isEndless;
    private final boolean isLive;

    public ShowModel(JSONObject json) {
        super(json);
        name = json.optString("name");
        summary = json.optString("summary");
        description = json.optString("description");
        imageUrl = json.optString("image_url");
        streamUrl = json.optString("stream_url");
        isEndless = json.optBoolean("is_endless");
        // isLive feeds PlaybackDataStore.isPlayedShowLive and the playback log that
        // PlaybackService sends.
        isLive = json.optBoolean("is_live");
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public boolean isEndless() {
        return isEndless;
    }

    public boolean isLive() {
        return isLive;
    }
}
