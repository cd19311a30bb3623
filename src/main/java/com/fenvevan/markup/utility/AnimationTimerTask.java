/*
 * Timer task that asks an AnimatableActivity to advance its emoticon frames by the task's period,
 * and requests a repaint only when something changed.
 */
package com.fenvevan.markup.utility;

import java.util.TimerTask;

public class AnimationTimerTask extends TimerTask {

    private AnimatableActivity animatableActivity;
    private int frequency;

    public int getFrequency() {
        return frequency;
    }

    @Override
    public void run() {
        // setAnimatableActivity must have run before the task is scheduled.
        if (animatableActivity.animateEmoticons(frequency)) {
            animatableActivity.notifyAnimationChanged();
        }
    }

    public void setAnimatableActivity(AnimatableActivity animatableActivity) {
        this.animatableActivity = animatableActivity;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
