/*
 * Login endpoints of the application server stand-in (ServerStandIn): the start check that
 * ewanapi/api/AuthenticationChecker makes, and the start of background calls. Both answer a JNLP
 * that starts the client application stand-in (ClientApplicationStandIn) on the application's
 * channel, from the ewanapi.jar in the codebase folder.
 *
 *   /EWA-net/Login/batchLogon.do?appid=50|150&userid=&password=&version=
 *       200 and the JNLP for the channel of the application (50 WIS-Net, 150 EPC-Net) when the
 *       user's state is ok; 403 for an unknown user or a wrong password; 456 licence in use (state
 *       inuse), 459 locked, 460 disabled, 461 password change due (state pwchange); 404 for another appid
 *   /EWA-net/ewa-net.jnlp?start=true&appid=&background=true&pipe=<channel name>
 *       200 and the JNLP that starts the stand-in on that channel
 *
 * Settings (besides ServerStandIn's):
 *   codebase = URL of the folder holding ewanapi.jar, named in the JNLP (default: the parent folder
 *              of the jar or classes folder this server runs from, e.g. target/)
 */
package com.hp.tis.ewo.standin;

import com.hp.tis.ewo.common.communication.EWAnetChannelConstants;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class LoginEndpoints {
    private static final Map<String, Integer> REFUSALS = Map.of("inuse", 456, "locked", 459, "disabled", 460, "pwchange", 461);
    private static final Map<String, Integer> CHANNELS = Map.of("50", EWAnetChannelConstants.ID_WISNET,
            "150", EWAnetChannelConstants.ID_EPCNET);
    private final ServerStandIn server;

    public LoginEndpoints(ServerStandIn aServer) {
        server = aServer;
    }

    public void register() {
        server.context("/EWA-net/Login/batchLogon.do", this::batchLogon);
        server.context("/EWA-net/ewa-net.jnlp", exchange -> sendJnlp(exchange, ServerStandIn.query(exchange).get("pipe")));
    }

    private void batchLogon(HttpExchange exchange) throws IOException {
        Map<String, String> q = ServerStandIn.query(exchange);
        String state = SiteMinderEndpoints.gate(server, exchange, q.get("userid"), q.get("password"));
        if ("".equals(state)) return; // sent to the SiteMinder login form
        Integer channel = CHANNELS.get(q.get("appid"));
        if (channel == null) {
            ServerStandIn.send(exchange, 404, "unknown appid");
        } else if ("ok".equals(state)) {
            sendJnlp(exchange, EWAnetChannelConstants.getChannelName(channel));
        } else {
            ServerStandIn.send(exchange, state == null ? 403 : REFUSALS.getOrDefault(state, 403), "refused: " + state);
        }
    }

    private void sendJnlp(HttpExchange exchange, String channel) throws IOException {
        String jnlp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jnlp spec=\"1.0+\" codebase=\"" + codebase() + "\">\n"
                + "<information><title>" + channel + "</title><vendor>server stand-in</vendor></information>\n"
                + "<resources><j2se version=\"1.5+\"/><jar href=\"ewanapi.jar\"/></resources>\n"
                + "<application-desc main-class=\"" + ClientApplicationStandIn.class.getName() + "\">"
                + "<argument>" + channel + "</argument></application-desc>\n</jnlp>\n";
        ServerStandIn.send(exchange, 200, "application/x-java-jnlp-file", jnlp.getBytes(StandardCharsets.UTF_8));
    }

    private String codebase() {
        try {
            return server.setting("codebase", new File(LoginEndpoints.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getParentFile().toURI().toString());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
