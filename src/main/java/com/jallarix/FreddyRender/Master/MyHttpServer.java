/*
 * Binds the master's HTTP server on the configured port and sends every path to a single
 * MyHttpRequestHandler, run on a fixed pool of 20 threads.
 */
package com.jallarix.FreddyRender.Master;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

class MyHttpServer {
    private Debug debug = null;
    private Configuration config = null;
    private Master master = null;
    private HttpServer server = null;

    MyHttpServer(Master master, Configuration config) {
        this.master = master;
        this.config = config;

        debug = new Debug(this.config);

        Boot();
    }

    private void Boot() {
        int port = config.GetServerPort();

        try {
            // A backlog of 0 lets the system choose its default queue length.
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            debug.HandleException(e);
            debug.Log("Failed to start master server on port " + port);
            // Failing to bind ends the whole process with status 1, so the master never runs
            // without its server.
            System.exit(1);
        }

        server.createContext("/", new MyHttpRequestHandler(config, master, this));
        server.setExecutor(Executors.newFixedThreadPool(20));
        server.start();

        debug.Log("Started HTTP server on port " + port);
    }
}
