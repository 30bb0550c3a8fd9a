/*
 * Stand-in for the online application server (HTTP), which these machines lack. It listens on
 * 127.0.0.1 only and answers the endpoints that the client code calls, computed from its settings,
 * its users file and its download folder. Each group of endpoints lives in a class of its own in
 * this package and registers its contexts in register().
 *
 * Settings (a properties file given as the first argument; -Dname=value overrides):
 *   port      = port to listen on (0: any free port; the port taken is printed)
 *   users     = users file, one "user password state" a line; state: ok | inuse | locked | disabled | pwchange
 *   download  = download folder
 *   log       = file that every request and notable event is appended to (default: standard out)
 *   <tag name> = value of a server parameter, e.g. core_cfg.AccessGateway.SiteMinder.siteMinderEnabled,
 *                which <any context>/xmlparameter?userid=&tr=<root>&t0=<tag>&t1=.. answers in the
 *                header x-ewa-t<n> (a tag that starts with "." is taken after the root)
 */
package com.hp.tis.ewo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServerStandIn {
    private final Properties settings;
    private HttpServer server;

    public ServerStandIn(Properties someSettings) {
        settings = someSettings;
    }

    public String setting(String name, String aDefault) {
        return System.getProperty(name, settings.getProperty(name, aDefault));
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(setting("port", "0"))), 50);
        register();
        server.start();
        log("listening on port " + getPort());
    }

    /** Every group of endpoints adds its contexts here. */
    protected void register() {
        context("/", this::xmlParameter);
        new ConnectivityEndpoints(this).register();
        new SiteMinderEndpoints(this).register();
        new ServiceEndpoints(this).register();
        new LoginEndpoints(this).register();
        new DownloadEndpoints(this).register();
    }

    /** Server parameters for XMLValueReader; any other unknown path answers 404. */
    private void xmlParameter(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/xmlparameter")) {
            send(exchange, 404, "not found");
            return;
        }
        Map<String, String> q = query(exchange);
        String root = q.getOrDefault("tr", "");
        for (int i = 0; q.containsKey("t" + i); i++) {
            String tag = q.get("t" + i);
            String value = setting(tag.startsWith(".") ? root + tag : tag, null);
            if (value != null) {
                exchange.getResponseHeaders().set("x-ewa-t" + i, value);
            }
        }
        send(exchange, 200, "");
    }

    public void context(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                handler.handle(exchange);
            } catch (RuntimeException | IOException e) {
                log("failed: " + e);
                throw e;
            } finally {
                exchange.close();
            }
        });
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void log(String line) {
        String file = setting("log", null);
        if (file == null) {
            System.out.println(line);
            return;
        }
        try {
            append(file, line);
        } catch (IOException e) {
            System.err.println(line);
        }
    }

    /** Appends a line to a file. */
    public static void append(String file, String line) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(line);
        }
    }

    /** The users file's line of a user, split: user, password, state, attribute=value ..; null for an unknown user. */
    public String[] user(String user) throws IOException {
        String file = setting("users", null);
        if (file == null || user == null) {
            return null;
        }
        for (String line : Files.readAllLines(new File(file).toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 3 && f[0].equalsIgnoreCase(user)) {
                return f;
            }
        }
        return null;
    }

    /** The state of a user whose password matches ("ok", "locked", ...); null for a wrong user or password. */
    public String userState(String user, String password) throws IOException {
        String[] f = user(user);
        return f != null && f[1].equals(password) ? f[2] : null;
    }

    public File downloadFolder() {
        return new File(setting("download", "download"));
    }

    /** The query parameters of a request, decoded. */
    public static Map<String, String> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    /** The parameters of a url-encoded query or form body, decoded. */
    public static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Properties load(String file) throws IOException {
        Properties p = new Properties();
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        }
        return p;
    }

    public static void main(String[] args) throws IOException {
        new ServerStandIn(load(args.length > 0 ? args[0] : null)).start();
    }
}
