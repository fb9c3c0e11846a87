package com.jallarix.FreddyRender.Process;

/**
 * What ProcessHelper.Run returns: whether the child process succeeded, its exit code and all the
 * text it wrote to stdout and stderr.
 */
public class ProcessResult
{
	public boolean bSuccess = false;
	public int returnCode = -1;
	public String stdout = "";
	public String stderr = "";


	/**
	 * Used when the process could not be started; the exit code stays -1 and the output empty.
	 */
	public ProcessResult(boolean success)
	{
		bSuccess = success;
	}


	/**
	 * Only an exit code of 0 counts as success.
	 */
	public ProcessResult(int exit_code, String stdout, String stderr)
	{
		bSuccess = (exit_code == 0);
		returnCode = exit_code;
		this.stdout = stdout;
		this.stderr = stderr;
	}
}
