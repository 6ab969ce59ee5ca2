/*
 * A process-wide FIFO of video cut tasks guarded by the list's own lock, with static methods only.
 * addTask gives each task an id that keeps rising and queues it, and getTask takes the head.
 * hasTask and isEmpty each lock on their own, so another thread can take the last task between a
 * check and getTask, which then returns null.
 */
package com.dorvania.service;

import java.util.LinkedList;

/**
 * Queue of video cuts. ShareTaskService takes the tasks one by one (getTask removes the head) and
 * stops when the queue is empty.
 */
public class CutTaskManager {

	private static final LinkedList<CutTask> tasks = new LinkedList<CutTask>();

	private static long lastId = 0;

	/** Gives the task its id and queues it. */
	public static void addTask(CutTask task) {
		synchronized (tasks) {
			// ids grow with time, so exports of an earlier run keep their files
			lastId = Math.max(lastId + 1, System.currentTimeMillis());
			task.id = lastId;
			tasks.add(task);
		}
	}

	public static boolean hasTask() {
		return !isEmpty();
	}

	/**
	 * @return the next task, removed from the queue; null when there is none
	 */
	public static CutTask getTask() {
		synchronized (tasks) {
			return tasks.poll();
		}
	}

	/**
	 * @return whether no task waits; the worker that finds none stops
	 */
	public static boolean isEmpty() {
		synchronized (tasks) {
			return tasks.isEmpty();
		}
	}

	/**
	 * A part of a camera's recording to export: camera UID and the range in epoch ms. The file is
	 * named after the id.
	 */
	public static class CutTask {
		public long id;
		public String UID;
		public long startTime;
		public long endTime;
	}
}
