/*
 * Draws as a plain ImageView until the package-visible mMovie is set, then plays that movie in a
 * loop timed from its first draw.
 */
package com.fennonia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The ad banner: shows a still image, or plays mMovie (a GIF) when it is set. */
public class AdvBannerView extends ImageView {

    Movie mMovie;
    private long mMovieStart;

    public AdvBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        // A zero duration would make the modulo divide by zero, so one second is used; at 2500 ms
        // elapsed with a 1000 ms movie, frame 500 is drawn.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        mMovie.setTime((int) ((now - mMovieStart) % duration));
        mMovie.draw(canvas, 0, 0);
        // Asks for another draw at once, so the movie keeps playing while the view is drawn.
        invalidate();
    }
}
