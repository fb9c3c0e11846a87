/*
 * Drives a master's jobs, frames, blacklist, deliverables and restart over its HTTP API, playing
 * the web page and the slaves. Each test gets its own master on a fresh temp dir and a free port.
 * A single three-frame blend, frames 1 to 3, is made with Blender once for all tests. Ready and
 * RenderOne act as a slave: RenderOne asks for work and sends back fake image bytes with their MD5
 * as both the render and the thumbnail. The checks then read the JSON API and the files under
 * freddy-render/master-jobs/<id> in the temp dir.
 */
package com.jallarix.FreddyRender.Master;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Farm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The master's jobs, driven over its HTTP API as the web page and the slaves drive them */
class ApiTest {
    /**
     * Made once before all tests, with frames 1 to 3, and submitted anew by each test that needs a
     * job.
     */
    static Path blend;
    /**
     * Per test: a fresh temp dir and the port of the master started on it.
     */
    Path temp;
    int port;

    @BeforeAll
    static void MakeBlend() throws Exception {
        blend = Farm.MakeBlend(Farm.TempDir().resolve("api.blend"), 1, 3, "");
    }

    @BeforeEach
    void StartMaster() throws Exception {
        temp = Farm.TempDir();
        port = Farm.StartMaster(temp);
    }

    Farm.Reply Post(String uri, Object body) throws Exception {
        return Farm.Call(port, "POST", uri, body);
    }

    Farm.Reply Delete(String uri) throws Exception {
        return Farm.Call(port, "DELETE", uri, null);
    }

    /** A slave asks for work; returns its assignment or null */
    JSONObject Ready(String host) throws Exception {
        // optJSONObject gives null when the reply holds no assignment, which is how "no work" is
        // checked.
        return Post("slave/" + host + "/ready", "{}").Json().optJSONObject("assignment");
    }

    /** A slave asks for work and sends back the frame it was given */
    int RenderOne(String host) throws Exception {
        JSONObject assignment = Ready(host);
        int frame = assignment.getJSONObject("frame").getInt("number");
        // The fake image "exr <n>" is sent as both render and thumbnail, each with its own MD5 so
        // the master's checksum check passes.
        byte[] image = ("exr " + frame).getBytes();
        String image64 = Base64.getEncoder().encodeToString(image);
        Farm.Reply reply = Post("slave/" + host + "/give-frame", new JSONObject().put("job_id", assignment.getInt("job_id"))
            .put("frame", frame).put("render_time_milli", 10).put("image_64", image64).put("image_md5", Farm.Md5(image))
            .put("image_stdout", "").put("image_stderr", "").put("thumb_64", image64).put("thumb_md5", Farm.Md5(image))
            .put("thumb_stdout", "").put("thumb_stderr", ""));
        // The master must accept the frame; the frame number is returned so callers can check
        // which frame they were given.
        assertEquals("OK", reply.Json().getString("result"));
        return frame;
    }

    static String Status(int port, int id, int frame) throws Exception {
        return Farm.Call(port, "GET", "job/" + id + "/frame/" + frame, null).Json().getJSONObject("frame").getString("status");
    }

    /**
     * "00000" + frame gives the six-digit name only for one-digit frames, for example frame 2
     * gives 000002.exr, which is enough for these three-frame jobs.
     */
    Path Output(int id, int frame) {
        return temp.resolve("freddy-render/master-jobs/" + id + "/render/00000" + frame + ".exr");
    }

    Path Thumb(int id, int frame) {
        return temp.resolve("freddy-render/master-jobs/" + id + "/thumbs/00000" + frame + ".jpg");
    }

