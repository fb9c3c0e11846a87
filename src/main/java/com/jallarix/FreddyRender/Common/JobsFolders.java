/*
 * Resolves the folder that holds all jobs for a mode and can create it on demand. The instance
 * method reads the mode from its owning Jobs, while the static method lets code without a Jobs
 * object compute the same path. Master, slave and any other mode each map to their own
 * subdirectory made by WorkFiles.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.File;
import java.nio.file.Path;

public class JobsFolders
{
    private Debug debug = null;
    private Util util = null;
    private Jobs jobs = null;
    private Configuration config = null;
    
    public JobsFolders(Jobs jobs, Configuration configuration)
    {
        this.jobs = jobs;
        this.config = configuration;
        this.debug = new Debug(this.config);
        this.util = new Util(this.config);
    }
    
    /**
     * Creates the directory and any missing parents unless it is already a directory; mkdirs
     * returns false, and this throws, when for example a plain file already sits at that path.
     */
    public void EnsureSomePath(Path path) throws Exception
    {
        File fo = new File(path.toAbsolutePath().toString());
        if(fo.isDirectory() == false && false == fo.mkdirs())
        {
            throw new Exception("Unable to ensure path: " + path.toAbsolutePath().toString());
        }        
    }
    
    public Path MakeJobsFolder()
    {
        int mode = this.jobs.GetMode();
        return JobsFolders.MakeJobsFolder(this.config, mode);
    }
    
    public static Path MakeJobsFolder(Configuration config, int mode)
    {
        Path jobsFolder = null;
        WorkFiles files = new WorkFiles(config);
        
        switch(mode)
        {
            case Jobs.MODE_MASTER:
                jobsFolder = files.MakeFreddySubdirectory("master-jobs");
                break;
            case Jobs.MODE_SLAVE:
                jobsFolder = files.MakeFreddySubdirectory("slave-jobs");
                break;
            default:
                jobsFolder = files.MakeFreddySubdirectory("jobs");
                break;
        }
        
        return jobsFolder;
    }
    
    /**
     * Same path as MakeJobsFolder, returned only after the directory is known to exist.
     */
    public Path EnsureJobsFolder() throws Exception
    {
        Path jobsFolder = this.MakeJobsFolder();
        this.EnsureSomePath(jobsFolder);
        return jobsFolder;
    }
}
