/*
 * Keeps the in-memory list of render jobs for one process, running as master or slave, and keeps
 * it in step with per-job folders on disk. A job ID counts as free only when no runtime job holds
 * it and no folder exists for it, so new jobs never land on a folder left on disk.
 * ConsumeOldJobFolders can rebuild jobs from such folders, adding each one that loads and purging
 * each one that doesn't. The mode given to the constructor is passed to every Job and, through
 * JobsFolders, picks the jobs folder that PurgeAllDiskData clears.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;

public class Jobs
{
    private Debug debug = null;
    private Util util = null;
    private Configuration config = null;
    /**
     * Lookups scan this list linearly by GetID and act on the first match; AddJob adds without
     * checking whether the ID is already present.
     */
    private Vector<Job> jobs = null;
    
    JobsFolders folders = null;

    /**
     * Fixed at construction; MODE_MASTER and MODE_SLAVE pick their own jobs folder in JobsFolders,
     * and any other value, MODE_UNKNOWN included, gets the default folder there.
     */
    private int mode = Jobs.MODE_MASTER;
    
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_MASTER = 1;
    public static final int MODE_SLAVE = 2;
    
    public Jobs(int mode, Configuration configuration)
    {
        this.mode = mode;
        this.config = configuration;
        this.debug = new Debug(this.config);
        this.util = new Util(this.config);
        
        // Reset is what first creates the job list and the folders helper, so it has to run before
        // any other method touches them.
        this.Reset();
    }

    public void Log(String message)
    {
        this.debug.Log("Jobs : " + message);
    }

    /**
     * Drops every runtime job without touching disk, so their folders remain and can later be
     * picked up again by ConsumeOldJobFolders.
     */
    public void Reset()
    {
        this.jobs = new Vector<Job>();
        this.folders = new JobsFolders(this, this.config);
    }
    
    public int GetMode()
    {
        return this.mode;
    }

    public void AddJob(Job job)
    {
        this.jobs.add(job);
    }

    /**
     * Tries IDs from 0 up to 998 and takes the lowest free one; e.g. with jobs 0 and 1 in runtime
     * and a folder for 2 on disk, the new job gets ID 3. Throws once every ID in that range is
     * taken.
     */
    public Job CreateJob() throws Exception
    {
        for(int i = 0; i < 999; i++)
        {
            if(this.IsJobIDAvailable(i) == true)
            {
                return this.CreateJob(i);
            }
        }
        
        throw new Exception("Unable to find available jobID slot");
    }

    /**
     * Skips the availability check, so the caller is responsible for the ID; the job joins the
     * runtime list at once.
     */
    public Job CreateJob(int id)
    {
        Job job = new Job(this.mode, this.config, id);
        this.jobs.add(job);
        return job;
    }
    
    /**
     * Get throws for an unknown ID instead of returning null, so an unknown ID reaches the caller
     * as an exception rather than a silent return.
     */
    public void DeleteJob(int id) throws Exception
    {
        Job job = this.Get(id);
        
        if(job == null)
        {
            return;
        }
        
        // delete from runtime
        for(int i = 0; i < this.jobs.size(); i++)
        {
            if(this.jobs.get(i).GetID() == id)
            {
                this.jobs.remove(i);
                break;
            }
        }
        
        // delete from disk
        job.PurgeAllDiskData();
        job.Log("I am deleted!");
    }
    
    /**
     * The disk check runs before the runtime check, and a debug line is logged for each ID found
     * free.
     */
    public boolean IsJobIDAvailable(int id)
    {
        if
        (
            false == this.IsJobFolderAvailable(id)
            ||
            false == this.IsJobIDAvailableInRuntime(id)
        )
        {
            return false;
        }
        
        debug.Log("Job ID was available: " + String.valueOf(id));
        return true;
    }
    
    public boolean IsJobIDAvailableInRuntime(int id)
    {
        for(int i = 0; i < this.jobs.size(); i++)
        {
            if(this.jobs.get(i).GetID() == id)
            {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean IsJobFolderAvailable(int id)
    {
        if(this.JobFolderExists(id) == true)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Builds a throwaway Job only to ask its folders for the path; that Job is never added to
     * runtime. A plain file at that path counts as no folder, because only isDirectory is checked.
     */
    public boolean JobFolderExists(int id)
    {
        Job job = new Job(this.mode, this.config, id);
        Path jobsFolder = job.folders.MakeJobFolder();
        File folder = new File(jobsFolder.toString());
        if(folder.isDirectory() == false)
        {
            return false;
        }
        
        return true;
    }
    
    public Job Get(int id) throws Exception
    {
        for(int i = 0; i < this.jobs.size(); i++)
        {
            Job job = this.jobs.get(i);
            if(job.GetID() == id)
            {
                return job;
            }
        }
        
        throw new Exception("Job not found: " + String.valueOf(id));
    }

    /**
     * Returns the live vector itself, so a caller that adds or removes entries changes this
     * object's runtime list.
     */
    public Vector<Job> GetAll()
    {
        return this.jobs;
    }
    
    public Vector<Job> GetAllReadyJobs() throws Exception
    {
        Vector<Job> readyJobs = new Vector<Job>();
        
        for(int i = 0; i < this.jobs.size(); i++)
        {
            Job job = this.jobs.get(i);
            if(job.IsReadyToRender() == true)
            {
                readyJobs.add(job);
            }
        }
        
        return readyJobs;
    }
    
    /**
     * Serialises whatever vector is passed in, not necessarily this object's list, in iteration
     * order through each Job's toJSONObject; an empty vector gives an empty array.
     */
    public JSONArray JobsToJSONArray(Vector<Job> jobs)
    {
        JSONArray r = new JSONArray();
        
        Iterator<Job> it = jobs.iterator();
        while(it.hasNext())
        {
            Job j = it.next();
            r.put(j.toJSONObject());
        }
        
        return r;
    }
    
    /**
     * Scans IDs 0 to 999 for folders left on disk. An ID already held in runtime is skipped, so a
     * live job is never replaced by its folder. Each failure is logged for that ID and the scan
     * goes on to the next.
     */
    public void ConsumeOldJobFolders()
    {
        for(int id = 0; id < 1000; id++)
        {
            if(this.JobFolderExists(id) == true)
            {
                this.Log("ConsumeOldJobFolders() - Found old job folder: " + String.valueOf(id));
                
                // new job ID
                if(this.IsJobIDAvailableInRuntime(id))
                {
                    this.Log("ConsumeOldJobFolders() - Old job folder is available in runtime: " + String.valueOf(id));
                    this.Log("ConsumeOldJobFolders() - Will attempt to consume old job folder: " + String.valueOf(id));
                    
                    try
                    {
                        if(this.ConsumeOldJobFolder(id) == true)
                        {
                            this.Log("ConsumeOldJobFolders() - Successfully consumed old job folder: " + String.valueOf(id));
                        }
                        else
                        {
                            this.Log("ConsumeOldJobFolders() - Unable to consume old job folder: " + String.valueOf(id));
                        }
                    }
                    catch(Exception ex)
                    {
                        this.Log("ConsumeOldJobFolders() - Exception while trying to consume old job folder: " + String.valueOf(id) + "; " + ex.getMessage());
                    }
                }
                else
                {
                    this.Log("ConsumeOldJobFolders() - job ID is already being used in runtime: " + String.valueOf(id));
                }
            }
        }
    }
    /**
     * Adds the job to runtime only when it loads its old folder successfully. A false result
     * purges the job's disk data, while an exception, including one from that purge, is only
     * logged and leaves the disk as it is; both cases return false.
     */
    public boolean ConsumeOldJobFolder(int id) throws Exception
    {
        Job job = new Job(this.mode, this.config, id);
       
        try
        {
            if(job.ConsumeOldJobFolder() == false)
            {
                job.Log("Unable to consume the old folder");
                job.PurgeAllDiskData();
                return false;
            }
        }
        catch(Exception ex)
        {
            job.Log("Exception while trying to consume old job folder");
            this.debug.HandleException(ex);
            return false;
        }

        job.Log("We seem to have successfully consumed the old folder; Adding job to runtime");

        this.AddJob(job);
       
        return true;
    }
    
    /**
     * Deletes the whole jobs folder for this mode depth first: each file is deleted as it is
     * visited, then each directory once its contents are done. Delete errors are swallowed so the
     * walk continues, which leaves any directory that still holds an undeletable file. Runtime
     * jobs are left untouched.
     */
    public void PurgeAllDiskData() throws Exception
    {
        Path jobsFolder = this.folders.MakeJobsFolder();
        File folder = new File(jobsFolder.toString());
        if(folder.isDirectory() == false)
        {
            this.Log("No need to purge jobs folder, because it doesn't exist: " + jobsFolder.toAbsolutePath().toString());
            return;
        }
        
        this.Log("Purging folder: " + jobsFolder.toAbsolutePath().toString());
        
        Files.walkFileTree
        (
            jobsFolder,
            new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult visitFile(Path file,BasicFileAttributes attribs) throws IOException
                {
                    try
                    {
                        Files.delete(file);
                    }
                    catch(Exception e)
                    {
                        // ignore
                    }
                    
                    return FileVisitResult.CONTINUE;
                }
                
                @Override
                public FileVisitResult postVisitDirectory(Path dir,IOException e) throws IOException
                {
                    // tick mark
                    System.out.printf(".");
                    
                    // delete the directory itself once its contents are visited
                    try
                    {
                        Files.delete(dir);
                    }
                    catch(Exception ex)
                    {
                        // ignore
                    }
                    
                    return FileVisitResult.CONTINUE;
                }
            }
        );
        
        System.out.println("");
        
        this.Log("Done purging folder: " + jobsFolder.toAbsolutePath().toString());
    }
    
    /**
     * Only fans the call out to every runtime job in list order; each Job decides which of its
     * frames are affected.
     */
    public void FailAllPendingFramesBySlaveHostname(String hostname, boolean try_again)
    {
        for(int i = 0; i < this.jobs.size(); i++)
        {
            this.jobs.get(i).FailAllPendingFramesBySlaveHostname(hostname, try_again);
        }
    }
}
