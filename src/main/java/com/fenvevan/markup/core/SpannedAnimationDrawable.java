/*
 * Calls start on each draw, so drawing it is enough to make the frame animation play.
 */
package com.fenvevan.markup.core;

import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;

public class SpannedAnimationDrawable extends AnimationDrawable{

    @Override
    public void draw(Canvas canvas) {
        start();
        super.draw(canvas);
    }
    
}
