/*
 * Integer codes 0 to 3 giving why a call ended, starting from 0 for normal.
 */
package com.fenvevan.voip;

public interface VoipHangupReason {
    public static final int VOIP_HANGUP_REASON_NORMAL            = 0;
    public static final int VOIP_HANGUP_REASON_BUSY              = 1;
    public static final int VOIP_HANGUP_REASON_NO_NETWORK        = 2;
    public static final int VOIP_HANGUP_REASON_ON_ANOTHER_CALL   = 3;
}