    @Test
    void JobControls() throws Exception {
        int id = Farm.Submit(port, blend);
        Post("job/" + id + "/pause", null);
        assertEquals("Paused", Farm.Job(port, id).getString("activation_status"));
        Post("job/" + id + "/resume", null);
        assertEquals("Ready", Farm.Job(port, id).getString("activation_status"));

        // The priority steps net to zero and the weight steps to +1, so the asserts expect
        // priority 1 and weight 2 after them.
        Post("job/" + id + "/adjust-priority", "{\"adjustment\": 1}");
        Post("job/" + id + "/adjust-weight", "{\"adjustment\": 1}");
        Post("job/" + id + "/adjust-weight", "{\"adjustment\": 1}");
        Post("job/" + id + "/adjust-priority", "{\"adjustment\": -1}");
        Post("job/" + id + "/adjust-weight", "{\"adjustment\": -1}");
        assertEquals(1, Farm.Job(port, id).getInt("priority"));
        assertEquals(2, Farm.Job(port, id).getInt("weight"));
        // An adjustment of 0 is rejected with 400 for both values.
        assertEquals(400, Post("job/" + id + "/adjust-priority", "{\"adjustment\": 0}").code());
        assertEquals(400, Post("job/" + id + "/adjust-weight", "{\"adjustment\": 0}").code());

        // Deleting the job removes its folder, and the job then answers 404.
        assertEquals(200, Delete("job/" + id).code());
        assertFalse(Files.exists(temp.resolve("freddy-render/master-jobs/" + id)));
        assertEquals(404, Farm.Call(port, "GET", "job/" + id, null).code());
    }

    @Test
    void FrameControls() throws Exception {
        int id = Farm.Submit(port, blend);
        // h1 is given frames 1 and 2 in turn, so h2's request gets frame 3, which it then reports
        // as failed.
        RenderOne("h1");
        RenderOne("h1");
        assertEquals(3, Ready("h2").getJSONObject("frame").getInt("number"));
        Post("slave/h2/frame-failed", new JSONObject().put("job_id", id).put("frame", 3));

        JSONObject frame = Farm.Call(port, "GET", "job/" + id + "/frame/1", null).Json().getJSONObject("frame");
        assertEquals("Success", frame.getString("status"));
        assertEquals("h1", frame.getString("slave"));
        assertEquals("Failed", Status(port, id, 3));
        // Newest first, at most the count asked
        JSONArray recent = Farm.Call(port, "GET", "job/" + id + "/frames/rendered/recent/1", null).Json().getJSONArray("frames");
        // recent/1 holds only frame 2, the newest; recent/5 holds just the two frames rendered,
        // with frame 1 second.
        assertEquals(1, recent.length());
        assertEquals(2, recent.getJSONObject(0).getInt("number"));
        recent = Farm.Call(port, "GET", "job/" + id + "/frames/rendered/recent/5", null).Json().getJSONArray("frames");
        assertEquals(2, recent.length());
        assertEquals(1, recent.getJSONObject(1).getInt("number"));

        // Clearing the failed frames puts frame 3 back to Pending.
        Delete("job/" + id + "/frames/failed");
        assertEquals("Pending", Status(port, id, 3));

        // Deleting one frame resets it and removes its render and thumbnail, but leaves frame 2
        // alone.
        Delete("job/" + id + "/frame/1");
        assertEquals("Pending", Status(port, id, 1));
        assertFalse(Files.exists(Output(id, 1)) || Files.exists(Thumb(id, 1)));
        assertEquals("Success", Status(port, id, 2));

        // Frame 1 again, by another slave; then purge what h1 rendered
        assertEquals(1, RenderOne("h2"));
        // Purging h1's frames now hits only frame 2, because frame 1 was rendered again by h2 and
        // keeps its output.
        Delete("job/" + id + "/slave/h1/frames");
        assertEquals("Pending", Status(port, id, 2));
        assertFalse(Files.exists(Output(id, 2)) || Files.exists(Thumb(id, 2)));
        assertEquals("Success", Status(port, id, 1));
        assertTrue(Files.exists(Output(id, 1)));

        // Deleting all frames resets frame 1 too and removes its files.
        Delete("job/" + id + "/frames");
        assertEquals("Pending", Status(port, id, 1));
        assertFalse(Files.exists(Output(id, 1)) || Files.exists(Thumb(id, 1)));
    }

    @Test
    void BlacklistedSlaveGetsNoFrameOfThatJob() throws Exception {
        int a = Farm.Submit(port, blend);
        int b = Farm.Submit(port, blend);
        // Job a is raised above b, so without the blacklist h1 would be given a.
        Post("job/" + a + "/adjust-priority", "{\"adjustment\": 1}");
        JSONObject assignment = Ready("h1");
        assertEquals(a, assignment.getInt("job_id"));
        int frame = assignment.getJSONObject("frame").getInt("number");
        assertEquals("Assigned", Status(port, a, frame));

        // Blacklisting h1 releases the frame it held back to Pending.
        assertEquals(200, Post("job/" + a + "/blacklist", new JSONObject().put("hostname", "h1").put("reason", "bad GPU")).code());
        assertEquals("Pending", Status(port, a, frame));
        assertEquals("h1", Farm.Job(port, a).getJSONArray("blacklist").getJSONObject(0).getString("hostname"));
        // h1 now gets job b on every request even though a ranks higher, while h2 is still given
        // a.
        assertEquals(b, Ready("h1").getInt("job_id"));
        assertEquals(b, Ready("h1").getInt("job_id"));
        assertEquals(a, Ready("h2").getInt("job_id"));

        // Forgiving h1 empties the blacklist, and h1 is given a again.
        Post("job/" + a + "/blacklist/forgive/h1", null);
        assertEquals(0, Farm.Job(port, a).getJSONArray("blacklist").length());
        assertEquals(a, Ready("h1").getInt("job_id"));
    }

