/*
 * Starts the program by parsing the command line into a Configuration, then launching one thread
 * for each selected mode: master, client and slave. More than one mode can be active at once, and
 * each gets its own thread.
 */
package com.jallarix.FreddyRender;

import com.jallarix.FreddyRender.Client.Client;
import com.jallarix.FreddyRender.Master.Master;
import com.jallarix.FreddyRender.Slave.Slave;

public class Main {
    private Configuration config;
    private Debug debug;

    private Thread thread_master;
    private Thread thread_client;
    private Thread thread_slave;

    public Main (Configuration config) {
        this.config = config;
        this.debug = new Debug(this.config);

        this.thread_master = null;
        this.thread_client = null;
        this.thread_slave = null;
    }

    public static void main(String[] args) {
        Configuration config = new Configuration(args);
        Main main = new Main(config);
        Debug debug = new Debug(config);

        // Only exceptions thrown while the threads are being built or started reach this handler;
        // failures inside a running thread do not.
        try {
            main.Run(args);
        } catch (Exception e) {
            debug.HandleException(e);
        }
    }

    /**
     * Returns right after the threads start without joining them, so the process keeps running as
     * long as any mode thread is alive.
     */
    public void Run(String[] args) throws Exception
    {
        if (this.config.IsMaster()) {
            this.thread_master = new Thread(new Master(this.config));
            thread_master.start();
        }

        if (this.config.IsClient()) {
            this.thread_client = new Thread(new Client(this.config));
            thread_client.start();
        }

        if (this.config.IsSlave()) {
            this.thread_slave = new Thread(new Slave(this.config));
            thread_slave.start();
        }
    }
}
