/*
 * Stand-in for the activation API (R.array.activation_values[0]): configuration, location,
 * countries, languages, check name, register client and device embedding, as the client's
 * client.http.packet.activation classes send and parse them. State is kept in memory.
 */
package standin.http;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class Activation extends Service {

    /** Code, dialing code, international prefix, name, national prefix, mobile country code. */
    static final String[][] COUNTRIES = {
            {"ZA", "27", "00", "South Africa", "0", "655"},
            {"NG", "234", "009", "Nigeria", "0", "621"},
            {"KE", "254", "000", "Kenya", "0", "639"},
            {"GB", "44", "00", "United Kingdom", "0", "234"},
            {"DE", "49", "00", "Germany", "0", "262"},
            {"IN", "91", "00", "India", "0", "404"},
            {"BR", "55", "00", "Brazil", "0", "724"},
            {"US", "1", "011", "United States", "1", "310"},
    };
    static final String[][] LANGUAGES = {
            {"English", "en"}, {"Afrikaans", "af"}, {"isiZulu", "zu"}, {"Deutsch", "de"}, {"Portugu\u00eas", "pt"},
            {"Fran\u00e7ais", "fr"},
    };
    private static final Pattern NAME_FORMAT = Pattern.compile("[a-z0-9][a-z0-9._-]{2,19}");
    private static final String[] RESERVED_NAMES = {"admin", "support", "system", "info"};

    private final String baseUrl;
    private final String socketAddress;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> clientKeys = new ConcurrentHashMap<String, String>();
    private final Map<String, Integer> embeddingIds = new ConcurrentHashMap<String, Integer>();
    private final Set<String> takenNames = ConcurrentHashMap.newKeySet();
    private int registrations;

    Activation(String baseUrl, String socketAddress) {
        super("/");
        this.baseUrl = baseUrl;
        this.socketAddress = socketAddress;
    }

    /** The client key handed out with a distribution code, for the messaging stand-in. */
    public String clientKey(String distributionCode) {
        return clientKeys.get(distributionCode);
    }

    /** Marks a user name as in use, e.g. once the messaging stand-in has registered it. */
    public void takeName(String name) {
        takenNames.add(name.toLowerCase());
    }

    static String[] country(String code) {
        for (String[] c : COUNTRIES) {
            if (c[0].equalsIgnoreCase(code)) {
                return c;
            }
        }
        return null;
    }

    /** The settings the app reads from the configuration reply, all pointing at these stand-ins. */
    Map<String, String> configuration() {
        Map<String, String> config = new LinkedHashMap<String, String>();
        config.put("resurl", baseUrl + "res");
        config.put("verifyurl", baseUrl + "verification/address/");
        config.put("verifyenabled", "true");
        config.put("verifystrict", "false");
        config.put("verifytimeout", "300");
        config.put("minage", "13");
        config.put("dotbotUrl", baseUrl + "dotbot/");
        config.put("voipUrl", baseUrl + "voip/");
        config.put("reportabuseUrl", baseUrl + "reportabuse/");
        return config;
    }

    @Override
    Reply serve(Request r) throws Exception {
        if (r.is("GET", "config") || (r.method.equals("GET") && r.path.startsWith("config/"))) {
            String key = r.segment(1);
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, String> e : configuration().entrySet()) {
                if (key == null || key.equals(e.getKey())) {
                    entries.put(new JSONObject().put("Key", e.getKey()).put("Value", e.getValue()));
                }
            }
            if (entries.length() == 0) {
                return Reply.error(400, 7, "Unknown configuration key " + key);
            }
            return Reply.json(200, entries);
        }
        if (r.is("POST", "location/detect")) {
            return Reply.json(200, location(r.json()));
        }
        if (r.is("GET", "location/countries")) {
            JSONArray list = new JSONArray();
            for (String[] c : COUNTRIES) {
                list.put(new JSONObject().put("Code", c[0]).put("DialingCode", c[1]).put("InternationalPrefix", c[2])
                        .put("Name", c[3]).put("NationalPrefix", c[4]));
            }
            return Reply.json(200, list);
        }
        if (r.is("GET", "languages")) {
            JSONArray list = new JSONArray();
            for (String[] l : LANGUAGES) {
                list.put(new JSONObject().put("Name", l[0]).put("Code", l[1]));
            }
            return Reply.json(200, list);
        }
        if (r.method.equals("GET") && r.path.startsWith("checkname/")) {
            return Reply.json(200, checkName(r.segment(1)));
        }
        if (r.is("POST", "registerclient")) {
            return registerClient(r.json());
        }
        if (r.is("POST", "deviceembedding")) {
            JSONObject in = r.json();
            String deviceId = in.optString("DeviceId");
            if (deviceId.length() == 0) {
                return Reply.error(400, 8, "No device id");
            }
            int given = in.optInt("EmbeddingId");
            synchronized (embeddingIds) {
                Integer id = given != 0 ? Integer.valueOf(given) : embeddingIds.get(deviceId);
                if (id == null) {
                    id = embeddingIds.size() + 1001;
                }
                embeddingIds.put(deviceId, id);
                return Reply.json(200, new JSONObject().put("EmbeddingId", String.valueOf(id)));
            }
        }
        return Reply.notFound(r.path);
    }

    /** The country comes from the mobile country code; without a known one the reply is empty. */
    private JSONObject location(JSONObject in) throws Exception {
        JSONObject out = new JSONObject();
        String mcc = in.optString("Mcc");
        for (String[] c : COUNTRIES) {
            if (c[5].equals(mcc)) {
                out.put("CountryCode", c[0]).put("CountryName", c[3]).put("DialingCode", c[1])
                        .put("InternationalPrefix", c[2]).put("NationalPrefix", c[4]);
                String mnc = in.optString("Mnc");
                if (mnc.matches("\\d{1,3}")) {
                    out.put("NetworkOperatorId", Integer.parseInt(mcc + mnc));
                }
            }
        }
        return out;
    }

    private JSONObject checkName(String name) throws Exception {
        String lower = name.toLowerCase();
        int result = 0;
        if (!NAME_FORMAT.matcher(lower).matches()) {
            result = -1;
        } else if (Arrays.asList(RESERVED_NAMES).contains(lower)) {
            result = -2;
        } else if (takenNames.contains(lower)) {
            result = -3;
        }
        List<String> suggestions = new ArrayList<String>();
        if (result == -2 || result == -3) {
            for (int i = 1; suggestions.size() < 3; i++) {
                String candidate = lower + i;
                if (!takenNames.contains(candidate)) {
                    suggestions.add(candidate);
                }
            }
        }
        return new JSONObject().put("Result", result).put("Suggestions", new JSONArray(suggestions));
    }

    private Reply registerClient(JSONObject in) throws Exception {
        Map<String, Integer> required = new LinkedHashMap<String, Integer>();
        required.put("DeviceManufacturer", 1);
        required.put("DeviceModel", 2);
        required.put("ClientType", 3);
        required.put("ClientVersion", 4);
        for (Map.Entry<String, Integer> field : required.entrySet()) {
            if (in.optString(field.getKey()).length() == 0) {
                return Reply.error(400, field.getValue(), "No " + field.getKey());
            }
        }
        if (!in.optString("ClientType").matches("\\d+")) {
            return Reply.error(400, 3, "Unknown client type " + in.optString("ClientType"));
        }
        if (country(in.optString("CountryCode")) == null) {
            return Reply.error(400, 5, "Unknown country code " + in.optString("CountryCode"));
        }
        boolean language = false;
        for (String[] l : LANGUAGES) {
            language |= l[1].equals(in.optString("LanguageCode"));
        }
        if (!language) {
            return Reply.error(400, 6, "Unknown language code " + in.optString("LanguageCode"));
        }
        String distributionCode;
        synchronized (this) {
            distributionCode = in.optString("ClientType") + "-" + in.getString("CountryCode").toUpperCase() + "-" + (++registrations);
        }
        String clientKey = String.format("%016x", random.nextLong());
        clientKeys.put(distributionCode, clientKey);
        log("registered " + in.optString("DeviceManufacturer") + " " + in.optString("DeviceModel") + " as " + distributionCode);
        return Reply.json(200, new JSONObject().put("ClientKey", clientKey).put("DistributionCode", distributionCode)
                .put("SocketConnections", new JSONArray().put(socketAddress)).put("HttpConnections", new JSONArray()));
    }
}
