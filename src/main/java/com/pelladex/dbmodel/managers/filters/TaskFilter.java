package com.pelladex.dbmodel.managers.filters;

import java.time.LocalDateTime;

import com.pelladex.dbmodel.tables.Tool;

/**
 * The tasks that start between two instants, on one machine or (null) on all.
 */
public class TaskFilter {

	private LocalDateTime fromDate;
	private LocalDateTime toDate;
	private Tool tool;

	public LocalDateTime getFromDate() {
		return fromDate;
	}

	public void setFromDate(LocalDateTime fromDate) {
		this.fromDate = fromDate;
	}

	public LocalDateTime getToDate() {
		return toDate;
	}

	public void setToDate(LocalDateTime toDate) {
		this.toDate = toDate;
	}

	public Tool getTool() {
		return tool;
	}

	public void setTool(Tool tool) {
		this.tool = tool;
	}
}
