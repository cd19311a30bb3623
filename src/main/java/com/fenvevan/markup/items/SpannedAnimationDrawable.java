/*
 * An AnimationDrawable that calls start on every draw, so it animates as soon as it is drawn
 * inside text with no separate start call.
 */
package com.fenvevan.markup.items;

import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;

public class SpannedAnimationDrawable extends AnimationDrawable {

    @Override
    public void draw(Canvas canvas) {
        start();
        super.draw(canvas);
    }

}
