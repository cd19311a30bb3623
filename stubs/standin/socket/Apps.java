/*
 * Stand-in (stubs/): the apps that the messaging server hosts, which can't be had here. It hosts one
 * small app, "notes": a user adds it by its id (it enters the roster as an app, contact type 8,
 * subscribed at once), and each message the user sends it (type 1 text, type 7 table and menu replies)
 * is answered with a message (command 9) whose markup is computed from what was sent: a heading, a
 * line of command links, and a table of the user's notes, which the user taps to delete.
 * Notes are kept in memory only; see SocketStandIn.
 */
package standin.socket;

import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.MXitGetMsgResponse;
import com.fenvevan.client.protocol.packet.MXitSendMsgRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgResponse;
import com.fenvevan.client.protocol.packet.MXitSubscribeRequest;
import com.fenvevan.client.protocol.packet.MXitSubscribeResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class Apps {
    /** The app's id, which is also its address. */
    static final String NOTES = "notes";

    private final SocketStandIn server;
    /** Each user's notes, oldest first, by user address. */
    private final Map<String, List<String>> notes = new HashMap<String, List<String>>();
    /** The users who asked for their notes newest first. */
    private final Set<String> newestFirst = new HashSet<String>();
    private int nextId = 1;

    Apps(SocketStandIn server) {
        this.server = server;
    }

    boolean hosts(String id) {
        return NOTES.equals(id);
    }

    /** The user adds the app: the server makes it an app contact, subscribed without an invite. */
    void add(IoSession session, User me, MXitSubscribeRequest req) {
        server.write(session, new MXitSubscribeResponse(SocketStandIn.V, req.getSequence(), NOTES));
        me.roster.put(NOTES, new User.Contact(req.getMsGroup(), "Notes", 'B', 8));
        server.rosterChanged(me);
    }

    /** A message to the app: taken, then answered. */
    void message(IoSession session, User me, MXitSendMsgRequest req) {
        server.write(session, new MXitSendMsgResponse(SocketStandIn.V, req.getSequence()));
        String answer = answer(me, req.getMsType(), req.getMsMsg() == null ? "" : req.getMsMsg());
        server.push(me, new MXitGetMsgResponse(SocketStandIn.V, 0, NOTES, System.currentTimeMillis() / 1000, 1,
                NOTES + "-" + (nextId++), 512, answer, ""));
    }

    /**
     * What the app answers: text keeps a note, "newest", "oldest" and "clear" (typed, tapped as a link or
     * picked from the app's menu) list or clear them, a table reply deletes the notes of the tapped rows,
     * and a blank message (the chat's refresh) lists them.
     */
    private String answer(User me, int type, String text) {
        List<String> mine = notes.get(me.address);
        if (mine == null) {
            notes.put(me.address, mine = new ArrayList<String>());
        }
        Map<String, String> reply = type == 7 ? fields(text) : new HashMap<String, String>();
        // A menu reply names its command; other replies (type 7) keep no note.
        String command = type != 7 ? text.trim().toLowerCase()
                : "csc".equals(reply.get("type")) && reply.containsKey("res") ? reply.get("res") : "";
        String said;
        if ("tbl".equals(reply.get("type"))) {
            // res=sel,<col>.<row>,..;place,..: rows count in the order the last answer listed the notes.
            TreeSet<Integer> picked = new TreeSet<Integer>(Collections.reverseOrder());
            for (String cell : reply.containsKey("res") ? reply.get("res").split(";")[0].split(",") : new String[0]) {
                int dot = cell.indexOf('.');
                int row = dot < 0 ? -1 : Integer.parseInt(cell.substring(dot + 1));
                if (row >= 0 && row < mine.size()) {
                    picked.add(newestFirst.contains(me.address) ? mine.size() - 1 - row : row);
                }
            }
            for (int index : picked) {
                mine.remove(index);
            }
            said = picked.isEmpty() ? "No note was picked." : "Deleted " + picked.size() + " note(s).";
        } else if (command.isEmpty()) {
            said = mine.isEmpty() ? "Send me a text and I keep it as a note." : "Your notes.";
        } else if (command.equals("newest") || command.equals("oldest")) {
            if (command.equals("newest")) {
                newestFirst.add(me.address);
            } else {
                newestFirst.remove(me.address);
            }
            said = "Your notes, " + command + " first.";
        } else if (command.equals("clear")) {
            mine.clear();
            said = "All notes cleared.";
        } else {
            mine.add(text);
            said = "Kept as note " + mine.size() + ".";
        }

        StringBuilder m = new StringBuilder("*Notes*\n").append(escape(said)).append('\n');
        m.append("::op=cmd|type=reply|selmsg=Newest first|replymsg=newest: ");
        m.append("::op=cmd|type=reply|selmsg=Oldest first|replymsg=oldest: $Clear$\n");
        m.append("::op=csc|menu=1,Clear all,clear,:");
        if (!mine.isEmpty()) {
            // A row per note, its number and its text; tapping a cell submits its row at once.
            m.append("::op=tbl|nm=notes|mode=1|col=2|row=").append(mine.size()).append("|al=sel,,1,1|d=");
            for (int row = 0; row < mine.size(); row++) {
                int index = newestFirst.contains(me.address) ? mine.size() - 1 - row : row;
                m.append(row == 0 ? "" : "~").append("a=0;t=").append(index + 1);
                // A '~' would end the cell: it has no escape.
                m.append("~a=0;t=").append(inCommand(escape(mine.get(index)).replace('~', '-')));
            }
            m.append(':');
        }
        return m.toString();
    }

    /** The fields of a reply the app's markup asked for: "type=tbl|nm=..|res=..|err=0". */
    private static Map<String, String> fields(String reply) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String field : reply.split("\\|")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                fields.put(field.substring(0, eq), field.substring(eq + 1));
            }
        }
        return fields;
    }

    /** Text shown as it was sent: the markup's own marks are escaped with a backslash. */
    private static String escape(String text) {
        return text.replaceAll("([\\\\*_/#.$:])", "\\\\$1");
    }

    /** A value inside a command: '%', '|' and ':' are written as %XX. */
    private static String inCommand(String text) {
        return text.replace("%", "%25").replace("|", "%7c").replace(":", "%3a");
    }
}
