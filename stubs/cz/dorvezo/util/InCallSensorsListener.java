/*
 * Stand-in for the SIP softphone SDK's in-call sensor helper (device-level engine, not served by any
 * registry): while enabled, the proximity sensor turns the screen off when the phone is held to the ear.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

public class InCallSensorsListener {

    private final PowerManager.WakeLock proximityLock;

    public InCallSensorsListener(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        proximityLock = pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                ? pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "InCallSensorsListener")
                : null;
    }

    public void enable() {
        if (proximityLock != null && !proximityLock.isHeld()) {
            proximityLock.acquire();
        }
    }

    public void disable() {
        if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }
}
