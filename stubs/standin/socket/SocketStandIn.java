/*
 * Stand-in (stubs/): a small messaging server for this machine's loopback, built on the project's own
 * server endpoint (ClientSocketEndpoint: the socket ClientRequestDecoder and ClientPacketEncoder).
 * The real messaging server can't be had; this one keeps users, rosters, messages, files, groups
 * and timelines in memory and answers each request the app sends with what its handlers read.
 *
 * Start: java standin.socket.SocketStandIn [port]   (default 9119, bound to 127.0.0.1)
 */
package standin.socket;

import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.protocol.nio.IdleStatus;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.ClientPacket;
import com.fenvevan.client.protocol.packet.MXitAllowSubRequest;
import com.fenvevan.client.protocol.packet.MXitAllowSubResponse;
import com.fenvevan.client.protocol.packet.MXitBlockSubscriptionRequest;
import com.fenvevan.client.protocol.packet.MXitBlockSubscriptionResponse;
import com.fenvevan.client.protocol.packet.MXitDenySubscriptionRequest;
import com.fenvevan.client.protocol.packet.MXitDenySubscriptionResponse;
import com.fenvevan.client.protocol.packet.MXitErrorResponse;
import com.fenvevan.client.protocol.packet.MXitGetConfigurationRequest;
import com.fenvevan.client.protocol.packet.MXitGetConfigurationResponse;
import com.fenvevan.client.protocol.packet.MXitGetContactsResponse;
import com.fenvevan.client.protocol.packet.MXitGetExtProfileRequest;
import com.fenvevan.client.protocol.packet.MXitGetExtProfileResponse;
import com.fenvevan.client.protocol.packet.MXitGetMMRequest;
import com.fenvevan.client.protocol.packet.MXitGetMsgResponse;
import com.fenvevan.client.protocol.packet.MXitGetPresenceResponse;
import com.fenvevan.client.protocol.packet.MXitGetRaisedMsgEventResponse;
import com.fenvevan.client.protocol.packet.MXitGetSubscriptionResponse;
import com.fenvevan.client.protocol.packet.MXitLoginRequest;
import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.client.protocol.packet.MXitLoginResponse;
import com.fenvevan.client.protocol.packet.MXitLogoutResponse;
import com.fenvevan.client.protocol.packet.MXitMsgEventRequest;
import com.fenvevan.client.protocol.packet.MXitMsgEventResponse;
import com.fenvevan.client.protocol.packet.MXitMuteNotificationsRequest;
import com.fenvevan.client.protocol.packet.MXitMuteNotificationsResponse;
import com.fenvevan.client.protocol.packet.MXitRegisterRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterResponse;
import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.packet.MXitResponse;
import com.fenvevan.client.protocol.packet.MXitSendGenericRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgResponse;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileRequest;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileResponse;
import com.fenvevan.client.protocol.packet.MXitSetPresenceStatusRequest;
import com.fenvevan.client.protocol.packet.MXitSetPresenceStatusResponse;
import com.fenvevan.client.protocol.packet.MXitSetShownPresenceRequest;
import com.fenvevan.client.protocol.packet.MXitSetShownPresenceResponse;
import com.fenvevan.client.protocol.packet.MXitSetMoodRequest;
import com.fenvevan.client.protocol.packet.MXitSubscribeRequest;
import com.fenvevan.client.protocol.packet.MXitSubscribeResponse;
import com.fenvevan.client.protocol.packet.MXitSuggestContactsRequest;
import com.fenvevan.client.protocol.packet.MXitSuggestContactsResponse;
import com.fenvevan.client.protocol.packet.MXitUpdateCtcInfoRequest;
import com.fenvevan.client.protocol.packet.MXitUpdateCtcInfoResponse;
import com.fenvevan.client.protocol.packet.MXitUpdateMxitIdRequest;
import com.fenvevan.client.protocol.packet.MxitSetMoodResponse;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensForUserResponse;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensRequest;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensResponse;
import com.fenvevan.client.protocol.packet.notification.MXitGetNotificationTokensResponse;
import com.fenvevan.client.protocol.packet.notification.MXitSetNotificationTokensRequest;
import com.fenvevan.client.protocol.packet.notification.MXitSetNotificationTokensResponse;
import com.fenvevan.client.protocol.packet.notification.NotificationToken;
import com.fenvevan.client.protocol.packet.roster.MXitRemoveContactRequest;
import com.fenvevan.client.protocol.packet.roster.MXitRemoveContactResponse;
import com.fenvevan.client.server.ClientEndpoint;
import com.fenvevan.client.server.ClientEndpointListener;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocketStandIn implements ClientEndpointListener {
    /** Every reply is built at the app's protocol version, so it carries the request's sequence. */
    static final int V = 74;
    private static final String KEY_USER = "standin.user";

    private final ClientEndpoint endpoint = ClientEndpoint.createSocketEndpoint(null);
    private final String host = "127.0.0.1";
    private int port;
    private int nextUser = 1;
    private int nextSession = 1;

    /** Users by address. */
    final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Answers of the configuration command (15). */
    final Map<String, String> config = new HashMap<String, String>();
    final Generic generic = new Generic(this);
    /** The apps it hosts. */
    final Apps apps = new Apps(this);
    /** Answers the HTTP-over-socket gateway packets (200035); see setGateway. */
    Gateway gateway;
    final Media media = new Media(this);

    public SocketStandIn() {
        config.put("google_analytics", "false");
        config.put("sms_invite_message", "Join me on the messaging app");
        config.put("voip_enabled", "true");
    }

    public static void main(String[] args) throws Exception {
        final SocketStandIn server = new SocketStandIn();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 9119);
        System.out.println("socket stand-in listening on 127.0.0.1:" + server.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
    }

    /** Starts on 127.0.0.1; port 0 picks a free one (see getPort). */
    public synchronized void start(int port) throws Exception {
        if (port == 0) {
            ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getByName(host));
            port = probe.getLocalPort();
            probe.close();
        }
        endpoint.addListener(this);
        endpoint.start(host, port);
        this.port = port;
    }

    public void stop() {
        endpoint.removeListener(this);
        endpoint.stop();
    }

    /** What answers HTTP-over-socket requests: the request's JSON and the client's IP to the reply's JSON. */
    public interface Gateway {
        JSONObject answer(JSONObject request, String clientIp) throws Exception;
    }

    public void setGateway(Gateway gateway) {
        this.gateway = gateway;
    }

    /** The client keys that activation issued, by distribution code: passwords are then compared in clear. */
    java.util.function.Function<String, String> clientKeys;

    public void setClientKeys(java.util.function.Function<String, String> clientKeys) {
        this.clientKeys = clientKeys;
    }

    /** A password as the client sent it, decrypted with its client key where activation issued one. */
    String clearPassword(String password, String distributionCode) {
        String key = clientKeys == null || distributionCode == null ? null : clientKeys.apply(distributionCode);
        if (key == null) {
            return password;
        }
        try {
            return Encryption.decrypt(key, password);
        } catch (Exception e) {
            return password;
        }
    }

    public int getPort() {
        return port;
    }

    /** The "host:port" clients reach this server at. */
    public String getAddress() {
        return host + ":" + port;
    }

    // ==== endpoint callbacks ====

    public void packetReceived(ClientEndpoint e, IoSession session, ClientPacket packet) {
        synchronized (this) {
            if (!(packet instanceof MXitRequest)) {
                return;
            }
            MXitRequest req = (MXitRequest) packet;
            User me = (User) session.getAttribute(KEY_USER);
            log("cm=" + req.getCmd() + " s=" + req.getSequence() + " id=" + req.getMsisdn());
            try {
                handle(session, me, req);
            } catch (Exception ex) {
                log("cm=" + req.getCmd() + " failed: " + ex);
                write(session, new MXitErrorResponse(V, req.getSequence(), req.getCmd(), 1, String.valueOf(ex.getMessage())));
            }
        }
    }

    public void sessionClosed(ClientEndpoint e, IoSession session) {
        synchronized (this) {
            User me = (User) session.getAttribute(KEY_USER);
            if (me != null && me.session == session) {
                goOffline(me);
            }
        }
    }

    public void sessionOpened(ClientEndpoint e, IoSession session) {
    }

    public void sessionIdle(ClientEndpoint e, IoSession session, IdleStatus status) {
    }

    public void exceptionCaught(ClientEndpoint e, IoSession session, Throwable t) {
        log("session " + session + ": " + t);
    }

    public void packetSent(ClientEndpoint e, IoSession session, ClientPacket packet) {
    }

    public void packetSendFailed(ClientEndpoint e, IoSession session, ClientPacket packet) {
        log("send failed: " + packet);
    }

    // ==== dispatch ====

    private void handle(IoSession session, User me, MXitRequest req) throws Exception {
        int seq = req.getSequence();
        int cmd = req.getCmd();
        if (cmd == 999 || cmd == 0) {
            // A packet the decoder could not read, or an empty one: it has no command to answer.
            return;
        }
        switch (cmd) {
            case 1:
                login(session, (MXitLoginRequest) req);
                return;
            case 11:
                register(session, (MXitRegisterRequest) req);
                return;
            case 1000:
                write(session, ack(seq, 1000));
                return;
        }
        if (me == null) {
            // Not logged in: the request cannot be served.
            write(session, new MXitErrorResponse(V, seq, cmd, 3, "Not logged in"));
            return;
        }
        switch (cmd) {
            case 2:
                write(session, new MXitLogoutResponse(V, seq));
                session.removeAttribute(KEY_USER);
                goOffline(me);
                break;
            case 3:
                write(session, roster(me, seq));
                break;
            case 5:
                editContact(session, me, (MXitUpdateCtcInfoRequest) req);
                break;
            case 6:
                invite(session, me, (MXitSubscribeRequest) req);
                break;
            case 8:
                removeContact(session, me, (MXitRemoveContactRequest) req);
                break;
            case 10:
                sendMessage(session, me, (MXitSendMsgRequest) req);
                break;
            case 13:
                search(session, me, (MXitSuggestContactsRequest) req);
                break;
            case 15:
                configuration(session, (MXitGetConfigurationRequest) req);
                break;
            case 16:
                changeId(session, me, (MXitUpdateMxitIdRequest) req);
                break;
            case 27:
                media.handle(session, me, (MXitGetMMRequest) req);
                break;
            case 33:
                block(session, me, (MXitBlockSubscriptionRequest) req);
                break;
            case 35:
                messageEvent(session, me, (MXitMsgEventRequest) req);
                break;
            case 41:
                me.mood = ((MXitSetMoodRequest) req).getMood();
                write(session, new MxitSetMoodResponse(V, seq));
                presenceChanged(me);
                break;
            case 52:
                accept(session, me, (MXitAllowSubRequest) req);
                break;
            case 55:
                deny(session, me, (MXitDenySubscriptionRequest) req);
                break;
            case 57:
                getProfiles(session, me, (MXitGetExtProfileRequest) req);
                break;
            case 58:
                setProfile(session, me, (MXitSetExtProfileRequest) req);
                break;
            case 60:
                me.presence = ((MXitSetShownPresenceRequest) req).getMsShow();
                write(session, new MXitSetShownPresenceResponse(V, seq));
                presenceChanged(me);
                break;
            case 61:
                me.status = ((MXitSetPresenceStatusRequest) req).getMsStatus();
                me.profile.put("statusmsg", me.status);
                write(session, new MXitSetPresenceStatusResponse(V, seq));
                presenceChanged(me);
                break;
            case 62:
                write(session, ack(seq, 62));
                generic.handle(me, ((MXitSendGenericRequest) req).getItem());
                break;
            case 65:
                mute(session, me, (MXitMuteNotificationsRequest) req);
                break;
            case 66:
            case 67:
            case 68:
            case 69:
                tokens(session, me, req);
                break;
            default:
                write(session, new MXitErrorResponse(V, seq, cmd, 1, "Not supported by the stand-in"));
                break;
        }
    }

    // ==== login, registration, logout ====

    private void login(IoSession session, MXitLoginRequest req) {
        User u = byId(req.getMsisdn());
        String password = clearPassword(req.getMsPassword(), req.getMsDistributionCode());
        if (u == null) {
            // The account was made by the activation service (HTTP); the socket server meets it here first.
            u = addUser(req.getMsisdn(), req.getMsisdn(), password, req.getMsisdn());
        } else if (!u.password.equals(password)) {
            write(session, new MXitLoginResponse(V, req.getSequence(), 3, "Wrong password"));
            return;
        }
        u.distributionCode = req.getMsDistributionCode();
        write(session, new MXitLoginResponse(V, req.getSequence(), nextSession++, u.loginId, System.currentTimeMillis(),
                getAddress(), V, 0, 0, u.profileModified, u.address, u.rosterModified, ""));
        goOnline(session, u);
    }

    private void register(IoSession session, MXitRegisterRequest req) {
        String loginId = req.getMsisdn();
        if (req.isMsGenerateCredentials() || loginId == null || loginId.isEmpty() || byId(loginId) != null) {
            loginId = null;
        }
        User u = addUser(loginId, null, clearPassword(req.getMsPassword(), req.getMsDistributionCode()), req.getMsName());
        u.distributionCode = req.getMsDistributionCode();
        if (req.getMsDateOfBirth() != null) {
            u.profile.put("birthdate", req.getMsDateOfBirth());
        }
        u.profile.put("gender", req.isMsMale() ? "1" : "0");
        write(session, new MXitRegisterResponse(V, req.getSequence(), nextSession++, u.loginId, System.currentTimeMillis(),
                getAddress(), V, 0, 0, u.profileModified, u.address, false, u.rosterModified, ""));
        goOnline(session, u);
    }

    /** Adds a user; a null address (and login id) is generated. */
    User addUser(String loginId, String address, String password, String name) {
        if (address == null) {
            do {
                address = "m" + (1000000 + nextUser++);
            } while (users.containsKey(address) || byId(address) != null);
        }
        User u = new User(loginId == null ? address : loginId, address, password, name);
        users.put(address, u);
        return u;
    }

    private void goOnline(IoSession session, User u) {
        if (u.session != null && u.session != session) {
            // Another connection took over: the old one is told its session was replaced.
            IoSession old = u.session;
            old.removeAttribute(KEY_USER);
            write(old, new MXitLogoutResponse(V, 0, 40, "Session replaced"));
            old.close();
        }
        u.session = session;
        session.setAttribute(KEY_USER, u);
        if (u.presence == 0) {
            u.presence = 1;
        }
        write(session, roster(u, 0));
        if (!u.invites.isEmpty()) {
            write(session, subscriptions(u));
        }
        MXitGetPresenceResponse presence = new MXitGetPresenceResponse(V, 0);
        for (Map.Entry<String, User.Contact> c : u.roster.entrySet()) {
            User other = users.get(c.getKey());
            if (other != null && c.getValue().subType == 'B') {
                presence.addItem(other.address, other.presence, other.mood, "", other.status, other.avatarId);
            }
        }
        if (!presence.getPresenceItems().isEmpty()) {
            write(session, presence);
        }
        List<MXitResponse> kept = new ArrayList<MXitResponse>(u.pending);
        u.pending.clear();
        for (MXitResponse r : kept) {
            write(session, r);
        }
        presenceChanged(u);
    }

    private void goOffline(User u) {
        u.session = null;
        u.presence = 0;
        u.lastSeen = System.currentTimeMillis();
        u.profile.put("lastseen", String.valueOf(u.lastSeen));
        presenceChanged(u);
    }

    // ==== roster and subscriptions ====

    MXitGetContactsResponse roster(User u, int seq) {
        MXitGetContactsResponse r = new MXitGetContactsResponse(V, seq);
        for (Map.Entry<String, User.Contact> e : u.roster.entrySet()) {
            User.Contact c = e.getValue();
            User other = users.get(e.getKey());
            boolean friends = other != null && c.subType == 'B';
            r.addItem(c.group, e.getKey(), c.nickname, friends ? other.presence : 0, c.type, friends ? other.mood : 0, 0,
                    c.subType, friends ? other.status : "");
        }
        r.setCompleteRoster(true);
        return r;
    }

    private MXitGetSubscriptionResponse subscriptions(User u) {
        MXitGetSubscriptionResponse r = new MXitGetSubscriptionResponse(V, 0);
        for (Map.Entry<String, String> e : u.invites.entrySet()) {
            User from = users.get(e.getKey());
            r.addSubscription(e.getKey(), from == null ? e.getKey() : from.name(), 0, false, e.getValue(), "");
        }
        return r;
    }

    /** Pushes the whole roster to a user who is online. */
    void rosterChanged(User u) {
        u.rosterModified = System.currentTimeMillis();
        if (u.session != null) {
            write(u.session, roster(u, 0));
        }
    }

    private void invite(IoSession session, User me, MXitSubscribeRequest req) {
        if (apps.hosts(req.getMsMsisdn())) {
            apps.add(session, me, req);
            return;
        }
        User to = byId(req.getMsMsisdn());
        if (to == null || to == me) {
            write(session, new MXitErrorResponse(V, req.getSequence(), 6, 1,
                    to == null ? "No user or app has the id " + req.getMsMsisdn() : "That is your own id"));
            return;
        }
        write(session, new MXitSubscribeResponse(V, req.getSequence(), to.address));
        User.Contact existing = me.roster.get(to.address);
        char subType = existing != null && existing.subType == 'B' ? 'B' : 'P';
        me.roster.put(to.address, new User.Contact(req.getMsGroup(), nickname(req.getMsNickName(), to), subType, req.getMsType()));
        rosterChanged(me);
        if (subType == 'P' && !to.blocked.contains(me.address)) {
            to.invites.put(me.address, req.getMsMsg() == null ? "" : req.getMsMsg());
            if (to.session != null) {
                write(to.session, subscriptions(to));
            }
        }
    }

    private void accept(IoSession session, User me, MXitAllowSubRequest req) {
        User from = byId(req.getMsMsisdn());
        if (from == null || me.invites.remove(from.address) == null) {
            write(session, new MXitErrorResponse(V, req.getSequence(), 52, 1, "No invite from " + req.getMsMsisdn()));
            return;
        }
        write(session, new MXitAllowSubResponse(V, req.getSequence()));
        me.roster.put(from.address, new User.Contact(req.getMsGroup(), nickname(req.getMsNickName(), from), 'B', 0));
        User.Contact back = from.roster.get(me.address);
        if (back == null) {
            from.roster.put(me.address, back = new User.Contact("", me.name(), 'B', 0));
        }
        back.subType = 'B';
        rosterChanged(me);
        rosterChanged(from);
        sendPresence(from, me);
        sendPresence(me, from);
    }

    private void deny(IoSession session, User me, MXitDenySubscriptionRequest req) {
        User from = byId(req.getMsMsisdn());
        write(session, new MXitDenySubscriptionResponse(V, req.getSequence()));
        if (from != null && me.invites.remove(from.address) != null) {
            User.Contact back = from.roster.get(me.address);
            if (back != null) {
                back.subType = 'R';
                rosterChanged(from);
            }
        }
    }

    private void block(IoSession session, User me, MXitBlockSubscriptionRequest req) {
        User other = byId(req.getMsJid());
        write(session, new MXitBlockSubscriptionResponse(V, req.getSequence()));
        if (other != null) {
            me.blocked.add(other.address);
            me.invites.remove(other.address);
            if (me.roster.remove(other.address) != null) {
                rosterChanged(me);
            }
            User.Contact back = other.roster.get(me.address);
            if (back != null) {
                back.subType = 'R';
                rosterChanged(other);
            }
        }
    }

    private void editContact(IoSession session, User me, MXitUpdateCtcInfoRequest req) {
        User.Contact c = me.roster.get(address(req.getMsMsisdn()));
        if (c == null) {
            write(session, new MXitErrorResponse(V, req.getSequence(), 5, 1, "Not a contact"));
            return;
        }
        c.group = req.getMsGroup() == null ? "" : req.getMsGroup();
        if (req.getMsNickName() != null && !req.getMsNickName().isEmpty()) {
            c.nickname = req.getMsNickName();
        }
        write(session, new MXitUpdateCtcInfoResponse(V, req.getSequence()));
        rosterChanged(me);
    }

    private void removeContact(IoSession session, User me, MXitRemoveContactRequest req) {
        String address = address(req.getMsMsisdn());
        write(session, new MXitRemoveContactResponse(V, req.getSequence(), address));
        if (me.roster.remove(address) != null) {
            rosterChanged(me);
        }
        User other = users.get(address);
        if (other != null && other.roster.containsKey(me.address)) {
            // The other side keeps the entry, marked as deleted by its contact.
            other.roster.get(me.address).subType = 'D';
            rosterChanged(other);
        }
        if (other != null) {
            other.invites.remove(me.address);
        }
    }

    // ==== presence ====

    /** Sends u's presence to every friend of u who is online. */
    void presenceChanged(User u) {
        for (Map.Entry<String, User.Contact> c : u.roster.entrySet()) {
            User other = users.get(c.getKey());
            if (other != null && c.getValue().subType == 'B') {
                sendPresence(u, other);
            }
        }
    }

    private void sendPresence(User about, User to) {
        if (to.session != null) {
            MXitGetPresenceResponse r = new MXitGetPresenceResponse(V, 0);
            r.addItem(about.address, about.presence, about.mood, "", about.status, about.avatarId);
            write(to.session, r);
        }
    }

    // ==== messages ====

    private void sendMessage(IoSession session, User me, MXitSendMsgRequest req) {
        if (apps.hosts(req.getMsMsisdn())) {
            apps.message(session, me, req);
            return;
        }
        User to = byId(req.getMsMsisdn());
        if (to == null) {
            write(session, new MXitSendMsgResponse(V, req.getSequence(), 1, "Unknown recipient " + req.getMsMsisdn()));
            return;
        }
        write(session, new MXitSendMsgResponse(V, req.getSequence()));
        push(to, new MXitGetMsgResponse(V, 0, me.address, System.currentTimeMillis() / 1000, req.getMsType(),
                req.getMsId(), req.getMsFlags(), req.getMsMsg(), req.getMsMetaData()));
    }

    /** Delivery, read and typing events (35) go to the message's sender as raised events (36). */
    private void messageEvent(IoSession session, User me, MXitMsgEventRequest req) {
        write(session, new MXitMsgEventResponse(V, req.getSequence()));
        User to = byId(req.getMsTo());
        if (to != null) {
            MXitResponse event = new MXitGetRaisedMsgEventResponse(V, 0, me.address, System.currentTimeMillis() / 1000,
                    req.getMsMsgId(), req.getMsEvent());
            if (req.getMsEvent() >= 16) {
                // Typing is of no use later.
                if (to.session != null) {
                    write(to.session, event);
                }
            } else {
                push(to, event);
            }
        }
    }

    /** Writes to the user's live session, or keeps the push for the next login. */
    void push(User to, MXitResponse r) {
        if (to.session != null) {
            write(to.session, r);
        } else {
            to.pending.add(r);
        }
    }

    // ==== profiles, id, configuration, search ====

    private void getProfiles(IoSession session, User me, MXitGetExtProfileRequest req) {
        MXitGetExtProfileResponse r = new MXitGetExtProfileResponse(V, req.getSequence());
        for (MXitGetExtProfileRequest.UserItem item : req.getUsers()) {
            String id = item.getUserId();
            User u = id == null || id.isEmpty() ? me : byId(id);
            MXitGetExtProfileResponse.UserItem out = r.addUser(id);
            for (MXitGetExtProfileRequest.AttributeItem a : item.getAttributes()) {
                String value = u == null ? null : attribute(u, a.getName());
                out.addAttribute(a.getName(), value == null ? "" : value,
                        value == null ? MXitGetExtProfileRequest.STATUS_NO_DATA_FOUND : MXitGetExtProfileRequest.STATUS_SUCCESS);
            }
        }
        write(session, r);
    }

    private String attribute(User u, String name) {
        if (name.equals("avatarid")) {
            return u.avatarId;
        }
        if (name.equals("lastseen")) {
            return String.valueOf(u.session != null ? System.currentTimeMillis() : u.lastSeen);
        }
        return u.profile.get(name);
    }

    private void setProfile(IoSession session, User me, MXitSetExtProfileRequest req) {
        if (req.getMsPin() != null && !req.getMsPin().isEmpty()) {
            me.password = clearPassword(req.getMsPin(), me.distributionCode);
        }
        me.profileModified = System.currentTimeMillis();
        MXitSetExtProfileResponse r = new MXitSetExtProfileResponse(V, req.getSequence());
        r.setLastModified(me.profileModified);
        for (MXitSetExtProfileRequest.AttributeItem a : req.getAttributes()) {
            me.profile.put(a.getName(), a.getValue());
            if (a.getName().equals("statusmsg")) {
                me.status = a.getValue();
            }
            r.addAttribute(a.getName(), a.getValue(), 0, "");
        }
        // The user's flags (the "flags" attribute kept above) as they stand after the request.
        r.setFlags(Long.parseLong(me.profile.getOrDefault("flags", "0")));
        write(session, r);
    }

    private void changeId(IoSession session, User me, MXitUpdateMxitIdRequest req) {
        String id = req.getNewMxitId();
        User taken = byId(id);
        if (id == null || id.isEmpty() || (taken != null && taken != me)) {
            write(session, new MXitErrorResponse(V, req.getSequence(), 16, 1, "Id not available"));
            return;
        }
        me.loginId = id;
        write(session, ack(req.getSequence(), 16));
    }

    private void configuration(IoSession session, MXitGetConfigurationRequest req) {
        MXitGetConfigurationResponse r = new MXitGetConfigurationResponse(V, req.getSequence());
        for (String name : req.getAttributes()) {
            if (config.containsKey(name)) {
                r.addAttribute(name, config.get(name));
            }
        }
        write(session, r);
    }

    private void search(IoSession session, User me, MXitSuggestContactsRequest req) {
        String input = req.getInput() == null ? "" : req.getInput().toLowerCase();
        List<User> found = new ArrayList<User>();
        for (User u : users.values()) {
            if (u != me && (u.name().toLowerCase().contains(input) || u.loginId.toLowerCase().contains(input))) {
                found.add(u);
            }
        }
        MXitSuggestContactsResponse r = new MXitSuggestContactsResponse(V, req.getSequence());
        r.setInputType(req.getInputType());
        r.setTotal(found.size());
        for (String a : req.getAttributes()) {
            r.addAttribute(a);
        }
        int start = Math.max(0, req.getStartIndex());
        int count = req.getNumSuggestions() > 0 ? req.getNumSuggestions() : found.size();
        for (int i = start; i < found.size() && i < start + count; i++) {
            User u = found.get(i);
            MXitSuggestContactsResponse.SuggestionItem item = r.addSuggestion(u.address, 0, null);
            for (String a : req.getAttributes()) {
                String value = attribute(u, a);
                item.addValue(value == null ? "" : value);
            }
        }
        write(session, r);
    }

    // ==== push tokens, mute ====

    private void tokens(IoSession session, User me, MXitRequest req) {
        int seq = req.getSequence();
        switch (req.getCmd()) {
            case 66:
                MXitGetNotificationTokensResponse get = new MXitGetNotificationTokensResponse(V, seq);
                for (Map.Entry<String, String> t : me.tokens.entrySet()) {
                    get.addToken(t.getKey(), t.getValue(), 0);
                }
                write(session, get);
                break;
            case 67:
                MXitSetNotificationTokensResponse set = new MXitSetNotificationTokensResponse(V, seq);
                for (NotificationToken t : ((MXitSetNotificationTokensRequest) req).getTokens()) {
                    me.tokens.put(t.getName(), t.getValue());
                    set.addToken(t.getName(), t.getValue(), 0, "");
                }
                write(session, set);
                break;
            case 68:
                MXitClearNotificationTokensForUserResponse clearAll = new MXitClearNotificationTokensForUserResponse(V, seq);
                for (Map.Entry<String, String> t : me.tokens.entrySet()) {
                    clearAll.addToken(t.getKey(), t.getValue(), 0, "");
                }
                me.tokens.clear();
                write(session, clearAll);
                break;
            default:
                MXitClearNotificationTokensResponse clear = new MXitClearNotificationTokensResponse(V, seq);
                for (NotificationToken t : ((MXitClearNotificationTokensRequest) req).getTokens()) {
                    me.tokens.remove(t.getName());
                    clear.addToken(t.getName(), t.getValue(), 0, "");
                }
                write(session, clear);
                break;
        }
    }

    private void mute(IoSession session, User me, MXitMuteNotificationsRequest req) {
        MXitMuteNotificationsResponse r = new MXitMuteNotificationsResponse(V, req.getSequence());
        for (String id : req.getUserIds()) {
            if (req.isMute()) {
                me.muted.add(id);
            } else {
                me.muted.remove(id);
            }
            r.addContact(id, 0, "");
        }
        write(session, r);
    }

    // ==== helpers ====

    /** A user by address or by login id. */
    User byId(String id) {
        if (id == null) {
            return null;
        }
        User u = users.get(id);
        if (u == null) {
            for (User each : users.values()) {
                if (id.equals(each.loginId)) {
                    return each;
                }
            }
        }
        return u;
    }

    private String address(String id) {
        User u = byId(id);
        return u == null ? id : u.address;
    }

    private static String nickname(String given, User u) {
        return given == null || given.isEmpty() ? u.name() : given;
    }

    /** A success reply with no records, for commands whose response class has no version-74 form. */
    static MXitResponse ack(int seq, int cmd) {
        return new MXitResponse(V, seq, cmd) {
            protected void getRecords(StringBuilder rec) {
            }
        };
    }

    void write(IoSession session, MXitResponse response) {
        try {
            session.write(response);
        } catch (Exception e) {
            log("write failed: " + e);
        }
    }

    static void log(String line) {
        System.out.println("[socket stand-in] " + line);
    }
}
