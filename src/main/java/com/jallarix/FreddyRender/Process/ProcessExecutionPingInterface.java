/*
 * Contract for a callback that a running process's caller invokes with each polled stdout and
 * stderr line, either of which may be null.
 */
package com.jallarix.FreddyRender.Process;

public interface ProcessExecutionPingInterface
{
	public static final int PING_RESULT_OK = 0;
	public static final int PING_RESULT_DO_TERMINATE = 1;

	int process_ping(String stdout_line, String stderr_line);
}
