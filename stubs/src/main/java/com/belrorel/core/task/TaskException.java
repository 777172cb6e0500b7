// Stand-in of the host server: the error of a scheduled task.
package com.belrorel.core.task;

public class TaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskException(String message, Throwable cause) {
		super(message, cause);
	}
}
