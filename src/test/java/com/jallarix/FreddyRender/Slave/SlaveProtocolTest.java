/*
 * Runs a master and one slave through the Farm helpers and checks, over the master's HTTP API, how
 * the two coordinate a single frame. One test waits for the slave to render a slow blend, then
 * pauses the job and deletes frame 1's assignment. It expects the slave to fall back to Unassigned
 * and its Blender process to end. The other test renders a blend made with "nocamera" and expects
 * the render to fail, the slave to be blacklisted on the job and the frame to return to Pending.
 */
package com.jallarix.FreddyRender.Slave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jallarix.FreddyRender.Farm;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A real slave and a master talking the slave protocol */
class SlaveProtocolTest {

    /**
     * Returns null unless exactly one slave is listed, which holds because each test starts a
     * single slave.
     */
    static JSONObject Slave(int port) throws Exception {
        JSONArray slaves = new JSONArray(Farm.Call(port, "GET", "slaves", null).Body());
        return slaves.length() == 1 ? slaves.getJSONObject(0) : null;
    }

    static String Status(int port, int id) throws Exception {
        // Only frame 1 is queried, the one frame both tests watch.
        return Farm.Call(port, "GET", "job/" + id + "/frame/1", null).Json().getJSONObject("frame").getString("status");
    }

    static boolean BlenderRunsIn(Path folder) {
        // Any process counts, not only Blender, if its command line contains the slave's temp
        // folder path; a process whose command line is unavailable becomes an empty string and
        // never matches.
        return ProcessHandle.allProcesses().anyMatch(process -> process.info().commandLine().orElse("").contains(folder.toString()));
    }

    @Test
    void FrameTakenAwayStopsTheSlavesBlender() throws Exception {
        Path blend = Farm.MakeBlend(Farm.TempDir().resolve("slow.blend"), 1, 1, "slow");
        int port = Farm.StartMaster(Farm.TempDir());
        int id = Farm.Submit(port, blend);
        Path slaveTemp = Farm.TempDir();
        Farm.StartSlave(port, slaveTemp);

        // The slave list shows the slave rendering its assignment
        Farm.WaitFor("the slave to render", 120, () -> Slave(port).getString("state").equals("Rendering"));
        assertFalse(Slave(port).getJSONObject("ram").getString("peak").isEmpty());
        assertFalse(Slave(port).getJSONObject("time").getString("elapsed").isEmpty());
        JSONObject assignment = Slave(port).getJSONObject("frame_assignment");
        assertEquals(id, assignment.getInt("job_id"));
        assertEquals(1, assignment.getJSONObject("frame").getInt("number"));
        assertEquals("Scene", assignment.getJSONObject("scene").getString("name"));
        assertEquals("Assigned", Status(port, id));

        // Taken away: the slave is told NOT-ASSIGNED at its next ping and stops Blender
        Farm.Call(port, "POST", "job/" + id + "/pause", null);
        Farm.Call(port, "DELETE", "job/" + id + "/frame/1", null);
        // Both conditions must hold: the master sees the slave idle and its child process is
        // really gone.
        Farm.WaitFor("the slave to stop", 60, () -> Slave(port).getString("state").equals("Unassigned") && !BlenderRunsIn(slaveTemp));
        // org.json's get throws for a missing key, so the key must still be present, holding a
        // non-object value.
        assertFalse(Slave(port).get("frame_assignment") instanceof JSONObject);
        assertEquals("Pending", Status(port, id));
    }

    @Test
    void FailedRenderBlacklistsTheSlaveAndFreesTheFrame() throws Exception {
        Path blend = Farm.MakeBlend(Farm.TempDir().resolve("nocamera.blend"), 1, 1, "nocamera");
        int port = Farm.StartMaster(Farm.TempDir());
        int id = Farm.Submit(port, blend);
        Farm.StartSlave(port, Farm.TempDir());

        Farm.WaitFor("the slave to be blacklisted", 120, () -> Farm.Job(port, id).getJSONArray("blacklist").length() == 1);
        JSONObject entry = Farm.Job(port, id).getJSONArray("blacklist").getJSONObject(0);
        assertEquals("Failed to render frame", entry.getString("reason"));
        // The hostname ties the blacklist entry to the one slave that was started.
        assertEquals(Slave(port).getString("hostname"), entry.getString("hostname"));
        assertEquals("Pending", Status(port, id));
    }
}
