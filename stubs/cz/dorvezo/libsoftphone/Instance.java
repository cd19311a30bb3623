/*
 * Stand-in for the SIP softphone SDK's static API (device-level engine, not served by any registry). It
 * hands each call on to the stand-in engine (Engine), which has no network and no media.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.internal.VoiceUnit;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;

public final class Instance {

    private Instance() {
    }

    public static void loadLibrary(Context context) {
        AndroidUtil.init(context);
        Engine.context = AndroidUtil.getApplicationContext();
    }

    public static void init(Context context, XML provisioning, Class<? extends Preferences> preferencesClass) {
        if (Engine.context == null) {
            throw new IllegalStateException("loadLibrary must come first");
        }
        try {
            Preferences preferences = preferencesClass.getDeclaredConstructor().newInstance();
            preferences.overrideDefaults();
            Engine.preferences = preferences;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + preferencesClass, e);
        }
        Engine.reset();
        Engine.provisioning = provisioning;
        Engine.voice = new VoiceUnit(Engine.context);
        Engine.voice.setObserver(Engine.observer);
    }

    public static void setObserver(Observer observer) {
        Engine.observer = observer;
        if (Engine.voice != null) {
            Engine.voice.setObserver(observer);
        }
    }

    public static final class Calls {

        private Calls() {
        }

        public static String call(String accountId, String number, Call.DesiredMedia media) {
            return Engine.call(accountId, number);
        }

        public static boolean hold(String callId, boolean hold) {
            return Engine.hold(callId, hold);
        }

        public static boolean hangup(String callId) {
            return Engine.hangup(callId);
        }

        public static void close(String callId) {
            Engine.close(callId);
        }

        public static boolean rejectIncomingCall(String callId, boolean everywhere, ResponseStatusLine response) {
            return Engine.reject(callId, everywhere, response);
        }

        public static boolean rejectIncomingCall(String callId, boolean everywhere) {
            return Engine.reject(callId, everywhere, null);
        }

        public static boolean answerIncomingCall(String callId, Call.DesiredMedia media) {
            return Engine.answer(callId);
        }

        public static void notifyIncomingRinging(String callId) {
            Engine.notifyIncomingRinging(callId);
        }

        public static Callee getCallee(String callId) {
            Engine.Leg leg = Engine.get(callId);
            return leg == null ? null : leg.remote;
        }

        public static Call.State getCallState(String callId) {
            Engine.Leg leg = Engine.get(callId);
            return leg == null ? Call.State.Unknown : leg.shownState;
        }

        public static ResponseStatusLine getInviteResponseStatusLine(String callId) {
            Engine.Leg leg = Engine.get(callId);
            return leg == null ? new ResponseStatusLine() : leg.shownStatus;
        }

        public static Call.History getHistoryRecord(String callId) {
            return Engine.history(callId);
        }

        public static Call.HoldStates getHoldStates(String callId) {
            return Engine.holdStates(callId);
        }

        /** No media flows, so no packets are lost and there is no jitter. */
        public static Call.Statistics getStatistics(String callId) {
            return new Call.Statistics();
        }
    }

    public static final class Audio {

        private Audio() {
        }

        public static void setCallAudioRoute(AudioRoute route) {
            Engine.voice.setDesiredRoute(route);
        }

        public static void setMute(boolean mute) {
            Engine.muted = mute;
        }
    }

    /** The app's foreground and background hints. The stand-in keeps no connection to wake or suspend. */
    public static final class System {

        private System() {
        }

        public static void applicationWillEnterForeground() {
        }

        public static void applicationDidBecomeActive() {
        }

        public static void applicationWillResignActive() {
        }
    }

    public static final class Registration {

        private Registration() {
        }

        public static RegistrationState getRegistrationState(String accountId) {
            return Engine.getRegistrationState(accountId);
        }

        /** Saves the account, registering or unregistering it, and returns its id. */
        public static String saveAccount(XML account, boolean makeDefault) {
            return Engine.saveAccount(account, makeDefault);
        }

        public static String saveAccount(XML account) {
            return Engine.saveAccount(account, false);
        }
    }
}
