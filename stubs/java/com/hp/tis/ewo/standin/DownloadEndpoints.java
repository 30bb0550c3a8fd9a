/*
 * Stand-in for the application server's client download area, which the setup program fetches
 * from (setup/IniFile, setup/FileDownloader): /download/clientapps/ewanapi/<file>?userid=..[&workshop=..]
 * answers the file <file> of the server's download folder (setting "download" of ServerStandIn;
 * the build fills target/download: ewanapi.ini.automatic, ewanapi.exe, ewanapi.jar, hpwin64.dll,
 * hpwin32.dll), or 404. When the request names a workshop and the folder holds <workshop>/<file>,
 * that file is answered instead and its path is told in the header x-filename (hexadecimal UTF-8),
 * so that later downloads by that name get the same file.
 * Settings: download (of ServerStandIn); no settings of its own.
 */
package com.hp.tis.ewo.standin;

import com.hp.tis.ewo.global.HexCodec;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DownloadEndpoints {
    static final String PATH = "/download/clientapps/ewanapi/";

    private final ServerStandIn server;

    DownloadEndpoints(ServerStandIn aServer) {
        server = aServer;
        server.context(PATH, this::download);
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        String workshop = ServerStandIn.query(exchange).get("workshop");
        if (workshop != null && new File(server.downloadFolder(), workshop + "/" + name).isFile()) {
            name = workshop + "/" + name;
            exchange.getResponseHeaders().set("x-filename", HexCodec.toHexadecimal(name));
        }
        File file = new File(server.downloadFolder(), name);
        if (!file.isFile()) {
            ServerStandIn.send(exchange, 404, "not found: " + name);
            return;
        }
        ServerStandIn.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }
}
