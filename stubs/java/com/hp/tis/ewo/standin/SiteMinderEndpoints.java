/*
 * Stand-in for the SiteMinder sign-in service in front of the application server: a plain login
 * form, a form post checked against the users file that sets the session cookie, the page the
 * client asks for after signing in, and the gate that sends a protected request without a valid
 * session cookie to the login form. Sessions live in this process only.
 *
 * Settings (of ServerStandIn; the same ones answer the client's xmlparameter request):
 *   core_cfg.AccessGateway.SiteMinder.siteMinderEnabled = true: sign-in on (otherwise nothing changes)
 *   core_cfg.AccessGateway.SiteMinder.authURLPattern     = pattern the client matches the login URL
 *                                                          against, e.g. .*siteminder/login.*
 *   core_cfg.AccessGateway.SiteMinder.form              = name of the login form (default: none)
 *   core_cfg.AccessGateway.SiteMinder.formUser          = user field (default USER)
 *   core_cfg.AccessGateway.SiteMinder.formPassword      = password field (default PASSWORD)
 *   core_cfg.AccessGateway.SiteMinder.formSubmit        = submit button (default: none)
 *   core_cfg.AccessGateway.SiteMinder.sessionCookie     = session cookie (default SMSESSION)
 * Paths: /siteminder/login (GET: the form; POST: sign in, 302 to TARGET with the cookie, or back to
 * the form), /EWA-net/dummyForSiteMinder.htm (200 to a valid cookie, else 302 to the form).
 */
package com.hp.tis.ewo.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SiteMinderEndpoints {
    static final String LOGIN = "/siteminder/login";
    private static final String ROOT = "core_cfg.AccessGateway.SiteMinder.";
    /** session cookie value -> state of the user signed in with it */
    private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final ServerStandIn server;

    public SiteMinderEndpoints(ServerStandIn aServer) {
        server = aServer;
    }

    public void register() {
        server.context(LOGIN, this::login);
        server.context("/EWA-net/dummyForSiteMinder.htm", exchange -> {
            if (!"".equals(gate(server, exchange))) {
                ServerStandIn.send(exchange, 200, "text/html", "<html><body>signed in</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private String setting(String name, String aDefault) {
        String value = server.setting(ROOT + name, null);
        return value == null || value.isEmpty() ? aDefault : value;
    }

    /**
     * The gate of a protected request and the state of its user: with sign-in off, the users file's
     * state for this user and password; with sign-in on, the state of the user signed in with the
     * request's session cookie, or "" when it lacks a valid one (then it has answered 302 to the
     * login form).
     */
    public static String gate(ServerStandIn server, HttpExchange exchange) throws IOException {
        return gate(server, exchange, null, null);
    }

    public static String gate(ServerStandIn server, HttpExchange exchange, String user, String password) throws IOException {
        SiteMinderEndpoints sm = new SiteMinderEndpoints(server);
        if (!"true".equals(sm.setting("siteMinderEnabled", null))) {
            return server.userState(user, password);
        }
        String name = sm.setting("sessionCookie", "SMSESSION");
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] nv = cookie.trim().split("=", 2);
                if (nv.length == 2 && nv[0].equals(name) && sessions.containsKey(nv[1])) {
                    return sessions.get(nv[1]);
                }
            }
        }
        redirect(exchange, LOGIN + "?TARGET=" + URLEncoder.encode(exchange.getRequestURI().toString(), StandardCharsets.UTF_8));
        return "";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        ServerStandIn.send(exchange, 302, "");
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> q = ServerStandIn.query(exchange);
        String target = q.getOrDefault("TARGET", "/");
        if (!"POST".equals(exchange.getRequestMethod())) {
            String form = setting("form", null);
            String submit = setting("formSubmit", null);
            String page = "<html><body><form" + (form == null ? "" : " name=\"" + form + "\"")
                    + " method=\"post\" action=\"" + LOGIN + "\">"
                    + "<input type=\"hidden\" name=\"TARGET\" value=\"" + target.replace("&", "&amp;").replace("\"", "&quot;") + "\">"
                    + "User <input type=\"text\" name=\"" + setting("formUser", "USER") + "\">"
                    + " Password <input type=\"password\" name=\"" + setting("formPassword", "PASSWORD") + "\">"
                    + " <input type=\"submit\"" + (submit == null ? "" : " name=\"" + submit + "\"") + " value=\"Sign in\">"
                    + "</form></body></html>";
            ServerStandIn.send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = ServerStandIn.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
        String user = form.get(setting("formUser", "USER"));
        String state = server.userState(user, form.get(setting("formPassword", "PASSWORD")));
        target = form.getOrDefault("TARGET", "/");
        if (state == null) {
            server.log("sign-in refused for " + user);
            target = LOGIN + "?TARGET=" + URLEncoder.encode(target, StandardCharsets.UTF_8);
        } else {
            String session = UUID.randomUUID().toString();
            // A session here is never removed or timed out, so its cookie stays valid until the
            // process ends, unlike SiteMinder, which ends sessions after its idle and maximum
            // timeouts.
            sessions.put(session, state);
            String cookie = setting("sessionCookie", "SMSESSION") + "=" + session + "; Path=/";
            server.log("signed in " + user + ", Set-Cookie: " + cookie);
            exchange.getResponseHeaders().set("Set-Cookie", cookie);
        }
        redirect(exchange, target);
    }
}
