/*
 * Recognizes a single tap, then a double tap, then another single tap, and calls the listener when
 * that sequence completes. stepOne and stepTwo record the progress, and the caller must forward
 * every touch through onTouchEvent for any callback to fire.
 */
package com.fenvevan.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.fenvevan.util.LogUtils;

public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener
{
    private final GestureDetector   detector;
    private final EasterEggListener listener;
    boolean stepOne,stepTwo;

    public SimpleGestureFilter(final Activity context, EasterEggListener listener)
    {
        this.detector = new GestureDetector(context, this);
        this.listener = listener;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        LogUtils.d("Yes TapTap");
        // A double tap counts only right after a lone confirmed tap; any other double tap restarts
        // the sequence.
        if(stepOne && !stepTwo)
            stepTwo=true;
        else
        {
            stepTwo=false;
            stepOne=false;
        }
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        LogUtils.d("Yes Tap");
        if(stepOne && stepTwo)
        {
            LogUtils.d("EasterEgg!");
            listener.onEasterEgg();
            stepTwo=false;
            stepOne=false;
        }
        else
        {
            stepOne=true;
            stepTwo=false;
        }
        return super.onSingleTapConfirmed(e);
    }

    public void onTouchEvent(final MotionEvent event)
    {
        LogUtils.d("touch event "+event.getAction());
        this.detector.onTouchEvent(event);
    }

    public interface EasterEggListener
    {
        public void onEasterEgg();
    }
}
