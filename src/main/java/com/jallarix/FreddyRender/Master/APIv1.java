/*
 * Routes master-side REST calls under the /api/v1/ prefix to handler methods that manage render
 * jobs, their frames, dependency files, deliverables and blacklists, and the worker machines
 * called slaves. handleResponse parses the request body once into a JSONObject, tries a fixed
 * series of URI patterns, and calls the first handler whose pattern matches the whole URI string.
 * It returns that handler's MyHttpResponseInfo, or null when nothing matched. Each handler checks
 * the HTTP method, looks up the job or slave through the Master, acts on it, and builds a reply
 * with OK, Error, Error404 or BadRequest, or fills a response object directly. Dependency files
 * travel as base64 chunks checked against MD5 sums in both directions: clients upload a job's
 * files chunk by chunk and then confirm, while slaves download them chunk by chunk, report
 * progress, and hand back rendered frames and thumbnails.
 */
package com.jallarix.FreddyRender.Master;

import com.jallarix.FreddyRender.Common.FrameAssignment;
import com.jallarix.FreddyRender.Common.Job;
import com.jallarix.FreddyRender.Common.JobScene;
import com.jallarix.FreddyRender.Common.JobSceneFrame;
import com.jallarix.FreddyRender.Common.Jobs;
import com.jallarix.FreddyRender.Common.Net;
import com.jallarix.FreddyRender.Common.Util;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Allows various remote functions, returning responses appropriate to their functions */
public class APIv1 {
    /** Master instance */
    private Master  master  = null;
    /** Configuration instance */
    private Configuration   config  = null;
    /** Jobs instance */
    private Jobs            jobs    = null;
    /** Utility functions */
    private Util            util    = null;
    /** Debug functions */
    private Debug           debug   = null;

    /**
     * Every route pattern is built by prefixing this string. Matcher.matches must cover the entire
     * URI string, so the explicit ^ and $ in some patterns change nothing. A query string is part
     * of uri.toString(), so only the patterns ending in .* (dependency-list and dependency/chunk)
     * still match when one is present.
     */
    public static final String uri_prefix = "/api/v1/";

    // Responses should typically derive from Error, BadRequest, or OK
    // Side effects are acceptable

    APIv1(Master master, Configuration config) {
        // Nearly every handler goes through this Master reference to find jobs and slaves. Util
        // and Debug are built from the same configuration object.
        this.master = master;
        this.config = config;
        this.util = new Util(this.config);
        this.debug = new Debug(this.config);
        // This class's own Jobs helper is created in master mode. Here it is used only to turn the
        // Master's job list into a JSON array for GET on the jobs route.
        this.jobs = new Jobs(Jobs.MODE_MASTER, this.config);
    }

    public void Log(String message) {
        // Handler logging in this class goes through here. The exceptions are job-scoped messages
        // written with Job.Log and the System.out line for a wrong dependency-list method.
        this.debug.Log("HTTP : " + message);
    }

    /**
     * Handles one request. Returns the response built by the first matching route, or null when no
     * pattern matches, and leaves the meaning of null to the caller. Every handler gets the URI
     * and the exchange; those that read a body also get the parsed JSON.
     */
    MyHttpResponseInfo handleResponse(URI uri, HttpExchange t, String requestBody) {
        String              uriString   = uri.toString();
        MyHttpResponseInfo  result      = null;
        JSONObject          json        = null;

        // An empty body (as in a typical GET) or a JSON array makes the constructor throw
        // JSONException, so handlers always receive a non-null object. A required key missing from
        // that object then makes the handler's own getString or getInt throw.
        try {
            json = new JSONObject(requestBody);
        } catch (JSONException e) {
            // We'll use empty JSONObject to avoid NullPointerException
            json = new JSONObject();
        }

        // /jobs/*
        if(result == null) {
            // Patterns are compiled afresh on every request and tried from top to bottom. Once a
            // handler returns a non-null result, every later block is skipped. This one accepts
            // "resources/jobs" with or without a trailing slash.
            Pattern re = Pattern.compile("^" + APIv1.uri_prefix + "resources/jobs/?$");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = Jobs(uri, t, json);
            }
        }

        // /job/*
        if(result == null) {
            // The numeric id is captured by name and converted with Integer.valueOf. A digit run
            // too large for an int, such as 99999999999, throws NumberFormatException here before
            // any handler runs. Because the whole URI must match, "resources/job/5/frames" falls
            // past this block to the frames route further down.
            Pattern re = Pattern.compile("^" + APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/?$");
            Matcher m = re.matcher(uriString);
            if (m.matches()) {
                result = Job(uri, t, Integer.valueOf(m.group("jobID")), json);
            }
        }

        // /job/<id>/dependencies
        if(result == null) {
            Pattern re = Pattern.compile("^" + APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/dependencies/?$");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobDependencies(uri, t, Integer.valueOf(m.group("jobID")), json);
            }
        }

        // /job/<id>/dependencies/done
        if(result == null) {
            // With whole-string matching, "dependencies/done" cannot satisfy the previous pattern,
            // because [0-9]+/dependencies/?$ leaves no room for the extra segment. The two routes
            // therefore never compete, whatever their order.
            Pattern re = Pattern.compile("^" + APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/dependencies/done/?$");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobDependenciesDone(uri, t, Integer.valueOf(m.group("jobID")), json);
            }
        }

        // /job/<id>/resume
        if(result == null) {
            // This pattern and several after it have no ^, no $ and no optional trailing slash.
            // matches() still demands a full match, so "resources/job/5/resume/" with a trailing
            // slash does not reach JobResume.
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/resume");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobResume(uri, t, Integer.valueOf(m.group("jobID")));
            }
        }

