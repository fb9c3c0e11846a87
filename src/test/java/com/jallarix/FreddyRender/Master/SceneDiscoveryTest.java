/*
 * Makes a .blend file with Blender that holds two scenes and a non-ASCII file name, submits it to
 * a fresh master as the client does, and reads the job back over the API. The test checks that the
 * master found the scenes and the active scene's frame range. It also checks that the job's frame
 * list follows that range, and that the name survives in both the job and the job list.
 */
package com.jallarix.FreddyRender.Master;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jallarix.FreddyRender.Farm;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The master learns a submitted file's scenes and frames with Blender */
class SceneDiscoveryTest {

    @Test
    void MasterLearnsTheScenesAndFramesOfASubmittedFile() throws Exception {
        // A non-ASCII name, and an active scene that starts above frame 1
        Path blend = Farm.MakeBlend(Farm.TempDir().resolve("szene_ü.blend"), 5, 6, "scenes");
        // Each master gets its own temp dir and free port, and Submit returns once the upload has
        // been checked.
        int port = Farm.StartMaster(Farm.TempDir());
        int id = Farm.Submit(port, blend);

        JSONObject job = Farm.Job(port, id);
        assertEquals("Ready", job.getString("activation_status"));
        assertEquals("szene_ü.blend", job.getString("blendfile_name"));
        Set<String> names = new HashSet<>();
        for (Object scene : job.getJSONArray("scenes")) {
            names.add(((JSONObject) scene).getString("name"));
        }
        // The "scenes" variant of the script gives the file the scenes Scene and Alt.
        assertEquals(Set.of("Scene", "Alt"), names);
        JSONObject active = job.getJSONObject("active_scene");
        assertEquals("Scene", active.getString("name"));
        // The active scene's range 5 to 6 is taken from the file, not assumed to start at 1.
        assertEquals(5, active.getJSONObject("frame_stats").getInt("start"));
        assertEquals(6, active.getJSONObject("frame_stats").getInt("end"));

        JSONArray frames = Farm.Call(port, "GET", "job/" + id + "/frames", null).Json().getJSONArray("frames");
        // Two frames, 5 and 6, both Pending before any slave asks.
        assertEquals(2, frames.length());
        assertEquals(5, frames.getJSONObject(0).getInt("number"));
        assertEquals("Pending", frames.getJSONObject(1).getString("status"));

        // The job list answers in full
        JSONArray jobs = new JSONArray(Farm.Call(port, "GET", "jobs", null).Body());
        // The non-ASCII name also comes through in the full job list.
        assertEquals("szene_ü.blend", jobs.getJSONObject(0).getString("blendfile_name"));
    }
}
