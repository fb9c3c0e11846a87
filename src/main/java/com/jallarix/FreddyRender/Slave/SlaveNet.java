/*
 * Implements the worker side of the HTTP conversation with the master, asking for a frame to
 * render, downloading that job's dependency files, and reporting progress, state, failure,
 * blacklisting and the finished frame. Each method builds a URL under
 * "resources/slave/<hostname>/..." through the shared Net helper, sends parameters, and checks one
 * status field in the JSON reply; that field is named "result", "reply" or "response" depending on
 * the endpoint. The expected order is AskMasterForWork, then PullDependenciesFromMaster, which
 * attaches the Job to the Assignment, then still-rendering pings while the frame renders, and
 * finally SendRenderedFrameToMaster or TellMasterMyFrameFailed.
 */
package com.jallarix.FreddyRender.Slave;

import com.jallarix.FreddyRender.Common.Job;
import com.jallarix.FreddyRender.Common.JobDependency;
import com.jallarix.FreddyRender.Common.Jobs;
import com.jallarix.FreddyRender.Common.MyHttpResponse;
import com.jallarix.FreddyRender.Common.Net;
import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;
import com.jallarix.FreddyRender.Process.ProcessResult;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every helper is built in the constructor from the same Configuration, so all requests share that
 * configuration's master address and logging settings.
 */
class SlaveNet {
    private Debug debug = null;
    private Configuration config = null;
    private Net netCommon = null;
    private Util util = null;

    /**
     * Return codes of TellMasterWeAreStillRendering: DO_TERMINATE means the master answered
     * NOT-ASSIGNED for this frame; any other non-OK reply throws instead.
     */
    public static final int PING_MASTER_RESULT_OK = 0;
    public static final int PING_MASTER_RESULT_DO_TERMINATE = 1;

    public SlaveNet(Configuration configuration) throws Exception {
        config = configuration;
        debug = new Debug(config);
        netCommon = new Net(config);
        util = new Util(config);
    }

    /**
     * Prefixes each message so this class's lines can be told apart in the shared debug log.
     */
    public void Log(String message) {
        debug.Log("SlaveNet : " + message);
    }

    /**
     * Returns null in three cases: an IOException while sending, a body that is not JSON, or a
     * reply without "assignment". A reply whose assignment lacks job_id, blendfile, scene.name or
     * frame.number still throws a JSONException to the caller.
     */
    public Assignment AskMasterForWork() throws Exception {
        // Build a request URL
        JSONObject postData = new JSONObject();
        String hostname = netCommon.GetMyHostname();
        URL url = netCommon.MakeMasterRequestURL("resources/slave/" + hostname + "/ready");
        postData.put("hostname", hostname);

        // Run the query
        Log("Asking master for work ... ");
        MyHttpResponse response = null;
        try {
            response = netCommon.SendRequestToMaster(url, postData);
        } catch (IOException ex) {
            Log("Unable to connect to master at: " + url);
            return null;
        }

        // Parse the response
        JSONObject jResponse = null;
        try {
            jResponse = new JSONObject(response.body);
        } catch (JSONException ex) {
            Log("Unable to parse master's response:\n\n" + response.body);
            return null;
        }

        // No assignment
        if (!jResponse.has("assignment")) {
            Log("Master server tells us there is no work to be done");
            return null;
        }

        // Yes assignment!!
        JSONObject jAssignment = jResponse.getJSONObject("assignment");
        // The scene and frame are nested objects in the reply, so only their "name" and "number"
        // fields are read.
        Assignment assignment = new Assignment(
            jAssignment.getInt("job_id"),
            jAssignment.getString("blendfile"),
            jAssignment.getJSONObject("scene").getString("name"),
            jAssignment.getJSONObject("frame").getInt("number")
        );
        Log("Master has given us a render assignment: Job #" + String.valueOf(assignment.GetJobID()) + ", Scene \"" + assignment.GetSceneName() + "\", Frame #" + assignment.GetFrameNumber());
        return assignment;
    }

