/*
 * Stand-in for the SIP softphone SDK's observer, the interface through which the engine reports to the
 * app (device-level engine, not served by any registry). The stand-in engine calls the registration,
 * incoming-call, call-state, hold and audio-route members.
 */
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.DnsSrvRecord;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;

import java.security.cert.X509Certificate;

public interface Observer {

    void onNetworkChangeDetected(Network network);

    void onRegistrationStateChanged(String accountId);

    void onIncomingCall(String accountId, String callId);

    void onRegistrationErrorMessage(String accountId, String errorMessage);

    boolean onGsmDirectDial(String personPhoneBookKey, String phoneNumber);

    boolean onCallThroughResult(String accountId, Callee callee, String errorMessage);

    void onWebCallbackComplete(String accountId, String errorMessage);

    void onCallStateChanged(String callId);

    void onCallHoldStateChanged(String callId);

    void onAudioRouteChanged(AudioRoute audioRoute);

    String ringtoneForCall(String accountId, Callee callee);

    String ringtoneForMessage(String accountId, Callee callee);

    void onDnsSrvQueryDone(long queryId, DnsSrvRecord[] dnsSrvRecords);

    void onCallRate(String callId);

    void onBalance(String accountId);

    void onMediaStatusChanged(String callId);

    void onVoicemail(String account);

    void onTransferOffered(String callId);

    void onTransferResult(String callId, boolean result);

    void onIncomingMessage(String accountId, long messageId);

    void onMessageStateChanged(long messageId);

    void onSecurityStatusChanged(String callId);

    void onCallRepositoryChanged();

    void onPushTestScheduled(String accountId, PushTestScheduleResult pushTestScheduleResult);

    void onPushTestArrived(String accountId);

    void onCertificateVerificationFailed(String hostName, X509Certificate[] certificateChain, String certificateChainHash);

    void handleThrowable(Throwable t);
}
