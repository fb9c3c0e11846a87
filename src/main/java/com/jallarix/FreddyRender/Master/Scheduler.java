/*
 * Picks work for a slave that asks for a frame, and records completions. A job is chosen by
 * dropping jobs that blacklist the host, keeping only the highest priority, then drawing at random
 * in proportion to weight. The job's active scene supplies the next frame. The assignment is then
 * linked to the frame, the slave and the job's participant list.
 */
package com.jallarix.FreddyRender.Master;

import com.jallarix.FreddyRender.Common.FrameAssignment;
import com.jallarix.FreddyRender.Common.Job;
import com.jallarix.FreddyRender.Common.JobScene;
import com.jallarix.FreddyRender.Common.JobSceneFrame;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.util.Vector;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A single scheduler to rule them all.
 */
class Scheduler {
    private Configuration config = null;
    private Debug debug = null;
    private Master master = null;
    private Vector<FrameAssignment> assignments = null;

    public Scheduler(Configuration config, Master master) {
        this.config = config;
        this.master = master;

        debug = new Debug(this.config);
    }

    public void Reset() {
        assignments = new Vector<FrameAssignment>();
    }

    public FrameAssignment MakeSlaveFrameAssignment(KnownSlave slave) throws Exception {
        // TODO LOAD BALANCE HERE
        FrameAssignment assignment = null;
        Job job = GetJobToRender(slave.GetHostname());

        // Each missing step (no job, no active scene or no frame left) yields null, meaning no
        // work for this slave.
        if (job == null)
            return null;

        JobScene scene = job.GetActiveScene();

        if (scene == null)
            return null;

        JobSceneFrame frame = scene.GetNextFrameToRender();

        if (frame == null) {
            return null;
        }

        // Frame, slave and job are updated only after all three lookups succeed, so a null result
        // changes nothing.
        assignment = new FrameAssignment(slave, job, scene, frame);
        frame.AssignSlave(slave);

        slave.SetAssignment(assignment);
        job.RememberParticipatingSlave(slave.GetHostname());

        return assignment;
    }

    // TODO MOVE THIS TO JOBS?
    public Job GetJobToRender(String hostname) throws Exception {
        Vector<Job> jobs = master.GetAllReadyJobs();

        // This early return only covers an empty ready list. If the filters remove every job,
        // ChooseJobByWeight returns null instead.
        if (jobs.size() == 0) {
            debug.Log("No ready jobs available");
            return null;
        }

        jobs = FilterByBlacklist(jobs, hostname);
        jobs = FilterLowerPriorityJobs(jobs);

        return ChooseJobByWeight(jobs);
    }

    private Vector<Job> FilterLowerPriorityJobs(Vector<Job> jobs) {
        Vector<Job> highest_jobs = new Vector<Job>();

        if (jobs.size() == 0)
            return highest_jobs;

        // Example: priorities 2, 5, 5, 3 keep the priority-2 job at first, restart the list at the
        // first 5, add the second 5 and skip the 3. That leaves the two priority-5 jobs in their
        // input order.
        int highest_priority = jobs.get(0).GetPriority();

        for (int i = 0; i < jobs.size(); i += 1) {
            Job job = jobs.get(i);
            int priority = job.GetPriority();

            if (i == 0 || priority >= highest_priority) {
                if (priority > highest_priority) {
                    highest_priority = priority;
                    highest_jobs = new Vector<Job>();
                }

                highest_jobs.add(job);
            }
        }

        return highest_jobs;
    }

    public Job ChooseJobByWeight(Vector<Job> jobs) {
        Vector<Job> weighted_jobs = new Vector<Job>();

        if (jobs.size() == 0)
            return null;

        for (int i = 0; i < jobs.size(); i += 1) {
            Job job = jobs.get(i);
            int weight = job.GetWeight();

            if (weight < 0)
                weight = 0;

            // Each job appears once per unit of weight. Weights 3 and 1 give a four-entry list, so
            // the first job is drawn with chance 3/4. Negative weights count as zero.
            for (int x = 0; x < weight; x += 1)
                weighted_jobs.add(job);
        }

        // No job carries any weight
        if (weighted_jobs.size() == 0)
            return null;

        // nextInt's upper bound is exclusive, so the index falls within 0 to size - 1.
        int index = ThreadLocalRandom.current().nextInt(0, weighted_jobs.size());
        return weighted_jobs.get(index);
    }

    // TODO FINISH THIS - REMOVE BAD. ADD MORE, IS THIS EVEN THE RIGHT PLACE FOR THIS? LET ALL SLAVES BLACKLIST?
    public Vector<Job> FilterByBlacklist(Vector<Job> jobs, String hostname) {
        Vector<Job> good_jobs = new Vector<Job>();

        for (int i = 0; i < jobs.size(); i += 1) {
            Job job = jobs.get(i);

            if (!job.IsSlaveBlacklisted(hostname))
                good_jobs.add(job);
        }

        return good_jobs;
    }

    /**
     * Frame success is recorded with the elapsed time before the slave's assignment is cleared,
     * since the frame is reached through that assignment.
     */
    public void SlaveIsDoneRendering(KnownSlave slave, long time_elapsed) throws Exception {
        FrameAssignment fa = slave.GetAssignment();

        if (fa == null)
            throw new Exception("SlaveIsDoneRendering() - Slave didn't have an assignment!");

        JobSceneFrame frame = fa.GetFrame();

        frame.SlaveWasSuccessful(time_elapsed);
        slave.SlaveIsDoneRendering();

        // TODO
        // Reward slave (if its not in the blacklist to give it a chance)
    }

    public String FrameAssignmentsToJson(String prefix) {
        StringBuffer sb = new StringBuffer();

        sb.append("{");
        sb.append("\n" + prefix + "\"assignments\" : \"TODO\"");
        sb.append("\n" + prefix + "}");

        return sb.toString();
    }
}
