/*
 * Holds one frame's render state: its number, success and fail flags, the slave assigned to it and
 * the one that rendered it, its render time, and a status string derived from these. A frame goes
 * from pending to assigned through AssignSlave, then to success or failure through
 * SlaveWasSuccessful or SlaveWasUnSuccessful, which move the assigned slave to the renderer;
 * TryAgain resets it to pending. Marking a frame failed or retrying it removes its output through
 * job.PurgeRenderedFrame. Static helpers build the padded output and log file names.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Master.KnownSlave;

import org.json.JSONObject;

public class JobSceneFrame {

    private int number;

    private boolean bSuccess;
    private boolean bFail;
    /**
     * Derived from the flags and the assigned slave by CalculateStatus, and only refreshed when
     * CalculateStatus runs.
     */
    private String  status;

    private String lastMessage;

    KnownSlave slave_assigned;
    KnownSlave slave_renderer;

    long render_time_milli;

    Job job;
    JobScene scene;

    public JobSceneFrame (Job job, JobScene scene, int number) {
        this.job = job;
        this.scene = scene;

        Reset ();
        SetNumber (number);
    }

    public void Reset () {
        // The number is zeroed here; the constructor and TryAgain set it again afterwards.
        SetNumber (0);

        bSuccess = false;
        bFail = false;

        lastMessage = "";

        this.slave_assigned = null;
        this.slave_renderer = null;
        CalculateStatus ();

        this.render_time_milli = 0;
    }

    public void SetNumber (int number) {
        this.number = number;
    }

    public int GetNumber () {
        return (this.number);
    }

    public void SetSuccess (boolean new_status) {

        // The two flags are kept mutually exclusive, so a frame is never both successful and
        // failed.
        if (new_status) {
            this.bSuccess = true;
            this.bFail = false;
        } else {
            this.bSuccess = false;
            this.bFail = true;
            // Purge frame, if it is unsuccessful
            try {
                // Output of a failed frame is removed; errors are only printed.
                this.job.PurgeRenderedFrame (GetNumber ());
            } catch (Exception e) {
                // Not fatal; just report it
                e.printStackTrace ();
            } // try
        } // if new_status

        CalculateStatus ();
    }

    public boolean IsSuccess () {
        return (this.bSuccess);
    }

    public boolean IsFail () {
        return (this.bFail);
    }

    public boolean IsPending () {
        if (IsSuccess ()) {
            return (false);
        } else if (IsFail ()) {
            return (false);
        } else {
            return (true);
        }
    }

    /**
     * Precedence is success, then fail, then assigned, then pending.
     */
    private void CalculateStatus () {
        if (this.bSuccess) {
            this.status = "Success";
        } else if (this.bFail) {
            this.status = "Failed";
        } else if (this.slave_assigned != null) {
            this.status = "Assigned";
        } else {
            this.status = "Pending";
        }
    }

    /**
     * Unlike IsPending, a frame with an assigned slave is not ready, so it is not handed out
     * twice.
     */
    public boolean IsReadyToRender () {
        // Assigned, successful or failed frames are not ready
        if ((this.slave_assigned != null) ||
            this.bSuccess || 
            this.bFail)
        {
            return (false);
        }

        return (true);
    }

    public void AssignSlave (KnownSlave slave) {
        this.slave_assigned = slave;
        CalculateStatus ();
    }

    public boolean IsSlaveAssigned (KnownSlave slave) {
        if ((this.slave_assigned != null) &&
            this.slave_assigned.Equals (slave))
        {
            return (true);
        }

        return (false);
    }

    public boolean IsSlaveAssigned (String slave_hostname) {
        if ((this.slave_assigned != null) &&
            this.slave_assigned.GetHostname ().equals (slave_hostname))
        {
            return (true);
        }

        return (false);
    }

    public KnownSlave GetAssignedSlave () {
        return (this.slave_assigned);
    }

    public KnownSlave GetRendererSlave () {
        return (this.slave_renderer);
    }

    public void SlaveWasSuccessful (long render_time_milli) {
        SetSuccess (true);
        // The assigned slave becomes the renderer; if none was assigned, the renderer becomes
        // null.
        this.slave_renderer = this.slave_assigned;
        this.slave_assigned = null;
        this.render_time_milli = render_time_milli;
    }

    public void SlaveWasUnSuccessful () {
        SetSuccess (false);
        this.slave_renderer = this.slave_assigned;
        this.slave_assigned = null;
        this.render_time_milli = 0;
    }

    /**
     * Clears both slaves and both flags and removes any output; because the renderer is cleared,
     * PurgeAllFramesBySlaveHostname no longer matches this frame.
     */
    public void TryAgain () {
        int frame_number = GetNumber ();
        Reset ();
        SetNumber (frame_number);

        try {
            this.job.PurgeRenderedFrame (GetNumber ());
        } catch (Exception e) {
            // Not fatal; just report it
            e.printStackTrace ();
        } // try
    }

    public long GetRenderTime () {
        return (this.render_time_milli);
    }

    /**
     * Left-pads with zeros to at least six digits: 42 becomes "000042", while 1234567 is
     * unchanged.
     */
    public static String MakePaddedFrameNumber (int frame_number) {
        String fn = String.valueOf (frame_number);
        while (fn.length () < 6) {
            fn = "0" + fn;
        }

        return (fn);
    }

    public String MakeFrameOutputFilename (boolean thumbnail) {
        return (MakeFrameOutputFilename (GetNumber (), thumbnail));
    }

    /**
     * Frame 42 gives "000042.exr", or "000042.jpg" for a thumbnail.
     */
    public static String MakeFrameOutputFilename (
        int frame_number, boolean thumbnail)
    {
        String path = "";
        path += 
            MakePaddedFrameNumber (frame_number)
            + ".";

        if (thumbnail) {
            path += "jpg";
        } else { 
            path += "exr";
        }

        return (path);
    }

    public String MakeFrameLogFilename (boolean stderr,
        boolean thumbnail)
    {
        return (MakeFrameLogFilename (GetNumber (), stderr, thumbnail));
    }

    /**
     * Frame 42 with stderr and thumbnail gives "000042-stderr-thumb.txt".
     */
    public static String MakeFrameLogFilename (int frame_number,
        boolean stderr, boolean thumbnail)
    {
        String path = "";
        path += MakePaddedFrameNumber (frame_number);
        if (stderr) {
            path += "-stderr";
        } else {
            path += "-stdout";
        }

        if (thumbnail) {
            path += "-thumb";
        } else {
            path += "-render";
        }

        path += ".";
        path += "txt";

        return (path);
    }

    public JSONObject toJSONObject () {
        JSONObject json = new JSONObject ();
        json.put ("job_id", this.job.GetID ());
        json.put ("number", this.number);
        json.put ("status", this.status);
        json.put ("lastMessage", lastMessage);
        json.put ("fail", this.bFail);
        json.put ("success", this.bSuccess);
        json.put ("render_time_milli", this.render_time_milli);

        // The rendering slave is reported before the assigned one, and false when there is
        // neither.
        if (this.slave_renderer != null) {
            json.put ("slave", this.slave_renderer.GetHostname ());
        } else if (this.slave_assigned != null) {
            json.put ("slave", this.slave_assigned.GetHostname ());
        } else {
            json.put ("slave", false);
        }

        return (json);
    }
}
