/*
 * Stand-in for the VoIP account REST host (client.http.packet.voip, VoipAccountManager): create,
 * search and get an account, register an endpoint, allocate a number (DID). The app reaches it through
 * the socket gateway (200035, HttpStandIns.gateway); it is served over HTTP under /voip/ too.
 * The account's version is sent as ETag and checked against If-Match (412). Registering an endpoint and
 * allocating a number leave it: the app sends the version of its create or get reply on to both, and
 * stores it for the next registration.
 */
package standin.http;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VoipAccounts extends Service {

    private static final long ENDPOINT_TTL_SECONDS = 3600;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private int numbers;

    private static final class Account {
        String id;
        String name;
        String countryCode;
        JSONObject voicemailBox;
        int version = 1;
        final List<JSONObject> endpoints = new ArrayList<JSONObject>();
        final Map<String, String> dids = new LinkedHashMap<String, String>(); // endpoint name to number
    }

    VoipAccounts() {
        super("/voip/");
    }

    @Override
    synchronized Reply serve(Request r) throws Exception {
        if (r.is("GET", "Account")) {
            String name = r.query.get("accountName");
            for (Account a : accounts.values()) {
                if (a.name.equals(name)) {
                    return Reply.json(200, new JSONObject().put("accounts",
                            new JSONArray().put(new JSONObject().put("accountId", a.id))));
                }
            }
            return status(404, "No account named " + name);
        }
        if (r.is("POST", "Account")) {
            JSONObject in = r.json();
            String name = in.optString("accountName");
            if (name.length() == 0) {
                return status(400, "accountName is required");
            }
            for (Account a : accounts.values()) {
                if (a.name.equals(name)) {
                    return status(409, "Account " + name + " exists");
                }
            }
            Account a = new Account();
            a.id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            a.name = name;
            a.countryCode = in.optString("countryCode");
            a.voicemailBox = in.optJSONObject("voicemailBox");
            accounts.put(a.id, a);
            log("created account " + a.id + " for " + name);
            return account(a);
        }
        String[] parts = r.path.split("/");
        Account a = parts.length > 1 && parts[0].equals("Account") ? accounts.get(Service.decode(parts[1])) : null;
        if (a == null) {
            return status(404, "No account " + r.path);
        }
        if (parts.length == 2 && r.method.equals("GET")) {
            return account(a);
        }
        String ifMatch = r.headers.get("if-match");
        if (ifMatch != null && !ifMatch.equals(String.valueOf(a.version))) {
            return status(412, "Account " + a.id + " is at version " + a.version);
        }
        JSONObject in = r.json();
        if (parts.length == 3 && parts[2].equals("Endpoint") && r.method.equals("POST")) {
            String name = in.optString("name");
            if (name.length() == 0) {
                return status(400, "name is required");
            }
            JSONObject endpoint = new JSONObject();
            for (String key : new String[] {"name", "imsi", "imei", "device", "os"}) {
                endpoint.put(key, in.optString(key));
            }
            endpoint.put("location", new JSONObject().put("clientIp", r.clientIp).put("countryCode", in.optString("countryCode")));
            endpoint.put("sipPassword", Long.toHexString(random.nextLong()));
            endpoint.put("sipServer", "127.0.0.1:5060");
            endpoint.put("ttl", ENDPOINT_TTL_SECONDS);
            endpoint.put("expiryTimestamp", System.currentTimeMillis() + ENDPOINT_TTL_SECONDS * 1000);
            for (int i = a.endpoints.size() - 1; i >= 0; i--) {
                if (a.endpoints.get(i).getString("name").equals(name)) {
                    a.endpoints.remove(i);
                }
            }
            a.endpoints.add(0, endpoint);
            log("registered endpoint " + name + " on account " + a.id);
            return account(a);
        }
        if (parts.length == 3 && parts[2].equals("DID") && r.method.equals("POST")) {
            String endpoint = in.optString("endpoint");
            boolean known = false;
            for (JSONObject e : a.endpoints) {
                known |= e.getString("name").equals(endpoint);
            }
            if (!known) {
                return status(400, "No endpoint " + endpoint + " on account " + a.id);
            }
            if (!a.dids.containsKey(endpoint)) {
                a.dids.put(endpoint, String.format("2787%07d", ++numbers));
                log("allocated +" + a.dids.get(endpoint) + " to " + endpoint);
            }
            Reply reply = Reply.json(200, new JSONObject().put("dids", dids(a)));
            reply.headers.put("ETag", String.valueOf(a.version));
            return reply;
        }
        return status(400, "Unknown request " + r.method + " " + r.path);
    }

    private static JSONArray dids(Account a) throws Exception {
        JSONArray dids = new JSONArray();
        for (Map.Entry<String, String> d : a.dids.entrySet()) {
            dids.put(new JSONObject().put("did", d.getValue()).put("endpoint", d.getKey()));
        }
        return dids;
    }

    /** The account as the get-account reply gives it, the endpoint registered last first. */
    private static Reply account(Account a) throws Exception {
        JSONObject out = new JSONObject().put("accountId", a.id).put("accountName", a.name)
                .put("countryCode", a.countryCode).put("status", 200).put("dids", dids(a));
        if (a.voicemailBox != null) {
            out.put("voicemailBox", a.voicemailBox);
        }
        out.put("endpoints", new JSONArray(a.endpoints));
        Reply reply = Reply.json(200, out);
        reply.headers.put("ETag", String.valueOf(a.version));
        return reply;
    }

    /** Errors carry "status" and "message", which VoipResponse reads. */
    private static Reply status(int status, String message) throws Exception {
        return Reply.json(status, new JSONObject().put("status", status).put("message", message));
    }
}