    @Test
    void DeliverableZipsTheRenders() throws Exception {
        int id = Farm.Submit(port, blend);
        // Three renders cover frames 1 to 3, which finishes the job.
        for (int i = 0; i < 3; i++) {
            RenderOne("h1");
        }
        assertEquals("Finished", Farm.Job(port, id).getString("activation_status"));

        assertEquals(200, Post("job/" + id + "/deliverable", null).code());
        // The zip is built in the background, so the job's deliverable flag is polled.
        Farm.WaitFor("the deliverable", 30, () -> Farm.Job(port, id).getJSONObject("deliverable").getBoolean("finished"));
        Path zip = temp.resolve("freddy-render/deliverables/Job-" + id + "_Delivery.zip");
        Set<String> entries = new HashSet<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            file.stream().forEach(entry -> entries.add(entry.getName()));
        }
        // containsAll allows the zip to hold other entries besides the three renders.
        assertTrue(entries.containsAll(Set.of("render/000001.exr", "render/000002.exr", "render/000003.exr")));

        Farm.Reply download = Farm.Call(port, "GET", "job/" + id + "/deliverable", null);
        assertTrue(download.headers().firstValue("Content-Disposition").get().startsWith("attachment; filename=\"Job-" + id + "_Delivery.zip\""));
        assertArrayEquals(Files.readAllBytes(zip), download.bytes());
        // Deleting the deliverable removes the zip from disk.
        assertEquals(200, Delete("job/" + id + "/deliverable").code());
        assertFalse(Files.exists(zip));

