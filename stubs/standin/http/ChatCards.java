/*
 * Stand-in for the chat-card host (config "dotbotUrl"; comms/http/ChatCardService and
 * client.http.packet.chatcards): "{dotbotUrl}1.1/?uid=..&cmd=<command[ parameter]>" answers the card
 * list, a search preview or a card, with a few cards of its own making; card images are served under
 * files/. An unknown command gets a card of type "error", which the app shows.
 */
package standin.http;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatCards extends Service {

    /** Command to name, description, hint, expects parameters, searchable, thumbnail colour. */
    private static final Object[][] CARDS = {
            {".dice", "Dice", "Rolls a die", "", false, false, 0x7B3FA0},
            {".say", "Say", "Puts your words on a card", "What should it say?", true, false, 0x1E6FD9},
            {".colour", "Colour", "Shows a colour", "A colour, e.g. red", true, true, 0xE8590C},
            {".time", "Time", "Tells the time", "", false, false, 0x2E9E44},
    };
    private static final Map<String, Integer> COLOURS = new LinkedHashMap<String, Integer>();

    static {
        COLOURS.put("red", 0xD81B3C);
        COLOURS.put("orange", 0xE8590C);
        COLOURS.put("yellow", 0xF2C200);
        COLOURS.put("green", 0x2E9E44);
        COLOURS.put("blue", 0x1E6FD9);
        COLOURS.put("purple", 0x7B3FA0);
        COLOURS.put("black", 0x000000);
        COLOURS.put("white", 0xFFFFFF);
    }

    private final String filesUrl;
    private final SecureRandom random = new SecureRandom();

    ChatCards(String baseUrl) {
        super("/dotbot/");
        filesUrl = baseUrl + "dotbot/files/";
    }

    @Override
    Reply serve(Request r) throws Exception {
        if (r.method.equals("GET") && r.path.startsWith("files/") && r.path.endsWith(".png")) {
            String name = r.segment(1).replace(".png", "");
            Integer rgb = COLOURS.get(name);
            for (Object[] card : CARDS) {
                rgb = card[0].equals("." + name) ? (Integer) card[6] : rgb;
            }
            return rgb == null ? Reply.notFound(r.path) : new Reply(200, "image/png", Emoticons.png(96, 96, rgb, false));
        }
        if (!r.is("GET", "1.1/")) {
            return Reply.notFound(r.path);
        }
        String line = r.query.containsKey("cmd") ? r.query.get("cmd").trim() : "";
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String parameter = space < 0 ? "" : line.substring(space + 1).trim();
        JSONObject card = new JSONObject();
        if (command.equals("list")) {
            JSONArray list = new JSONArray();
            for (Object[] c : CARDS) {
                list.put(new JSONObject().put("cmd", c[0]).put("name", c[1]).put("description", c[2]).put("hint", c[3])
                        .put("expectparams", c[4]).put("search", c[5]).put("thumbnail", filesUrl + ((String) c[0]).substring(1) + ".png"));
            }
            card.put("type", "list").put("text", "Chat cards").put("list", list);
        } else if (command.equals(".dice")) {
            card.put("type", "text").put("caption", "Dice").put("text", "Rolled a " + (1 + random.nextInt(6)));
        } else if (command.equals(".time")) {
            card.put("type", "text").put("caption", "Time")
                    .put("text", "It is " + LocalTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("HH:mm")) + " UTC");
        } else if (command.equals(".say") && parameter.length() > 0) {
            card.put("type", "text").put("caption", "Say").put("text", parameter);
        } else if (command.equals(".colour") && COLOURS.containsKey(parameter.toLowerCase())) {
            String colour = parameter.toLowerCase();
            card.put("type", "image").put("caption", colour).put("text", colour).put("url", filesUrl + colour + ".png");
        } else if (command.equals(".colour")) {
            JSONArray list = new JSONArray();
            for (String colour : COLOURS.keySet()) {
                if (colour.startsWith(parameter.toLowerCase())) {
                    list.put(new JSONObject().put("cmd", ".colour " + colour).put("name", colour)
                            .put("url", filesUrl + colour + ".png").put("thumbnail", filesUrl + colour + ".png"));
                }
            }
            if (list.length() == 0) {
                card.put("type", "error").put("text", "No colour is called \"" + parameter + "\"");
            } else {
                card.put("type", "list.image").put("text", "Colours").put("list", list);
            }
        } else if (command.equals(".say")) {
            card.put("type", "error").put("text", "Say what?");
        } else {
            card.put("type", "error").put("text", "There is no card " + (command.length() == 0 ? "without a command" : command));
        }
        return Reply.json(200, card);
    }
}
