package com.dorvania.service;

import android.content.Intent;

import com.dorvania.AntsApplication;

import java.util.LinkedList;

/**
 * Queue of video cuts to export in the background. ShareTaskService takes the tasks one by one
 * (getTask removes the head) and stops when the queue is empty.
 */
public class CutTaskManager {

	private static final LinkedList<CutTask> tasks = new LinkedList<CutTask>();

	private static long lastId = 0;

	/** True from the service's start until its worker finds the queue empty. */
	private static boolean working = false;

	/**
	 * Gives the task its id and queues it. The service is started when no worker runs: otherwise
	 * the worker takes the task after the ones before it.
	 */
	public static void addTask(CutTask task) {
		boolean start;
		synchronized (tasks) {
			// ids grow with time, so exports of an earlier run keep their files
			lastId = Math.max(lastId + 1, System.currentTimeMillis());
			task.id = lastId;
			tasks.add(task);
			start = !working;
			working = true;
		}
		if (start && AntsApplication.context != null) {
			AntsApplication.context.startService(new Intent(AntsApplication.context, ShareTaskService.class));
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
			if (tasks.isEmpty()) {
				working = false;
			}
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