        // A zip that can't be written ends the build unfinished
        Files.createDirectories(zip);
        assertEquals(200, Post("job/" + id + "/deliverable", null).code());
        // No flag turns true on this path, so the test waits a fixed second before reading the
        // state.
        Thread.sleep(1000);
        JSONObject deliverable = Farm.Job(port, id).getJSONObject("deliverable");
        assertFalse(deliverable.getBoolean("building") || deliverable.getBoolean("finished"));
    }

    @Test
    void RestartRestoresJobsAndPurgesUnreadableFolders() throws Exception {
        int id = Farm.Submit(port, blend);
        RenderOne("h1");
        // Folder 7 holds only junk and no readable job.
        Path broken = temp.resolve("freddy-render/master-jobs/7");
        Files.createDirectories(broken);
        Files.write(broken.resolve("junk.txt"), "junk".getBytes());

        // A second master on the same temp dir reads the jobs back from disk.
        int again = Farm.StartMaster(temp);
        JSONObject job = Farm.Job(again, id);
        assertEquals("Ready", job.getString("activation_status"));
        // The rendered frame 1 survives the restart as Success and frame 2 stays Pending.
        assertEquals(1, job.getJSONObject("active_scene").getJSONObject("frame_stats").getJSONObject("counts").getInt("success"));
        assertEquals("Success", Status(again, id, 1));
        assertEquals("Pending", Status(again, id, 2));
        // The unreadable folder is deleted and the job list holds only the one real job.
        assertFalse(Files.exists(broken));
        assertEquals(1, new JSONArray(Farm.Call(again, "GET", "jobs", null).Body()).length());
    }

    @Test
    void JobCreationRules() throws Exception {
        byte[] data = Files.readAllBytes(blend);
        // The list is a MAIN_BLEND line followed by one "path ::: md5 ::: size" line for each
        // file.
        String list = "MAIN_BLEND ::: api.blend\napi.blend ::: " + Farm.Md5(data) + " ::: " + data.length + "\n";
        // The list's MD5 must match the list text; "0" is rejected with 400.
        Farm.Reply reply = Post("jobs", new JSONObject().put("dependency_list", list).put("dependency_list_md5", "0"));
        assertEquals(400, reply.code());
        assertTrue(reply.Body().contains("MD5 mismatch"));
        // A dependency outside the blend folder
        reply = Farm.CreateJob(port, list + "../outside.bin ::: " + Farm.Md5(data) + " ::: 3\n");
        assertEquals(500, reply.code());
        assertTrue(reply.Body().contains("Dependency doesn't seem to be a subdirectory"));

        int id = Farm.CreateJob(port, list).Json().getInt("job_id");
        // A chunk with a climbing path is refused, and nothing is written outside the job's
        // folder.
        assertEquals(500, Farm.SendChunk(port, id, "../outside.bin", data, Farm.Md5(data)).code());
        assertFalse(Files.exists(temp.resolve("freddy-render/master-jobs/" + id + "/outside.bin")));
        // A chunk whose bytes don't match the MD5 sent with it is refused with 400.
        reply = Farm.SendChunk(port, id, "api.blend", data, "0");
        assertEquals(400, reply.code());
        assertEquals("MD5 Failure", reply.Body());

        // Missing, then altered
        assertEquals("CORRUPTED", Post("job/" + id + "/dependencies/done", null).Body());
        byte[] altered = data.clone();
        // One flipped bit in byte 100; the chunk's own MD5 is taken from the altered bytes, so the
        // upload is accepted.
        altered[100] ^= 1;
        assertEquals(200, Farm.SendChunk(port, id, "api.blend", altered, Farm.Md5(altered)).code());
        // The done call checks the file against the MD5 in the list, so the altered file is
        // reported CORRUPTED and the job stays Initializing.
        reply = Post("job/" + id + "/dependencies/done", null);
        assertEquals(400, reply.code());
        assertEquals("CORRUPTED", reply.Body());
        assertEquals("Initializing", Farm.Job(port, id).getString("activation_status"));

        // Sending the right bytes replaces the file, and done then makes the job Ready.
        assertEquals(200, Farm.SendChunk(port, id, "api.blend", data, Farm.Md5(data)).code());
        assertEquals("OK", Post("job/" + id + "/dependencies/done", null).Body());
        assertEquals("Ready", Farm.Job(port, id).getString("activation_status"));

        // A main blend file in a subfolder: the paths in the list, and the files, are beside it
        int nested = Farm.CreateJob(port, list.replace("MAIN_BLEND ::: ", "MAIN_BLEND ::: shots/")).Json().getInt("job_id");
        assertEquals(200, Farm.SendChunk(port, nested, "api.blend", data, Farm.Md5(data)).code());
        assertEquals("OK", Post("job/" + nested + "/dependencies/done", null).Body());
    }

    @Test
    void SlaveListWhileSlavesCheckIn() throws Exception {
        // As the HTTP pool threads do: one registers slaves while another lists them
        Master master = new Master(new Configuration(new String[] {"--temp-dir", Farm.TempDir().toString()}));
        // 20000 distinct names, registered one by one while the main thread keeps listing.
        Thread checkIns = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                master.RememberKnownSlave("h" + i);
            }
        });
        checkIns.start();
        // An exception thrown by the listing while the other thread adds names fails the test.
        while (checkIns.isAlive()) {
            master.GetKnownSlavesAsJSONArray();
        }
        // Every name is kept once the writer has finished.
        assertEquals(20000, master.GetKnownSlavesAsJSONArray().length());
    }

    @Test
    void SchedulerRules() throws Exception {
        int a = Farm.Submit(port, blend);
        int b = Farm.Submit(port, blend);
        // Only the highest priority is given out
        Post("job/" + a + "/adjust-priority", "{\"adjustment\": 1}");
        // Even a fourth request, one more than a's three frames, names job a.
        for (int i = 0; i < 4; i++) {
            assertEquals(a, Ready("h1").getInt("job_id"));
        }
        // No weight, no frames, even with a lower job ready
        Post("job/" + a + "/adjust-weight", "{\"adjustment\": -1}");
        // Job a has weight 0 and b has a lower priority, so no work is given out at all.
        assertNull(Ready("h1"));
        // A paused job gets none
        Post("job/" + a + "/adjust-weight", "{\"adjustment\": 1}");
        Post("job/" + a + "/pause", null);
        // With a paused, the next request goes to b.
        assertEquals(b, Ready("h1").getInt("job_id"));
    }
}
