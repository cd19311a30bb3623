/*
 * Stand-in (stubs/): one account of the local messaging server stand-in, kept in memory only.
 * The real messaging server can't be had; see SocketStandIn.
 */
package standin.socket;

import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.MXitResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class User {
    /** The id the client logs in with (the packet's id= field). */
    String loginId;
    /** The address the other users see, chat with and keep in their rosters. */
    final String address;
    String password;
    /** The distribution code the user last logged in with: its client key decrypts the passwords sent. */
    String distributionCode;
    int presence;
    int mood;
    String status = "";
    String avatarId = "";
    long rosterModified;
    long profileModified;
    long lastSeen;
    IoSession session;

    /** Contacts by address, as this user sees them. */
    final Map<String, Contact> roster = new LinkedHashMap<String, Contact>();
    /** Invites waiting for this user's answer: inviter address to invite message. */
    final Map<String, String> invites = new LinkedHashMap<String, String>();
    final Set<String> blocked = new HashSet<String>();
    final Map<String, String> profile = new HashMap<String, String>();
    final Map<String, String> tokens = new LinkedHashMap<String, String>();
    final Set<String> muted = new HashSet<String>();
    /** Pushes (messages, receipts, offers, events) kept while offline, sent at the next login. */
    final List<MXitResponse> pending = new ArrayList<MXitResponse>();
    /** Uploaded address-book phone numbers and e-mails: value to device contact id. */
    final Map<String, String> addressBook = new HashMap<String, String>();

    User(String loginId, String address, String password, String name) {
        this.loginId = loginId;
        this.address = address;
        this.password = password;
        profile.put("fullname", name);
        rosterModified = profileModified = System.currentTimeMillis();
    }

    String name() {
        String name = profile.get("fullname");
        return name == null || name.isEmpty() ? loginId : name;
    }

    static final class Contact {
        String group;
        String nickname;
        char subType;
        int type;

        Contact(String group, String nickname, char subType, int type) {
            this.group = group == null ? "" : group;
            this.nickname = nickname;
            this.subType = subType;
            this.type = type;
        }
    }
}
