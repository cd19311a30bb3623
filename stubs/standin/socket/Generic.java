/*
 * Stand-in (stubs/): the generic JSON channels of the local messaging server stand-in (command 62 in,
 * command 63 out): group chat, timeline, address book and matches, and the HTTP-over-socket gateway
 * (answered by the gateway set on the server).
 * State is kept in memory only; see SocketStandIn.
 */
package standin.socket;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.protocol.packet.GenericItem;
import com.fenvevan.client.protocol.packet.MXitGetGenericResponse;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Generic {
    static final int TIMELINE = 200031;
    static final int ADDRESS_BOOK = 200032;
    static final int RECOMMEND = 200034;
    static final int HTTP_GATEWAY = 200035;
    static final int GROUP_CHAT = 300022;

    private final SocketStandIn server;
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private final List<JSONObject> timeline = new ArrayList<JSONObject>();
    /** When each user last fetched the timeline, for the unread count. */
    private final Map<String, Long> timelineRead = new HashMap<String, Long>();
    private int nextId = 1;

    Generic(SocketStandIn server) {
        this.server = server;
    }

    private static final class Group {
        final String id;
        final String owner;
        String name;
        String topic;
        String avatarId = "";
        long updated = System.currentTimeMillis();
        long lastActivity = updated;
        final Set<String> members = new LinkedHashSet<String>();
        /** Feed entries: FeedId, PacketType, FeedPayload. */
        final List<JSONObject> feed = new ArrayList<JSONObject>();

        Group(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    void handle(User me, GenericItem item) throws Exception {
        JSONObject in = new JSONObject(new String(item.getData(), StandardCharsets.UTF_8));
        int type = item.getDataPacketType();
        switch (item.getSubSystem()) {
            case GROUP_CHAT:
                groupChat(me, type, in);
                break;
            case TIMELINE:
                timeline(me, type, in);
                break;
            case ADDRESS_BOOK:
                addressBook(me, in);
                break;
            case RECOMMEND:
                recommend(me, type, in);
                break;
            case HTTP_GATEWAY:
                gateway(me, in);
                break;
            default:
                SocketStandIn.log("generic subsystem " + item.getSubSystem() + " is not served");
                break;
        }
    }

    /** Sends a generic packet (command 63) to a user, or keeps it for the next login. */
    void send(User to, int subSystem, int packetType, JSONObject json) {
        MXitGetGenericResponse r = new MXitGetGenericResponse(SocketStandIn.V, 0);
        GenericItem item = r.getItem();
        item.setContactAddress("");
        item.setSubSystem(subSystem);
        item.setDataPacketType((short) packetType);
        item.setData(json.toString().getBytes(StandardCharsets.UTF_8));
        server.push(to, r);
    }

    // ==== group chat (300022) ====

    private void groupChat(User me, int type, JSONObject in) throws Exception {
        Group g = groups.get(in.optString("GroupId", ""));
        int result = 0;
        JSONObject out = new JSONObject();
        if (type != 1 && type != 10 && type != 28 && (g == null || !g.members.contains(me.address))) {
            // Every other request names a group the user must belong to.
            result = 3;
        } else {
            switch (type) {
                case 1:
                    g = new Group("g" + (nextId++) + "@groups", me.address);
                    g.name = in.optString("Name", "");
                    g.topic = in.optString("Topic", "");
                    g.members.add(me.address);
                    groups.put(g.id, g);
                    inRoster(g, me, true);
                    break;
                case 3:
                    out.put("GroupInfo", info(g));
                    break;
                case 5: {
                    JSONArray add = in.optJSONArray("GroupMembers");
                    JSONArray results = new JSONArray();
                    for (int i = 0; add != null && i < add.length(); i++) {
                        User u = server.byId(add.getString(i));
                        JSONObject r = new JSONObject();
                        r.put("UserId", add.getString(i));
                        r.put("Result", u == null ? 1 : g.members.contains(u.address) ? 5 : 0);
                        results.put(r);
                        if (u != null && g.members.add(u.address)) {
                            inRoster(g, u, true);
                            JSONObject event = event(g, me, 7);
                            event.put("UserAddedId", u.address);
                            publish(g, event, null);
                        }
                    }
                    out.put("AddUserResults", results);
                    break;
                }
                case 8: {
                    JSONObject props = in.optJSONObject("PropertiesToUpdate");
                    JSONObject changed = new JSONObject();
                    if (props != null && props.has("Name")) {
                        changed.put("Name", g.name = props.optString("Name", ""));
                        // The group's entries in its members' rosters (see inRoster) take the new name.
                        for (String m : g.members) {
                            server.users.get(m).roster.get(g.id).nickname = g.name;
                        }
                    }
                    if (props != null && props.has("Topic")) {
                        changed.put("Topic", g.topic = props.optString("Topic", ""));
                    }
                    if (props != null && !props.optString("TemporaryAvatarFileId", "").isEmpty()) {
                        changed.put("NewAvatarId", g.avatarId = props.optString("TemporaryAvatarFileId", ""));
                    }
                    g.updated = System.currentTimeMillis();
                    out.put("GroupInfo", info(g));
                    JSONObject event = event(g, me, 25);
                    event.put("PropertiesUpdated", changed);
                    // The one who renamed gets it too: the app takes the new name from this event.
                    publish(g, event, null);
                    break;
                }
                case 10: {
                    JSONArray list = new JSONArray();
                    for (Group each : groups.values()) {
                        if (each.members.contains(me.address)) {
                            list.put(info(each));
                        }
                    }
                    out.put("Groups", list);
                    break;
                }
                case 12: {
                    JSONArray list = new JSONArray();
                    for (String m : g.members) {
                        JSONObject member = new JSONObject();
                        member.put("UserId", m);
                        member.put("IsOwner", m.equals(g.owner));
                        list.put(member);
                    }
                    out.put("GroupMembers", list);
                    break;
                }
                case 14: {
                    JSONObject event = event(g, me, 16);
                    event.put("Reason", 0);
                    event.put("UserRemovedId", me.address);
                    publish(g, event, me);
                    g.members.remove(me.address);
                    inRoster(g, me, false);
                    break;
                }
                case 17:
                case 22: {
                    JSONObject event = event(g, me, type == 17 ? 19 : 24);
                    if (type == 17) {
                        event.put("Text", in.optString("Text", ""));
                        event.putOpt("MetaData", opt(in, "MetaData"));
                    } else {
                        for (String key : new String[] { "FileId", "FileName", "FileSize", "MediaFlags", "MimeType" }) {
                            event.putOpt(key, opt(in, key));
                        }
                    }
                    out.put("EventId", event.getString("EventId"));
                    out.put("TimeStamp", event.getString("TimeStamp"));
                    publish(g, event, me);
                    break;
                }
                case 20: {
                    JSONArray remove = in.optJSONArray("UsersToRemove");
                    JSONArray results = new JSONArray();
                    boolean owner = me.address.equals(g.owner);
                    for (int i = 0; remove != null && i < remove.length(); i++) {
                        String id = remove.getString(i);
                        User u = server.byId(id);
                        boolean member = u != null && g.members.contains(u.address);
                        JSONObject r = new JSONObject();
                        r.put("UserId", id);
                        r.put("Result", !owner ? 3 : member ? 0 : 1);
                        results.put(r);
                        if (owner && member) {
                            JSONObject event = event(g, me, 16);
                            event.put("Reason", 1);
                            event.put("UserRemovedId", u.address);
                            publish(g, event, null);
                            g.members.remove(u.address);
                            inRoster(g, u, false);
                        }
                    }
                    out.put("RemoveUserResults", results);
                    break;
                }
                case 26:
                    history(g, in, out);
                    break;
                case 28:
                    break;
                default:
                    result = 2;
                    break;
            }
        }
        out.putOpt("MessageId", opt(in, "MessageId"));
        out.put("UserId", me.address);
        if (g != null) {
            out.put("GroupId", g.id);
        }
        if (!out.has("TimeStamp")) {
            out.put("TimeStamp", iso(System.currentTimeMillis()));
        }
        JSONObject response = new JSONObject();
        response.put("Result", result);
        response.put("ErrorMessage", result == 0 ? "" : "Request failed");
        out.put("Response", response);
        out.put("PacketType", type + 1);
        send(me, GROUP_CHAT, type + 1, out);
    }

    /** A group is a contact (type 27) in each member's roster. */
    private void inRoster(Group g, User u, boolean member) {
        if (member) {
            u.roster.put(g.id, new User.Contact("", g.name, 'B', 27));
        } else {
            u.roster.remove(g.id);
        }
        server.rosterChanged(u);
    }

    private JSONObject info(Group g) throws Exception {
        JSONObject info = new JSONObject();
        info.put("GroupId", g.id);
        info.put("AvatarId", g.avatarId);
        info.put("Name", g.name);
        info.put("Topic", g.topic);
        info.put("Updated", iso(g.updated));
        info.put("LastActivity", iso(g.lastActivity));
        return info;
    }

    private JSONObject event(Group g, User from, int packetType) throws Exception {
        long now = System.currentTimeMillis();
        g.lastActivity = now;
        JSONObject event = new JSONObject();
        event.put("PacketType", packetType);
        event.put("EventId", String.valueOf(nextId++));
        event.put("GroupId", g.id);
        event.put("UserId", from.address);
        event.put("TimeStamp", iso(now));
        return event;
    }

    /** Adds the event to the group's feed and sends it to the members online, except one. */
    private void publish(Group g, JSONObject event, User except) throws Exception {
        JSONObject entry = new JSONObject();
        entry.put("FeedId", g.feed.size() + 1);
        entry.put("PacketType", event.getInt("PacketType"));
        entry.put("FeedPayload", event);
        entry.put("Time", System.currentTimeMillis());
        g.feed.add(entry);
        for (String m : g.members) {
            User u = server.users.get(m);
            if (u != null && u != except && u.session != null) {
                send(u, GROUP_CHAT, event.getInt("PacketType"), event);
            }
        }
    }

    /** Feed entries after the cut-off date, newest first (direction 0) or oldest first. */
    private void history(Group g, JSONObject in, JSONObject out) throws Exception {
        int count = in.optInt("Count", 50);
        int direction = in.optInt("Direction", 0);
        String cutOff = in.optString("CutoffDate", "");
        long after = cutOff.isEmpty() ? 0 : com.fenvevan.client.utils.DateUtil.parseDateTimeToMillis(cutOff);
        long lastId = in.optLong("LastId", 0);
        List<JSONObject> picked = new ArrayList<JSONObject>();
        for (JSONObject entry : g.feed) {
            if (entry.getLong("Time") > after && (lastId == 0 || (direction == 0 ? entry.getInt("FeedId") < lastId : entry.getInt("FeedId") > lastId))) {
                picked.add(entry);
            }
        }
        JSONArray feed = new JSONArray();
        for (int i = 0; i < picked.size() && i < count; i++) {
            feed.put(picked.get(direction == 0 ? picked.size() - 1 - i : i));
        }
        out.put("RequestedCount", count);
        out.put("RequestedDirection", direction);
        out.put("FeedEntries", feed);
    }

    // ==== timeline (200031) ====

    private void timeline(User me, int type, JSONObject in) throws Exception {
        JSONObject out = new JSONObject();
        out.put("ClientEventId", in.optInt("ClientEventId", 0));
        out.put("ErrorCode", 0);
        switch (type) {
            case 1: {
                String userId = in.optString("UserId", me.address);
                boolean own = in.optInt("Type", 0) == 1;
                String anchor = in.optString("EventId", "");
                int count = in.optInt("Count", 100);
                List<JSONObject> picked = new ArrayList<JSONObject>();
                for (JSONObject event : timeline) {
                    if (event.getString("EventId").equals(anchor)) {
                        picked.clear();
                    } else if (visible(event.getString("UserId"), userId, own)) {
                        picked.add(event);
                    }
                }
                JSONArray events = new JSONArray();
                for (int i = Math.max(0, picked.size() - count); i < picked.size(); i++) {
                    events.put(picked.get(i));
                }
                out.put("Events", events);
                timelineRead.put(me.address, System.currentTimeMillis());
                break;
            }
            case 3:
            case 7: {
                JSONObject event = new JSONObject();
                String id = "t" + (nextId++);
                event.put("EventId", id);
                event.put("DisplayType", type == 3 ? 1 : 3);
                event.put("EventType", type == 3 ? 3 : 4);
                event.put("EpochTime", System.currentTimeMillis());
                event.put("UserId", me.address);
                event.put("ClientEventId", in.optString("ClientEventId", ""));
                JSONObject payload = new JSONObject();
                payload.put("StatusMessage", in.optString("StatusMessage", ""));
                if (type == 7) {
                    for (String key : new String[] { "FileId", "FileName", "FileSize", "MimeType", "Creator" }) {
                        payload.putOpt(key, opt(in, key));
                    }
                }
                event.put("Payload", payload);
                timeline.add(event);
                out.put("ActivityId", id);
                // Friends online see the post at once.
                JSONObject update = new JSONObject();
                update.put("ClientEventId", 0);
                update.put("ErrorCode", 0);
                update.put("Events", new JSONArray().put(event));
                for (Map.Entry<String, User.Contact> c : me.roster.entrySet()) {
                    User friend = server.users.get(c.getKey());
                    if (friend != null && friend.session != null && c.getValue().subType == 'B') {
                        send(friend, TIMELINE, 2, update);
                    }
                }
                break;
            }
            case 5: {
                Long read = timelineRead.get(me.address);
                int unread = 0;
                for (JSONObject event : timeline) {
                    if (!event.getString("UserId").equals(me.address) && visible(event.getString("UserId"), me.address, false)
                            && (read == null || event.getLong("EpochTime") > read)) {
                        unread++;
                    }
                }
                out.put("Count", unread);
                break;
            }
            default:
                out.put("ErrorCode", -99);
                break;
        }
        out.put("PacketType", type + 1);
        send(me, TIMELINE, type + 1, out);
    }

    /** A post by author shows on the timeline of user (own) or on the news feed of user and friends. */
    private boolean visible(String author, String user, boolean own) {
        if (author.equals(user)) {
            return true;
        }
        User u = server.byId(user);
        User.Contact c = u == null ? null : u.roster.get(author);
        return !own && c != null && c.subType == 'B';
    }

    // ==== address book (200032) and matches (200034) ====

    private void addressBook(User me, JSONObject in) throws Exception {
        if (in.optBoolean("MustReplaceAddressBook", false)) {
            me.addressBook.clear();
        }
        JSONArray contacts = in.optJSONArray("Contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            JSONArray entries = contact.optJSONArray("ContactEntries");
            for (int j = 0; entries != null && j < entries.length(); j++) {
                String value = entries.getJSONObject(j).optString("Value", "");
                if (!value.isEmpty()) {
                    me.addressBook.put(value, contact.optString("DeviceContactId", ""));
                }
            }
        }
        JSONObject out = new JSONObject();
        out.put("PacketId", in.optLong("PacketId", 0));
        out.put("ResponseCode", 0);
        send(me, ADDRESS_BOOK, 2, out);
    }

    private void recommend(User me, int type, JSONObject in) throws Exception {
        JSONObject out = new JSONObject();
        out.put("PacketId", in.optLong("PacketId", 0));
        out.put("ResponseCode", 0);
        if (type == 1) {
            JSONArray matches = new JSONArray();
            for (User u : server.users.values()) {
                String contactId = u == me ? null : match(me.addressBook, u);
                if (contactId != null) {
                    String[] names = u.name().split(" ", 2);
                    JSONObject m = new JSONObject();
                    m.put("UserId", u.address);
                    m.put("FirstName", names[0]);
                    m.put("LastName", names.length > 1 ? names[1] : "");
                    m.put("DeviceContactId", contactId);
                    m.put("IsAutoFriended", false);
                    matches.put(m);
                }
            }
            out.put("Matches", matches);
        } else if (type != 3) {
            out.put("ResponseCode", 1);
            out.put("Matches", new JSONArray());
        }
        send(me, RECOMMEND, type + 1, out);
    }

    /** The device contact id under which the address book holds this user's number or e-mail. */
    private static String match(Map<String, String> book, User u) {
        String[] ids = { u.loginId, u.profile.get("mobilenumber"), u.profile.get("email") };
        for (Map.Entry<String, String> e : book.entrySet()) {
            for (String id : ids) {
                if (id != null && !id.isEmpty() && sameNumber(e.getKey(), id)) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    private static boolean sameNumber(String a, String b) {
        if (a.contains("@") || b.contains("@")) {
            return a.equalsIgnoreCase(b);
        }
        String x = a.replaceAll("[^0-9]", "");
        String y = b.replaceAll("[^0-9]", "");
        // Numbers match on their last nine digits, so "+27 82 123 4567" and "0821234567" agree.
        return x.length() >= 9 && y.length() >= 9 && x.substring(x.length() - 9).equals(y.substring(y.length() - 9));
    }

    // ==== HTTP-over-socket gateway (200035) ====

    /** Hands the request to the gateway set on the server (the HTTP stand-ins); without one the answer is 502. */
    private void gateway(User me, JSONObject in) throws Exception {
        JSONObject out = null;
        if (server.gateway != null) {
            String remote = me.session.getRemoteAddress();
            String ip = remote.replaceAll("^.*/", "").replaceAll(":\\d+$", "");
            try {
                out = server.gateway.answer(in, ip);
            } catch (Exception e) {
                SocketStandIn.log("gateway: " + e);
            }
        }
        if (out == null) {
            out = new JSONObject().put("messageId", in.optString("messageId", "")).put("status", 502)
                    .put("headers", new JSONObject()).put("body", "");
        }
        send(me, HTTP_GATEWAY, 2, out);
    }

    private static Object opt(JSONObject json, String name) throws Exception {
        return json.has(name) ? json.get(name) : null;
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
