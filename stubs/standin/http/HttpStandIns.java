/*
 * Stand-in: the HTTP services the app calls, on one JDK HTTP server on 127.0.0.1.
 *   /                       activation (R.array.activation_values[0])
 *   /verification/address/  verification (config "verifyurl")
 *   /voip/                  VoIP accounts (also reached through the 200035 gateway, see gateway())
 *   /dotbot/                chat cards (config "dotbotUrl") and their images
 *   /res                    custom emoticons (config "resurl")
 *   /reportabuse/           abuse reports (config "reportabuseUrl", reached through the 200035 gateway)
 */
package standin.http;

import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpStandIns {

    private final HttpServer server;
    private final String baseUrl;
    public final Activation activation;
    private final Service[] services;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private HttpStandIns(HttpServer server, String socketAddress) {
        this.server = server;
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activation = new Activation(baseUrl, socketAddress);
        // Longest root first: gateway() takes the first that matches.
        services = new Service[] {new Verification(), new VoipAccounts(), new ChatCards(baseUrl), new Emoticons(), new ReportAbuse(), activation};
        for (Service service : services) {
            server.createContext(service.root, service);
        }
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts the services on 127.0.0.1:port (0 picks a free port). socketAddress ("host:port") is the
     * messaging server the register-client reply names.
     */
    public static HttpStandIns start(int port, String socketAddress) throws IOException {
        return new HttpStandIns(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), socketAddress);
    }

    /** The address the app's activation_values entry names, ending in "/". */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /**
     * Answers one HTTP-over-socket gateway request (200035, HttpGatewayRequest's JSON) with the reply
     * that HttpGatewayResponse decodes, for the messaging stand-in. The VoIP host's URLs
     * (VoipAccountManager.BASE_URL + "Account...") go to the VoIP accounts whatever their host; any
     * other URL is served by path, as if it named this server.
     */
    public JSONObject gateway(JSONObject request, String clientIp) throws Exception {
        URI uri = new URI(request.getString("url"));
        String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
        Map<String, String> headers = new HashMap<String, String>();
        JSONObject given = request.optJSONObject("headers");
        for (Enumeration<?> names = given == null ? null : given.keys(); names != null && names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            headers.put(name.toLowerCase(), given.getJSONArray(name).getString(0));
        }
        String body = request.optString("body");
        String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
        byte[] bytes = type.startsWith("text/") ? body.getBytes("UTF-8") : Base64.getMimeDecoder().decode(body);
        Service service = services[services.length - 1];
        if (path.startsWith("/Account")) {
            service = services[1];
            path = service.root + path.substring(1);
        } else {
            for (int i = services.length - 1; i >= 0; i--) {
                service = path.startsWith(services[i].root) ? services[i] : service;
            }
        }
        Service.Reply reply = service.answer(new Service.Request(request.getString("method"), path.substring(service.root.length()),
                uri.getRawQuery(), headers, bytes, clientIp));
        JSONObject replyHeaders = new JSONObject();
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            replyHeaders.put(h.getKey(), new JSONArray().put(h.getValue()));
        }
        return new JSONObject().put("PacketType", 2).put("messageId", request.getString("messageId"))
                .put("status", reply.status).put("headers", replyHeaders)
                .put("body", Base64.getEncoder().encodeToString(reply.body));
    }
}
