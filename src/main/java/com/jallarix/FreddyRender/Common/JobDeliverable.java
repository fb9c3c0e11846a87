/*
 * Packs every file found by scanning a job's folder into a zip, named after the job id, in the
 * deliverables work directory, and counts entries named render/<digits>.exr as frames.
 * CreateZipFile starts this object as a thread, whose run method does the packing in
 * CreateZipFile_Thread. A caller on another thread can use GracefulStop to set a flag that the
 * packing loop checks before each entry, then wait until the loop clears it. ConsumeLocalFile
 * skips the build: it reopens an existing zip, recounts its frames and marks it finished.
 * toJSONObject reports the paths, flags, progress and frame count.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Builds the job's delivery zip on its own thread; progress, stop and finished state are kept in
 * fields read by other threads, the stop and building flags volatile.
 */
public class JobDeliverable extends Thread {
    
    Debug debug = null;
    Util util = null;
    Configuration config;
    WorkFiles workFiles;
    Job job;
    String file_name = null;
    Path file_path = null;
    /**
     * Handshake flag: GracefulStop sets it on the caller's thread, and the build loop clears it
     * when it stops early.
     */
    volatile boolean stop_requested = false;
    volatile boolean is_building = false;
    /**
     * build_step and build_steps_goal only feed GetBuildProgress and the JSON report.
     */
    int build_step = 0;
    int build_steps_goal = 0;
    boolean is_finished = false;
    /**
     * Overwritten by each build and by ConsumeLocalFile, so a value set through SetFramesCount
     * lasts only until one of those runs.
     */
    int frames_count;

    /**
     * Must match the whole entry name, so "render/000012.exr" counts as a frame, with the digits
     * captured as frameNumber, while a file in a deeper folder or a .jpg does not.
     */
    private static final String ZIP_EXR_PATTERN =
        "^render/(?<frameNumber>[0-9]+)\\.exr$";

    JobDeliverable (Configuration config, Job job) {
        this.config = config;
        this.job = job;
        this.debug = new Debug (this.config);
        this.util = new Util (this.config);
        this.workFiles = new WorkFiles (this.config);

        // Paths are filled in here, so GetFilePath gives a usable value before any build has run.
        Reset ();
    }

    void Reset () {
        RecalculatePaths ();
    }

    void Log (String description) {
        this.debug.Log ("Deliverable : " + "Job#" +
            String.valueOf (this.job.GetID ()) + " : " + description);
    }

    public void SetFramesCount (int frames_count) {
        this.frames_count = frames_count;
    }

    public int GetFramesCount () {
        return this.frames_count;
    }

    public void RecalculatePaths () {
        this.file_name = MakeFilename ();
        this.file_path = MakeFilePath ();
    }

    /**
     * For job 7 this gives "Job-7_Delivery.zip".
     */
    public String MakeFilename () {
        return ("Job-" + String.valueOf (this.job.GetID ()) + "_Delivery" +
            ".zip");
    }

    public Path MakeFilePath () {
        String filename = this.MakeFilename ();
        // The zip name is joined to the absolute path of the deliverables subdirectory returned by
        // WorkFiles.
        return (Paths.get (this.workFiles.EnsureFreddySubdirectory (
            "deliverables").toAbsolutePath ().toString (), filename));
    }

    public void CreateZipFile () {
        // Thread.start runs run on a new thread and returns at once; a Thread object can be
        // started only once, so a second call on the same object throws
        // IllegalThreadStateException.
        this.start ();
    }

    public void CreateZipFile_Thread () {
        // Waits out any build still flagged as running before this one raises the flag.
        GracefulStop ();

        this.is_building = true;
        // Purge sets file_path to null, so the paths are rebuilt before the output stream is
        // opened.
        RecalculatePaths ();
        Path job_path = this.job.folders.MakeJobFolder ();
        Vector<Path> folder_paths = util.ScanDir (job_path, false);
        Path source_path, relative_path;
        FileOutputStream file_stream;
        ZipOutputStream zip_stream;
        ZipEntry zip_entry;
        byte[] zip_buffer;
        Pattern zip_pattern = Pattern.compile (ZIP_EXR_PATTERN);

        try {
            // FileOutputStream truncates any earlier zip of the same name.
            file_stream = new FileOutputStream (new File (this.file_path
                .toAbsolutePath ().toString ()));
        } catch (FileNotFoundException e) {
            e.printStackTrace ();
            Log ("Failed to create an output stream for our zip file");
            this.is_building = false;
            return;
        }

        zip_stream = new ZipOutputStream (file_stream);

        // Zip all files and folders

        this.frames_count = 0;
        // With zero scanned paths the loop is skipped; build_step then ends at 0, and
        // GetBuildProgress keeps returning 0 because the goal is 0.
        this.build_steps_goal = folder_paths.size ();

        for (int i = 0; i < folder_paths.size (); i++) {
            this.build_step = i;

            // Checked only between files, so a stop waits for the current entry to be written; the
            // partial zip is closed and left on disk, and clearing the flag releases the wait in
            // GracefulStop.
            if (this.stop_requested) {
                try {
                    zip_stream.close ();
                } catch (IOException e) {
                    e.printStackTrace ();
                }
                this.is_building = false;
                this.stop_requested = false;
                return;
            }

            source_path = folder_paths.get (i);
            // For example, <job folder>/render/000001.exr becomes render/000001.exr.
            relative_path = job_path.relativize (source_path);
            // Zip entry names and the frame pattern use forward slashes on every system
            String entry_name = relative_path.toString ().replace (File.separatorChar, '/');
            
            Log ("Adding to zip file " + String.valueOf (i + 1) + " / " +
                String.valueOf (folder_paths.size ()) + ": " +
                relative_path.toString ());

            // Increment frames count
            Matcher pattern_exr_match = zip_pattern.matcher (entry_name);
            if (pattern_exr_match.matches ()) {
                this.frames_count ++;
            }

            // Create zip entry
            zip_entry = new ZipEntry (entry_name);
            try {
                // Try to put entry into the zip stream
                zip_stream.putNextEntry (zip_entry);

                // Transfer bytes
                zip_buffer = this.util.ReadFile (source_path);
                // ReadFile returns the whole file as one array, so each entry is held fully in
                // memory while it is written.
                zip_stream.write (zip_buffer, 0, zip_buffer.length);

                // Complete the entry
                zip_stream.closeEntry ();
            } catch (IOException e) {
                // On a failed entry the build is abandoned without setting is_finished;
                // frames_count keeps the count reached so far.
                this.debug.HandleException (e);
                Log ("Failed to put an entry into our zip file");
                try {
                    zip_stream.close ();
                } catch (IOException e1) {
                    this.debug.HandleException (e1);
                } // try
                this.is_building = false;
                return;
            } // try
        } // for

        // Close the zip file

        try {
            // Closing writes the zip's central directory; if this fails, is_finished stays false.
            zip_stream.close ();
        } catch (IOException e) {
            this.debug.HandleException (e);
            Log ("Failed to close zip file");
            this.is_building = false;
            return;
        }

        // Reached only after a clean close, so only then is the build finished.
        this.build_step = this.build_steps_goal;
        this.is_building = false;
        this.is_finished = true;
    }

