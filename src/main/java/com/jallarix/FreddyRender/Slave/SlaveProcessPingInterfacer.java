/*
 * Receives periodic output callbacks from a running render process, scrapes memory and time
 * figures from its stdout, and forwards the latest values to the master at most once every five
 * seconds through SlaveNet. When the master replies NOT-ASSIGNED, the callback returns
 * PING_RESULT_DO_TERMINATE so the process runner can stop. Exceptions from pinging are passed to
 * the debug handler and leave the result at OK, so a network error never stops the render.
 */
package com.jallarix.FreddyRender.Slave;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;
import com.jallarix.FreddyRender.Process.ProcessExecutionPingInterface;

import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SlaveProcessPingInterfacer implements ProcessExecutionPingInterface {
    private Debug debug = null;
    private SlaveNet net = null;
    private Assignment assignment = null;
    Configuration config = null;

    /**
     * Set at construction, so the first ping happens no sooner than five seconds after this object
     * is created.
     */
    GregorianCalendar lastPingToMaster = null;

    /**
     * These keep the most recent matched values across callbacks, so a chunk of output without a
     * match resends the previous figures; before any match they are sent as empty strings.
     */
    String lastKnownRamUsage = "";
    String lastKnownPeakRamUsage = "";
    String lastKnownTimeElapsed = "";
    String lastKnownTimeRemaining = "";

    public SlaveProcessPingInterfacer(Configuration configuration, SlaveNet slaveNet, Assignment myAssignment) {
        config = configuration;
        debug = new Debug(config);
        net = slaveNet;
        assignment = myAssignment;

        lastPingToMaster = new GregorianCalendar();
    }

    @Override
    public int process_ping(String stdout, String stderr) {
        int callbackResult = PING_RESULT_OK;

        // Consume the output for interesting values
        if (stdout != null) {
            System.out.println("stdout: " + stdout);
            ConsumeStdout(stdout);
        }
        // stderr is only echoed to the console; none of the figures are read from it.
        if (stderr != null) {
            System.out.println("stderr: " + stderr);
        }

        // Possibly ping master
        try {
            int pingResult = MaybePingToMaster();
            // If we're supposed to terminate
            if (pingResult != SlaveNet.PING_MASTER_RESULT_OK) {
                // Then don't continue the script
                callbackResult = PING_RESULT_DO_TERMINATE;
            }
        } catch (Exception ex) {
            debug.HandleException(ex);
        }
        return callbackResult;
    }

    private void ConsumeStdout(String stdout) {
        // Memory, as in "Mem:9.92M (Peak 10.17M)"; older Blender versions print more inside the brackets
        Matcher m = Pattern.compile("Mem:(?<memory>[0-9kKmMgG\\.]+)\\s*\\([^\\)]*Peak (?<peak>[0-9kKmMgG\\.]+)").matcher(stdout);
        if (m.find()) {
            lastKnownRamUsage = m.group("memory");
            lastKnownPeakRamUsage = m.group("peak");
        }

        // Time Elapsed
        m = Pattern.compile("\\| Time:(?<time>[0-9\\:\\.]+) \\|").matcher(stdout);
        if (m.find()) {
            lastKnownTimeElapsed = m.group("time");
        }

        // Time Remaining
        m = Pattern.compile("\\| Remaining:(?<remain>[0-9\\:\\.]+) \\|").matcher(stdout);
        if (m.find()) {
            lastKnownTimeRemaining = m.group("remain");
        }
    }

    /**
     * Example: pinged at t, a callback at t+4999 ms returns OK without sending, and one at t+5000
     * ms sends.
     */
    public int MaybePingToMaster() throws Exception {
        GregorianCalendar now = new GregorianCalendar();
        final long diffInMilli = now.getTimeInMillis() - lastPingToMaster.getTimeInMillis();
        // Only ping master once every 5 seconds
        if (diffInMilli < 5000) {
            return SlaveNet.PING_MASTER_RESULT_OK;
        }

        // The timestamp is reset before sending, so a ping that throws still waits a full five
        // seconds before the next attempt.
        lastPingToMaster = new GregorianCalendar();
        return PingToMaster();
    }

    public int PingToMaster() throws Exception {
        // Send ping
        int result = net.TellMasterWeAreStillRendering(
            assignment,
            lastKnownRamUsage, lastKnownPeakRamUsage,
            lastKnownTimeElapsed, lastKnownTimeRemaining
        );

        // If we're supposed to quit
        if (result == SlaveNet.PING_MASTER_RESULT_DO_TERMINATE) {
            return SlaveNet.PING_MASTER_RESULT_DO_TERMINATE;
        }

        return SlaveNet.PING_MASTER_RESULT_OK;
    }
}
