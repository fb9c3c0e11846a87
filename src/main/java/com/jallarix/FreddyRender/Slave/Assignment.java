/*
 * Holds one frame of render work for a slave: the job ID, blend file name, scene name and frame
 * number are fixed at construction, and a Job object is attached later.
 */
package com.jallarix.FreddyRender.Slave;

import com.jallarix.FreddyRender.Common.Job;

public class Assignment
{
	private int jobID = 0;
	private String blend_filename = "";
	private String scene_name = "";
	private int frame_number = 0;
	/**
	 * Null until SetJob is called, so GetJob returns null before then.
	 */
	private Job job;


	public Assignment(int intJobID, String strBlendFilename, String strSceneName, int intFrameNumber)
	{
		jobID = intJobID;
		blend_filename = strBlendFilename;
		scene_name = strSceneName;
		frame_number = intFrameNumber;
	}


	public void SetJob(Job j)
	{
		job = j;
	}


	public Job GetJob()
	{
		return job;
	}


	public int GetJobID()
	{
		return jobID;
	}


	public String GetBlendFilename()
	{
		return blend_filename;
	}


	public String GetSceneName()
	{
		return scene_name;
	}


	public int GetFrameNumber()
	{
		return frame_number;
	}
}
