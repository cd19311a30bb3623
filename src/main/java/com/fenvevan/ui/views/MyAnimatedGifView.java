/*
 * A View that plays a GIF through android.graphics.Movie. Each draw shows the frame for the time
 * elapsed since the first draw at offset (10,10) and asks to be drawn again, so playback loops.
 */
package com.fenvevan.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

public class MyAnimatedGifView extends View {

	private Movie mMovie;

	private InputStream mStream;

	private long mMoviestart;

	public MyAnimatedGifView(Context context) {
		super(context);
	}

	public MyAnimatedGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAnimatedGifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must be called before the first draw, since onDraw uses mMovie without a check; the stream
	 * stays referenced in a field.
	 */
	public void decode(InputStream is) {
		mStream = is;
		mMovie = Movie.decodeStream(is);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0x00000000);
		super.onDraw(canvas);

		long now = System.currentTimeMillis();

		// 0 marks "never drawn", so the timer starts at the first draw, not at decode.
		if (mMoviestart == 0) { // first time
			mMoviestart = now;
		}

		// Loops by modulo; a zero duration stays at time 0. Start 1000, now 3500 and duration 1000
		// give 500.
		int duration = mMovie.duration();
		int relTime = duration > 0 ? (int) ((now - mMoviestart) % duration) : 0;

		mMovie.setTime(relTime);

		mMovie.draw(canvas, 10, 10);

		// Requests another draw at once, so the view redraws for as long as it is shown.
		this.invalidate();
	}

}