    /**
     * Downloads the dependency list, fetches every file that fails local verification, then loads
     * the .blend data, and only then attaches the job to the assignment. A file that already
     * verifies locally is skipped, so a worker that has run this job before re-downloads only
     * missing or changed files.
     */
    public void PullDependenciesFromMaster(final Assignment assignment) throws Exception {
        Job job = new Job(Jobs.MODE_SLAVE, config, assignment.GetJobID());

        // Get the list of dependencies
        byte[] fileListBytes = PullDependencyListFromMaster(job);
        // new String(byte[]) decodes with the platform default charset; the list's MD5 was already
        // checked over the raw bytes in PullDependencyListFromMaster.
        job.ConsumeDependencyList(new String(fileListBytes), true);
        job.Log("Consumed dependency list");

        // Get each dependency file from master
        HashMap<String, JobDependency> dependencies = job.GetDependencies();
        Set<String> dependencyIds = dependencies.keySet();
        // HashMap key order is unspecified, so the index is only a progress counter; with three
        // files the second one visited is described as "dependency 2 / 3", whichever file that is.
        final int totalDependencies = dependencyIds.size();
        int fileIndex = 0;
        String description = "";
        for (String dependencyId : dependencyIds) {
            fileIndex++;
            description = "dependency " + String.valueOf(fileIndex) + " / " + String.valueOf(totalDependencies);
            JobDependency dep = dependencies.get(dependencyId);
            if (dep.VerifyLocalFileData(false)) {
                job.Log("Already have dependency: " + dep.path.toAbsolutePath().toString());
                continue;
            }
            // The same index and total are also sent to the master as file_index and files_count.
            PullDependencyFromMaster(job, dep, assignment, dependencyId, totalDependencies, fileIndex, description);
            job.Log("Consumed dependency: " + dep.path.toAbsolutePath().toString());
        }

        // Consume the .blend data
        job.ConsumeBlendData();

        // Assign the job to the assignment
        assignment.SetJob(job);
    }