        // /job/<id>/pause
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/pause");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobPause(uri, t, Integer.valueOf(m.group("jobID")));
            }
        }

        // /job/<id>/adjust-priority
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/adjust-priority");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobAdjustPriority(uri, t, Integer.valueOf(m.group("jobID")), json);
            }
        }

        // /job/<id>/adjust-weight
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/adjust-weight");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobAdjustWeight(uri, t, Integer.valueOf(m.group("jobID")), json);
            }
        }

        // /job/<id>/slave/<hostname>/frames
        if(result == null) {
            // The hostname group takes any run of characters other than "/". It is passed on as it
            // appears in the raw URI string, so percent-encoded characters stay encoded when they
            // reach the handler.
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/slave/(?<hostname>[^/]+)/frames/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobSlaveFrames(uri, t, Integer.valueOf(m.group("jobID")), m.group("hostname"));
            }
        }

        // /job/<id>/blacklist
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/blacklist/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobBlacklist(uri, t, Integer.valueOf(m.group("jobID")), json);
            }
        }

        // /job/<id>/blacklist/forgive/<hostname>
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/blacklist/forgive/(?<hostname>[^/]+)/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobForgiveBlacklist(uri, t, Integer.valueOf(m.group("jobID")), m.group("hostname"));
            }
        }

        // /job/<id>/thumb/<frame#>
        if(result == null) {
            // The frame group is digits only, so a negative frame number never reaches JobThumb;
            // the same holds for JobFrame below.
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/thumb/(?<frame>[0-9]+)/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobThumb(uri, t, Integer.valueOf(m.group("jobID")), Integer.valueOf(m.group("frame")));
            }
        }

        // /job/<id>/frames
        if(result == null) {
            Pattern re = Pattern.compile("^" + APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/frames/?$");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobFrames(uri, t, Integer.valueOf(m.group("jobID")));
            }
        }

        // /job/<id>/frames/rendered/recent/<count>
        if(result == null) {
            // count is parsed the same way as the ids. A count of 0 is passed through unchanged to
            // the scene's recent-frames lookup.
            Pattern re = Pattern.compile("^" + APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/frames/rendered/recent/(?<count>[0-9]+)/?$");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobFramesRenderedRecent(uri, t, Integer.valueOf(m.group("jobID")), Integer.valueOf(m.group("count")));
            }
        }

        // /job/<id>/frames/failed
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/frames/failed/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobFailedFrames(uri, t, Integer.valueOf(m.group("jobID")));
            }
        }

        // /job/<id>/frame/<#>
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/frame/(?<frame>[0-9]+)/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobFrame(uri, t, Integer.valueOf(m.group("jobID")), Integer.valueOf(m.group("frame")));
            }
        }

        // /job/<id>/deliverable
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/job/(?<jobID>[0-9]+)/deliverable/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = JobDeliverable(uri, t, Integer.valueOf(m.group("jobID")));
            }
        }

        // /slaves
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/slaves/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = Slaves(uri, t);
            }
        }

        // /slave/<hostname>/ready
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/slave/(?<hostname>[^/]+)/ready/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = SlaveReady(uri, t, m.group("hostname"));
            }
        }

        // /slave/<hostname>/state-description
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/slave/(?<hostname>[^/]+)/state-description/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = SlaveStateDescription(uri, t, m.group("hostname"), json);
            }
        }

        // /slave/<hostname>/dependency-list
        if(result == null) {
            // The trailing ".*" lets the job_id query string ride along on this route, and
            // SlaveDependencyList then pulls the id out of the same URI string with its own
            // pattern. The ".*" also accepts extra text straight after the segment, such as
            // "dependency-listX".
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/slave/(?<hostname>[^/]+)/dependency-list/?.*");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = SlaveDependencyList(uri, t, m.group("hostname"));
            }
        }

        // /slave/<hostname>/dependency/chunk
        if(result == null) {
            // Same ".*" tail as the dependency-list route. Here it carries all six query
            // parameters that SlaveDependencyChunk parses.
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/slave/(?<hostname>[^/]+)/dependency/chunk/?.*");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = SlaveDependencyChunk(uri, t, m.group("hostname"));
            }
        }

        // /slave/<hostname>/still-rendering
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/slave/(?<hostname>[^/]+)/still-rendering/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = SlaveStillRendering(uri, t, m.group("hostname"), json);
            }
        }

        // /slave/<hostname>/give-frame
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/slave/(?<hostname>[^/]+)/give-frame/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = SlaveGiveFrame(uri, t, m.group("hostname"), json);
            }
        }

        // /slave/<hostname>/frame-failed
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/slave/(?<hostname>[^/]+)/frame-failed/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = SlaveFrameFailed(uri, t, m.group("hostname"), json);
            }
        }

        // /slave/<hostname>/blacklist-me
        if(result == null) {
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/slave/(?<hostname>[^/]+)/blacklist-me/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = SlaveBlacklistMe(uri, t, m.group("hostname"), json);
            }
        }

        // /blacklist/*
        if(result == null) {
            // Matches only "resources/blacklist", with an optional slash. Per-job blacklist
            // changes go through the job routes above.
            Pattern re = Pattern.compile(APIv1.uri_prefix + "resources/blacklist/?");
            Matcher m = re.matcher(uriString);
            if(m.matches()) {
                result = Blacklist(uri, t);
            }
        }

        // A null result means no route pattern matched. Every handler in this class returns a
        // freshly built response object and never null.
        return result;
    }

    /**
     * Generate a generic 200 OK response
     * @return  HTTP 200 Response
     */
    MyHttpResponseInfo OK() {
        // Passes an empty message, which the overload below replaces with "OK", so both forms send
        // {"message":"OK"}.
        return OK("");
    }

    /**
     * Generate a generic 200 OK response
     * @param   message String included as "message" field
     * @return  HTTP 200 Response
     */
    MyHttpResponseInfo OK(String message) {
        MyHttpResponseInfo  result  = new MyHttpResponseInfo();
        JSONObject          json    = null;

        // An empty message is swapped for "OK" so the reply never carries a blank message. A null
        // message would throw here, because isEmpty is called on it.
        if(message.isEmpty()) {
            message = "OK";
        }

        json = new JSONObject();
        json.put("message", message);
        // The OK reply is a JSON object with status 200. Error404 and BadRequest below put plain
        // text in body instead of JSON.
        result.json_object = json;
        result.code = 200;

        return result;
    }

    /**
     * Useful when we're failing unexpectedly
     * @param   error   String included as "error" field
     * @return  HTTP 500 Response
     */
    MyHttpResponseInfo Error(String error) {
        MyHttpResponseInfo  result  = new MyHttpResponseInfo();
        JSONObject          json    = null;

        json = new JSONObject();
        // Failures are reported as {"error": "..."} with status 500. Many callers append an
        // exception message, so the text depends on what was thrown.
        json.put("error", error);
        result.json_object = json;
        result.code = 500;

        return result;
    }

    /**
     *  Generate a generic HTTP 404 Error response
     * @return  HTTP 404 Response
     */
    MyHttpResponseInfo Error404() {
        return Error404("");
    }

    /**
     * Generate a generic HTTP 404 Error response
     * @param   body    String to be included in "body" field.
     * @return  HTTP 404 Response containing a custom String associated with error.
     */
    MyHttpResponseInfo Error404(String body) {
        MyHttpResponseInfo  result  = new MyHttpResponseInfo();

        // Same substitution as in OK: an empty body becomes "Not Found". The reply is plain text,
        // not JSON.
        if(body.isEmpty()) {
            body = "Not Found";
        }
        result.body = body;
        result.code = 404;

        return result;
    }

    /**
     * Generate a generic "Bad Request" response
     * @return   HTTP 400 Response
     */
    MyHttpResponseInfo BadRequest() {
        return BadRequest("BAD REQUEST");
    }

    /**
     * Generate a generic "Bad Request" response
     * @param   body    String to be included in response body
     * @return  HTTP 400 Response
     */
    MyHttpResponseInfo BadRequest(String body) {
        MyHttpResponseInfo  result  = new MyHttpResponseInfo();
        // The body is sent as given with status 400; the no-argument form sends "BAD REQUEST".
        // Several handlers build their own 400 replies as JSON instead, such as "MD5 mismatch" or
        // "BAD-IMAGE-MD5".
        result.body = body;
        result.code = 400;

        return result;
    }

    /**
     * GET lists every job. POST creates a job from a dependency list, but only when the list's MD5
     * matches the one sent with it.
     */
    MyHttpResponseInfo Jobs(URI uri, HttpExchange t, JSONObject request) {
        MyHttpResponseInfo  result          = new MyHttpResponseInfo();
        Vector<Job>         jobs_vec        = null;
        String              request_method  = null;

        request_method = t.getRequestMethod();
        if(request_method.equals("GET")) {
            // List all jobs
            jobs_vec = this.master.GetAllJobs();
            // The Master supplies the Vector of jobs and this class's Jobs helper serialises it.
            // The reply is a JSON array, not an object.
            result.json_array = this.jobs.JobsToJSONArray(jobs_vec);
            result.code = 200;
        } else if(request_method.equals("POST")) {
            // Create a new job
            //  Request contains...
            //      "dependency_list"       containing a JSONArray
            //      "dependency_list_md5"   the MD5 hash for request verification
            //  Response contains...
            //      "job_id"                the ID of the new job
            JSONObject  response        = new JSONObject();
            String      dependencyList  = null;
            String      md5             = null;
            String      computedMd5     = null;
            Job         new_job         = null;

            // Both keys are read before any check, so a body lacking either one throws
            // JSONException out of this method instead of producing a 400 reply.
            dependencyList = request.getString("dependency_list");
            md5 = request.getString("dependency_list_md5");

            // Generate MD5 sum of received list
            try {
                // The hash covers the dependency list string exactly as received. The client's
                // hash must be taken over an identical string, or the comparison fails and no job
                // is made.
                computedMd5 = util.StringToMd5(dependencyList);
            } catch(Exception e) {
                return Error("Failed to generate MD5 of dependency list: " + e.getMessage());
            }

            // Verify MD5 sum against computed MD5
            if(computedMd5.equals(md5)) {
                // Create a new job
                try {
                    // The job is created only after the checksums agree, so a list altered in
                    // transit never becomes a job. The id returned here is the one the job-scoped
                    // routes expect in their URI.
                    new_job = this.master.CreateJob(dependencyList);
                } catch(Exception e) {
                    return Error("Failed to create job: " + e.getMessage());
                }
                response.put("job_id", new_job.GetID());
                result.code = 200;
                result.json_object = response;
            } else {
                // A mismatch is answered with 400 and a JSON message, not the plain-text
                // BadRequest body.
                response.put("message", "MD5 mismatch");
                result.code = 400;
                result.json_object = response;
            }
        }

        return result;
    }

    /**
     * GET returns the job's own JSON description, DELETE asks the Master to remove the job, and
     * any other method gets 400. The lookup runs first, so an unknown id gives 404 whatever the
     * method.
     */
    MyHttpResponseInfo Job(URI uri, HttpExchange t, int job_id, JSONObject j) {
        MyHttpResponseInfo  result      = new MyHttpResponseInfo();
        Job                 job         = null;
        String              method      = null;     // HTTP request method

        try {
            job = this.master.GetJob(job_id);
        } catch(Exception e) {
            return Error404();
        }

        method = t.getRequestMethod();

        if(method.equals("GET")) {
            // Get the Job's info
            result.json_object = job.toJSONObject();
            result.code = 200;
        } else if(method.contentEquals("DELETE")) {
            // Delete the job
            try {
                // Deletion is left to the Master. A failure is printed and reported as a 500
                // without the exception text.
                this.master.DeleteJob(job_id);
            } catch (Exception e) {
                e.printStackTrace();
                return Error("Unable to delete that job");
            }

            return OK();
        } else {
            return BadRequest();
        }

        return result;
    }

    /**
     * On POST, receives one base64-encoded piece of a dependency file for the job, with its path,
     * byte offset and MD5. The progress counters, such as file 1 of 4 and chunk 2 of 3, only feed
     * the log line; nothing here checks them against each other.
     */
    MyHttpResponseInfo JobDependencies(URI uri, HttpExchange t, int job_id, JSONObject j) {
        if(t.getRequestMethod().equals("POST")) {
            // Send a single chunk to a specific Job ID

            // Describe the file in question
            String  path            = j.getString("path");
            // The offset is read with getInt, so it is limited to int range, 2147483647 bytes or
            // about 2 GiB into a file.
            int     fileChunkOffset = j.getInt("file_chunk_bytes_offset");
            byte    file_chunk[]    = null;

            // Retrieve our chunk
            String  bytes64str      = j.getString("file_chunk_bytes_64");
            // Decoding happens before the MD5 comparison because the sum covers the raw bytes, not
            // the base64 text.
            file_chunk = util.Base64ToBytes(bytes64str);

            // Compare MD5
            String checkMd5     = j.getString("file_chunk_bytes_md5");
            String obtainedMd5  = util.BytesToMd5(file_chunk);

            // Describe upload progress
            int chunksCount     = j.getInt("file_chunks_count");
            int chunksProgress  = j.getInt("file_chunks_progress");

            int filesCount      = j.getInt("files_count");
            int filesProgress   = j.getInt("files_count_progress");

            this.Log("Receiving Job#" + String.valueOf(job_id) + " dependency " + String.valueOf(filesProgress)
                    + " of " + String.valueOf(filesCount) + ", chunk " + String.valueOf(chunksProgress)
                    + " / " + String.valueOf(chunksCount) + " (" + path + ")");

            // This check comes after the log line, so a corrupted chunk is still logged as
            // received before it is rejected with a 400. The Master is never given it.
            if(!obtainedMd5.equals(checkMd5)) {
                return BadRequest("MD5 Failure");
            }

            // Add chunk to Job, if possible
            boolean success = false;
            try {
                // The Master is handed the job id, the client-supplied relative path, the bytes
                // and their offset. A false return and a thrown exception both end in a 500, with
                // different messages.
                success = this.master.ConsumeJobDependencyFileChunk(
                        job_id,
                        Paths.get(path),
                        file_chunk,
                        fileChunkOffset
                );
            } catch (Exception e) {
                return Error("Unable to consume job dependency chunk");
            }

            if(success) {
                this.Log("ConsumeJobDependencyFile() success: " + path);
                return OK();
            } else {
                this.Log("Failed to ConsumeJobDependencyFile()");
                return Error("Failed to ConsumeJobDependencyFile()");
            }
        } else {
            return BadRequest();
        }
    }

    /**
     * On POST, asks the job to verify its locally stored dependency data. Only when that succeeds
     * is the Master told that the job's dependencies are done.
     */
    MyHttpResponseInfo JobDependenciesDone(URI uri, HttpExchange t, int job_id, JSONObject j) {
        MyHttpResponseInfo      result      = new MyHttpResponseInfo();
        Job                     job         = null;

        // Sanity check...  make sure the given job exists
        try {
            // The existence check runs before the method check, so an unknown id yields 404 even
            // for a GET.
            job = this.master.GetJob(job_id);
        } catch(Exception e) {
            return Error404();
        }

        if(t.getRequestMethod().equals("POST")) {
            // Generate / compare MD5 sums for the dependency files
            // If all are accounted for and correct, mark job as ready

            this.Log("Receiving confirmation that Job#" + String.valueOf(job_id) + " is done receiving dependencies");

            // Verify local data
            this.Log("Trying to verify all local file data for Job#" + String.valueOf(job_id));
            // A false result leaves the job unmarked, and the client receives 400 with the plain
            // body "CORRUPTED".
            if (job.VerifyAllDependencyLocalFileData(true)) {
                // Mark job as ready to begin rendering
                try {
                    // Marking happens only after verification succeeds. If marking itself throws,
                    // the client gets a 500 even though the data verified.
                    this.master.SetJobDependenciesDone(job_id);
                } catch (Exception e) {
                    return Error("Unable to SetJobDependenciesDone(): " + e.getMessage());
                }

                this.Log("Verification of local data seems to have succeeded for Job#" + String.valueOf(job_id));

                // Success is reported as plain-text "OK" in body, not through the OK() helper's
                // JSON.
                result.code = 200;
                result.body = "OK";
            } else {
                // Corrupted local data
                this.Log("Verification of local data seems to have FAILED for Job#" + String.valueOf(job_id));
                result.code = 400;
                result.body = "CORRUPTED";
            }
        } else {
            return BadRequest();
        }

        return result;
    }

    MyHttpResponseInfo JobResume(URI uri, HttpExchange t, int job_id) {
        if(t.getRequestMethod().equals("POST")) {
            Job job = null;

            try {
                // Lookup and Resume share one try block. An unknown job and a failure inside
                // Resume therefore give the same 500 "Unable to get that job", never a 404.
                job = this.master.GetJob(job_id);
                job.Resume();
            } catch(Exception e) {
                return Error("Unable to get that job");
            }

            return OK();
        } else {
            return BadRequest();
        }
    }

    MyHttpResponseInfo JobPause(URI uri, HttpExchange t, int job_id) {
        if(t.getRequestMethod().equals("POST")) {
            Job job = null;

            try {
                // Same shape as resume: an unknown job and a failing Pause both give the same 500.
                job = this.master.GetJob(job_id);
                job.Pause();
            } catch(Exception e) {
                return Error("Unable to get that job");
            }

            return OK();
        } else {
            return BadRequest();
        }
    }

    MyHttpResponseInfo JobAdjustPriority(URI uri, HttpExchange t, int job_id, JSONObject j) {
        if(t.getRequestMethod().equals("POST")) {
            Job job = null;
            int adjustment = 0;

            try {
                job = this.master.GetJob(job_id);
                // Only the sign of "adjustment" matters. Any positive value, such as 5, calls
                // IncreasePriority once; any negative value calls DecreasePriority once; 0 is
                // rejected with 400. A missing job or key lands in the catch and returns 500 with
                // the exception text and the request JSON.
                adjustment = j.getInt("adjustment");

                if(adjustment > 0) {
                    job.IncreasePriority();
                } else if(adjustment < 0) {
                    job.DecreasePriority();
                } else {
                    return BadRequest();
                }
            } catch(Exception e) {
                return Error("Unable to adjust that job: " + e.getMessage() + "\n" + j.toString());
            }

            return OK();
        } else {
            return BadRequest();
        }
    }

    MyHttpResponseInfo JobAdjustWeight(URI uri, HttpExchange t, int job_id, JSONObject j) {
        if(t.getRequestMethod().equals("POST")) {
            Job job = null;
            int adjustment = 0;

            try {
                job = this.master.GetJob(job_id);
                // Mirrors the priority handler for weight, so an adjustment of -3 still calls
                // DecreaseWeight only once.
                adjustment = j.getInt("adjustment");

                if(adjustment > 0) {
                    job.IncreaseWeight();
                } else if(adjustment < 0) {
                    job.DecreaseWeight();
                } else {
                    return BadRequest();
                }
            } catch(Exception e) {
                return Error("Unable to adjust that job: " + e.getMessage() + "\n" + j.toString());
            }

            return OK();
        } else {
            return BadRequest();
        }
    }

    MyHttpResponseInfo JobSlaveFrames(URI uri, HttpExchange t, int job_id, String hostname) {
        if(t.getRequestMethod().equals("DELETE")) {
            // Remove all frames assigned to this slave
            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            // The hostname comes from the URI path, not the body, and the job must exist or the
            // reply is 404.
            job.PurgeSlaveFrames(hostname);
            return OK();
        } else {
            return BadRequest();
        }
    }

    MyHttpResponseInfo JobBlacklist(URI uri, HttpExchange t, int job_id, JSONObject j) {
        // POST - Add a slave to this job's blacklist
        //      "hostname"  of slave to be blacklisted
        //      "reason"    and what prompted the blacklisting
        //
        if(t.getRequestMethod().equals("POST")) {
            // Add a hostname to this job's blacklist
            String  hostname    = j.getString("hostname");
            // Both body keys are read before the job lookup. A missing hostname or reason throws
            // JSONException out of this method even when the job id is unknown.
            String  reason      = j.getString("reason");
            Job     job         = null;

            // Get this job instance
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            // Add blacklist entry
            try {
                // This route and a slave's own blacklist-me request end in the same
                // Job.BlacklistSlave call.
                job.BlacklistSlave(hostname, reason);
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Failed to create blacklist entry: " + e.getMessage());
            }

            return OK();
        } else {
            return BadRequest();
        }
    }

    MyHttpResponseInfo JobForgiveBlacklist(URI uri, HttpExchange t,
                                           int job_id, String hostname) {
        // Remove all traces of blacklisting this hostname
        //  from this job ID
        //  (This also means the blacklisting reason doesn't matter)

        if(t.getRequestMethod().equals("POST")) {
            Job job = null;

            try {
                // Takes no body: the job and the hostname both come from the URI.
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            job.ForgiveBlacklister(hostname);
            return OK();
        } else {
            return BadRequest();
        }
    }

    /**
     * On GET, answers with the thumbnail as a file. The path is the job's thumbnail folder plus
     * the name that MakeFrameOutputFilename builds for the frame with its second argument true.
     * Frame 12 of job 3, for example, resolves to that folder's absolute path joined with frame
     * 12's generated name.
     */
    MyHttpResponseInfo JobThumb(URI uri, HttpExchange t, int job_id, int frame_number) {
        // GET  -   Return the thumbnail preview image for given frame

        if(t.getRequestMethod().equals("GET")) {
            MyHttpResponseInfo result = new MyHttpResponseInfo();
            // Get job
            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            Path        thumbPath       = null;
            String      imageFilename   = null;
            Path        fullThumbPath   = null;

            // Pick our path to the thumbnail
            try {
                // Any exception while building the path becomes a 500 "Failed to get thumb url".
                thumbPath = job.folders.EnsureThumbnailFolder();
                imageFilename = JobSceneFrame.MakeFrameOutputFilename(frame_number, true);
                fullThumbPath = Paths.get(thumbPath.toAbsolutePath().toString(), imageFilename);
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Failed to get thumb url");
            }

            // Pull the thumb image
            String thumbPathStr = fullThumbPath.toString();
            if(thumbPathStr.isEmpty()) {
                return Error404();
            } else {
                result.code = 200;
                // The response carries a File rather than bytes; reading and sending its contents
                // is left to the code that writes the response out.
                result.file = new File(thumbPathStr);
                return result;
            }
        } else {
            return BadRequest();
        }
    }

    /**
     * GET reports every frame of the job's active scene, and DELETE asks the job to purge all
     * frames. A job with no active scene yields {"frames": []}, so clients always find the key.
     */
    MyHttpResponseInfo JobFrames(URI uri, HttpExchange t, int job_id) {
        if(t.getRequestMethod().equals("GET")) {
            // Get status of all the frames in the currently active scene in this job
            MyHttpResponseInfo  result      = new MyHttpResponseInfo();
            JobScene            active_scene    = null;
            JSONObject          response        = new JSONObject();
            JSONArray           frame_array     = null;

            // Process request
            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }
            active_scene = job.GetActiveScene();

            // Use the scene if found
            if(active_scene != null) {
                frame_array = active_scene.GetFramesAsJSONArray();
            } else {
                // Send empty frame array if no scene to speak of.
                frame_array = new JSONArray();
            }

            response.put("frames", frame_array);

            result.code = 200;
            result.json_object = response;

            return result;
        } else if(t.getRequestMethod().equals("DELETE")) {
            // Remove all frames from the current scene, if any

            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            job.PurgeAllFrames();
            return OK();
        } else {
            return BadRequest();
        }
    }

    MyHttpResponseInfo JobFramesRenderedRecent(URI uri, HttpExchange t, int job_id, int count) {
        if(t.getRequestMethod().equals("GET")) {
            // Get the most recent frame numbers that have finished rendering
            MyHttpResponseInfo  result      = new MyHttpResponseInfo();
            JobScene            active_scene    = null;
            JSONObject          response        = new JSONObject();
            JSONArray           frame_array     = null;

            // Process request
            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }
            // Same shape as the GET in JobFrames, but the scene is asked for its recently rendered
            // frames, with the URI's count passed straight through.
            active_scene = job.GetActiveScene();

                // Use the scene if found
                if(active_scene != null) {
                    frame_array = active_scene.GetRecentRenderedFramesAsJSONArray(count);
                } else {
                    // Send empty frame array if no scene to speak of.
                    frame_array = new JSONArray();
                }

                response.put("frames", frame_array);

                result.code = 200;
                result.json_object = response;

            return result;
        } else {
            return BadRequest();
        }
    }

    MyHttpResponseInfo JobFailedFrames(URI uri, HttpExchange t, int job_id) {
        // Only DELETE exists here and resets the job's failed frames. A GET on this path gets 400;
        // frame listing lives on the frames route.
        if(t.getRequestMethod().equals("DELETE")) {
            // Reset all failed frames of this job

            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            job.ResetFailedFrames();
            return OK();
        } else {
            return BadRequest();
        }
    }

    MyHttpResponseInfo JobFrame(URI uri, HttpExchange t, int job_id, int frame_number) {
        // With no active scene, the reply is 200 with an empty object and no "frame" key. If the
        // frame lookup throws, or returns null so that toJSONObject throws, the catch turns it
        // into a 500.
        if(t.getRequestMethod().equals("GET")) {
            // Get status of single frame, if found

            // Process request
            MyHttpResponseInfo  result  = new MyHttpResponseInfo();

            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            JSONObject          response    = new JSONObject();
            JobScene active_scene = job.GetActiveScene();

            if(active_scene != null) {
                try {
                    response.put("frame", active_scene.GetFrame(frame_number).toJSONObject());
                } catch (Exception e) {
                    return Error("Unable to retrieve frame");
                }
            }

            result.code = 200;
            result.json_object = response;

            return result;
        } else if(t.getRequestMethod().equals("DELETE")) {
            // Reset a frame
            MyHttpResponseInfo  result  = new MyHttpResponseInfo();
            JSONObject          response    = new JSONObject();

            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            // Send a reset frame command to the job
            try {
                job.ResetFrame(frame_number);
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Unable to reset frame: " + e.getMessage());
            }

            // A reset success is {"result":"OK"}, not the OK() helper's {"message":"OK"}.
            response.put("result", "OK");
            result.code = 200;
            result.json_object = response;

            return result;
        } else {
            return BadRequest();
        }
    }

    /**
     * GET downloads the job's deliverable file, POST asks the job to start producing it, and
     * DELETE asks the job to purge it. Only the GET branch reaches the final return; the others
     * return directly.
     */
    MyHttpResponseInfo JobDeliverable(URI uri, HttpExchange t, int job_id) {
        MyHttpResponseInfo result = new MyHttpResponseInfo();
        if(t.getRequestMethod().equals("GET")) {
            // Pull up the final compressed download "deliverable" file
            //  and offer it as an attachment via "Content-Disposition"

            // Locate the Job
            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            result.code = 200;
            // The delivery path is read twice: once for the File and once for the header's file
            // name.
            result.file = new File(job.GetDeliveryFilePath().toString());

            // The header is added on the exchange itself, since MyHttpResponseInfo has no header
            // field here. Content-Disposition with "attachment" and a quoted filename makes a
            // browser save the file under that name instead of showing it.
            t.getResponseHeaders().add(
                    "Content-Disposition",
                    "attachment; filename=\"" + job.GetDeliveryFilePath().getFileName().toString() + "\";"
            );
        } else if(t.getRequestMethod().equals("POST")) {
            // Request deliverable generation onto the HDD

            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            try {
                // A failure to start generation is printed and returned as a 500 with the
                // exception text.
                job.StartGeneratingDeliverable();
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Unable to generate deliverable: " + e.getMessage());
            }

            return OK();
        } else if(t.getRequestMethod().equals("DELETE")) {
            // Erase the "deliverable" file generated from the
            //  final results

            Job job = null;
            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            try {
                job.PurgeDeliverable();
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Unable to purge deliverable: " + e.getMessage());
            }

            return OK();
        } else {
            return BadRequest();
        }

        return result;
    }

    /**
     * GET returns the Master's known slaves as a JSON array; other methods get 400.
     */
    MyHttpResponseInfo Slaves(URI uri, HttpExchange t) {
        MyHttpResponseInfo result = new MyHttpResponseInfo();

        if(t.getRequestMethod().equals("GET")) {
            // Return list of known nodes
            JSONArray response = null;

            // Grab nodes
            response = this.master.GetKnownSlavesAsJSONArray();

            // Reply to request
            result.code = 200;
            result.json_array = response;

            return result;
        } else {
            return BadRequest();
        }
    }

    /**
     * A slave posting here is treated as free for work. Its old assignments are cleared first, it
     * is recorded as a known slave, and then it is offered a new frame. Clearing first releases
     * any frame it held before the Master picks its next one.
     */
    MyHttpResponseInfo SlaveReady(URI uri, HttpExchange t, String hostname) {
        MyHttpResponseInfo  result      = new MyHttpResponseInfo();
        FrameAssignment     assignment  = null;

        // POST request requires no arguments.

        if (t.getRequestMethod().equals("POST")) {
            // Update the slave's 'ready' status
            JSONObject response = new JSONObject();

            // Remember what we knew about this slave
            KnownSlave slave = null;

            // Clear previous assignments for this Slave
            try {
                // If clearing fails, the request stops with a 500 before the slave is remembered
                // or given anything.
                this.master.ClearSlaveAssignments(hostname);
            } catch (Exception e) {
                e.printStackTrace();
                return Error("Failed to clear previous assignment: " + e.getMessage());
            }

            // Keep track of Slave in the Master
            slave = master.RememberKnownSlave(hostname);

            // Assign them some work to do or keep them waiting
            try {
                assignment = this.master.MakeSlaveFrameAssignment(slave);
            } catch (Exception e) {
                e.printStackTrace();
                return Error("Failed to make frame assignment: " + e.getMessage());
            }

            // Finding no frame is not an error. The reply is still 200, just an empty JSON object
            // without "assignment".
            if(assignment == null) {
                this.Log("Couldn't find a frame for " + hostname + " to render");
            } else {
                // Send frame assignment back to the Slave
                this.Log("Assigned " + hostname + " to "
                        + assignment.GetScene().GetName() + "::"
                        + String.valueOf(assignment.GetFrame().GetNumber())
                );
                // The slave receives the assignment's own JSON form under "assignment". The log
                // line above reads the assignment's scene name and frame number.
                response.put("assignment", assignment.toJSONObject());
            }

            // Reply to request
            result.code = 200;
            result.json_object = response;
        } else {
            return BadRequest();
        }

        return result;
    }

    MyHttpResponseInfo SlaveStateDescription(URI uri, HttpExchange t, String hostname, JSONObject j) {
        MyHttpResponseInfo  result = new MyHttpResponseInfo();

        if (t.getRequestMethod().equals("POST")) {
            // what's goin on?
            JSONObject reply = new JSONObject();
            // Stores a free-text description for the slave. The slave object comes from
            // RememberKnownSlave, the same call SlaveReady uses to keep track of a slave. A
            // missing "state_description" throws JSONException.
            String description = j.getString("state_description");
            master.RememberKnownSlave(hostname).SetStateDescription(description);

            // Reply success
            reply.put("reply", "OK");
            result.code = 200;
            result.json_object = reply;

            return result;
        } else {
            return BadRequest();
        }
    }

    /**
     * On GET, sends a job's dependency list file to a slave as base64 plus an MD5 of the raw
     * bytes. The job id comes from the query string, not the path.
     */
    MyHttpResponseInfo SlaveDependencyList(URI uri, HttpExchange t, String hostname) {
        // GET parameters to be sent with request:
        //      job_id  - Job ID whose dependency list is wanted

        MyHttpResponseInfo  result          = new MyHttpResponseInfo();
        JSONObject          response        = new JSONObject();
        Job                 job             = null;
        byte                job_list_bytes[] = null;
        String              md5             = null;
        String              base64          = null;
        String              uri_string      = null;
        int                 jobID           = 0;

        if(t.getRequestMethod().equals("GET")) {
            uri_string = uri.toString();
            // The leading ".*" is greedy, so the last "job_id=" in the URI wins, and its value
            // runs to the next "&" or the end. For example, "...dependency-list?job_id=7&x=1"
            // gives "7". A non-numeric value such as "abc" still matches, but then makes
            // Integer.valueOf throw.
            Pattern re = Pattern.compile(".*job_id=([^&]+).*");
            Matcher m = re.matcher(uri_string);

            if(!m.matches()) {
                // Can't get specific Job's dependency list if we don't know the ID.
                return BadRequest();
            }

            jobID = Integer.valueOf(m.group(1));
            this.Log("Slave " + hostname + " wants dependency list for Job #" + String.valueOf(jobID));

            // Attempt to load file
            try {
                job = this.master.GetJob(jobID);
            } catch(Exception e) {
                return Error404();
            }

            try {
                job_list_bytes = job.LoadDependencyListFile();
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Failed to load dependency list file: " + e.getMessage());
            }

            // The MD5 covers the raw file bytes, not the base64 text, so the checksum has to be
            // taken over the decoded bytes to match.
            base64 = util.BytesToBase64(job_list_bytes);
            md5 = util.BytesToMd5(job_list_bytes);

            response.put("list_bytes_64", base64);
            response.put("list_bytes_64_md5", md5);

            result.code = 200;
            result.json_object = response;
        } else {
            // A wrong method is printed to standard output, outside the debug log, before the 400.
            System.out.println("Request method: " + t.getRequestMethod());
            return BadRequest();
        }

        return result;
    }

    /**
     * On GET, serves one chunk of a job dependency file to a slave, addressed by job, relative
     * path and byte offset from the query string. It also serves as a heartbeat that records
     * download progress with the Master.
     */
    MyHttpResponseInfo SlaveDependencyChunk(URI uri, HttpExchange t, String hostname) {
        // GET parameters to be sent with request:
        //      file                - dependency requested by slave (relative path)
        //      job_id              - Job ID that the file is wanted for
        //      frame               - Frame number that this dependency is for
        //      files_count         - out of how many files
        //      file_index          - out of this many, this is the one that we want
        //      file_chunk_offset   - Offset into the file that we wanna receive next

        MyHttpResponseInfo  result                  = new MyHttpResponseInfo();
        JSONObject          response                = new JSONObject();
        HashMap<String, String> getFields = null;

        // Working stuff...
        String              filePath            = null;
        int                 jobID               = 0;
        int                 frame               = 0;
        int                 filesCount          = 0;
        int                 filesIndex          = 0;
        int                 fileChunkOffset     = 0;
        int                 fileIndexReadable   = 1;
        String              dependencyProgress  = null;
        Path                localPath           = null;
        byte                bytes[]             = null;

        if(t.getRequestMethod().equals("GET")) {
            // Send a single chunk of up to 1024KiB
            getFields = util.ParseQueryParameters(uri.toString());

            // Expected GET parameters (see above)
            filePath        = getFields.get("file");
            jobID           = Integer.valueOf(getFields.get("job_id"));
            frame           = Integer.valueOf(getFields.get("frame"));
            filesCount      = Integer.valueOf(getFields.get("files_count"));
            filesIndex      = Integer.valueOf(getFields.get("file_index"));
            fileChunkOffset = Integer.valueOf(getFields.get("file_chunk_offset"));
            // file_index is shifted by one for the progress text, so file_index 0 with files_count
            // 3 becomes "1 / 3".
            fileIndexReadable   = filesIndex + 1;

            dependencyProgress  = String.valueOf(fileIndexReadable) + " / " + filesCount;

            this.Log("Slave " + hostname + " wants dependency (" + dependencyProgress
                    + ") for Job#" + String.valueOf(jobID) + ": " + filePath
                    + " (Chunk offset = " + String.valueOf(fileChunkOffset) + ")");

            this.Log("Slave wants dependency: " + filePath);

            // get local path for this file
            try {
                // The Master maps the job id and the slave-supplied relative path to a local file.
                // An exception becomes a 500 before any bytes are read.
                localPath = master.GetDependencyPath(jobID, filePath);
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Failed to get local dependency path: " + e.getMessage());
            }

            this.Log("Path to this dependency is: " + localPath.toAbsolutePath().toString());

            // Obtain the requested file chunk
            bytes = util.ReadFile(localPath, Net.DEFAULT_FILE_CHUNK_SIZE, fileChunkOffset);

            // Tell Master we haven't gone and died
            try {
                // The heartbeat is recorded after the chunk is read. Its status is, for example,
                // "Dependencies 1 / 3", with empty strings for RAM usage, peak, elapsed and
                // remaining time. If this call throws, the chunk already read is discarded and the
                // slave gets a 500.
                master.SlaveIsStillRendering(hostname, jobID, frame, "Dependencies " + dependencyProgress, "", "", "", "");
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Failed to let master know slave is still rendering: " + e.getMessage());
            }

            // Return the chunk; the response stays empty if there are no file bytes
            if(bytes.length > 0) {
                // There are file bytes to be sent
                response.put("chunk_bytes_md5", util.BytesToMd5(bytes));
                // Both values come from the same bytes: the MD5 covers the raw chunk, and the
                // base64 is its encoding. When ReadFile returns no bytes, neither key is present
                // and the reply is 200 with an empty object.
                response.put("chunk_bytes_64", util.BytesToBase64(bytes));
            }

            result.code = 200;
            result.json_object = response;
        } else {
            return BadRequest();
        }


        return result;
    }

    /**
     * A slave's progress report. All six body keys are read up front, and any missing one throws
     * JSONException. When the Master does not see this slave as holding this job and frame, the
     * reply says "NOT-ASSIGNED" and nothing is recorded. Both outcomes answer 200, so only the
     * "reply" value tells them apart.
     */
    MyHttpResponseInfo SlaveStillRendering(URI uri, HttpExchange t, String hostname, JSONObject j) {
        MyHttpResponseInfo  result      = new MyHttpResponseInfo();

        if(t.getRequestMethod().equals("POST")) {
            JSONObject reply = new JSONObject();

            // What's goin' on?
            int jobID = j.getInt("job_id");
            int frame = j.getInt("frame");

            String ramUsage = j.getString("ram_usage");
            String ramUsagePeak = j.getString("ram_usage_peak");
            String timeElapsed = j.getString("time_elapsed");
            String timeRemaining = j.getString("time_remaining");

            this.Log("Slave " + hostname + " is letting us know they're still rendering Job #"
                    + String.valueOf(jobID) + ", Frame #" + String.valueOf(frame));

            // Send a warning back to the slave if they're not supposed to be working on this
            if (!this.master.IsSlaveAssignedFrame(hostname, jobID, frame)) {
                this.Log("Slave " + hostname + " is not supposed to be rendering that frame; Notifying...");
                result.code = 200;
                reply.put("reply", "NOT-ASSIGNED");
            } else {
                // Record status
                try {
                    // The status "Rendering" and the slave's RAM and time strings are passed
                    // through unchanged. The dependency-chunk route uses the same call with
                    // "Dependencies ..." and empty strings.
                    this.master.SlaveIsStillRendering(hostname, jobID, frame, "Rendering", ramUsage, ramUsagePeak, timeElapsed, timeRemaining);
                } catch(Exception e) {
                    e.printStackTrace();
                    return Error("Failed to record message");
                }

                result.code = 200;
                reply.put("reply", "OK");
            }

            result.code = 200;
            result.json_object = reply;
        } else {
            return BadRequest();
        }

        return result;
    }

    /**
     * Accepts a finished frame and its thumbnail, each base64 with an MD5, plus the render time
     * and the stdout and stderr of both renders. Checks run in order: the job exists, the slave
     * holds the frame, the image MD5, then the thumb MD5. Each failure returns before anything is
     * stored, with a 404 or with a 400 carrying a "result" code.
     */
    MyHttpResponseInfo SlaveGiveFrame(URI uri, HttpExchange t, String hostname, JSONObject j) {
        MyHttpResponseInfo  result      = new MyHttpResponseInfo();

        if(t.getRequestMethod().equals("POST")) {
            JSONObject response = new JSONObject();

            // What's goin' on
            int     jobID               = j.getInt("job_id");
            int     frame               = j.getInt("frame");
            // The render time is read as a long of milliseconds; an int would overflow past
            // 2147483647 ms, about 24.8 days.
            long    render_time_milli   = j.getLong("render_time_milli");
            String  image_bytes_64      = j.getString("image_64");
            String  image_bytes_64_md5  = j.getString("image_md5");
            String  image_stdout        = j.getString("image_stdout");
            String  image_stderr        = j.getString("image_stderr");
            String  thumb_bytes_64      = j.getString("thumb_64");
            String  thumb_bytes_64_md5  = j.getString("thumb_md5");
            String  thumb_stdout        = j.getString("thumb_stdout");
            // All eleven keys must be present. A missing one throws JSONException before the job
            // is even looked up.
            String  thumb_stderr        = j.getString("thumb_stderr");

            Job     job         = null;
            byte    image_bytes[] = null;
            byte    thumb_bytes[] = null;

            this.Log("Slave " + hostname + " is giving us Frame#" + String.valueOf(frame) + " for Job#" + String.valueOf(jobID));

            // Sanity check - Make sure Job exists
            try {
                job = master.GetJob(jobID);
            } catch(Exception e) {
                return Error404();
            }

            // Ensure this slave was assigned to job/frame
            if(!this.master.IsSlaveAssignedFrame(hostname, jobID, frame)) {
                // A slave the Master does not see as holding this job and frame gets 400
                // "NOT-ASSIGNED", and its images are discarded without being decoded.
                response.put("result", "NOT-ASSIGNED");
                result.code = 400;
                result.json_object = response;
                return result;
            }

            // Decode and Check MD5
            image_bytes = util.Base64ToBytes(image_bytes_64);
            thumb_bytes = util.Base64ToBytes(thumb_bytes_64);

            // The sums are compared against the decoded bytes. The image is checked before the
            // thumbnail, so when both are corrupt the slave sees BAD-IMAGE-MD5.
            if(!util.BytesToMd5(image_bytes).equals(image_bytes_64_md5)) {
                response.put("result", "BAD-IMAGE-MD5");
                result.code = 400;
                result.json_object = response;
                return result;
            }

            if(!util.BytesToMd5(thumb_bytes).equals(thumb_bytes_64_md5)) {
                response.put("result", "BAD-THUMB-MD5");
                result.code = 400;
                result.json_object = response;
                return result;
            }

            // Consume rendered frame
            try {
                // The images are given to the job before the logs, and both before
                // SlaveIsDoneRendering. A failure in either step returns a 500 before the Master
                // is told the slave is done.
                job.ConsumeRenderedFrame(hostname, frame, image_bytes, thumb_bytes);
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Failed to consume rendered frame: " + e.getMessage());
            }

            // Consume logs
            try {
                job.ConsumeRenderedLogs(
                        image_stdout, image_stderr,
                        thumb_stdout, thumb_stderr,
                        frame
                );
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Failed to consume rendered logs");
            }

            // Inform master that this slave is done
            //  This frees them up and commits the render time
            try {
                // This is the last step, after the frame and logs are stored. render_time_milli is
                // handed over only here, so a rejected or failed upload never adds render time.
                master.SlaveIsDoneRendering(hostname, jobID, frame, render_time_milli);
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Failed to record rendering done");
            }

            // Jubilate!
            response.put("result", "OK");
            result.code = 200;
            result.json_object = response;
        } else {
            return BadRequest();
        }

        return result;
    }

    MyHttpResponseInfo SlaveFrameFailed(URI uri, HttpExchange t, String hostname, JSONObject j) {
        MyHttpResponseInfo  result      = new MyHttpResponseInfo();

        if(t.getRequestMethod().equals("POST")) {
            JSONObject  reply   = new JSONObject();

            // Both keys are required; a missing one throws JSONException before the job lookup.
            int job_id = j.getInt("job_id");
            int frame = j.getInt("frame");

            Job     job         = null;

            try {
                job = this.master.GetJob(job_id);
            } catch(Exception e) {
                return Error404();
            }

            // This message goes to the job's own log, not to the HTTP log of this class.
            job.Log("Slave " + hostname + " has failed to render frame#" + String.valueOf(frame));

            // Record this failure and tally up points to report to the
            //  user if they're careless
            try {
                job.SlaveFrameFailed(hostname, frame);
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Failed to process frame failure: " + e.getMessage());
            }

            // The success key here is "response", where most other handlers use "result" or
            // "reply".
            reply.put("response", "OK");

            result.code = 200;
            result.json_object = reply;
        } else {
            return BadRequest();
        }

        return result;
    }

    /**
     * A slave asks to be excluded from a job. The reason it sends is stored through the same
     * BlacklistSlave call as the job blacklist route. An unknown job gives a 404 after its stack
     * trace is printed.
     */
    MyHttpResponseInfo SlaveBlacklistMe(URI uri, HttpExchange t, String hostname, JSONObject j) {
        MyHttpResponseInfo result = new MyHttpResponseInfo();
        if(t.getRequestMethod().equals("POST")) {
            // Whoa.  Let us log this...
            JSONObject reply = new JSONObject();
            int jobID = j.getInt("job_id");
            String reason = j.getString("reason");
            Job job = null;

            // Locate this Job instance
            try {
                job = master.GetJob(jobID);
            } catch(Exception e) {
                e.printStackTrace();
                return Error404();
            }

            job.Log("Slave " + hostname + " wants to be blacklisted from Job #" + String.valueOf(jobID));

            // Ignore them from now on
            try {
                job.BlacklistSlave(hostname, reason);
            } catch(Exception e) {
                e.printStackTrace();
                return Error("Failed to apply to blacklist: " + e.getMessage());
            }

            reply.put("result", "OK");

            result.code = 200;
            result.json_object = reply;
        } else {
            return BadRequest();
        }

        return result;
    }

    MyHttpResponseInfo Blacklist(URI uri, HttpExchange t) {
        MyHttpResponseInfo  result  = new MyHttpResponseInfo();

        // The GET reply carries no entries, only the fixed result key; any other method gets 400.
        if(t.getRequestMethod().equals("GET")) {
            // Only acknowledges the request
            JSONObject response = new JSONObject();
            response.put("result", "OK");
            result.code = 200;
            result.json_object = response;
            return result;
        } else {
            return BadRequest();
        }
    }
}
