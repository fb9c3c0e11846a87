/*
 * Builds the paths of a job's directory tree: the jobs folder for the job's mode, then the job id,
 * with blend, render, thumbs and logs subfolders and a dependencies.txt file. Make methods only
 * compute paths; Ensure methods also create the directory through EnsureSomePath, which throws
 * when it cannot.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JobFolders {

    private Debug debug = null;
    private Util util = null;
    private Job job = null;
    private Configuration config = null;
    
    public JobFolders (Job job, Configuration config) {
        this.job = job;
        this.config = config;
        this.debug = new Debug (this.config);
        this.util = new Util (this.config);
    }

    
    /**
     * Checks only, never creates; a regular file at that path counts as absent.
     */
    public boolean JobFolderExists () {
        Path path = MakeJobFolder ();
        if (new File (path.toAbsolutePath ().toString ()).isDirectory ()) {
            return (true);
        }
        return (false);
    }
    
    
    /**
     * Creates the job folder first, so it can throw even though only a file path is returned.
     */
    public Path MakeDependencyListPath () throws Exception {
        return (Paths.get (
            this.EnsureJobFolder ().toString (),
            "dependencies.txt"));
    }
    
    
    public void EnsureSomePath (Path path) throws Exception {
        File path_object = new File (path.toAbsolutePath ().toString ());

        if (path_object.isDirectory ()) {
            return;
        }

        // mkdirs also creates missing parent directories; false means the directory could not be
        // made.
        if (false == path_object.mkdirs ()) {
            throw new Exception ("Unable to ensure path: " +
                path.toAbsolutePath ().toString ());
        }
    }

    
    public Path EnsureBlendFolder () throws Exception {
        Path path = this.MakeBlendFolder ();
        this.EnsureSomePath (path);
        return (path);
    }

    
    public Path MakeRenderFolder () {
        return (Paths.get (
            this.MakeJobFolder ().toString (),
            "render"));
    }

    
    public Path EnsureRenderFolder () throws Exception {
        Path path = this.MakeRenderFolder ();
        this.EnsureSomePath (path);
        return (path);
    }

    
    public Path MakeThumbnailFolder () {
        return (Paths.get (
            this.MakeJobFolder ().toString (),
            "thumbs"));
    }

    
    public Path EnsureThumbnailFolder () throws Exception {
        Path path = this.MakeThumbnailFolder ();
        this.EnsureSomePath (path);
        return (path);
    }

    
    public Path MakeLogFolder () {
        return (Paths.get (
            this.MakeJobFolder ().toString (),
            "logs"));
    }

    
    public Path EnsureLogFolder () throws Exception {
        Path path = this.MakeLogFolder ();
        this.EnsureSomePath (path);
        return (path);
    }

    
    public Path MakeJobFolder () {
        return (this.MakeJobFolder (this.job.GetID ()));
    }

    
    /**
     * For job id 42 this gives <jobs folder>/42; the mode always comes from this.job, so any other
     * id passed in is resolved under this job's mode.
     */
    public Path MakeJobFolder (int job_id) {
        return (Paths.get (
            JobsFolders.MakeJobsFolder (this.config, this.job.GetMode ())
                .toString (),
            String.valueOf (job_id)));
    }

    
    public Path EnsureJobFolder () throws Exception {
        Path path = this.MakeJobFolder ();
        this.EnsureSomePath (path);
        return (path);
    }

    
    public Path MakeBlendFolder () {
        return (Paths.get (
            this.MakeJobFolder ().toString (),
            "blend"));
    }
}
