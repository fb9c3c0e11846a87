/*
 * Keeps the frames of one scene over an inclusive start-to-end range, one JobSceneFrame per
 * number, along with success, fail and render-time totals. Setting the start or end rebuilds every
 * frame object, so earlier frame states are lost. Frame changes go through JobSceneFrame methods
 * and are followed by RecalculateFramesProgress, which recounts the totals and marks the job
 * finished once every frame has succeeded. Other methods pick the next frame to render, reset
 * failed frames, fail or purge frames by slave hostname, and adopt frames whose output is already
 * on disk.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;
import com.jallarix.FreddyRender.Master.KnownSlave;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobScene {

    private Configuration config = null;
    private Debug debug = null;
    private Job job = null;

    private String name;

    private int frame_start;
    private int frame_end;
    private int frames_count;
    private int frames_count_success;
    private int frames_count_fail;
    /**
     * Summed over successful frames only.
     */
    private long render_time_sum_milli;

    Vector<JobSceneFrame> frames = null;
    JobSceneFrame last_rendered_frame = null;

    public JobScene (Configuration config, Job job,
        String name)
    {
        this.config = config;
        this.debug = new Debug (this.config);

        this.job = job;
        
        // Reset sets the name to "Unknown", so SetName must follow it for the given name to stick.
        Reset ();
        SetName (name);
    }

    public void Reset () {
        SetName ("Unknown");
        this.frame_start = 1;
        this.frame_end = 1;
        // The list stays empty until a start or end frame is set.
        this.frames = new Vector<JobSceneFrame> ();
        this.frames_count = 1;
        this.frames_count_success = 0;
        this.frames_count_fail = 0;
        this.render_time_sum_milli = 0;
    }

    public void Log (String msg) {
        this.debug.Log ("JobScene : " + msg);
    }

    public void SetName (String name) {
        this.name = name;
    }

    public String GetName () {
        return (this.name);
    }

    public void SetStartFrame (int frame_start) {
        this.frame_start = frame_start;
        // Each setter rebuilds the list on its own; setting the start to 10 while the end is still
        // 1 gives an empty list until the end is set.
        RegenerateFrameObjects ();
    }

    public void SetEndFrame (int frame_end) {
        this.frame_end = frame_end;
        RegenerateFrameObjects ();
    }

    public void SetFrameSuccess (int frame_number, boolean success)
        throws Exception
    {
        // Throws when the number lies outside the range; the frame is recorded as last rendered
        // even when success is false.
        JobSceneFrame frame = GetFrame (frame_number);
        frame.SetSuccess (success);
        this.last_rendered_frame = frame;
        RecalculateFramesProgress ();
    }

    /**
     * The range is inclusive, so 1 to 3 gives three new frames, all pending.
     */
    public void RegenerateFrameObjects () {
        int frame_number;

        this.frames = new Vector<JobSceneFrame> ();
        for (frame_number = this.frame_start;
                 frame_number <= this.frame_end; frame_number ++)
        {
            this.frames.add (new JobSceneFrame (this.job, this,
                frame_number));
        }

        RecalculateFramesProgress ();
    }

    /**
     * Pending frames count as neither success nor fail, so success plus fail can be less than
     * frames_count.
     */
    public void RecalculateFramesProgress () {
        int i;
        JobSceneFrame frame;

        this.frames_count = this.frames.size ();
        this.render_time_sum_milli = 0;
        this.frames_count_success = 0;
        this.frames_count_fail = 0;

        for (i = 0; i < this.frames.size (); i ++)
        {
            frame = this.frames.get (i);

            if (frame.IsSuccess ()) {
                this.frames_count_success ++;
                this.render_time_sum_milli += frame.GetRenderTime ();
            } else if (frame.IsFail ()) {
                this.frames_count_fail ++;
            }
        }

        // An empty list, as while the range is being set, doesn't finish the job.
        if (this.frames_count > 0 && this.frames_count_success == this.frames_count) {
            // Runs on every recalculation while all frames succeed, so SetFinished may be called
            // more than once.
            this.job.SetFinished ();
        }

        Log ("Recalculated frames count for scene \"" + GetName () +
            "\": " + String.valueOf (this.frames_count));
    }

    public long GetRenderTime () {
        return (this.render_time_sum_milli);
    }

    /**
     * Linear search by frame number.
     */
    public JobSceneFrame GetFrame (int frame_number) throws Exception {
        for (int i = 0; i < this.frames.size (); i ++)
        {
            JobSceneFrame frame = this.frames.get (i);
            if (frame.GetNumber () == frame_number) {
                return (frame);
            }
        }

        throw new Exception ("Frame#" + String.valueOf (frame_number) + " was not found!");
    }

    public JSONArray GetFramesAsJSONArray () {
        JSONArray json = new JSONArray ();

        for (int i = 0; i < this.frames.size (); i ++) {
            json.put (this.frames.get (i).toJSONObject ());
        }

        return (json);
    }

    /**
     * Scans from the last frame backwards and keeps up to limit successful frames; with frames 1
     * to 5, frames 2 and 4 successful, and a limit of 1, only frame 4 is returned, and nothing is
     * returned until a last rendered frame is recorded.
     */
    public JSONArray GetRecentRenderedFramesAsJSONArray (int limit) {
        JSONArray json = new JSONArray ();
        JobSceneFrame frame;
        int frames_added = 0;

        if (this.last_rendered_frame != null) {
            for (int i = this.frames.size () - 1; (i >= 0) && (frames_added < limit); i --) {
                frame = this.frames.get (i);
                if (frame.IsSuccess ()) {
                    json.put (frame.toJSONObject ());
                    frames_added ++;
                }
            }
        }

        return (json);
    }

    /**
     * Returns the lowest-numbered frame that is ready, or null when none is.
     */
    public JobSceneFrame GetNextFrameToRender () {
        for (int i = 0; i < this.frames.size (); i ++)
        {
            JobSceneFrame frame = this.frames.get (i);
            if (frame.IsReadyToRender ()) {
                return (frame);
            }
        }

        return (null);
    }

    public void SetLastRenderedFrame (JobSceneFrame frame) {
        this.last_rendered_frame = frame;
    }

    public JobSceneFrame GetLastRenderedFrame () {
        return (this.last_rendered_frame);
    }

    public void ResetFailedFrames () {
        boolean change_frames = false;

        // Reset all failed frames
        for (int i = 0; i < this.frames.size (); i ++)
        {
            JobSceneFrame frame = this.frames.get (i);
            if (frame.IsFail ()) {
                // TryAgain returns the frame to pending and removes its output.
                frame.TryAgain ();
                change_frames = true;
            }
        }

        // Recalculate, if appropriate
        if (change_frames) {
            RecalculateFramesProgress ();
        }
    }

    /**
     * Affects only pending frames whose assigned slave has this hostname; each is marked failed,
     * which purges its output, and is returned to pending when try_again is true.
     */
    public void FailAllPendingFramesBySlaveHostname (String hostname, boolean try_again) {
        JobSceneFrame frame;
        KnownSlave slave;
        boolean change_frames = false;

        for (int i = 0; i < this.frames.size (); i ++)
        {
            frame = this.frames.get (i);
            if (frame.IsPending ()) {
                slave = frame.GetAssignedSlave ();
                if (slave != null) {
                    if (slave.GetHostname ().equals (hostname)) {
                        frame.SlaveWasUnSuccessful ();

                        // Try again
                        if (try_again) {
                            frame.TryAgain ();
                        }

                        change_frames = true;
                    }
                }
            }
        }

        // Re-calculate scene status, if appropriate
        if (change_frames) {
            RecalculateFramesProgress ();
        }
    }

    /**
     * Every frame, whatever its status, has its output removed and is reset to pending.
     */
    public void PurgeAllFrames () {
        JobSceneFrame frame;
        int frame_number;
        boolean change_frames = false;

        for (int i = 0; i < this.frames.size (); i ++)
        {
            frame = this.frames.get (i);
            frame_number = frame.GetNumber ();
            
            // Remove from file system
            try {
                this.job.PurgeRenderedFrame (frame_number);
            } catch (Exception e) {
                e.printStackTrace ();
            }

            // Update ourself
            frame.TryAgain ();
            
            change_frames = true;
        }

        if (change_frames) {
            RecalculateFramesProgress ();
        }
    }

    /**
     * Matches the slave that rendered the frame, not the one assigned, so frames still in progress
     * on that slave are left alone.
     */
    public void PurgeAllFramesBySlaveHostname (String hostname) {
        JobSceneFrame frame;
        KnownSlave slave;
        int frame_number;
        boolean change_frames = false;

        // Find each frame that was rendered by this slave; purge them

        for (int i = 0; i < this.frames.size (); i ++)
        {
            frame = this.frames.get (i);

            slave = frame.GetRendererSlave ();

            if (slave != null) {
                if (slave.GetHostname ().equals (hostname)) {
                    frame_number = frame.GetNumber ();
                    // Remove from file system
                    try {
                        this.job.PurgeRenderedFrame (frame_number);
                    } catch (Exception e) {
                        e.printStackTrace ();
                    }

                    // Update ourself
                    frame.TryAgain ();

                    change_frames = true;
                }
            }
        }

        // Re-calculate scene status, if appropriate
        if (change_frames) {
            RecalculateFramesProgress ();
        }
    }

    /**
     * A frame is adopted only when both its .exr in the render folder and its .jpg in the thumbs
     * folder exist and are non-empty; for frame 12 these are 000012.exr and 000012.jpg, and
     * because the loop runs upwards, the last rendered frame ends as the highest frame adopted.
     */
    public void ConsumeExistingRenderedFrames () {
        String job_id_string;
        Path frame_path_exr;
        Path frame_path_jpg;
        File frame_file_exr;
        File frame_file_jpg;
        JobSceneFrame frame;
        boolean change_frame_status = false;

        // If exr and jpg product files already exist, mark this frame finished
        job_id_string = String.valueOf (this.job.GetID ());
        for (int i = 0; i < this.frames.size (); i ++)
        {
            frame = this.frames.get (i);
            frame_path_exr = Paths.get (
                this.job.folders.MakeRenderFolder ().toAbsolutePath ().toString (),
                frame.MakeFrameOutputFilename (false));
            frame_path_jpg = Paths.get (
                this.job.folders.MakeThumbnailFolder ().toAbsolutePath ().toString (),
                frame.MakeFrameOutputFilename (true));
            frame_file_exr = new File (frame_path_exr.toString ());
            frame_file_jpg = new File (frame_path_jpg.toString ());

            if (frame_file_exr.exists () &&
                (frame_file_exr.length () > 0) &&
                frame_file_jpg.exists () &&
                (frame_file_jpg.length () > 0))
            {
                Log ("Image/Thumb for Job #" + job_id_string + ", Frame #" + String.valueOf (frame.GetNumber ()) + " exists on disk; Consuming ...");
                frame.SetSuccess (true);
                SetLastRenderedFrame (frame);
                this.job.SetLastRenderedFrame (frame);
                change_frame_status = true;
            } // if
        } // for

        if (change_frame_status == true) {
            RecalculateFramesProgress ();
        }
    }

    /**
     * Returns false when the frame number is outside the scene.
     */
    public boolean IsSlaveAssignedFrame (String hostname, int frame_number) {
        for (int i = 0; i < this.frames.size (); i ++)
        {
            JobSceneFrame frame = this.frames.get (i);
            if (frame.GetNumber () == frame_number) {
                return (frame.IsSlaveAssigned (hostname));
            }
        }

        return (false);
    }

    public JSONObject toJSONObject () {
        JSONObject json = new JSONObject ();

        json.put ("name", this.name);
        JSONObject frame_stats = new JSONObject ();
        frame_stats.put ("start", this.frame_start);
        frame_stats.put ("end", this.frame_end);
        JSONObject frame_counts = new JSONObject ();
        // Taken from the range, not from the frame list, so 1 to 250 reports 250.
        frame_counts.put ("total", ((this.frame_end - this.frame_start) + 1));
        frame_counts.put ("success", this.frames_count_success);
        frame_counts.put ("fail", this.frames_count_fail);
        frame_counts.put ("attempted", this.frames_count_success + this.frames_count_fail);
        frame_stats.put ("counts", frame_counts);
        json.put ("frame_stats", frame_stats);

        if (this.last_rendered_frame != null) {
            json.put ("last_rendered_frame", this.last_rendered_frame.toJSONObject ());
        } else {
            // false instead of null, so the key is always present in the output.
            json.put ("last_rendered_frame", false);
        }

        return (json);
    }

}
