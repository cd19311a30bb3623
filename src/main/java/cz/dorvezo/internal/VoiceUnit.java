package cz.dorvezo.internal;

import android.media.AudioManager;

import cz.dorvezo.libsoftphone.data.AudioRoute;

/**
 * The softphone's voice unit as BluetoothSCO sees it: the audio manager it routes through, the
 * route the user wants, and the call-back when the SCO link changes the route. The SDK that
 * creates BluetoothSCO hands its own voice unit in.
 */
public interface VoiceUnit {

    AudioManager getAudioManager();

    AudioRoute getDesiredRoute();

    void onRouteChanged();
}
