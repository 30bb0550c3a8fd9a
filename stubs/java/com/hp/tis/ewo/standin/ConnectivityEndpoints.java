/*
 * Stand-in for the application server's side of the connectivity library (ServiceFactory.getConnection):
 * the user attribute that the first-connection triggers ask for, the application pages with the
 * answers they are set to give (the server ini that the auto-deployment and cookie triggers read
 * comes from DownloadEndpoints).
 *
 * Settings (of ServerStandIn); <path> is a page path under /EWA-net/app/ without its ";session" part:
 *   redirect.<path> = <code> <target path>: that code (301, 302, ..) with Location
 *                     http://<Host header><target path>?<query of the request>
 *   error.<path>    = <code> [<n>]: that code for the first n requests (for every one without n);
 *                     457 (licence lock) for every request but one that takes the licence over
 *                     (license=forceNew, which the client's 457 handler puts in place of license=start)
 *   token.<path>    = true: 454 with a TCP-Token-Transfer-Port header, where a fresh token is handed out
 *                     (the client acknowledges it), until a request brings such a token in Access-Token;
 *                     none: the port is closed at once, without a token
 *   message.<path>  = <title>|<body>[|<importance>[|1]]: a server message in the EWA_MSG_* headers
 *                     (with 1: title and body are keys of the client's resource bundle)
 *   performanceLogging = X-CPL_<name>=<value> ..: performance-logging settings, sent as those headers
 *                     with every page (e.g. X-CPL_IS_CLIENT_PERFOMANCE_LOGGING_ENABLED=true)
 * Users file: fields after "user password state" are user attributes name=value (e.g. user.workshop=W1),
 * answered by /EWA-net/user?userid=&attribute= in the header x-ewa-userattr.
 * Any other page answers 200 with a line naming the path and the user; with sign-in on
 * (SiteMinderEndpoints) it is only given to a signed-in session.
 */
package com.hp.tis.ewo.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectivityEndpoints {
    private final ServerStandIn server;
    private final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public ConnectivityEndpoints(ServerStandIn aServer) {
        server = aServer;
    }

    public void register() {
        server.context("/EWA-net/user", this::userAttribute);
        server.context("/EWA-net/app/", this::page);
    }

    private void userAttribute(HttpExchange exchange) throws IOException {
        Map<String, String> q = ServerStandIn.query(exchange);
        String[] f = server.user(q.get("userid"));
        for (int i = 3; f != null && i < f.length; i++) {
            if (f[i].startsWith(q.get("attribute") + "=")) {
                exchange.getResponseHeaders().set("x-ewa-userattr", f[i].substring(f[i].indexOf('=') + 1));
            }
        }
        ServerStandIn.send(exchange, 200, "");
    }

    private void page(HttpExchange exchange) throws IOException {
        if ("".equals(SiteMinderEndpoints.gate(server, exchange))) {
            return;
        }
        String path = exchange.getRequestURI().getPath().split(";")[0];
        Headers h = exchange.getResponseHeaders();
        String query = exchange.getRequestURI().getRawQuery();
        String redirect = server.setting("redirect." + path, null);
        if (redirect != null) {
            String[] r = redirect.split("\\s+");
            h.set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + r[1] + (query == null ? "" : "?" + query));
            ServerStandIn.send(exchange, Integer.parseInt(r[0]), "");
            return;
        }
        String error = server.setting("error." + path, null);
        if (error != null) {
            String[] e = error.split("\\s+");
            int n = counts.merge(path, 1, Integer::sum);
            if ("457".equals(e[0]) ? !"forceNew".equals(ServerStandIn.query(exchange).get("license"))
                    : e.length < 2 || n <= Integer.parseInt(e[1])) {
                ServerStandIn.send(exchange, Integer.parseInt(e[0]), "error " + e[0] + " for " + path);
                return;
            }
        }
        if (server.setting("token." + path, null) != null && !tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Access-Token")))) {
            h.set("TCP-Token-Transfer-Port", "" + handOutToken("none".equals(server.setting("token." + path, null))));
            ServerStandIn.send(exchange, 454, "");
            return;
        }
        String message = server.setting("message." + path, null);
        if (message != null) {
            String[] m = message.split("\\|");
            h.set("EWA_MSG_NO", "1");
            h.set("EWA_MSG_TITLE_0", URLEncoder.encode(m[0], StandardCharsets.UTF_8));
            h.set("EWA_MSG_BODY_0_0", URLEncoder.encode(m[1], StandardCharsets.UTF_8));
            h.set("EWA_MSG_IMPORTANCE_0", m.length > 2 ? m[2] : "1");
            h.set("EWA_MSG_ISBUNDLEKEY_0", m.length > 3 ? m[3] : "0");
        }
        for (String cpl : server.setting("performanceLogging", "").split("\\s+")) {
            if (cpl.contains("=")) {
                h.set(cpl.substring(0, cpl.indexOf('=')), cpl.substring(cpl.indexOf('=') + 1));
            }
        }
        ServerStandIn.send(exchange, 200, "page " + path + " for " + ServerStandIn.query(exchange).get("userid") + "\n");
    }

    /** Opens a port on 127.0.0.1 that hands a fresh token (or, with none, nothing) to the first client that connects; answers the port. */
    private int handOutToken(boolean none) throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(20000);
        new Thread(() -> {
            try (ServerSocket s = socket; Socket c = s.accept()) {
                if (!none) {
                    handOver(server, c);
                }
            } catch (IOException e) {
                server.log("token port " + socket.getLocalPort() + ": " + e);
            }
        }).start();
        return socket.getLocalPort();
    }

    /** Hands a fresh token to the client over the socket; the pages then accept it as Access-Token. */
    static void handOver(ServerStandIn server, Socket c) throws IOException {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        c.setSoTimeout(20000);
        c.getOutputStream().write(token.getBytes(StandardCharsets.UTF_8));
        byte[] ack = new byte[100];
        int n = c.getInputStream().read(ack);
        server.log("token handed over on port " + c.getPort() + ", client answered "
                + (n < 0 ? "nothing" : new String(ack, 0, n, StandardCharsets.UTF_8)));
    }
}
