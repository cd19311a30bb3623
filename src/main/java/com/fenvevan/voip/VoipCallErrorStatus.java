/*
 * Integer codes 0 through 7 naming which call operation failed, or that the connection was lost.
 */
package com.fenvevan.voip;

public interface VoipCallErrorStatus {
    public static final int ERROR_DIAL = 0;
    public static final int ERROR_HANGUP = 1;
    public static final int ERROR_ANSWER = 2;
    public static final int ERROR_MUTE = 3;
    public static final int ERROR_UNMUTE = 4;
    public static final int ERROR_HOLD = 5;
    public static final int ERROR_UNHOLD = 6;
    public static final int ERROR_LOST_CONNECTION = 7;
}
