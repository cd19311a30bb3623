/*
 * Initialises the softphone SDK when the application process starts, registers this object as the
 * SDK observer, and turns the SDK's call, registration and hold callbacks into fields on this
 * object plus notifications to the registered VoipUiListener objects. UI code drives calls through
 * the dial, answer, decline, hang-up, hold and mute methods; these call the SDK and report
 * failures through onCallError with a numeric code. mCallId tracks a single call at a time: it is
 * set when a call starts or rings and cleared to "" by onHangup or onCallError, and while it is
 * non-empty new dials are skipped and new incoming calls are rejected. The speaker, mute and hold
 * flags mirror the audio and hold state and are reset before each new call rings. Call statistics
 * are turned into a 1 to 5 quality score and a matching display string.
 */
package com.fenvevan.voip;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.fenvevan.R;
import com.fenvevan.api.Ringer;
import com.fenvevan.client.utils.StringUtil;
import com.fenvevan.comms.ClientTransport;
import com.fenvevan.comms.TransportConnection;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.activities.voip.VoipCallInActivity;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.PhoneUtils;
import com.fenvevan.util.VoipUtils;
import com.fenvevan.voip.model.UserDetails;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.DnsSrvRecord;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;

import io.fabric.sdk.android.Fabric;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class SipManager extends Application implements Observer {

    /**
     * When true, the re-registration method further down brings MainActivity to the front and
     * rebinds the transport service to register the endpoint again. The service-connected callback
     * resets it to false once registration has been requested.
     */
    private boolean reregisterExpiredEndpointOnIncomingCall;

    /**
     * Plays the incoming ringtone. Only startRinging starts it, while answering, declining,
     * hanging up, connecting and onHangup all stop it.
     */
    private Ringer mRinger;
    /**
     * Quality score from 1 to 5 stored by determineCallQuality. It stays 0 until the first
     * measurement, and getCallQualityString maps 0 to the unknown-quality text.
     */
    private int mos;
    /**
     * Flag whether the call is connected
     */
    private boolean isCallConnected;

    /**
     * CallId returned by the SDK
     */
    private String mCallId;
    /**
     * User part parsed from the callee string of the current incoming call. It is null before the
     * first incoming call and "" after onHangup or onCallError.
     */
    private String mCallerUserId;


    /**
     * List of listeners to UI events
     */
    private Vector<VoipUiListener> uiListeners;

    /**
     * Flag to indicate the current speaker state
     */
    private boolean speakerEnabled;

    /**
     * Flag to indicate the whether the currently active call is on
     * hold locally
     */
    private boolean isCallOnHoldLocally;

    /**
     * Flag to indicate the whether the currently active call is on
     * hold remotely
     */
    private boolean isCallOnHoldRemotely;

    /**
     * Flag to indicate the whether the currently active call is muted
     */
    private boolean isMuted;

    /**
     * Listener to SIP connection open event
     */
    private SipConnectionListener sipConnectionListenerForOutgoingCall;

    /**
     * Connection to service
     */
    private TransportConnection connection;


    @Override
    public void onCreate() {
        super.onCreate();

        LogUtils.d("Sip Manager is being started...");

        // Crash reporting is set up only when Fabric is not already initialised in this process.
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }

        // The listener list is created before the SDK observer is set, so callback loops that walk
        // it never meet a null list.
        uiListeners = new Vector<VoipUiListener>();
        isCallConnected = false;

        //---- Create the ringer ----//
        mRinger = new Ringer(this);

        //---- Initialize the SDK ----//
        Instance.loadLibrary(this);
        // Builds a "provisioning" element with one "saas" child holding an "identifier" element.
        // addOrReplaceChild replaces an existing child of the same name instead of adding a second
        // one.
        XML prov = XML.create("provisioning");
        XML saas = XML.create("saas");
        saas.addOrReplaceChild("identifier", "libsoftphone.saas.xconnect.android");

        prov.addOrReplaceChild(saas);
        // Instance.init uses the native library loaded just above. setObserver comes after it, and
        // disableSpeaker then talks to the initialised audio API, so these steps must keep this
        // order.
        Instance.init(this, prov, VoipPreferences.class);

        //---- Add ourselves as observer ----//
        Instance.setObserver(this);

        // Turn speaker off by default
        disableSpeaker();
    }

    /**
     * Dials only when no call is tracked; otherwise it returns without an error callback. mCallId
     * is not set here but later, when the SDK reports the call's state through onCallStateChanged.
     */
    public final void dialNumber(String targetId) {
        if (StringUtil.isNullOrEmpty(mCallId)) {
            LogUtils.d("SOFTPHONE: " + "Calling " + targetId);
            Instance.Calls.call(null, targetId, Call.DesiredMedia.voiceOnly());
        }
    }

    /**
     * speakerEnabled is tracked only by this method and disableSpeaker. onAudioRouteChanged just
     * logs, so a route change made elsewhere is not reflected in the flag.
     */
    public final void enableSpeaker() {
        Instance.Audio.setCallAudioRoute(AudioRoute.Speaker);
        speakerEnabled = true;
    }

    /**
     * If the SDK throws, isMuted keeps its old value and listeners get error code 3. Like every
     * onCallError path, this also clears mCallId and mCallerUserId.
     */
    public final void mute(String callId) {
        try {
            Instance.Audio.setMute(true);
            isMuted = true;
        } catch (Exception e) {
            onCallError(callId, 3);
        }
    }

    /**
     * Mirror of mute: failure leaves isMuted true and reports error code 4.
     */
    public final void unmute(String callId) {
        try {
            Instance.Audio.setMute(false);
            isMuted = false;
        } catch (Exception e) {
            onCallError(callId, 4);
        }
    }

    public final void disableSpeaker() {
        Instance.Audio.setCallAudioRoute(AudioRoute.Receiver);
        speakerEnabled = false;
    }

    public final boolean isCallConnected() {
        return isCallConnected;
    }

    /**
     * Neither this method nor unholdCall changes the hold flags. They change only when the SDK
     * reports the new state through onCallHoldStateChanged. A false result or an exception reports
     * code 5 here and code 6 in unholdCall.
     */
    public final void holdCall(String callId) {
        try {
            if (!Instance.Calls.hold(callId, true)) {
                onCallError(callId, 5);
            }
        } catch (Exception e) {
            onCallError(callId, 5);
        }
    }

    public final void unholdCall(String callId) {
        try {
            if (!Instance.Calls.hold(callId, false)) {
                onCallError(callId, 6);
            }
        } catch (Exception e) {
            onCallError(callId, 6);
        }
    }

    /**
     * True when either side holds the call. The audio reset before a new call uses it to decide
     * whether to unhold.
     */
    public final boolean isCurrentCallOnHold() {
        return isCallOnHoldLocally || isCallOnHoldRemotely;
    }

    /**
     * On success nothing more happens here. Listeners learn of the end when the SDK reports a
     * terminal state and onCallStateChanged calls onHangup. When hangup returns false, the call is
     * closed directly and error code 1 is reported.
     */
    public final void hangupCall(String callId) {
        try {
            mRinger.stopRinging();

            // if the hangup failed for some reason try and close the call
            if (!Instance.Calls.hangup(callId)) {
                Instance.Calls.close(callId);
                onCallError(callId, 1);
            }
        } catch (Exception e) {
            onCallError(callId, 1);
        }
    }

    public final void declineCall(String callId) {
        try {
            mRinger.stopRinging();

            // 603 is the SIP Decline status, sent with the localized decline phrase.
            ResponseStatusLine response = new ResponseStatusLine();
            response.code = 603;
            response.phrase = getResources().getString(R.string.voip_decline);
            // A failed reject still falls through to onHangup below. Listeners then get
            // onCallError with code 1 followed by onHangup with 603, and the call is closed either
            // way.
            if (!Instance.Calls.rejectIncomingCall(callId, true, response)) {
                onCallError(callId, 1);
            }

            onHangup(callId, 603); // manually call onHangup, to ensure hangup event is sent

        } catch (Exception e) {
            onCallError(callId, 1);
        }
    }

    public final void answerCall(String callId) {
        try {
            mRinger.stopRinging();
            // Answers with voice-only media. Success is confirmed later, when the SDK reports
            // Established and onCallConnected runs. On failure the call is closed and error code 2
            // is reported.
            if (!Instance.Calls.answerIncomingCall(callId, Call.DesiredMedia.voiceOnly())) {
                // if the answer failed for some reason try and close the call
                Instance.Calls.close(callId);
                onCallError(callId, 2);
            }
        } catch (Exception e) {
            onCallError(callId, 2);
        }
    }

    public final boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public final boolean isMuted() {
        return isMuted;
    }

    /**
     * The Vector allows duplicates, so a listener added twice is notified twice per event.
     * removeUiListener removes only its first occurrence.
     */
    public final void addUiListener(VoipUiListener listener) {
        uiListeners.add(listener);
    }

    public final void removeUiListener(VoipUiListener listener) {
        uiListeners.remove(listener);
    }

    /**
     * Holds a single listener, and a new call replaces the previous one. onRegistered notifies it
     * every time registration reaches Registered, until it is removed.
     */
    public final void setSipConnectionListenerForOutgoingCall(SipConnectionListener sipConnectionListener) {
        sipConnectionListenerForOutgoingCall = sipConnectionListener;
    }

    public final void removeSipConnectionListenerForOutgoingCall() {
        sipConnectionListenerForOutgoingCall = null;
    }

    /**
     * Outgoing call is ringing at the remote end. Notifies the ui listeners.
     *
     * @param callId
     */
    public void onCalling(String callId) {
        // The id is stored before the audio reset so unmute and unhold act on this call. If either
        // of them fails, onCallError clears the id just stored.
        mCallId = callId;

        disableSpeakerUnmuteAndUnholdIfNecessary(callId);

        // The loop reads size() on every pass, so a listener added during dispatch is also
        // notified.
        for (int index = 0; index < uiListeners.size(); index++) {
            VoipUiListener listener = uiListeners.elementAt(index);
            listener.onCalling(callId);
        }
    }

    /**
     * Incoming call is ringing
     *
     * @param callId
     */
    public void onRinging(String callId) {

        // Same sequence as onCalling, but for the incoming side, reached from the IncomingRinging
        // state.
        mCallId = callId;

        disableSpeakerUnmuteAndUnholdIfNecessary(callId);

        for (int index = 0; index < uiListeners.size(); index++) {
            VoipUiListener listener = uiListeners.elementAt(index);
            listener.onRinging(callId);
        }
    }

    /**
     * Clears audio state left by a previous call: speaker back to the receiver, mute off, hold
     * released. Each step runs only when its flag says it is needed. Failures report codes 4 or 6
     * through onCallError.
     */
    private void disableSpeakerUnmuteAndUnholdIfNecessary(String callId) {
        if (isSpeakerEnabled()) {
            disableSpeaker();
        }
        if (isMuted()) {
            unmute(callId);
        }
        if (isCurrentCallOnHold()) {
            unholdCall(callId);
        }
    }

    /**
     * Call successfully connected.
     *
     * @param callId
     */
    public void onCallConnected(String callId) {

        // If the call has been marked on hold and we are re-answering the call
        isCallOnHoldLocally = false;
        isCallOnHoldRemotely = false;

        // isCallConnected is set here and cleared only in onHangup; onCallError leaves it
        // unchanged.
        isCallConnected = true;
        mCallId = callId;

        // Listeners are notified before the ringer is stopped. If a listener throws, the ringer
        // keeps ringing.
        for (int index = 0; index < uiListeners.size(); index++) {
            VoipUiListener listener = uiListeners.elementAt(index);
            listener.onCallConnected(callId);
        }

        // stop ringing
        mRinger.stopRinging();

    }

    /**
     * Call hungup or terminated in some state
     *
     * @param callId
     */
    public void onHangup(String callId, int reason) {
        // Reached from declineCall and from terminal call states, with the SIP-style reason chosen
        // in onCallStateChanged, or -1 for unauthorized or unparsable failures. Order: mark
        // disconnected, notify listeners, stop the ringer, drop the re-registration service
        // binding, close the call in the SDK, then clear the ids.
        isCallConnected = false;
        for (int index = 0; index < uiListeners.size(); index++) {
            VoipUiListener listener = uiListeners.elementAt(index);
            listener.onHangup(callId, reason);
        }

        LogUtils.d("SipManager: onHangup, reason " + reason);

        mRinger.stopRinging();

        // Releases the transport binding made by the re-registration method. Nulling it means a
        // second onHangup does not unbind again.
        if (connection != null) {
            connection.unbind(this);
            connection = null;
        }

        // This closes the call given by the callId argument.
        Instance.Calls.close(callId);

        // "" counts as "no call" for the isNullOrEmpty checks in dialNumber, onIncomingCall and
        // onCallStateChanged, so the next call is accepted.
        mCallId = "";
        mCallerUserId = "";

    }

    /**
     * SIP Connection was established
     */
    public void onRegistered() {

        LogUtils.d("VOIP: sip connection established");

        // Marks the app active with the SDK on each successful registration. NotRegistered later
        // marks it as resigning active.
        Instance.System.applicationDidBecomeActive();

        if (sipConnectionListenerForOutgoingCall != null) {
            sipConnectionListenerForOutgoingCall.onSipConnectionOpened();
        }
    }

    /**
     * A call operation failed
     *
     * @param reason
     */
    public void onCallError(String callId, int reason) {
        // Unlike onHangup, this neither closes the SDK call nor resets isCallConnected. It only
        // notifies listeners and forgets the ids.
        for (int index = 0; index < uiListeners.size(); index++) {
            VoipUiListener listener = uiListeners.elementAt(index);
            listener.onCallError(callId, reason);
        }

        mCallId = "";
        mCallerUserId = "";
    }


    /**
     * The only place the ringer starts in this class, so the caller decides when ringing begins.
     */
    public void startRinging() {
        mRinger.startRinging();
    }

    public void determineCallQuality(String callId) {
        // Reads the SDK's statistics for the call, turns them into a 1 to 5 score, and stores it
        // for getMOS and getCallQualityString.
        Call.Statistics stats = Instance.Calls.getStatistics(callId);

        int signalStrength = signalBarsFromPacketLoss(stats);

        setMOS(signalStrength);
    }

    public void setMOS(int theMOS) {
        this.mos = theMOS;
    }

    public int getMOS() {
        return this.mos;
    }

    public String getCallQualityString() {
        String callQuality;

        // Scores 1 to 5 map to the bad through excellent strings. Any other value, including the
        // initial 0, gives the unknown text.
        switch (getMOS()) {
            case 1:
                //Bad signal quality
                callQuality = getString(R.string.voip_call_quality_bad);
                break;
            case 2:
                //Poor signal quality
                callQuality = getString(R.string.voip_call_quality_poor);
                break;
            case 3:
                //Fair signal quality
                callQuality = getString(R.string.voip_call_quality_fair);
                break;
            case 4:
                //Good signal quality
                callQuality = getString(R.string.voip_call_quality_good);
                break;
            case 5:
                //Excellent signal quality
                callQuality = getString(R.string.voip_call_quality_excellent);
                break;
            default:
                //Not available
                callQuality = getString(R.string.voip_call_quality_unknown);
                break;
        }
        return callQuality;
    }

    /**
     * Calculates the MOS (call quality) value based on % packet loss and jitter
     *
     * @param callStats RTP statistics about the call
     * @return MOS value (between 1-5) with 1 being bad call quality and 5 being excellent call quality
     */
    private int signalBarsFromPacketLoss(Call.Statistics callStats) {
        int signalBars = 5;  //excellent quality by default
        int relativePacketLossPercent = callStats.jitterBufferPacketLossPercentage;
        long averageJitterInMicroseconds = callStats.meteredNetworkJitter;

        // Microseconds are divided by 1000 and truncated, e.g. 150999 µs becomes 150 ms.
        int averageJitterInMilliseconds = (int) (averageJitterInMicroseconds / 1000.0);
        // Jitter of 1000 ms or more returns the lowest score before packet loss is looked at.
        if (averageJitterInMilliseconds >= 1000) { //1 second jitter is not acceptable
            return 1;
        }

        // Use a combination of relative packet loss and jitter to determine call quality
        int poorCallness = (relativePacketLossPercent / 5) + (averageJitterInMilliseconds / (200 / 3));

        // poorCallness is loss/5 plus jitterMs/66, since 200/3 is 66 in integer division. The
        // mapping is 0 to 1 gives 5, 2 to 3 gives 4, 4 gives 3, 5 gives 2, and 6 or more gives 1.
        // Example: 12% loss and 140 ms jitter give 2 + 2 = 4, so 3 bars.
        if (poorCallness >= 2) {
            if (poorCallness < 4) {
                signalBars = 4;
            } else if (poorCallness < 5) {
                signalBars = 3;
            } else if (poorCallness < 6) {
                signalBars = 2;
            } else {
                signalBars = 1;
            }
        }

        return signalBars;
    }

    /**
     * Does nothing unless the re-registration flag is set. NEW_TASK is required to start an
     * activity from an Application context. SINGLE_TOP with CLEAR_TOP reuses an existing
     * MainActivity, which receives the address and current account id as extras.
     */
    public void doMxitLoginAndRegisterEndpoint(String userAddress) {

        if (isReregisterExpiredEndpointOnIncomingCall()) {

            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("userAddress", userAddress);
            mainIntent.putExtra("userAccountId", VoipUtils.getCurrentAccountId(this));
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);

            // Any earlier binding is released before the field is overwritten by the new
            // connection.
            if (connection != null) {
                connection.unbind(this);
            }
            connection = new TransportConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    super.onServiceConnected(name, service);

                    // init runs first and hands the account manager the bound transport.
                    // registerEndPoint then runs with true, and only after that is the flag
                    // cleared, all on the service-connected callback rather than at bind time.
                    VoipAccountManager.getInstance().init(SipManager.this, (ClientTransport) getTransport());
                    VoipAccountManager.getInstance().registerEndPoint(SipManager.this, true);

                    //reset flag once we have reregister endpoint
                    setReregisterExpiredEndpointOnIncomingCall(false);
                }
            };

            connection.bind(this);

        }

    }


    public boolean isReregisterExpiredEndpointOnIncomingCall() {
        return reregisterExpiredEndpointOnIncomingCall;
    }

    public void setReregisterExpiredEndpointOnIncomingCall(boolean reregisterExpiredEndpointOnIncomingCall) {
        this.reregisterExpiredEndpointOnIncomingCall = reregisterExpiredEndpointOnIncomingCall;
    }

    // The following section contains the softphone SDK observer methods

    /**
     * Network change detected and indicates what the new network is that we switched to
     *
     * @param network
     */
    @Override
    public void onNetworkChangeDetected(Network network) {
        LogUtils.d("SOFTPHONE: onNetworkChangeDetected: network = " + network);
    }

    @Override
    public void onRegistrationStateChanged(String accountId) {
        // Queries the registration state with null instead of the accountId passed in. Only
        // Registered and NotRegistered change anything; every other state is just logged.
        RegistrationState registrationState = Instance.Registration.getRegistrationState(null);

        LogUtils.d("SOFTPHONE: onRegistrationStateChanged: accountId = " + accountId + " state = " + registrationState);

        switch (registrationState) {
            case Registering:
                LogUtils.d("SOFTPHONE: busy REGISTERING");
                break;
            case Registered:
                LogUtils.d("SOFTPHONE: Register succeeded");

                onRegistered();

                break;
            case Unregistering:
                LogUtils.d("SOFTPHONE: busy unregistering");

                break;
            case NotRegistered:
                LogUtils.d("SOFTPHONE: unregister succeeded");
                Instance.System.applicationWillResignActive();
                break;
            case Discovering:
                LogUtils.d("SOFTPHONE: busy discovering");
                break;
            case Forwarding:
                LogUtils.d("SOFTPHONE: busy forwarding");
                break;
            case None:
                LogUtils.d("SOFTPHONE: no account exists");
                break;
            case PushHandshake:
                LogUtils.d("SOFTPHONE: busy doing push handshake");
                break;
            case Unauthorized:
                LogUtils.d("SOFTPHONE: unauthorized to register");
                break;
            case Error:
                LogUtils.e("SOFTPHONE: registration error");
                break;
        }
    }

    //This is a call to receive an incoming call hence the callid
    @Override
    public void onIncomingCall(String accountId, String callId) {
        LogUtils.d("SOFTPHONE: onIncomingCall: accountId = " + accountId + " callId = " + callId);

        // A second SIP call or an ongoing cellular call gets the new call rejected and closed.
        // mCallId stays on the existing call, and no listener hears about the rejected one.
        if (StringUtil.isNullOrEmpty(mCallId) == false || PhoneUtils.isGSMCallInProgress(this)) {
            Instance.Calls.rejectIncomingCall(callId, false);
            Instance.Calls.close(callId);
        } else {
            // The new id is stored before the audio reset so failures there report against this
            // call.
            mCallId = callId;

            disableSpeakerUnmuteAndUnholdIfNecessary(callId);

            // Only the SDK is told that ringing is shown; the ringer is not started here.
            Instance.Calls.notifyIncomingRinging(callId);

            Callee callee = Instance.Calls.getCallee(callId);

            // The string is parsed below as the text after the first ':' and before the first '@',
            // e.g. scheme:1234@host gives 1234.
            LogUtils.d("SOFTPHONE: Callee = " + callee.toString());

            // the caller user id sits between the scheme separator and the host
            mCallerUserId = callee.toString().substring(callee.toString().indexOf(':') + 1, callee.toString().indexOf('@'));

            LogUtils.d("SOFTPHONE: Callee user id = " + mCallerUserId);

            // The incoming-call screen receives the call id and the parsed caller user id.
            Intent intent = new Intent(this, VoipCallInActivity.class);
            intent.putExtra("call_id", callId);
            intent.putExtra("number", mCallerUserId);

            // Without user details, no screen is started and no listener is notified, although
            // mCallId stays set and the SDK was already told the call is ringing.
            UserDetails userDetails = VoipUtils.getCurrentAccountUserDetails(this);
            if (userDetails != null) {
                // Offline users get the screen in a cleared task with remove_from_recents set to
                // true. Online users get it as ACTION_MAIN in a new task.
                boolean isOffline = !userDetails.currentlyOnline;
                intent.putExtra("remove_from_recents", isOffline);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (isOffline) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent.setAction(Intent.ACTION_MAIN);
                }

                startActivity(intent);

                // Listeners get the call id and the parsed user id; the log line is written once
                // per listener.
                for (int index = 0; index < uiListeners.size(); index++) {

                    LogUtils.d("VOIP: onIncomingCall, notifying listeners");
                    VoipUiListener listener = uiListeners.elementAt(index);
                    listener.onIncomingCall(callId, mCallerUserId);
                }
            }
        }
    }

    @Override
    public void onRegistrationErrorMessage(String accountId, String errorMessage) {
        LogUtils.d("SOFTPHONE: onRegistrationErrorMessage: accountId = " + accountId + " message = " + errorMessage);
    }

    @Override
    public boolean onGsmDirectDial(String personPhoneBookKey, String phoneNumber) {
        return false;
    }

    @Override
    public boolean onCallThroughResult(String accountId, Callee callee, String errorMessage) {
        LogUtils.d("SOFTPHONE: onCallThroughResult: accountId = " + accountId + " callee = " + callee.humanReadable() + " error = " + errorMessage);
        return false;
    }


    @Override
    public void onWebCallbackComplete(String accountId, String errorMessage) {
        LogUtils.d("SOFTPHONE: onWebCallbackComplete: accountId = " + accountId + " error = " + errorMessage);
    }

    @Override
    public void onCallStateChanged(String callId) {
        // State changes of a call other than the tracked one are ignored. Otherwise mCallId is set
        // to the reporting call, including terminal states, before onHangup clears it.
        if (!StringUtil.isNullOrEmpty(mCallId) && !mCallId.equals(callId)) {
            return;
        }
        mCallId = callId;


        // The state picks the branch below. The invite status line is used only in the Error
        // branch, and the history result is only logged.
        Call.State callState = Instance.Calls.getCallState(callId);

        LogUtils.d("SOFTPHONE: onCallStateChanged: callId = " + callId + " state = " + callState);

        //Returns the status line of the current call invite response message
        ResponseStatusLine responseStatus = Instance.Calls.getInviteResponseStatusLine(callId);

        LogUtils.d("SOFTPHONE: responseStatus code = " + responseStatus.code + ", phrase = " + responseStatus.phrase);

        //Gets information about a call.
        Call.History call = Instance.Calls.getHistoryRecord(callId);

        Call.History.Result callResult = call.result;
        LogUtils.d("SOFTPHONE: callResult = " + callResult);

        // Terminal states map to onHangup reasons: answered elsewhere 404, ignored 408, missed
        // 487, rejected 603, busy 486, unauthorized -1, terminated 200. Ringing, IncomingRinging
        // and Established go to onCalling, onRinging and onCallConnected. Any other state just
        // logs and leaves mCallId set.
        switch (callState) {
            case IncomingAnsweredElsewhere:
                LogUtils.d("SOFTPHONE: Incoming Call answered elsewhere");
                onHangup(callId, 404);
                break;
            case IncomingForwarded:
                LogUtils.d("SOFTPHONE: Incoming Call forwarded");
                break;
            case IncomingIgnored:
                LogUtils.d("SOFTPHONE: Incoming Call ignored");
                onHangup(callId, 408);
                break;
            case IncomingMissed:
                LogUtils.d("SOFTPHONE: Incoming Call missed");
                onHangup(callId, 487);
                break;
            case IncomingRejected:
                LogUtils.d("SOFTPHONE: Incoming Call rejected");
                onHangup(callId, 603);
                break;
            case IncomingTrying:
                LogUtils.d("SOFTPHONE: Incoming Call trying");
                break;
            case IncomingRinging:
                LogUtils.d("SOFTPHONE: Incoming Call ringing");
                onRinging(callId);
                break;

            case Trying:
                LogUtils.d("SOFTPHONE: Trying to Call");
                break;
            case Ringing:
                LogUtils.d("SOFTPHONE: Outgoing Call ringing");
                onCalling(callId);
                break;
            case Busy:
                LogUtils.d("SOFTPHONE: call busy");
                onHangup(callId, 486);
                break;
            case Established:
                LogUtils.d("SOFTPHONE: Call established");
                onCallConnected(callId);
                break;
            case Unauthorized:
                LogUtils.d("SOFTPHONE: Call unauthorized");
                onHangup(callId, -1);
                break;
            case Unknown:
                LogUtils.d("SOFTPHONE: Call unknown state");
                break;
            case Error:
                LogUtils.d("SOFTPHONE: Call error");

                try {
                    // some calls endup in here, just do a casual check of the status code
                    int statusCode = Integer.valueOf(responseStatus.code);

                    // 480 is reported as 408, the same reason as an ignored call. Any other code
                    // passes through unchanged, e.g. 503 becomes onHangup(callId, 503). If reading
                    // the code throws, the reason is -1.
                    if (statusCode == 480) {
                        // if server is offline, display message correctly
                        onHangup(callId, 408);
                    } else {
                        onHangup(callId, statusCode);
                    }
                } catch (Exception e) {
                    onHangup(callId, -1);
                }

                break;
            case Terminated:
                LogUtils.d("SOFTPHONE: Call terminated - normal hangup");
                onHangup(callId, 200);
                break;
        }

    }

    @Override
    public void onCallHoldStateChanged(String callId) {

        // Local and remote hold are handled separately. Each side fires its listener event only
        // when the SDK state differs from the stored flag, so repeated reports of the same state
        // send no duplicate events. Hold states other than Held and Active leave the flags
        // unchanged.
        Call.HoldStates holdState = Instance.Calls.getHoldStates(callId);

        LogUtils.d("SOFTPHONE: onCallHoldStateChanged: callId = " + callId + " local state = " + holdState.local + " remote state = " + holdState.remote);

        switch (holdState.local) {
            case Held:
                if (isCallOnHoldLocally == false) {
                    onLocalHold(callId);
                    isCallOnHoldLocally = true;
                }
                break;

            case Active:
                if (isCallOnHoldLocally == true) {
                    onLocalUnhold(callId);
                    isCallOnHoldLocally = false;
                }
                break;

        }


        switch (holdState.remote) {
            case Held:
                if (isCallOnHoldRemotely == false) {
                    onRemoteHold(callId);
                    isCallOnHoldRemotely = true;
                }
                break;

            case Active:
                if (isCallOnHoldRemotely == true) {
                    onRemoteUnhold(callId);
                    isCallOnHoldRemotely = false;
                }
                break;

        }


    }

    public void onLocalHold(String callId) {
        // The flag is set before listeners run so that isCurrentCallOnHold already returns the new
        // value inside their callbacks. The three methods below follow the same order.
        isCallOnHoldLocally = true;

        for (int index = 0; index < uiListeners.size(); index++) {
            VoipUiListener listener = uiListeners.elementAt(index);
            listener.onLocalHold(callId);
        }
    }

    public void onLocalUnhold(String callId) {
        isCallOnHoldLocally = false;

        for (int index = 0; index < uiListeners.size(); index++) {
            VoipUiListener listener = uiListeners.elementAt(index);
            listener.onLocalUnhold(callId);
        }

    }

    public void onRemoteHold(String callId) {
        isCallOnHoldRemotely = true;

        for (int index = 0; index < uiListeners.size(); index++) {
            VoipUiListener listener = uiListeners.elementAt(index);
            listener.onRemoteHold(callId);
        }
    }

    public void onRemoteUnhold(String callId) {
        isCallOnHoldRemotely = false;

        for (int index = 0; index < uiListeners.size(); index++) {
            VoipUiListener listener = uiListeners.elementAt(index);
            listener.onRemoteUnhold(callId);
        }
    }

    @Override
    public void onAudioRouteChanged(AudioRoute audioRoute) {
        LogUtils.d("SOFTPHONE: onAudioRouteChanged: audioRoute = " + audioRoute.name());
    }

    @Override
    public String ringtoneForCall(String accountId, Callee callee) {
        LogUtils.d("SOFTPHONE: ringtoneForCall: accountId = " + accountId + " callee = " + callee.humanReadable());
        return null;
    }

    @Override
    public String ringtoneForMessage(String accountId, Callee callee) {
        LogUtils.d("SOFTPHONE: ringtoneForMessage: accountId = " + accountId + " callee = " + callee.humanReadable());
        return null;
    }

    @Override
    public void onDnsSrvQueryDone(long queryId, DnsSrvRecord[] dnsSrvRecords) {
        // Only logs the record count and each host:port; no state here depends on the records.
        LogUtils.d("SOFTPHONE: SRV resolving done (" + dnsSrvRecords.length + " records)");

        for (DnsSrvRecord dnsSrvRecord : dnsSrvRecords) {
            LogUtils.d(dnsSrvRecord.host + ":" + dnsSrvRecord.port);
        }
    }


    @Override
    public void onCallRate(String callId) {
        LogUtils.d("SOFTPHONE: onCallRate: callId = " + callId);
    }

    @Override
    public void onBalance(String accountId) {
        LogUtils.d("SOFTPHONE: onCallRate: accountId = " + accountId);
    }

    @Override
    public void onMediaStatusChanged(String callId) {
        LogUtils.d("SOFTPHONE: onMediaStatusChanged: callId = " + callId);
    }

    @Override
    public void onVoicemail(String account) {
        LogUtils.d("SOFTPHONE: onVoicemail: accountId = " + account);
    }

    @Override
    public void onTransferOffered(String callId) {
        LogUtils.d("SOFTPHONE: onTransferOffered: callId = " + callId);
    }

    @Override
    public void onTransferResult(String callId, boolean result) {
        LogUtils.d("SOFTPHONE: onTransferResult: callId = " + callId + ", success = " + result);
    }

    @Override
    public void onIncomingMessage(String accountId, long messageId) {
        LogUtils.d("SOFTPHONE: onIncomingMessage: accountId = " + accountId + ", messageId = " + messageId);
    }

    @Override
    public void onMessageStateChanged(long messageId) {
        LogUtils.d("SOFTPHONE: onMessageStateChanged: messageId = " + messageId);
    }

    @Override
    public void onSecurityStatusChanged(String callId) {
        LogUtils.d("SOFTPHONE: onSecurityStatusChanged: callId = " + callId);
    }

    @Override
    public void onCallRepositoryChanged() {
        LogUtils.d("SOFTPHONE: onCallRepositoryChanged");
    }

    @Override
    public void onPushTestScheduled(String accountId, PushTestScheduleResult pushTestScheduleResult) {
        LogUtils.d("SOFTPHONE: onCallRepositoryChanged: accountId = " + accountId + ", result = " + pushTestScheduleResult.name());
    }

    @Override
    public void onPushTestArrived(String accountId) {
        LogUtils.d("SOFTPHONE: onPushTestArrived: accountId = " + accountId);
    }

    @Override
    public void onCertificateVerificationFailed(String hostName, X509Certificate[] certificateChain, String certificateChainHash) {
        LogUtils.d("SOFTPHONE: onCertificateVerificationFailed: hostName = " + hostName);
    }

    @Override
    public void handleThrowable(Throwable t) {
        // Throwables reported by the SDK are logged and not rethrown.
        LogUtils.e("SOFTPHONE: error:" + t);
    }

    /**
     * Returns null before any call, "" after a call ends or fails, and otherwise the tracked
     * call's id.
     */
    public String getCallId() {
        return mCallId;
    }

    /**
     * Set only for incoming calls. It is null until the first one and "" after onHangup or
     * onCallError.
     */
    public String getCallerUserId() {
        return mCallerUserId;
    }
}
