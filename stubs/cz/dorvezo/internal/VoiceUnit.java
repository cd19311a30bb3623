/*
 * Stand-in for the SIP softphone SDK's voice unit (device-level engine, not served by any registry): the
 * engine's audio part. It carries no media; it routes call audio to the receiver, the speaker or a
 * Bluetooth headset through the AudioManager and reports each route change to the observer.
 */
package cz.dorvezo.internal;

import android.content.Context;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.data.AudioRoute;

public class VoiceUnit {

    private final Context context;
    private Observer observer;
    private AudioRoute desiredRoute = AudioRoute.Receiver;
    private AudioRoute reportedRoute = AudioRoute.Receiver;

    public VoiceUnit(Context context) {
        this.context = context;
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    public AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public AudioRoute getDesiredRoute() {
        return desiredRoute;
    }

    public void setDesiredRoute(AudioRoute route) {
        desiredRoute = route;
        AudioManager am = getAudioManager();
        if (am != null) {
            boolean bluetooth = route == AudioRoute.BluetoothSCO;
            if (bluetooth) {
                am.startBluetoothSco();
            } else {
                am.stopBluetoothSco();
            }
            am.setBluetoothScoOn(bluetooth);
            am.setSpeakerphoneOn(route == AudioRoute.Speaker);
        }
        onRouteChanged();
    }

    /** Tells the observer of the route in use, once for each change. */
    public void onRouteChanged() {
        final AudioRoute route = desiredRoute;
        final Observer observer = this.observer;
        if (route != reportedRoute) {
            reportedRoute = route;
            if (observer != null) {
                AndroidUtil.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onAudioRouteChanged(route);
                    }
                });
            }
        }
    }
}
