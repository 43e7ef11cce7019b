/*
 * A plain mutable holder with no checks: either date may be null, the start may fall after the due
 * date, and nothing checks the tools array.
 */
package com.pelladex.dbmodel.managers.events;

import java.time.LocalDateTime;

import com.pelladex.dbmodel.tables.Tool;

/**
 * The window a task listener looks at: its machines between two dates.
 */
public class TaskEventToken {

	private LocalDateTime startDate;
	private LocalDateTime dueDate;
	/**
	 * The array the caller set is the one getTools returns, so later changes to it also change the
	 * token.
	 */
	private Tool[] tools;

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	public LocalDateTime getDueDate() {
		return dueDate;
	}

	public void setDueDate(LocalDateTime dueDate) {
		this.dueDate = dueDate;
	}

	public Tool[] getTools() {
		return tools;
	}

	public void setTools(Tool[] tools) {
		this.tools = tools;
	}
}