    /**
     * Downloads one file chunk by chunk, reusing one parameter map and overwriting only
     * file_chunk_offset on each request. The loop ends when a reply has no "chunk_bytes_64"; an
     * MD5 mismatch on any chunk throws at once without retrying. Example: chunks of 1000, 1000 and
     * 500 bytes are requested at offsets 0, 1000 and 2000, and the request at 2500 ends the loop.
     */
    public void PullDependencyFromMaster(final Job job, final JobDependency dep, final Assignment assignment, final String dependencyId, final int totalDependencies, final int fileIndex, final String description) throws Exception {
        HashMap<String, String> postData = new HashMap<String, String>();
        final String hostname = netCommon.GetMyHostname();
        postData.put("job_id", String.valueOf(assignment.GetJobID()));
        postData.put("frame", String.valueOf(assignment.GetFrameNumber()));
        postData.put("files_count", String.valueOf(totalDependencies));
        postData.put("file_index", String.valueOf(fileIndex));
        postData.put("file", dependencyId);
        URL url = netCommon.MakeMasterRequestURL("resources/slave/" + hostname + "/dependency/chunk");
        int chunkOffset = 0;
        while (true) {
            // Get the next chunk
            postData.put("file_chunk_offset", String.valueOf(chunkOffset));
            job.Log("Asking master for " + description + " file: " + dependencyId + " (Offset = " + String.valueOf(chunkOffset) + ")");
            MyHttpResponse response = netCommon.SendGetRequestToMaster(url, postData);
            // Unlike AskMasterForWork, connection and parse errors here are not caught and abort
            // the whole dependency pull.
            JSONObject jResponse = new JSONObject(response.body);

            // If we're done
            if (!jResponse.has("chunk_bytes_64")) {
                job.Log("Master says we're done with " + description + " file: " + dependencyId);
                // Got the whole file
                job.Log("Received all chunks for " + description + " file: " + dependencyId);
                // Writing no bytes creates an empty file, which gets no chunks
                job.ConsumeDependencyFileData(Paths.get(dep.path_string), new byte[0], chunkOffset);

                // Verify file
                job.Log("Verifying dependency has been received successfully: " + description);
                // Whole-file verification after the last chunk catches problems the per-chunk MD5
                // cannot, such as a missing or misordered chunk.
                if (!dep.VerifyLocalFileData(false)) {
                    throw new Exception("Received all chunks for " + description + ", but data is corrupted somehow! (" + dependencyId + ")");
                }
                return;
            }

            // We're not done, consume the chunk
            String chunkBase64 = jResponse.getString("chunk_bytes_64");
            // The MD5 is computed over the decoded bytes, not over the Base64 text.
            byte[] chunkBytes = util.Base64ToBytes(chunkBase64);
            int chunkLength = chunkBytes.length;

            // Verify the md5 checksum
            String md5Expected = jResponse.getString("chunk_bytes_md5");
            String md5Actual = util.BytesToMd5(chunkBytes);
            if (!md5Actual.equals(md5Expected)) {
                throw new Exception("MD5 sum (" + md5Actual + ") didn't match expected (" + md5Expected + ") for " + description + " file (" + dependencyId + "), Chunk offset " + String.valueOf(chunkOffset));
            }

            // Write the file data
            job.ConsumeDependencyFileData(Paths.get(dep.path_string), chunkBytes, chunkOffset);
            job.Log("Consumed dependency chunk: " + dep.path.toAbsolutePath().toString() + " (Offset " + String.valueOf(chunkOffset) + ")");

            // Increment offset for the next chunk
            chunkOffset += chunkLength;
        }
    }

    /**
     * Fetches the dependency list as Base64 and checks its MD5 (field "list_bytes_64_md5") over
     * the decoded bytes. A reply without "list_bytes_64" throws rather than yielding an empty
     * list.
     */
    public byte[] PullDependencyListFromMaster(final Job job) throws Exception {
        HashMap<String, String> postData = new HashMap<String, String>();
        final String hostname = netCommon.GetMyHostname();
        postData.put("job_id", String.valueOf(job.GetID()));
        URL url = netCommon.MakeMasterRequestURL("resources/slave/" + hostname + "/dependency-list");
        job.Log("Asking master for dependency list, for job " + String.valueOf(job.GetID()));
        MyHttpResponse response = netCommon.SendGetRequestToMaster(url, postData);
        JSONObject jResponse = new JSONObject(response.body);
        if (!jResponse.has("list_bytes_64")) {
            throw new Exception("Failed to grab dependency list from master");
        }
        String base64List = jResponse.getString("list_bytes_64");
        byte[] listBytes = util.Base64ToBytes(base64List);
        // Check md5sum
        String expectedMd5sum = jResponse.getString("list_bytes_64_md5");
        String actualMd5sum = util.BytesToMd5(listBytes);
        if (!actualMd5sum.equals(expectedMd5sum)) {
            throw new Exception("MD5 sum (" + actualMd5sum + ") didn't match expected (" + expectedMd5sum + ") for dependency list");
        }
        return listBytes;
    }

