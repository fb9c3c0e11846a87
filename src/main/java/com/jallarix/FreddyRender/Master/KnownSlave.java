/*
 * Holds the master's record of one render slave: its hostname, when it last checked in, its
 * current frame assignment and the progress text it last reported. Progress setters store strings
 * as received. ClearAssignment resets them to empty and the state to "Unassigned", and both the
 * constructor and SlaveIsDoneRendering call it. Two serializers expose the record: toJSONObject
 * builds nested objects, and toJson writes an indented text form.
 */
package com.jallarix.FreddyRender.Master;

import com.jallarix.FreddyRender.Common.FrameAssignment;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.util.GregorianCalendar;

import org.json.JSONObject;

public class KnownSlave {
    private Configuration config = null;
    private Debug debug = null;

    private String hostname;
    private GregorianCalendar lastSeen;

    String state_description;
    String assignment_ram_usage;
    String assignment_ram_usage_peak;
    String assignment_time_elapsed;
    String assignment_time_remaining;

    FrameAssignment assignment = null;

    public KnownSlave(Configuration config, String hostname) {
        this.config = config;

        debug = new Debug(this.config);

        // Setting lastSeen first keeps GetLastSeenTimestamp usable right after construction, since
        // it reads the calendar directly.
        UpdateLastSeen();
        SetHostname(hostname);
        ClearAssignment();
    }

    public void Reset() {
        hostname = "Unknown";
        assignment = null;
        lastSeen = null;
        ClearAssignment();
    }

    /**
     * Two records count as equal when their hostnames match, whatever their assignments or
     * timestamps.
     */
    public boolean Equals(KnownSlave s) {
        boolean equals = false;
        
        if ( hostname.equals(s.GetHostname()))
            equals = true;
        
        return equals;
    }

    public void SetHostname(String s) {
        hostname = s;
    }

    public String GetHostname() {
        return hostname;
    }

    public void UpdateLastSeen() {
        lastSeen = new GregorianCalendar();
    }

    public long GetLastSeenTimestamp() {
        return lastSeen.getTimeInMillis();
    }

    /**
     * Milliseconds since the last check-in, measured from the current clock. For example, a slave
     * last seen at 1,000 and read at 61,000 gives 60,000.
     */
    public long GetLastSeenElapsed() {
        GregorianCalendar now = new GregorianCalendar();

        return now.getTimeInMillis() - GetLastSeenTimestamp();
    }

    public void SetAssignment(FrameAssignment a) {
        assignment = a;
    }

    public FrameAssignment GetAssignment() {
        return assignment;
    }

    public boolean HasAssignment() {
        boolean has = false;

        if (assignment != null)
            has = true;

        return has;
    }

    /**
     * Filling the progress fields with empty strings keeps them non-null for both serializers.
     */
    public void ClearAssignment() {
        assignment = null;

        assignment_ram_usage = "";
        assignment_ram_usage_peak = "";

        assignment_time_elapsed = "";
        assignment_time_remaining = "";

        state_description = "Unassigned";
    }

    /**
     * Only refreshes the check-in time. Reported progress arrives through the separate setters
     * below.
     */
    public void SlaveIsStillRendering() {
        UpdateLastSeen();
    }

    public void SetStateDescription(String s) {
        state_description = s;
    }

    public void SetLastKnownRamUsage(String current, String peak) {
        assignment_ram_usage = current;
        assignment_ram_usage_peak = peak;
    }

    public void SetEstimatedTimeRemaining(String elapsed, String remaining) {
        assignment_time_elapsed = elapsed;
        assignment_time_remaining = remaining;
    }

    /**
     * Marks a check-in and drops the assignment together with its progress text.
     */
    public void SlaveIsDoneRendering() {
        UpdateLastSeen();
        ClearAssignment();
    }

    /**
     * Groups values into nested "time", "last_seen" and "ram" objects. last_seen.elapsed is
     * computed at call time, so each call gives a fresh age. With no assignment, frame_assignment
     * is the boolean false rather than an object.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        GregorianCalendar now = new GregorianCalendar();

        json.put("hostname", hostname);
        json.put("state", state_description);

        JSONObject time = new JSONObject();
        time.put("elapsed", assignment_time_elapsed);
        time.put("remaining", assignment_time_remaining);
        json.put("time", time);

        JSONObject last_seen = new JSONObject();
        last_seen.put("stamp", GetLastSeenTimestamp());
        last_seen.put("elapsed", (now.getTimeInMillis() - GetLastSeenTimestamp()));
        json.put("last_seen", last_seen);

        JSONObject ram = new JSONObject();
        ram.put("usage", assignment_ram_usage);
        ram.put("peak", assignment_ram_usage_peak);
        json.put("ram", ram);

        FrameAssignment assign = GetAssignment();
        if (assign != null)
            json.put("frame_assignment", assign.toJSONObject());
        else
            json.put("frame_assignment", false);

        return json;
    }

    /**
     * Text values are quoted with JSONObject.quote, so a hostname or state holding a quote or
     * backslash stays valid JSON.
     */
    public String toJson(String prefix) {
        // Builds the text by hand, using the given prefix as indentation. The nested assignment
        // output is indented one tab deeper.
        StringBuffer sb = new StringBuffer();
        GregorianCalendar now = new GregorianCalendar();

        sb.append("{");
        sb.append("\n" + prefix + "\t\"hostname\" : " + JSONObject.quote(hostname) + ",");
        // The timestamp and elapsed values are written as quoted strings, unlike the numbers in
        // toJSONObject.
        sb.append("\n" + prefix + "\t\"lastSeen_stamp\" : \"" + GetLastSeenTimestamp() + "\",");
        sb.append("\n" + prefix + "\t\"lastSeen_elapsed\" : \"" + (now.getTimeInMillis() - GetLastSeenTimestamp()) + "\",");
        sb.append("\n" + prefix + "\t\"state_description\" : " + JSONObject.quote(state_description) + ",");
        sb.append("\n" + prefix + "\t\"ram_usage\" : " + JSONObject.quote(assignment_ram_usage) + ",");
        sb.append("\n" + prefix + "\t\"ram_usage_peak\" : " + JSONObject.quote(assignment_ram_usage_peak) + ",");
        sb.append("\n" + prefix + "\t\"time_elapsed\" : " + JSONObject.quote(assignment_time_elapsed) + ",");
        sb.append("\n" + prefix + "\t\"time_remaining\" : " + JSONObject.quote(assignment_time_remaining) + ",");
        sb.append("\n" + prefix + "\t\"frame_assignment\" : ");

        // With no assignment the value is the JSON literal null, where toJSONObject writes false.
        if (HasAssignment())
            sb.append(GetAssignment().toJson(prefix + "\t"));
        else
            sb.append("null");

        sb.append("\n" + prefix + "}");

        return sb.toString();
    }
}
