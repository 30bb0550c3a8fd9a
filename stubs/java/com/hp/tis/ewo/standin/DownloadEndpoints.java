/*
 * Stand-in for the application server's download area (setup/IniFile, setup/FileDownloader, and the
 * server ini that the first-connection triggers read): /EWA-net/download/<path>?userid=..[&workshop=..]
 * answers the file <path> of the download folder, or 404. The build fills
 * target/download/clientapps/ewanapi with ewanapi.ini.automatic, ewanapi.exe, ewanapi.jar,
 * hpwin64.dll and hpwin32.dll. When the request names a workshop and the folder holds
 * <folder of path>/<workshop>/<file>, that file is answered instead and its name <workshop>/<file>
 * is told in the header x-filename (hexadecimal UTF-8), so that later downloads by that name get
 * the same file.
 * Settings: download (of ServerStandIn); none of its own.
 */
package com.hp.tis.ewo.standin;

import com.hp.tis.ewo.global.HexCodec;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DownloadEndpoints {
    private static final String PATH = "/EWA-net/download/";

    private final ServerStandIn server;

    public DownloadEndpoints(ServerStandIn aServer) {
        server = aServer;
    }

    public void register() {
        server.context(PATH, this::download);
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(server.downloadFolder(), exchange.getRequestURI().getPath().substring(PATH.length()));
        String workshop = ServerStandIn.query(exchange).get("workshop");
        File workshopFile = new File(file.getParentFile(), workshop + "/" + file.getName());
        if (workshop != null && workshopFile.isFile()) {
            file = workshopFile;
            exchange.getResponseHeaders().set("x-filename", HexCodec.toHexadecimal(workshop + "/" + file.getName()));
        }
        if (file.isFile()) {
            ServerStandIn.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            ServerStandIn.send(exchange, 404, "not found");
        }
    }
}
