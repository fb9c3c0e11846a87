/*
 * Runs a render worker loop that polls a master for frame assignments, renders each one with
 * Blender and sends the result back. run first purges earlier job data unless configured not to,
 * then calls Heartbeat forever. Heartbeat asks SlaveNet for work and either backs off or hands the
 * assignment to DoRenderAssignment. That method pulls dependencies, prepares the render and
 * thumbnail folders, renders the frame and a thumbnail, and sends both to the master.
 * heartbeat_idle_seconds carries the pause length from one heartbeat to the next.
 */
package com.jallarix.FreddyRender.Slave;

import com.jallarix.FreddyRender.Blender.Blenderer;
import com.jallarix.FreddyRender.Common.JobSceneFrame;
import com.jallarix.FreddyRender.Common.Jobs;
import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;
import com.jallarix.FreddyRender.Process.ProcessResult;
import com.jallarix.FreddyRender.Process.ProcessTerminationRequestedException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

public class Slave implements Runnable
{
	Debug debug = null;
	Configuration config = null;
	SlaveNet net = null;

	int heartbeat_idle_seconds = 0; // Number of seconds to wait before next heartbeat

	public static final int DEFAULT_IDLE_MINIMUM_SECONDS = 0;
	public static final int DEFAULT_IDLE_MAXIMUM_SECONDS = 60;
	public static final int DEFAULT_IDLE_INCREMENT_SECONDS = 1;


	public Slave(Configuration configuration) throws Exception
	{
		config = configuration;
		debug = new Debug(config);
		net = new SlaveNet(config);
	}


	public void Log(String message)
	{
		debug.Log("Slave : " + message);
	}


	@Override
	public void run()
	{
		Log("Slave thread started");

		// A purge failure ends the thread before any polling starts.
		if (! config.GetNoPurgeTemp())
		{
			try
			{
				PurgeJobFolders();
			}
			catch (Exception e)
			{
				Log("Caught exception while trying to delete any previous job folders");
				debug.HandleException(e);
				return;
			}
		}

		// Exceptions from a heartbeat are logged and the loop goes on, so the thread never returns
		// from here. The 10 ms sleep spaces out iterations even when the idle time is zero.
		while (true)
		{
			try
			{
				Heartbeat();

				Thread.sleep(10);
			}
			catch (Exception e)
			{
				debug.HandleException(e);
			}
		}
	}


	// Calls home to Master for new assignment and handles it, then waits for the current idle time
	private void Heartbeat()
	{
		Assignment assignment = AskMasterForWork();

		if (null == assignment)
		{
			// The pause grows by one second per empty poll. Starting from 0, the fifth empty poll
			// in a row pauses 5 seconds, and from the 60th on the pause stays capped at 60.
			heartbeat_idle_seconds++;
			if (heartbeat_idle_seconds > DEFAULT_IDLE_MAXIMUM_SECONDS)
			{
				heartbeat_idle_seconds = DEFAULT_IDLE_MAXIMUM_SECONDS;
			}

			Log("Master had no work for us; Pausing for " + String.valueOf(heartbeat_idle_seconds) + " seconds");

			// Tell master we're idle, since there was no work
			try
			{
				net.TellMasterOurStateDescription("Unassigned");
			}
			catch (Exception e)
			{
				// If the master can't be told our state, back off straight to the maximum pause
				// instead of creeping up.
				heartbeat_idle_seconds = DEFAULT_IDLE_MAXIMUM_SECONDS;
			}
		}
		else
		{
			// A failed assignment keeps the current pause, unless DoRenderAssignment itself raised
			// it to the maximum.
			if (DoRenderAssignment(assignment))
			{
				heartbeat_idle_seconds = DEFAULT_IDLE_MINIMUM_SECONDS;
			}
		}

		try
		{
			// After a successful render the pause is zero, so the next poll follows at once.
			Thread.sleep(heartbeat_idle_seconds * 1000);
		}
		catch (InterruptedException e)
		{
		}
	}


	private void PurgeJobFolders() throws Exception
	{
		Jobs jobs = new Jobs(Jobs.MODE_SLAVE, config);
		jobs.PurgeAllDiskData();
	}


	/**
	 * Network errors are logged and turned into null, so Heartbeat treats them the same as having
	 * no work.
	 */
	private Assignment AskMasterForWork()
	{
		Assignment assignment = null;

		try
		{
			assignment = net.AskMasterForWork();
		}
		catch (Exception e)
		{
			debug.HandleException(e);
		}

		return assignment;
	}


