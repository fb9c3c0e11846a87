/*
 * Checked exception thrown when a ping callback asks for a running process to be stopped.
 */
package com.jallarix.FreddyRender.Process;

public class ProcessTerminationRequestedException extends Exception
{
	public ProcessTerminationRequestedException(String message)
	{
		super(message);
	}
}
