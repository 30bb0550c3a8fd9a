/*
 * Stand-in for the application server's service endpoints (see ServerStandIn): the request
 * servlet that HTTPCommunicationLayer posts to, the server object call of
 * ServiceFactory.processServerRequest/terminateConnection, the client logging servlet, feedback,
 * and the hand-over of a client token over TCP (checked as Access-Token by ConnectivityEndpoints).
 *
 * Settings (in the ServerStandIn settings file):
 *   request.handler     = class of the ApplicationSpecificServerStandalone that answers requests
 *                         and object calls (default com.hp.tis.ewo.standin.ExampleHandler)
 *   request.compress    = true: request answers go back in the CompressedBlockInputStream format
 *   clientlog.file      = file the received client log lines are appended to (default: the log)
 *   clientlog.threshold = severity sent back to the client (default 0: all)
 *   clientlog.sleep     = ms the client waits between sends, sent back (default 2000)
 *   feedback.enabled    = true: feedback answers 302 to feedback.location; otherwise 403
 *   feedback.location   = URL of the feedback form (default http://<host>/Feedback/form.do)
 *
 * Endpoints: /EWA-net/request (its "&quit" form answers 200), /EWA-net/object (?quit=true answers
 * 200), /EWA-net/ClientLoggingServlet, /Feedback/submitAppContext.do, /EWA-net/token (connects
 * back to the port named in TCP-Token-Transfer-Port and hands over a fresh token, which the pages
 * set to token.<path>=true then accept as Access-Token).
 */
package com.hp.tis.ewo.standin;

import com.hp.tis.ewo.global.transferobjects.logging.RemoteLoggingConfigData;
import com.hp.tis.ewo.global.transferobjects.logging.TransferObject;
import com.hp.tis.ewo.services.request.ApplicationSpecificServerStandalone;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ServiceEndpoints {
    private final ServerStandIn server;
    private ApplicationSpecificServerStandalone handler;

    public ServiceEndpoints(ServerStandIn aServer) {
        server = aServer;
    }

    public void register() {
        server.context("/EWA-net/request", this::request);
        server.context("/EWA-net/object", this::object);
        server.context("/EWA-net/ClientLoggingServlet", this::clientLog);
        server.context("/Feedback/submitAppContext.do", this::feedback);
        server.context("/EWA-net/token", this::token);
    }

    /** The handler's answer to one request: its payload, or the exception it threw. */
    private synchronized Serializable handle(Object request) {
        server.log("request " + request);
        try {
            if (handler == null) {
                handler = (ApplicationSpecificServerStandalone) Class.forName(server.setting("request.handler",
                        ExampleHandler.class.getName())).getDeclaredConstructor().newInstance();
            }
            return handler.request((Serializable) request).getPayload();
        } catch (Exception e) {
            return e;
        }
    }

    private static boolean quit(HttpExchange exchange) {
        return exchange.getRequestURI().toString().contains("quit");
    }

    /** Serialized requests in (GZIP when flagged), their answers out in order. */
    private void request(HttpExchange exchange) throws IOException {
        if (quit(exchange)) {
            server.log("quit");
            ServerStandIn.send(exchange, 200, "");
            return;
        }
        InputStream body = exchange.getRequestBody();
        if (Boolean.parseBoolean(exchange.getRequestHeaders().getFirst("x-ewa-compressed"))) {
            body = new GZIPInputStream(body);
            server.log("compressed requests");
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (ObjectInputStream in = new ObjectInputStream(body); ObjectOutputStream out = new ObjectOutputStream(answer)) {
            while (true) {
                out.writeObject(handle(in.readObject()));
            }
        } catch (EOFException e) {
            // all requests read
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toByteArray();
        if (Boolean.parseBoolean(server.setting("request.compress", "false"))) {
            exchange.getResponseHeaders().set("x-ewa-compressed", "true");
            bytes = blocks(bytes);
        }
        ServerStandIn.send(exchange, 200, "application/octet-stream", bytes);
    }

    /** The CompressedBlockInputStream format: zlib blocks of up to 4 KB, each after its length, then 0. */
    private static byte[] blocks(byte[] data) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(result);
        for (int i = 0; i < data.length; i += 4096) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            try (DeflaterOutputStream zip = new DeflaterOutputStream(block)) {
                zip.write(data, i, Math.min(4096, data.length - i));
            }
            out.writeInt(block.size());
            block.writeTo(out);
        }
        out.writeInt(0);
        return result.toByteArray();
    }

    /** A GZIP'd serialized object in, the GZIP'd answer or exception out. */
    private void object(HttpExchange exchange) throws IOException {
        Object request;
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(exchange.getRequestBody()))) {
            request = in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        if (quit(exchange)) {
            server.log("quit");
            ServerStandIn.send(exchange, 200, "");
            return;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(answer))) {
            out.writeObject(handle(request));
        }
        ServerStandIn.send(exchange, 200, "application/octet-stream", answer.toByteArray());
    }

    /** TransferObjects in, appended to the client log; the configured threshold and sleep out. */
    private void clientLog(HttpExchange exchange) throws IOException {
        String file = server.setting("clientlog.file", null);
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            while (true) {
                TransferObject t = (TransferObject) in.readObject();
                String line = "client log " + t.getSeverity() + " " + t.getApplicationName() + " " + t.getUserName()
                        + " " + t.getSenderID() + ": " + t.getLogMessage();
                if (file == null) {
                    server.log(line);
                } else {
                    ServerStandIn.append(file, line);
                }
            }
        } catch (EOFException e) {
            // all log lines read
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(answer)) {
            out.writeObject(new RemoteLoggingConfigData(Integer.parseInt(server.setting("clientlog.threshold", "0")),
                    Long.parseLong(server.setting("clientlog.sleep", "2000"))));
        }
        ServerStandIn.send(exchange, 200, "application/octet-stream", answer.toByteArray());
    }

    private void feedback(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if (!Boolean.parseBoolean(server.setting("feedback.enabled", "false"))) {
            ServerStandIn.send(exchange, 403, "feedback is disabled");
            return;
        }
        exchange.getResponseHeaders().set("Location", server.setting("feedback.location",
                "http://" + exchange.getRequestHeaders().getFirst("Host") + "/Feedback/form.do"));
        ServerStandIn.send(exchange, 302, "");
    }

    /** Hands a fresh token to the port that the client names. */
    private void token(HttpExchange exchange) throws IOException {
        try (Socket socket = new Socket(exchange.getRemoteAddress().getAddress(),
                Integer.parseInt(exchange.getRequestHeaders().getFirst("TCP-Token-Transfer-Port")))) {
            ConnectivityEndpoints.handOver(server, socket);
        }
        ServerStandIn.send(exchange, 200, "token handed over");
    }
}
