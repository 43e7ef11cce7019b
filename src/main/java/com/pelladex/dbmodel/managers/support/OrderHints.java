package com.pelladex.dbmodel.managers.support;

import java.time.LocalDateTime;

import com.pelladex.dbmodel.tables.Tool;

/**
 * Where a new order's tasks are to be placed: from a date, on a machine.
 */
public class OrderHints {

	private LocalDateTime baseDateHint;
	private Tool toolHint;

	public LocalDateTime getBaseDateHint() {
		return baseDateHint;
	}

	public void setBaseDateHint(LocalDateTime baseDateHint) {
		this.baseDateHint = baseDateHint;
	}

	public Tool getToolHint() {
		return toolHint;
	}

	public void setToolHint(Tool toolHint) {
		this.toolHint = toolHint;
	}
}