    /**
     * Reports the "Delivering rendered frame" state first; because that call throws on failure,
     * the frame is not sent if the state update fails. Both files are read whole into memory and
     * sent as Base64 with an MD5 of the raw bytes, together with the stdout and stderr of both
     * processes.
     */
    public void SendRenderedFrameToMaster(Assignment assignment, long renderTimeInMilliseconds, ProcessResult resultImage, Path pathImage, ProcessResult resultThumb, Path pathThumb) throws Exception {
        // Build the request URL and Json-serialized arguments
        JSONObject postData = new JSONObject();
        String hostname = netCommon.GetMyHostname();
        TellMasterOurStateDescription("Delivering rendered frame");
        URL url = netCommon.MakeMasterRequestURL("resources/slave/" + hostname + "/give-frame");
        postData.put("hostname", hostname);
        // job_id and frame are put as numbers here, while the ping, failure and blacklist requests
        // send them as strings.
        postData.put("job_id", assignment.GetJobID());
        postData.put("frame", assignment.GetFrameNumber());
        postData.put("render_time_milli", renderTimeInMilliseconds);
        // Process results
        postData.put("image_stdout", resultImage.stdout);
        postData.put("image_stderr", resultImage.stderr);
        postData.put("thumb_stdout", resultThumb.stdout);
        postData.put("thumb_stderr", resultThumb.stderr);
        // Image data
        byte[] bytesImage = util.ReadFile(pathImage);
        postData.put("image_64", util.BytesToBase64(bytesImage));
        postData.put("image_md5", util.BytesToMd5(bytesImage));
        // Thumb data
        byte[] bytesThumb = util.ReadFile(pathThumb);
        postData.put("thumb_64", util.BytesToBase64(bytesThumb));
        postData.put("thumb_md5", util.BytesToMd5(bytesThumb));

        // Send the HTTP request
        Log("Sending rendered frame and thumb to master");
        MyHttpResponse response = netCommon.SendRequestToMaster(url, postData);
        // Get the result
        JSONObject jResponse = new JSONObject(response.body);
        // getString throws if "result" is missing, so a reply without a status also counts as a
        // failed delivery.
        String result = jResponse.getString("result");
        if (!result.equals("OK")) {
            throw new Exception("Failed to send image and thumb to master!! (" + result + ")\n\n" + response.body);
        }
        Log("Sent rendered image and thumb to master");
    }

    /**
     * The four usage and time strings are sent exactly as given; the ping interfacer passes empty
     * strings until render output has supplied values.
     */
    public int TellMasterWeAreStillRendering(Assignment assignment, String lastKnownRamUsage, String lastKnownPeakRamUsage, String timeElapsed, String timeRemaining) throws Exception {
        JSONObject postData = new JSONObject();
        String hostname = netCommon.GetMyHostname();
        URL url = netCommon.MakeMasterRequestURL("resources/slave/" + hostname + "/still-rendering");
        String frameDesc = "Job#" + String.valueOf(assignment.GetJobID()) + ", Frame#" + String.valueOf(assignment.GetFrameNumber());

        // Populate POST data
        postData.put("hostname", hostname);
        // Render info
        postData.put("job_id", String.valueOf(assignment.GetJobID()));
        postData.put("frame", String.valueOf(assignment.GetFrameNumber()));
        // Other info
        postData.put("message", "OMG-HAI");
        postData.put("ram_usage", lastKnownRamUsage);
        postData.put("ram_usage_peak", lastKnownPeakRamUsage);
        postData.put("time_elapsed", timeElapsed);
        postData.put("time_remaining", timeRemaining);

        // Send request
        Log("Letting master know we're still rendering " + frameDesc);
        MyHttpResponse response = netCommon.SendRequestToMaster(url, postData);
        // Get the result
        JSONObject jResponse = new JSONObject(response.body);
        String result = jResponse.getString("reply");
        // NOT-ASSIGNED is the only non-OK reply returned as a code rather than thrown, so the
        // caller can stop rendering without treating it as an error.
        if (result.equals("NOT-ASSIGNED")) {
            Log("Master told us we're not supposed to be rendering this frame!");
            return PING_MASTER_RESULT_DO_TERMINATE;
        }
        if (!result.equals("OK")) {
            throw new Exception("Failed to let master know we're still rendering " + frameDesc + ": " + response.body);
        }
        Log("Let master know we're still rendering " + frameDesc);
        return PING_MASTER_RESULT_OK;
    }

