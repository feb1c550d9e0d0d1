package com.jallaza.remotec.beam;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * HTTP server that lets the TV fetch the beamed files under root.
 */
public class BeamServer extends SimpleWebServer {
    public BeamServer(String host, int port, File root, boolean quiet) {
        super(host, port, root, quiet);
    }
}
