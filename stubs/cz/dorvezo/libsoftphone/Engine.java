/*
 * Stand-in for the SIP softphone SDK's engine (device-level, not served by any registry): a small state
 * machine behind Instance, with no network and no media. A saved account with a registrar host registers;
 * a disabled one unregisters. A dialled callee walks Trying, Ringing and, after RING_MS, Established. A
 * callee that is an account registered here is reached through this engine's own registrar: the call comes
 * in on that account, and its answer, reject, hold and hang-up act on both legs. The account saved as
 * default is the phone's own; once there is one, the other accounts stand for parties on other phones
 * that use this registrar, and the observer hears nothing of them. Each change is reported to the
 * observer on the main thread, as the engine would.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.internal.VoiceUnit;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.ResponseStatusLine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Engine {

    /** How long a remote callee rings before it answers. */
    static final long RING_MS = 2000;

    static final class Account {
        final String id;
        String user;
        String host;
        /** The engine's state, and the one last reported, which the app reads. */
        RegistrationState state = RegistrationState.None;
        RegistrationState shown = RegistrationState.None;

        Account(String id) {
            this.id = id;
        }
    }

    static final class Leg {
        final String id;
        final Account account;
        final boolean incoming;
        final Callee remote;
        /** The engine's state and status line, and the ones last reported, which the app reads. */
        Call.State state;
        ResponseStatusLine status = new ResponseStatusLine(100, "Trying");
        Call.State shownState;
        ResponseStatusLine shownStatus = status;
        boolean answered;
        boolean heldLocally;
        Leg peer;

        Leg(String id, Account account, boolean incoming, Callee remote, Call.State state) {
            this.id = id;
            this.account = account;
            this.incoming = incoming;
            this.remote = remote;
            this.state = state;
            this.shownState = state;
        }

        boolean isLive() {
            return Engine.isLive(state);
        }
    }

    static boolean isLive(Call.State state) {
        switch (state) {
            case Trying:
            case Ringing:
            case Established:
            case IncomingTrying:
            case IncomingRinging:
                return true;
            default:
                return false;
        }
    }

    static Context context;
    static Preferences preferences;
    static XML provisioning;
    static VoiceUnit voice;
    static Observer observer;
    static boolean muted;

    private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private static String defaultAccountId;
    private static final Map<String, Leg> calls = new HashMap<String, Leg>();
    private static int lastCallId;

    private Engine() {
    }

    /** A new engine knows no accounts and no calls. */
    static synchronized void reset() {
        accounts.clear();
        defaultAccountId = null;
        calls.clear();
        muted = false;
    }

    // ---- registration ----

    static synchronized String saveAccount(XML xml, boolean makeDefault) {
        String id = xml.getAttribute("id");
        if (id == null) {
            return null;
        }
        Account account = accounts.get(id);
        if (account == null) {
            account = new Account(id);
            accounts.put(id, account);
        }
        if (makeDefault) {
            defaultAccountId = id;
        }
        if (xml.getChildValue("username") != null) {
            account.user = xml.getChildValue("username");
        }
        if (xml.getChildValue("host") != null) {
            account.host = xml.getChildValue("host");
        }
        if ("1".equals(xml.getAttribute("disabled"))) {
            if (account.state == RegistrationState.Registered || account.state == RegistrationState.Registering) {
                setRegistration(account, RegistrationState.Unregistering);
            }
            setRegistration(account, RegistrationState.NotRegistered);
        } else if (isEmpty(account.user) || isEmpty(account.host)) {
            setRegistration(account, RegistrationState.Error);
        } else if (account.state != RegistrationState.Registered) {
            setRegistration(account, RegistrationState.Registering);
            setRegistration(account, RegistrationState.Registered);
        }
        return id;
    }

    static synchronized RegistrationState getRegistrationState(String accountId) {
        Account account = accounts.get(accountId != null ? accountId : defaultAccountId);
        return account == null ? RegistrationState.None : account.shown;
    }

    /** Reports are made in turn on the main thread, and each shows the app the state it reports. */
    private static void setRegistration(final Account account, final RegistrationState state) {
        account.state = state;
        AndroidUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Engine.class) {
                    account.shown = state;
                }
                if (observer != null && isPhones(account)) {
                    observer.onRegistrationStateChanged(account.id);
                }
            }
        });
    }

    private static Account registeredAccountFor(Callee callee) {
        for (Account account : accounts.values()) {
            if (account.state == RegistrationState.Registered && callee.getUser().equals(account.user)
                    && callee.getHost().equals(account.host)) {
                return account;
            }
        }
        return null;
    }

    // ---- calls ----

    static synchronized String call(String accountId, String number) {
        final Account account = accounts.get(accountId != null ? accountId : defaultAccountId);
        String host = account != null && account.host != null ? account.host : "";
        final Leg leg = newLeg(account, false, Callee.parse(number, host), Call.State.Trying);
        report(leg);
        if (account == null || account.state != RegistrationState.Registered) {
            change(leg, Call.State.Error, 503, "Service Unavailable");
            return leg.id;
        }
        AndroidUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(leg, account);
            }
        });
        return leg.id;
    }

    /** The INVITE reaches the registrar: a local account takes it as an incoming call, else the callee rings. */
    private static synchronized void deliver(final Leg leg, Account from) {
        if (leg.state != Call.State.Trying) {
            return;
        }
        final Account to = registeredAccountFor(leg.remote);
        if (to != null) {
            Leg in = newLeg(to, true, new Callee(from.user, from.host), Call.State.IncomingTrying);
            in.peer = leg;
            leg.peer = in;
            final String inId = in.id;
            AndroidUtil.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (observer != null && isOpen(inId) && isPhones(to)) {
                        observer.onIncomingCall(to.id, inId);
                    }
                }
            });
            return;
        }
        change(leg, Call.State.Ringing, 180, "Ringing");
        AndroidUtil.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (Engine.class) {
                    if (leg.state == Call.State.Ringing) {
                        leg.answered = true;
                        change(leg, Call.State.Established, 200, "OK");
                    }
                }
            }
        }, RING_MS);
    }

    static synchronized boolean notifyIncomingRinging(String callId) {
        Leg leg = calls.get(callId);
        if (leg == null || leg.state != Call.State.IncomingTrying) {
            return false;
        }
        change(leg, Call.State.IncomingRinging, 180, "Ringing");
        if (leg.peer != null) {
            change(leg.peer, Call.State.Ringing, 180, "Ringing");
        }
        return true;
    }

    static synchronized boolean answer(String callId) {
        Leg leg = calls.get(callId);
        if (leg == null || !leg.incoming || !leg.isLive() || leg.answered) {
            return false;
        }
        leg.answered = true;
        change(leg, Call.State.Established, 200, "OK");
        if (leg.peer != null) {
            leg.peer.answered = true;
            change(leg.peer, Call.State.Established, 200, "OK");
        }
        return true;
    }

    /** A reject answers 486 Busy Here, or 600 Busy Everywhere, unless the app gives its own status line. */
    static synchronized boolean reject(String callId, boolean everywhere, ResponseStatusLine response) {
        Leg leg = calls.get(callId);
        if (leg == null || !leg.incoming || !leg.isLive() || leg.answered) {
            return false;
        }
        int code = response != null ? response.code : everywhere ? 600 : 486;
        String phrase = response != null ? response.phrase : everywhere ? "Busy Everywhere" : "Busy Here";
        change(leg, Call.State.IncomingRejected, code, phrase);
        if (leg.peer != null && leg.peer.isLive()) {
            change(leg.peer, code == 486 || code == 600 ? Call.State.Busy : Call.State.Error, code, phrase);
        }
        return true;
    }

    static synchronized boolean hangup(String callId) {
        Leg leg = calls.get(callId);
        if (leg == null || !leg.isLive()) {
            return false;
        }
        if (leg.incoming && !leg.answered) {
            return reject(callId, false, null);
        }
        terminate(leg);
        Leg peer = leg.peer;
        if (peer != null && peer.isLive()) {
            if (peer.incoming && !peer.answered) {
                change(peer, Call.State.IncomingMissed, 487, "Request Terminated");
            } else {
                terminate(peer);
            }
        }
        return true;
    }

    /** Drops the call from the repository, hanging it up first if it is still going; no report follows. */
    static synchronized void close(String callId) {
        if (callId == null || !calls.containsKey(callId)) {
            return;
        }
        hangup(callId);
        calls.remove(callId);
    }

    static synchronized boolean hold(String callId, boolean held) {
        Leg leg = calls.get(callId);
        if (leg == null || leg.state != Call.State.Established) {
            return false;
        }
        if (leg.heldLocally != held) {
            leg.heldLocally = held;
            reportHold(leg);
            if (leg.peer != null) {
                reportHold(leg.peer);
            }
        }
        return true;
    }

    static synchronized Leg get(String callId) {
        return calls.get(callId);
    }

    static synchronized Call.HoldStates holdStates(String callId) {
        Leg leg = calls.get(callId);
        boolean local = leg != null && leg.heldLocally;
        boolean remote = leg != null && leg.peer != null && leg.peer.heldLocally;
        return new Call.HoldStates(local ? Call.HoldState.Held : Call.HoldState.Active,
                remote ? Call.HoldState.Held : Call.HoldState.Active);
    }

    static synchronized Call.History history(String callId) {
        Leg leg = calls.get(callId);
        Call.History.Result result;
        if (leg == null || isLive(leg.shownState)) {
            result = Call.History.Result.InProgress;
        } else if (leg.answered) {
            result = Call.History.Result.Answered;
        } else if (leg.shownState == Call.State.IncomingMissed) {
            result = Call.History.Result.Missed;
        } else if (leg.shownState == Call.State.IncomingRejected) {
            result = Call.History.Result.Rejected;
        } else {
            result = Call.History.Result.NotAnswered;
        }
        return new Call.History(result);
    }

    private static Leg newLeg(Account account, boolean incoming, Callee remote, Call.State state) {
        Leg leg = new Leg(String.valueOf(++lastCallId), account, incoming, remote, state);
        calls.put(leg.id, leg);
        return leg;
    }

    /** An answered call ends normally; one not yet answered is cancelled. */
    private static void terminate(Leg leg) {
        if (leg.answered) {
            change(leg, Call.State.Terminated, 200, "OK");
        } else {
            change(leg, Call.State.Terminated, 487, "Request Terminated");
        }
    }

    private static void change(Leg leg, Call.State state, int code, String phrase) {
        leg.state = state;
        leg.status = new ResponseStatusLine(code, phrase);
        report(leg);
    }

    /** Reports are made in turn on the main thread, and each shows the app the state it reports. */
    private static void report(final Leg leg) {
        final Call.State state = leg.state;
        final ResponseStatusLine status = leg.status;
        AndroidUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Engine.class) {
                    leg.shownState = state;
                    leg.shownStatus = status;
                }
                if (observer != null && isOpen(leg.id) && isPhones(leg.account)) {
                    observer.onCallStateChanged(leg.id);
                }
            }
        });
    }

    private static void reportHold(final Leg leg) {
        AndroidUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                if (observer != null && isOpen(leg.id) && isPhones(leg.account)) {
                    observer.onCallHoldStateChanged(leg.id);
                }
            }
        });
    }

    /** Whether the observer hears of this account: the phone's own, or any before a default is saved. */
    private static synchronized boolean isPhones(Account account) {
        return defaultAccountId == null || account == null || account.id.equals(defaultAccountId);
    }

    private static synchronized boolean isOpen(String callId) {
        return calls.containsKey(callId);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
