package com.pelladex.dbmodel.managers.events;

/**
 * Told of the changes of a task made within an editing context, before they are committed.
 */
public class TaskOngoingEventAdapter {

	public void modStartDate(TaskEvent e) {
	}

	public void modDueDate(TaskEvent e) {
	}

	public void modShifts(TaskEvent e) {
	}

	public void modSpans(TaskEvent e) {
	}

	public void rebuild(TaskEvent e) {
	}
}