    /**
     * Returns 0 before any build. While building, build_step holds the index of the entry being
     * added, so with 4 files it goes 0, 0.25, 0.5, 0.75, and 1 once the zip is closed.
     */
    public double GetBuildProgress () {
        if (this.build_steps_goal == 0) {
            return (0);
        }

        return ((double)this.build_step / this.build_steps_goal);
    }

    public Path GetFilePath () {
        return (this.file_path);
    }

    public void Purge () {
        // Delete the file, if any
        if (this.file_path != null) {
            File file = new File (this.file_path.toString ());
            // The boolean result of delete is ignored, so a file that is already gone does not
            // stop the purge.
            file.delete ();
        }

        // Reset paths
        this.file_path = null;

        this.is_building = false;
        this.is_finished = false;
    }

    /**
     * Blocks the caller in 100 ms steps until the build thread clears stop_requested; interrupts
     * are ignored. Every way out of a build clears is_building, so this returns at once after one.
     */
    public void GracefulStop () {
        if (!this.is_building) {
            return;
        }

        this.stop_requested = true;
        // Only the build loop clears this flag, which is why the caller keeps sleeping until the
        // loop reaches its next check.
        while (this.stop_requested) {
            try {
                sleep (100);
            } catch (InterruptedException e) {
                continue;
            }
        }
        // Reset so that we don't continue off the state we were previously in
        Reset ();
    }

    public void ConsumeLocalFile () {
        // A missing zip leaves is_finished and frames_count as they were.
        if (!new File (this.file_path.toString ()).exists ()) {
            return;
        }

        ZipFile zip_file;
        try {
            zip_file = new ZipFile (this.file_path.toString ());
        } catch (IOException e) {
            e.printStackTrace ();
            return;
        }

        Pattern zip_pattern = Pattern.compile (ZIP_EXR_PATTERN);
        ZipEntry zip_entry;
        Enumeration<? extends ZipEntry> zip_entries;
        String zip_entry_name;
        Matcher pattern_exr_match;
        
        int frames_count = 0;
        
        Log ("Checking zip entries");
        
        zip_entries = zip_file.entries ();
        // Every entry is visited; only names matching the frame pattern are counted, and each
        // entry prints a dot to standard output as progress.
        while (zip_entries.hasMoreElements ()) {
            zip_entry = zip_entries.nextElement ();
            zip_entry_name = zip_entry.getName ();

            System.out.print(".");
            
            pattern_exr_match = zip_pattern.matcher (zip_entry_name);
            if (pattern_exr_match.matches () == true) {
            	frames_count ++;
            	Log ("Found frame #" + pattern_exr_match.group (
                    "frameNumber"));
            } // if
            
        }

        try {
			zip_file.close ();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // Set even when closing the zip fails, since the entries have already been counted.
        this.is_finished = true;
        
        this.frames_count = frames_count;
    }

    /**
     * build_progress is computed at call time from build_step and build_steps_goal, not stored.
     */
    JSONObject toJSONObject () {
        JSONObject obj_json = new JSONObject ();

        obj_json.put ("file_name", this.file_name);
        obj_json.put ("file_path", this.file_path);
        obj_json.put ("stop_requested", this.stop_requested);
        obj_json.put ("building", this.is_building);
        obj_json.put ("build_step", this.build_step);
        obj_json.put ("build_steps_goal", this.build_steps_goal);
        obj_json.put ("build_progress", this.GetBuildProgress ());
        obj_json.put ("frames_count", this.frames_count);
        obj_json.put ("finished", this.is_finished);

        return (obj_json);
    }

    @Override
    public void run () {
        // Runs on the thread started by CreateZipFile.
        this.CreateZipFile_Thread ();
    }
}
