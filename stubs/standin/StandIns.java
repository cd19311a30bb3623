/*
 * Stand-ins: starts this machine's replacements for the app's servers on 127.0.0.1.
 *   java standin.StandIns [httpPort, default 8099] [socketPort, default 9119]
 * The HTTP services (standin.http) answer at http://127.0.0.1:httpPort/, the address of the app's
 * activation_values; their configuration and register-client replies point the app at the rest.
 */
package standin;

import standin.http.HttpStandIns;
import standin.socket.SocketStandIn;

public class StandIns {

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 9119;
        HttpStandIns http = HttpStandIns.start(httpPort, "127.0.0.1:" + socketPort);
        System.out.println("HTTP stand-ins at " + http.baseUrl());
        SocketStandIn socket = new SocketStandIn();
        socket.setGateway(http::gateway);
        socket.setClientKeys(http.activation::clientKey);
        socket.start(socketPort);
        System.out.println("Messaging stand-in at " + socket.getAddress());
    }
}