	/**
	 * Returns true only when the frame and thumbnail were both rendered and sent. Failures before
	 * rendering tell the master the frame failed. Render or thumbnail failures ask the master to
	 * blacklist this slave instead.
	 */
	private boolean DoRenderAssignment(Assignment assignment)
	{
		try
		{
			net.PullDependenciesFromMaster(assignment);
		}
		catch (Exception e)
		{
			heartbeat_idle_seconds = DEFAULT_IDLE_MAXIMUM_SECONDS;
			Log("Failed to pull dependencies from master");
			debug.HandleException(e);
			try
			{
				net.TellMasterMyFrameFailed(assignment);
			}
			catch (Exception e2)
			{
				debug.HandleException(e2);
			}

			return false;
		}

		Path fpRenderDir = null;
		Path fpThumbDir = null;

		try
		{
			// Uses the Job attached to the assignment. If no Job is set, the resulting exception
			// is caught below and reported as a failed frame.
			fpRenderDir = assignment.GetJob().folders.EnsureRenderFolder();
			fpThumbDir = assignment.GetJob().folders.EnsureThumbnailFolder();
		}
		catch (Exception e)
		{
			Log("Failed to ensure render and thumb folders");
			debug.HandleException(e);
			try
			{
				net.TellMasterMyFrameFailed(assignment);
			}
			catch (Exception e2)
			{
				debug.HandleException(e2);
			}

			return false;
		}


		// Both paths come from the same frame-number file name helper and differ only in folder
		// and the boolean flag.
		Path fpOutputFilepathRender = Paths.get(fpRenderDir.toAbsolutePath().toString(), JobSceneFrame.MakeFrameOutputFilename(assignment.GetFrameNumber(), false));
		Path fpOutputFilepathThumb = Paths.get(fpThumbDir.toAbsolutePath().toString(), JobSceneFrame.MakeFrameOutputFilename(assignment.GetFrameNumber(), true));

		Blenderer blenderer;
		try
		{
			blenderer = new Blenderer(config);
			blenderer.SetBlenderBinary(config.GetBlenderBinary());
			blenderer.SetBlendfile(assignment.GetJob().GetBlendFilePath());
		}
		catch (Exception e)
		{
			Log("Failed to initialize Blenderer()");
			debug.HandleException(e);
			try
			{
				net.TellMasterMyFrameFailed(assignment);
			}
			catch (Exception e2)
			{
				debug.HandleException(e2);
			}

			return false;
		}

		// The same interfacer is passed to both the frame render and the thumbnail render.
		SlaveProcessPingInterfacer slaveProcessPingInterfacer = new SlaveProcessPingInterfacer(config, net, assignment);

		ProcessResult result_render;
		long render_millis = 0;

		try
		{
			// Render frame
			GregorianCalendar gCalRenderStart = new GregorianCalendar();
			result_render = blenderer.RenderFrame(fpOutputFilepathRender, assignment.GetSceneName(), assignment.GetFrameNumber(), slaveProcessPingInterfacer);
			// Only the frame render is timed, as elapsed wall-clock milliseconds. The thumbnail is
			// not included.
			render_millis = ( new GregorianCalendar()).getTimeInMillis() - gCalRenderStart.getTimeInMillis();
		}
		catch (ProcessTerminationRequestedException e)
		{
			// A stop requested by the master is neither reported as a failure nor followed by a
			// blacklist request.
			Log("Frame render was terminated at the request of master server");
			return false;
		}
		catch (Exception e)
		{
			Log("Failed to render frame!");
			debug.HandleException(e);
			try
			{
				net.TellMasterToBlacklistMe(assignment, "Failed to render frame");
			}
			catch (Exception e2)
			{
				debug.HandleException(e2);
			}

			return false;
		}

		ProcessResult result_thumb;
		try
		{
			// Render thumbnail
			result_thumb = blenderer.RenderThumbnail(fpOutputFilepathRender, fpOutputFilepathThumb, assignment.GetFrameNumber(), slaveProcessPingInterfacer);
		}
		catch (Exception e)
		{
			// This catch takes every exception type, so any error from the thumbnail run leads to
			// a blacklist request.
			Log("Failed to render thumbnail from frame!");
			debug.HandleException(e);
			try
			{
				net.TellMasterToBlacklistMe(assignment, "Failed to render thumbnail");
			}
			catch (Exception e2)
			{
				debug.HandleException(e2);
			}

			return false;
		}

		try
		{
			// Send frame & thumbnail to master
			net.SendRenderedFrameToMaster(assignment, render_millis, result_render, fpOutputFilepathRender, result_thumb, fpOutputFilepathThumb);
			return true;
		}
		catch (Exception e)
		{
			Log("Failed to send frame+thumb to master!");
			debug.HandleException(e);
			// A send failure tells the master nothing, and Heartbeat then leaves the pause
			// unchanged.
			return false;
		}
	}
}
