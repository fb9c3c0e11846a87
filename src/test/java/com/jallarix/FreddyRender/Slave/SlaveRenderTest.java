/*
 * Checks a full render by one slave: a two-frame job is submitted, the test waits for Finished,
 * then inspects each frame's status, its image and thumbnail in the master's job folder, the
 * thumbnail served over HTTP, and the job's participating slaves.
 */
package com.jallarix.FreddyRender.Slave;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jallarix.FreddyRender.Farm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A slave renders the frames of a job with Blender and sends them to the master */
class SlaveRenderTest {

    @Test
    void SlaveRendersEveryFrame() throws Exception {
        Path blend = Farm.MakeBlend(Farm.TempDir().resolve("shot.blend"), 1, 2, "");
        Path masterTemp = Farm.TempDir();
        int port = Farm.StartMaster(masterTemp);
        int id = Farm.Submit(port, blend);
        Farm.StartSlave(port, Farm.TempDir());

        Farm.WaitFor("the job to finish", 180, () -> Farm.Job(port, id).getString("activation_status").equals("Finished"));
        JSONArray frames = Farm.Call(port, "GET", "job/" + id + "/frames", null).Json().getJSONArray("frames");
        assertEquals(2, frames.length());
        // The master keeps each job under its temp folder in freddy-render/master-jobs/<id>.
        Path jobFolder = masterTemp.resolve("freddy-render/master-jobs/" + id);
        for (int n = 1; n <= 2; n++) {
            // Frames are expected in frame order, so frame n sits at index n - 1.
            JSONObject frame = frames.getJSONObject(n - 1);
            assertEquals("Success", frame.getString("status"));
            // The name is "00000" plus n, e.g. 000001.exr for n = 1, which keeps six digits only
            // while n is at most 9.
            byte[] exr = Files.readAllBytes(jobFolder.resolve("render/00000" + n + ".exr"));
            // copyOf pads a shorter file with zeros, so a file under four bytes fails this header
            // check.
            assertArrayEquals(new byte[] {0x76, 0x2f, 0x31, 0x01}, Arrays.copyOf(exr, 4));
            byte[] jpg = Files.readAllBytes(jobFolder.resolve("thumbs/00000" + n + ".jpg"));
            assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(jpg, 2));
            assertArrayEquals(jpg, Farm.Call(port, "GET", "job/" + id + "/thumb/" + n, null).bytes());
        }
        // Frame 1's slave must also be the first listed participant.
        String slave = frames.getJSONObject(0).getString("slave");
        assertEquals(slave, Farm.Job(port, id).getJSONArray("participating_slaves").getString(0));
    }
}
