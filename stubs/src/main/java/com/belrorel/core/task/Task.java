// Stand-in of the host server: the base of its scheduled tasks, with their size and progress.
package com.belrorel.core.task;

import com.belrorel.core.security.user.UserDAO;

import java.util.Locale;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Task implements Runnable {

	protected Logger log = LoggerFactory.getLogger(Task.class);

	protected boolean interruptRequested = false;

	protected long size = 0;

	private long progress = 0;

	private final String name;

	@Resource(name = "UserDAO")
	protected UserDAO userDao;

	public Task(String name) {
		this.name = name;
	}

	/**
	 * Runs the task from the start; an error is only logged
	 */
	@Override
	public void run() {
		interruptRequested = false;
		size = 0;
		progress = 0;
		log.info("Task {} started", name);
		try {
			runTask();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		log.info("Task {} ended: {}", name, prepareReport(Locale.ENGLISH));
	}

	protected abstract void runTask() throws TaskException;

	protected String prepareReport(Locale locale) {
		return "";
	}

	public abstract boolean isIndeterminate();

	public abstract boolean isConcurrent();

	public boolean isInterruptRequested() {
		return interruptRequested;
	}

	protected void next() {
		progress++;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}
}
