/*
 * Integer codes 1 to 4 for account-level errors, separate from per-call errors.
 */
package com.fenvevan.voip;

public interface VoipGeneralErrorStatus {

    public static final int ERROR_ACCOUNT                = 1;
    public static final int ERROR_ACCOUNT_DISCONNECTED   = 2;
    public static final int ERROR_ACCOUNT_CREDENTIALS    = 3;
    public static final int ERROR_ACCOUNT_TIMEOUT        = 4;

}
