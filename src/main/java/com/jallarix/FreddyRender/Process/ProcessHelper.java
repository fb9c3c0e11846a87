package com.jallarix.FreddyRender.Process;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessHelper
{
	private Configuration config = null;
	private Debug debug = null;


	public ProcessHelper(Configuration configuration)
	{
		config = configuration;
		debug = new Debug(config);
	}


	/**
	 * Runs the command and polls stdout and stderr without blocking, reading at most one line from
	 * each per pass. Returns a failure result if the process cannot start.
	 */
	public ProcessResult Run(String[] command, ProcessExecutionPingInterface interfacer) throws ProcessTerminationRequestedException
	{
		int exit_code = -1;
		boolean exited = false;
		Runtime rt = Runtime.getRuntime();
		Process proc = null;

		try
		{
			proc = rt.exec(command);
		}
		catch (IOException e)
		{
			debug.HandleException(e);
			return new ProcessResult(false);
		}

		BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

		BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

		// Read the output from the command
		StringBuffer sb_stdout = new StringBuffer();
		StringBuffer sb_stderr = new StringBuffer();


		while (true)
		{
			String stdout_line = null;
			String stderr_line = null;

			try
			{
				// ready() is checked first so that a quiet stream cannot block the loop and the
				// ping callback.
				if (stdInput.ready())
				{
					stdout_line = stdInput.readLine();
				}

				if (stdError.ready())
				{
					stderr_line = stdError.readLine();
				}
			}
			catch (IOException e)
			{
				debug.HandleException(e);
				break;
			}

			if (stdout_line != null)
				sb_stdout.append(stdout_line + "\n");
			if (stderr_line != null)
				sb_stderr.append(stderr_line + "\n");

			if (interfacer != null && interfacer.process_ping(stdout_line, stderr_line) == ProcessExecutionPingInterface.PING_RESULT_DO_TERMINATE)
			{
				proc.destroy();
				// The process is destroyed before the exception is thrown, so the caller never
				// gets a partial result.
				throw new ProcessTerminationRequestedException("Requested by ProcessExecutionPingInterface");
			}

			try
			{
				// exitValue throws while the process is still running, so exited stays false until
				// it exits.
				exit_code = proc.exitValue();
				exited = true;
			}
			catch (java.lang.IllegalThreadStateException e)
			{
				// Process is still running
			}

			// The loop ends only after exit and one pass with nothing read, so trailing output is
			// drained.
			if (exited && null == stdout_line && null == stderr_line)
			{
				break;
			}

			// Nothing to read yet; wait a bit before polling again
			if (null == stdout_line && null == stderr_line)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		return new ProcessResult(exit_code, sb_stdout.toString(), sb_stderr.toString());
	}
}
