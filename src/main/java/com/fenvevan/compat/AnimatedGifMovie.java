/*
 * Implements AnimatedGif on top of android.graphics.Movie. Each decode call overwrites the held
 * movie with Movie's result, and draw and the queries delegate to it. While no movie is held, draw
 * does nothing and the queries return 0 or false. The stream path reads the whole stream into
 * memory first, then goes through the byte-array decode.
 */
package com.fenvevan.compat;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import com.fenvevan.util.FileUtils;

import java.io.InputStream;

public class AnimatedGifMovie implements AnimatedGif
{

    private static int FRAMES_PER_SECOND = 15;

    private Movie movie;

    @Override
    public void decodeByteArray(byte[] bytes, int offset, int length)
    {
        movie = Movie.decodeByteArray(bytes, offset, length);
    }

    @Override
    public void decodeFile(String path)
    {
        movie = Movie.decodeFile(path);
    }

    @Override
    public void decodeStream(InputStream is)
    {
        byte[] bytes = FileUtils.readFullyQuietly(is);
        // If reading the stream yields null, no decode happens and any previously decoded movie is
        // kept.
        if (bytes != null)
        {
            decodeByteArray(bytes, 0, bytes.length);
        }
    }

    @Override
    public void draw(Canvas canvas, float x, float y, Paint paint)
    {
        if (movie != null)
        {
            movie.draw(canvas, x, y, paint);
        }
    }

    @Override
    public void draw(Canvas canvas, float x, float y)
    {
        if (movie != null)
        {
            movie.draw(canvas, x, y);
        }
    }

    @Override
    public int duration()
    {
        return movie != null ? movie.duration() : 0;
    }

    @Override
    public int height()
    {
        return movie != null ? movie.height() : 0;
    }

    @Override
    public boolean isOpaque()
    {
        return movie != null ? movie.isOpaque() : false;
    }

    @Override
    public boolean setTime(int time)
    {
        if (movie != null)
        {
            movie.setTime(time);
        }
        // Returns false whether or not a movie is held, so the result cannot tell callers anything
        // about the seek.
        return false;
    }

    @Override
    public int width()
    {
        return movie != null ? movie.width() : 0;
    }

    @Override
    public int sizeInBytes()
    {
        // Rough memory estimate of 15 frames at 2 bytes per pixel; a 100 by 100 movie gives 15 *
        // 100 * 100 * 2 = 300000.
        return movie != null ? FRAMES_PER_SECOND * width() * height() * 2 : 0;
    }

}
