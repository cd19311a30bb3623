/*
 * Call quality scale from 1 for bad up to 5 for excellent.
 */
package com.fenvevan.voip;

public class VoipCallQuality {

    public static final int BAD       = 1;
    public static final int POOR      = 2;
    public static final int FAIR      = 3;
    public static final int GOOD      = 4;
    public static final int EXCELLENT = 5;
}
