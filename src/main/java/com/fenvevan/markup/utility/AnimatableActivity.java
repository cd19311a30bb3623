package com.fenvevan.markup.utility;

/**
 * This interface is responsible for maintaining the animation of emoticons.
 */
public interface AnimatableActivity {
    /**
     * Invoked by the {@link AnimationTimerManager} so that the emoticons
     * can be set to animate to the next frame
     * @param elapsedTime The period of the timer that fired.
     * @return True if something changed
     */
    boolean animateEmoticons(int elapsedTime);
    
    /**
     * Invoked by the {@link AnimationTimerManager} to notify that it's time to repaint.
     */
    void notifyAnimationChanged();
}
