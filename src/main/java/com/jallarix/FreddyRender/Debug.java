/*
 * Writes timestamped log lines to standard output and records exceptions both on the console and
 * in an append-only file named freddy-error.txt. The file goes in the folder set by SetLogFolder,
 * or otherwise in the configuration's temp directory, which is read again on each call.
 */
package com.jallarix.FreddyRender;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Debug {
    private Configuration config = null;
    private Path log_folder = null; // If not set, default to temp dir

    public Debug(Configuration config) {
        this.config = config;
    }

    // [SETTER] - Log Folder
    public void SetLogFolder (Path p)
    {
        this.log_folder = p;
    }

    public void HandleException (Throwable e)
    {
        System.out.println ("Exception Message: " + e.getMessage());
        e.printStackTrace();

        LogException (e);
    }

    /**
     * Overload resolution happens at compile time, so only callers whose argument is statically
     * typed as IOException reach this method. It prints a marker and then casts so that the
     * Throwable overload runs instead of calling itself.
     */
    public void HandleException (IOException e)
    {
        System.out.println ("IOException!!");
        this.HandleException((Throwable) e);
    }

    /**
     * LogException() - Append exceptions to log file
     *
     * @param e
     */
    public void LogException (Throwable e)
    {
        Path log_dir;
        Path logfile;

        if (this.log_folder == null) {
            log_dir = this.config.GetTempDir();
        } else {
            log_dir = this.log_folder;
        }

        // The directory is chosen on every call, so a later SetLogFolder or SetTempDir redirects
        // future exception entries.
        logfile = Paths.get(log_dir.toString(), "freddy-error.txt");

        StackTraceElement traces[] = e.getStackTrace();

        StringBuffer sb = new StringBuffer();

        sb.append ("Exception: " + e.getMessage() + "\n");

        // Write Stack Traces
        for (int i=0; i < traces.length; i++) {
            sb.append(traces[i].toString()+"\n");
        }
        sb.append("\n");

        try {
            System.out.println("Writing exception to ... " + logfile.toString());

            // Writing with only APPEND fails when the file does not exist, so the file is created
            // first; createNewFile does nothing if it is already there.
            File f = new File(logfile.toString());
            f.createNewFile();

            Files.write(logfile, sb.toString().getBytes(), StandardOpenOption.APPEND);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Log() - Log a message, with a time-stamp
     *
     * @param line Message string
     */
    public void Log (String line) {
        Calendar calendar = Calendar.getInstance();
        // The pattern gives the month abbreviation, day, hour, minute and second, with a dot
        // before the seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm.ss");
        String timestamp = sdf.format (calendar.getTime());
        System.out.println("[" + timestamp + "] " + line);
    }
}
