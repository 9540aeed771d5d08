/*
 * Immutable song parsed from a server JSON object, as nested under a post's "song" key; a missing
 * title, artist or image URL becomes an empty string, never null.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

public class SongModel extends Model {

    private final String title;
    private final String artist;
    private final String imageUrl;

    public SongModel(JSONObject json) {
        super(json);
        title = json.optString("title");
        artist = json.optString("artist");
        imageUrl = json.optString("image_url");
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
