package com.sollavo.core.models;

import org.json.JSONObject;

public class PostModel extends Model {

    private final String title;
    private final String subtitle;
    private final String imageUrl;
    private final SongModel song;
    /** 0 when the post has no usable "image_ratio". */
    private final float imageRatio;

    /**
     * Strings are "" when absent, never null.
     */
    public PostModel(JSONObject json) {
        super(json);
        title = json.optString("title");
        subtitle = json.optString("subtitle");
        imageUrl = json.optString("image_url");
        JSONObject songJson = json.optJSONObject("song");
        // Null when "song" is absent or not an object.
        song = songJson != null ? new SongModel(songJson) : null;
        // Narrowed to float; 0 when absent.
        imageRatio = (float) json.optDouble("image_ratio", 0);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** Null when the post has no "song" object. */
    public SongModel getSong() {
        return song;
    }

    /** The post's width / height ratio, or fallback when it has none (absent or not above 0). */
    public float getImageRatio(float fallback) {
        // For example, a stored 0 with fallback 1.5 returns 1.5, and a stored 0.75 returns 0.75.
        return imageRatio > 0 ? imageRatio : fallback;
    }
}
