package com.jallarix.FreddyRender;

import com.jallarix.FreddyRender.Common.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class Configuration {
    private Debug debug = null;
    private Util util = null;

    // Modes
    private boolean bMaster;
    private boolean bClient;
    private boolean bSlave;

    // Blender binary path variable
    private Path blender_binary_path;

    // Server Host / Port settings
    private String server_hostname;
    private int server_port;
    private boolean server_is_ssl;

    // Other settings
    private Path tempDir;
    private boolean no_purge_temp;

    // Constants
    public static final int DEFAULT_PORT = 0;
    public static final int DEFAULT_MASTER_PORT = 8080;

    /**
     * Constructor
     *
     * Pre-loads any defaults, then consumes any CLI args passed
     *
     * @param args
     */
    public Configuration(String[] args) {
        // Debug and Util are built before Reset() so the setters it calls can log, and so the
        // failure handler below can log if the defaults fail.
        this.debug = new Debug(this);
        this.util = new Util(this);

        // Defaults load first, so a CLI flag always overrides them. Any bad argument (a missing
        // value, a non-numeric or too-large port) ends the process with exit code 1.
        try {
            // Reset () pre-loads any defaults
            this.Reset();

            // Consume CLI
            this.ConsumeCLIArguments(args);
        } catch (Exception e) {
            this.debug.Log ("Unable to initialize Configuration class");
            this.debug.Log ("Args: " + Arrays.toString(args));
            this.debug.HandleException(e);
            System.exit(1);
        }


    }

    /**
     * Reset() - Reset / Pre-load settings
     *
     * Called by the constructor to load default settings
     *
     */
    private void Reset()
    {
        // Reset all mode selections
        this.bMaster = false;
        this.bClient = false;
        this.bSlave = false;

        // Any failure while loading defaults terminates the application
        try {
            // Init Blender Binary
            this.SetBlenderBinary (util.GetPathUsingSystemPath("blender"));

            // Init Server Host / Port settings
            this.SetServerHostname("localhost");
            // DEFAULT_PORT is 0. It is only replaced by DEFAULT_MASTER_PORT (8080) after parsing,
            // when --master was given without a port option.
            this.SetServerPort(DEFAULT_PORT);
            this.SetServerSSL(false);

            // Init Other settings
            this.SetTempDir(Paths.get(System.getProperty("java.io.tmpdir")));
            this.SetNoPurgeTemp(false);
        } catch (Exception e) {
            this.debug.Log ("Unable to initialize Configuration class");
            this.debug.HandleException(e);
            System.exit(1);
        }
    }

    /**
     * ConsumeCLIArguments() - Consume CLI Arguments, updating instance settings
     *
     * @param args - command line arguments
     */
    public void ConsumeCLIArguments (String[] args) throws Exception {
        // Flags are matched exactly and case-sensitively. An unknown flag is logged and skipped,
        // not rejected. If a flag repeats, its last value wins.
        int i;
        int port_specified = 0;
        i = 0;
        // Options that take a value advance i past that value, so the value is never itself parsed
        // as a flag.
        for (i=0; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.equals("--temp-dir")) {
                // Make sure we have another arg
                if (i+1 >= args.length) {
                    throw new Exception("Expected argument after " + arg);
                }
                i++;
                this.SetTempDir(args[i]);
            } else if (arg.equals("--no-purge-temp")) {
                this.SetNoPurgeTemp(true);
            } else if (arg.equals("--master")) {
                this.SetMaster(true);
            } else if (arg.equals("--client")) {
                this.SetClient(true);
            } else if (arg.equals("--slave")) {
                this.SetSlave(true);
            } else if (arg.equals("--blender-binary")) {
                // Make sure we have another arg
                if (i+1 >= args.length) {
                    throw new Exception("Expected argument after " + arg);
                }
                i++;

                // CLI Arg was intended to be 'a path', so be sure to convert it
                this.SetBlenderBinary(Paths.get(args[i]));
            } else if (arg.equals("--master-hostname") ||
                    arg.equals("--master-host") ||
                    arg.equals("--server-hostname") ||
                    arg.equals("--server-host") ||
                    arg.equals("--hostname") ||
                    arg.equals("--host")) {
                // Make sure we have another arg
                if (i+1 >= args.length) {
                    throw new Exception("Expected argument after " + arg);
                }
                i++;

                // Set Server hostname
                this.SetServerHostname(args[i]);
            } else if (arg.equals("--master-port") ||
                    arg.equals("--server-port") ||
                    arg.equals("--port"))
            {
                // Make sure we have another arg
                if (i+1 >= args.length) {
                    throw new Exception("Expected argument after " + arg);
                }

                // Integer.parseInt throws NumberFormatException on non-numeric text. The
                // constructor catches it and exits.
                i++;

                // Set the server port
                this.SetServerPort(Integer.parseInt(args[i]));

                // This marks an explicit port, even 0, so the master default below won't overwrite
                // it. For example, "--master --port 0" keeps port 0.
                port_specified = 1;
            } else if (
                    arg.equals("--master-ssl") ||
                            arg.equals("--server-ssl") ||
                            arg.equals("--ssl"))
            {
                this.SetServerSSL(true);
            } else {
                // Unsupported arguments only warn. A misspelled flag is therefore silently ignored
                // apart from this log line.
                debug.Log ("Unsupported argument: " + arg);
            }
        }

        // If Port was not specified, but we're a master, then assign DEFAULT_MASTER_PORT
        if (port_specified == 0 && this.IsMaster()) {
            // Set Default Port
            this.SetServerPort(DEFAULT_MASTER_PORT);
        }

        // Make sure a mode was selected
        if (!this.IsMaster() && !this.IsClient() && !this.IsSlave()) {
            // NO MODE SELECTED
            // Show Warning
            debug.Log ("No mode selected; Defaulting to Client");

            // Default to client
            this.SetClient(true);
        }
    }

    // [SETTER] Is this Master?
    public void SetMaster (boolean b) {
        this.bMaster = b;
        debug.Log ("Will be a master? " + (b ? "Yes" : "No"));
    }

    // [GETTER] Is this Master?
    public boolean IsMaster() {
        return this.bMaster;
    }

    // [SETTER] Is this Client?
    public void SetClient (boolean b) {
        this.bClient = b;
        debug.Log ("Will be a client? " + (b ? "Yes" : "No"));
    }

    // [GETTER] Is this Client?
    public boolean IsClient() {
        return this.bClient;
    }

    // [SETTER] Is this Slave?
    public void SetSlave (boolean b) {
        this.bSlave = b;
        debug.Log ("Will be a slave? " + (b ? "Yes" : "No"));
    }

    // [GETTER] = Is this Slave?
    public boolean IsSlave() {
        return this.bSlave;
    }

    // [SETTER] - Blender Binary Path
    public void SetBlenderBinary (Path p)
    {
        this.blender_binary_path = p;
        // The path must not be null here, or toString() throws. Reset() and the --blender-binary
        // option both reach this point.
        debug.Log ("Blender Binary: " + this.blender_binary_path.toString());
    }

    // [GETTER] - Blender Binary Path
    public Path GetBlenderBinary()
    {
        return this.blender_binary_path;
    }

    // [SETTER] - Server Hostname
    public void SetServerHostname (String h)
    {
        // No validation is done here. The string is stored and used exactly as given.
        this.server_hostname = h;

        debug.Log ("Server Hostname is now: " + this.server_hostname);
    }

    // [GETTER] - Server Hostname
    public String GetServerHostname() {
        return this.server_hostname;
    }

    // [SETTER] - Server Port
    public void SetServerPort (int p) throws Exception
    {
        // Validate
        if (p > 65535) {
            // Only the upper bound is checked. Negative values pass through. For example, 65535 is
            // accepted and 65536 is rejected.
            throw new Exception("Please choose a port lower than 65536");
        }

        // Set
        this.server_port = p;

        // Log
        debug.Log ("Server Port is now: " + String.valueOf(p));
    }

    // [GETTER] - Server Port
    public int GetServerPort()
    {
        return this.server_port;
    }

    // [SETTER] - Server SSL
    public void SetServerSSL(boolean is_secure)
    {
        this.server_is_ssl = is_secure;
        debug.Log ("Server SSL is now: " + (is_secure ? "ON" : "OFF"));
    }

    // [GETTER] - Server SSL?
    public boolean GetServerSSL()
    {
        return this.server_is_ssl;
    }

    // [SETTER] - TempDir
    public void SetTempDir (String p)
    {
        this.SetTempDir(Paths.get(p));
    }

    // [SETTER] - TempDir
    public void SetTempDir (Path p)
    {
        this.tempDir = p;
        // The path is logged as absolute but stored exactly as given. A relative --temp-dir is
        // resolved against the working directory each time it is used.
        debug.Log ("Temp directory: " + this.tempDir.toAbsolutePath().toString());
    }

    // [GETTER] - TempDir
    public Path GetTempDir()
    {
        return this.tempDir;
    }

    // [SETTER] - No Purge Temp?
    public void SetNoPurgeTemp (boolean b)
    {
        // This setter doesn't log, unlike the other setters.
        this.no_purge_temp = b;
    }

    // [GETTER] - No Purge Temp?
    public boolean GetNoPurgeTemp()
    {
        return this.no_purge_temp;
    }
}
