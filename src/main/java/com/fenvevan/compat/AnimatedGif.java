/*
 * Contract for an animated image that is decoded from bytes, a file path or a stream, then drawn
 * onto a canvas at a time set by setTime, with duration, size, opacity and a memory estimate
 * queryable.
 */
package com.fenvevan.compat;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.InputStream;

/**
 * Interface for animated GIFs
 */
public interface AnimatedGif {

    public void decodeByteArray(byte[] bytes, int offset, int length);

    public void decodeFile(String path);
    
    public void decodeStream(InputStream is);

    public void draw(Canvas canvas, float x, float y, Paint paint);
    
    public void draw(Canvas canvas, float x, float y);
       
    public int duration();

    public int height();
    
    public int width();
    
    public boolean isOpaque(); 
    
    public boolean setTime(int time);
    
    public int sizeInBytes();

}
