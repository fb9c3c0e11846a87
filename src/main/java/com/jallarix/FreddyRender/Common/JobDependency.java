/*
 * Holds one file that a job depends on, with the expected MD5 and length, and checks whether a
 * local copy matches. VerifyLocalFileData first requires a regular file at path, then compares
 * either the MD5 or the length, not both. The public fields are set by callers; path is used for
 * disk checks, while path_string is what gets logged and written by toJSONObject.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.File;
import java.nio.file.Path;

import org.json.JSONObject;

public class JobDependency {

    private Configuration config = null;
    Debug debug = null;
    Util util = null;
    Job job = null;
    
    /**
     * path_string and path are set separately and are not derived from each other in this class.
     */
    public String path_string;
    public Path   path;
    public String md5;
    public long   file_length;

    // Constructor

    public JobDependency (Configuration config, Job job) {
        this.config = config;
        this.debug = new Debug (this.config);
        this.util = new Util (this.config);
        this.job = job;
    }

    // Log

    public void Log (String description) {
        this.debug.Log ("JobDependency " +
            "Job#" + String.valueOf (this.job.GetID ()) + " : " +
            description);
    }

    // Check if a local file exists and matches in md5 or in length.

    public boolean VerifyLocalFileData (boolean check_md5) {
        // Returns false when path is missing or is a directory, since only isFile passes.
        String md5_local;
        long   file_length_local;
        
        // Make sure the file exists

        if (!new File (this.path.toAbsolutePath ().toString ())
            .isFile ()) {
            return (false);
        }
        Log ("Verifying local file: " + this.path_string);

        // Check md5 if requested

        if (check_md5) {
            md5_local = this.util.FileToMd5 (this.path);
            // String.equals is case-sensitive, so the stored hex must use the same letter case as
            // FileToMd5's output.
            if (!md5_local.equals (this.md5)) {
                Log ("Local file MD5 is incorrect; " +
                    "Expected " + this.md5 + " but " +
                    "got " + md5_local);
                return (false);
            }
            Log ("Local file MD5 is correct");
            // When MD5 checking is requested, the length is never compared.
            return (true);
        }

        // Check length otherwise

        file_length_local = new File (
            this.path.toAbsolutePath ().toString ()).length ();
        // For example, an expected 1024 bytes against a local 1000 bytes fails.
        if (file_length_local != this.file_length) {
            Log ("Local file length is incorrect; " +
                "Expected " + String.valueOf (this.file_length) +
                " but got " + String.valueOf (file_length_local));
            return (false);
        }
        Log ("Local file length is correct");
        return (true);
    }

    // JSON Object

    public JSONObject toJSONObject ()
    {
        JSONObject json = new JSONObject ();
        json.put ("path", this.path_string);
        json.put ("md5", this.md5);
        json.put ("file_length", this.file_length);
        
        return (json);
    }
}
