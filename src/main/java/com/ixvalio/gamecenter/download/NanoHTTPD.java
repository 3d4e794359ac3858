package com.ixvalio.gamecenter.download;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;

/**
 * Serves the files under a folder on localhost at once (the downloaded games are played from
 * there); stop() ends it. The work is done by NanoHTTPD's SimpleWebServer.
 */
public class NanoHTTPD extends SimpleWebServer {

    public NanoHTTPD(int port, File wwwroot) throws IOException {
        super("localhost", port, wwwroot, true);
        start();
    }
}
