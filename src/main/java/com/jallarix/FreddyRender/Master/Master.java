/*
 * Runs the master side: it owns the job list, the scheduler and a map of known slaves, and serves
 * them to HTTP handlers. run() starts the HTTP server and then loops forever, calling a heartbeat
 * every 10 ms. That heartbeat does real work only once every five seconds, with the stale-slave
 * sweep at most once a minute. Handler threads call the public job and slave methods concurrently
 * with that loop, so slave state lives in a concurrent map. Frame assignment and completion are
 * passed on to the Scheduler.
 */
package com.jallarix.FreddyRender.Master;

import com.jallarix.FreddyRender.Common.FrameAssignment;
import com.jallarix.FreddyRender.Common.Job;
import com.jallarix.FreddyRender.Common.Jobs;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class Master implements Runnable {
    private Debug debug = null;
    private Configuration config = null;
    private MyHttpServer httpServer = null;

    private Jobs jobs = null;

    private Scheduler scheduler = null;

    /**
     * Keyed by hostname, so at most one KnownSlave exists per host. HTTP pool threads and the
     * master thread's timeout sweep use it at once, so it is a concurrent map.
     */
    private ConcurrentHashMap<String, KnownSlave> slaves = null;

    // Throttles
    long stamp_nextHeartbeatTimers = 0;
    /**
     * Both stamps start at zero, so the first heartbeat runs the timers and the first timeout
     * sweep at once.
     */
    long stamp_nextTimeoutKnownSlaves = 0;

    public Master(Configuration config) {
        this.config = config;
        debug = new Debug(this.config);

        jobs = new Jobs(Jobs.MODE_MASTER, this.config);

        scheduler = new Scheduler(this.config, this);

        slaves = new ConcurrentHashMap<String, KnownSlave>();

        // Done boring stuff. Time to erase all work we previously started.
        jobs.ConsumeOldJobFolders();
    }

    public void Log(String s) {
        debug.Log("Master : " + s);
    }

    @Override
    public void run() {
        debug.Log("Master thread started");

        // The server is created on the master thread; its handlers reach this object from pool
        // threads.
        httpServer = new MyHttpServer(this, config);

        // The loop has no exit: an interrupt is swallowed and the next heartbeat follows.
        while (true) {
            Heartbeat();

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    // =========================================================================
    // Jobs

    /**
     * Creates a new job.
     *
     * @param deps A job dependency list
     *
     * @return the newly created job
     */
    public Job CreateJob(String deps) throws Exception {
        Job job = jobs.CreateJob();
        job.ConsumeDependencyList(deps, true);

        return job;
    }

    /**
     * Deletes a job.
     */
    public void DeleteJob(int job_id) throws Exception {
        jobs.DeleteJob(job_id);
    }

    public boolean ConsumeJobDependencyFileChunk(int job_id, Path relativePath, byte[] data, int chunkOffset) throws Exception {
        return jobs.Get(job_id).ConsumeDependencyFileData(relativePath, data, chunkOffset);
    }

    public void SetJobDependenciesDone(int job_id) throws Exception {
        jobs.Get(job_id).SetDependenciesDone();
    }

    public Path GetDependencyPath(int job_id, String relative_path) throws Exception {
        return jobs.Get(job_id).GetDependencyPath(relative_path);
    }

    public Vector<Job> GetAllJobs() {
        return jobs.GetAll();
    }

    public Vector<Job> GetAllReadyJobs() throws Exception {
        return jobs.GetAllReadyJobs();
    }

    public Job GetJob(int job_id) throws Exception {
        return jobs.Get(job_id);
    }

    // =========================================================================

    private void Heartbeat() {
        // Catching here keeps one failing timer from ending the master thread's loop.
        try {
            ExecuteHeartbeatTimers();
        } catch (Exception e) {
            debug.HandleException(e);
        }
    }

    private void ExecuteHeartbeatTimers() throws Exception {
        GregorianCalendar now = new GregorianCalendar();
        long stamp = now.getTimeInMillis();

        /**
         * Don't bother continuing past this point more than once every
         * five seconds.
         */
        if (stamp < stamp_nextHeartbeatTimers)
            return;
        else
            stamp_nextHeartbeatTimers = stamp + 5000;

        // =====================================================================
        // Timeout Gone Known Slaves

        if (stamp > stamp_nextTimeoutKnownSlaves) {
            // Example: a sweep at 120,000 ms sets the next one for 180,000. A heartbeat at exactly
            // 180,000 does not pass the strict greater-than test, so with heartbeats five seconds
            // apart the actual gap can stretch toward 65 seconds.
            stamp_nextTimeoutKnownSlaves = stamp + 60000;
            TimeoutGoneKnownSlaves();
        }

        // =====================================================================
    }

    // =========================================================================
    // Slave Management

    /**
     * Adds hostname to array of known slaves. If known, updates timestamp.
     */
    public KnownSlave RememberKnownSlave(String hostname) {
        // Look-up then insert. A new hostname gets a fresh record whose constructor stamps
        // lastSeen, while a known one keeps its existing record and just has its timestamp
        // refreshed.
        KnownSlave slave = GetKnownSlave(hostname);

        if (slave == null) {
            slave = new KnownSlave(config, hostname);
            slaves.put(hostname, slave);
        } else
            slave.UpdateLastSeen();

        return slave;
    }

    public void ForgetKnownSlave(String hostname) {
        slaves.remove(hostname);
    }

    private void TimeoutGoneKnownSlaves() throws Exception {
        // Iterate over a copy, since slaves may be removed inside the loop
        for (String key : new ArrayList<String>(slaves.keySet())) {
            KnownSlave slave = slaves.get(key);
            String hostname = slave.GetHostname();
            long elapsed = slave.GetLastSeenElapsed();

            // 60 * 60 * 1000 = 3,600,000 ms. A slave that reports progress or completion refreshes
            // lastSeen and escapes the sweep.
            if (elapsed > (60 * (60 * 1000))) {
                // Slave has not checked in, in over an hour. Mark all pending assignments failed.

                Log("Slave " + hostname + " hasn't checked in, in over an hour; Failing all pending frames and removing...");

                FailAllPendingFramesBySlaveHostname(hostname, true);
                ForgetKnownSlave(hostname);
            }
        }
    }

    public KnownSlave GetKnownSlave(String hostname) {
        return slaves.get(hostname);
    }

    public void SlaveIsStillRendering(String hostname, int jobId, int frameStart, String state_description, String ram_usage, String ram_usage_peak, String time_elapsed, String time_remaining) throws Exception {
        // A progress report from an unknown host is rejected with an exception rather than
        // registering the host here.
        KnownSlave slave = GetKnownSlave(hostname);

        if (slave == null)
            throw new Exception("SlaveIsStillRendering() - Slave is not known! (" + hostname + ")");

        // Refreshes lastSeen for this existing record; slave.SlaveIsStillRendering below refreshes
        // it again.
        RememberKnownSlave(hostname);

        slave.SlaveIsStillRendering();
        slave.SetStateDescription(state_description);
        slave.SetLastKnownRamUsage(ram_usage, ram_usage_peak);
        slave.SetEstimatedTimeRemaining(time_elapsed, time_remaining);
    }

    public void FailAllPendingFramesBySlaveHostname(String hostname, boolean try_again) throws Exception {
        jobs.FailAllPendingFramesBySlaveHostname(hostname, try_again);
    }

    /**
     * Frames held by the host are failed with try_again set to true before the record's own
     * assignment and progress text are cleared. An unknown host still gets its frames failed.
     */
    public void ClearSlaveAssignments(String hostname) throws Exception {
        FailAllPendingFramesBySlaveHostname(hostname, true);

        KnownSlave slave = GetKnownSlave(hostname);

        if (slave != null)
            slave.ClearAssignment();
    }

    public void SlaveIsDoneRendering(String hostname, int jobId, int frameStart, long time) throws Exception {
        KnownSlave slave = GetKnownSlave(hostname);

        if (slave == null)
            throw new Exception("SlaveIsStillRendering() - Slave is not known! (" + hostname + ")");

        RememberKnownSlave(hostname);

        // Marking the frame successful and clearing the slave's assignment is left to the
        // Scheduler, which throws if the slave holds no assignment.
        scheduler.SlaveIsDoneRendering(slave, time);
    }

    public JSONArray GetKnownSlavesAsJSONArray() {
        JSONArray ja = new JSONArray();

        // The array follows the map's iteration order, which is not sorted by hostname.
        for (String key : slaves.keySet()) {
            KnownSlave slave = slaves.get(key);

            ja.put(slave.toJSONObject());
        }

        return ja;
    }

    // =========================================================================
    // Assignments

    public FrameAssignment MakeSlaveFrameAssignment(KnownSlave slave) throws Exception {
        return scheduler.MakeSlaveFrameAssignment(slave);
    }

    /**
     * Any exception from the job lookup yields false instead of propagating.
     */
    public boolean IsSlaveAssignedFrame(String hostname, int jobId, int frameStart) {
        Job job;

        try {
            job = jobs.Get(jobId);
        } catch (Exception e) {
            return false;
        }

        return job.IsSlaveAssignedFrame(hostname, frameStart);
    }
}
