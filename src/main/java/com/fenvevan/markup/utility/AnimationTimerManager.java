package com.fenvevan.markup.utility;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * This is a container for all the animation timers used by the application. Each timer must be
 * dedicated to its own animation speed. Note it is up to the objects using this class
 * to manage their cancelling when they're destroyed or go out of focus.
 */
public class AnimationTimerManager {

    /**
     * Holds one Timer, and so one background thread, for each distinct frequency. All animations
     * with the same frequency share it.
     */
    private final HashMap<Integer, Timer> timers = new HashMap<Integer, Timer>();

    private AnimatableActivity animatableActivity = null;

    /**
     * Constructor for AnimationTimerManager.
     *
     * @param animatableActivity The activity which requires access to
     *                           the Animation timers.
     */
    public AnimationTimerManager(AnimatableActivity animatableActivity) {
        this.animatableActivity = animatableActivity;
    }

    /**
     * Cancels all timers in this manager class.
     */
    public void cleanUp() {
        // cancel all started timers
        for (Map.Entry<Integer, Timer> entry : timers.entrySet()) {
            entry.getValue().cancel();
        }
        // Cancelled timers cannot be rescheduled, so they are dropped and getTimer builds new
        // ones.
        timers.clear();
    }

    /**
     * Get the timer with the specified frequency. If the timer is not already
     * stored, a new timer is created for the frequency specified.
     *
     * @param frequency The frequency of the required timer.
     * @return The requested timer.
     */
    public Timer getTimer(int frequency) {
        // The frequency is both the first delay and the repeat period in milliseconds. It must be
        // positive, or Timer.schedule throws IllegalArgumentException.
        Timer timer;
        if (timers.containsKey(frequency)) {
            timer = timers.get(frequency);
        } else {
            // store the new timer in the list
            timer = new Timer();
            AnimationTimerTask timerTask = new AnimationTimerTask();
            // The task keeps the activity that is current when it is created. A later
            // setAnimatableActivity only reaches timers created after it.
            timerTask.setAnimatableActivity(animatableActivity);
            timerTask.setFrequency(frequency);
            timers.put(frequency, timer);
            timer.schedule(timerTask, frequency, frequency);
        }
        return timer;
    }

    public void setAnimatableActivity(AnimatableActivity animatableActivity) {
        this.animatableActivity = animatableActivity;
    }
}
