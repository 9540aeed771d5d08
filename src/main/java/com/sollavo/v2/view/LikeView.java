package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * The like bar. It keeps the show or song it belongs to; a null song hides it.
 */
public class LikeView extends FrameLayout {

    private ShowModel mShow;
    private SongModel mSong;

    public LikeView(Context context) {
        super(context);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShow(ShowModel show) {
        mShow = show;
        // Setting a show clears the song, so the view keeps only one of the two at a time.
        mSong = null;
        setVisibility(show != null ? VISIBLE : GONE);
    }

    public void setSong(SongModel song) {
        mSong = song;
        // Setting a song clears the show, in the same way as setShow.
        mShow = null;
        setVisibility(song != null ? VISIBLE : GONE);
    }
}
