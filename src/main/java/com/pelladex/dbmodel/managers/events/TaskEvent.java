/*
 * Wraps a task as an event source, and getSource returns TaskNG so listeners read it without a
 * cast.
 */
package com.pelladex.dbmodel.managers.events;

import java.util.EventObject;

import com.pelladex.dbmodel.tables.TaskNG;

public class TaskEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public TaskEvent(TaskNG source) {
		super(source);
	}

	@Override
	public TaskNG getSource() {
		return (TaskNG) super.getSource();
	}
}