    /**
     * Blocks the caller for about ten seconds, but only after the master confirms with "OK"; a
     * failed report throws before the pause.
     */
    public void TellMasterMyFrameFailed(Assignment assignment) throws Exception {
        JSONObject postData = new JSONObject();
        String hostname = netCommon.GetMyHostname();
        URL url = netCommon.MakeMasterRequestURL("resources/slave/" + hostname + "/frame-failed");
        String frameDesc = "Job#" + String.valueOf(assignment.GetJobID()) + ", Frame#" + String.valueOf(assignment.GetFrameNumber());

        // Populate POST data
        postData.put("hostname", hostname);
        // Render info
        postData.put("job_id", String.valueOf(assignment.GetJobID()));
        postData.put("frame", String.valueOf(assignment.GetFrameNumber()));

        // Send request
        Log("Letting master know our frame failed: " + frameDesc);
        MyHttpResponse response = netCommon.SendRequestToMaster(url, postData);
        // Get the result
        JSONObject jResponse = new JSONObject(response.body);
        String result = jResponse.getString("response");
        if (!result.equals("OK")) {
            throw new Exception("Failed to let master know our frame failed: " + frameDesc + ": " + response.body);
        }
        Log("Let master know our frame failed: " + frameDesc);
        Log("Sleeping for 10 seconds to avoid massive frame errors");
        try {
            // If the sleep is interrupted, the wait just ends early and the method returns
            // normally.
            Thread.sleep(10*1000);
        } catch (Exception ex) {
            // Who cares if it fails to sleep
        }
    }

    /**
     * Only the job id and reason are sent; the frame number appears only in the log text.
     */
    public void TellMasterToBlacklistMe(Assignment assignment, String reason) throws Exception {
        JSONObject postData = new JSONObject();
        String hostname = netCommon.GetMyHostname();
        URL url = netCommon.MakeMasterRequestURL("resources/slave/" + hostname + "/blacklist-me");
        String frameDesc = "Job #" + String.valueOf(assignment.GetJobID()) + ", Frame #" + String.valueOf(assignment.GetFrameNumber());

        // Populate POST data
        postData.put("hostname", hostname);
        // Render info
        postData.put("job_id", String.valueOf(assignment.GetJobID()));
        // Reason
        postData.put("reason", reason);

        // Send request
        Log("Letting master know we want to be blacklisted from " + frameDesc);
        MyHttpResponse response = netCommon.SendRequestToMaster(url, postData);
        // Get the result
        JSONObject jResponse = new JSONObject(response.body);
        String result = jResponse.getString("result");
        if (!result.equals("OK")) {
            throw new Exception("Failed to let master know we want to be blacklisted from " + frameDesc + ": " + response.body);
        }
        Log("Let master know we want to be blacklisted from " + frameDesc);
    }

    /**
     * Unlike AskMasterForWork, an IOException is logged and rethrown, so callers such as
     * SendRenderedFrameToMaster stop when the master cannot be reached.
     */
    public void TellMasterOurStateDescription(String description) throws Exception {
        JSONObject postData = new JSONObject();
        String hostname = netCommon.GetMyHostname();
        URL url = netCommon.MakeMasterRequestURL("resources/slave/" + hostname + "/state-description");

        // Populate POST data
        postData.put("hostname", hostname);
        postData.put("state_description", description);

        // Send request
        Log("Letting master know our new state description: " + description);
        MyHttpResponse response = null;
        try {
            response = netCommon.SendRequestToMaster(url, postData);
        } catch (IOException ex) {
            Log("Failed to let master know our new state description at: " + url);
            throw ex;
        }
        // Get the result
        JSONObject jResponse = new JSONObject(response.body);
        String result = jResponse.getString("reply");
        if (!result.equals("OK")) {
            throw new Exception("Failed to let master know our new state description: " + description + "; " + response.body);
        }
        Log("Let master know our new state description: " + description);
    }
}
