/*
 * Carries the placement constraints for one task. It is not an entity and is never persisted. It
 * holds the target machine, the neighbouring tasks it should sit between, an optional hint date, a
 * flag for spreading that date to the following tasks, and one flag per weekday that forces the
 * day to count as working.
 */
package com.pelladex.dbmodel.tables;

import java.time.LocalDateTime;

/**
 * Where a task is to be placed: the machine, the tasks above and below it, a hint date (spread to the
 * following tasks or not), and the weekdays to force as working days.
 */
public class TaskConstraint {

	private Tool tool;
	/**
	 * The task to come before the placed one in the machine sequence, as in TaskNG.aboveTask;
	 * below is the task to come after it.
	 */
	private TaskNG above;
	private TaskNG below;
	private LocalDateTime hintDate;
	/**
	 * When false, the hint date applies to this task only.
	 */
	private boolean spreadHintDate;
	/**
	 * One independent flag per weekday, Monday to Sunday.
	 */
	private boolean forceMon;
	private boolean forceTue;
	private boolean forceWed;
	private boolean forceThu;
	private boolean forceFri;
	private boolean forceSat;
	private boolean forceSun;

	public Tool getTool() {
		return tool;
	}

	public void setTool(Tool tool) {
		this.tool = tool;
	}

	public TaskNG getAbove() {
		return above;
	}

	public void setAbove(TaskNG above) {
		this.above = above;
	}

	public TaskNG getBelow() {
		return below;
	}

	public void setBelow(TaskNG below) {
		this.below = below;
	}

	public LocalDateTime getHintDate() {
		return hintDate;
	}

	public void setHintDate(LocalDateTime hintDate) {
		this.hintDate = hintDate;
	}

	public boolean isSpreadHintDate() {
		return spreadHintDate;
	}

	public void setSpreadHintDate(boolean spreadHintDate) {
		this.spreadHintDate = spreadHintDate;
	}

	public boolean isForceMon() {
		return forceMon;
	}

	public void setForceMon(boolean forceMon) {
		this.forceMon = forceMon;
	}

	public boolean isForceTue() {
		return forceTue;
	}

	public void setForceTue(boolean forceTue) {
		this.forceTue = forceTue;
	}

	public boolean isForceWed() {
		return forceWed;
	}

	public void setForceWed(boolean forceWed) {
		this.forceWed = forceWed;
	}

	public boolean isForceThu() {
		return forceThu;
	}

	public void setForceThu(boolean forceThu) {
		this.forceThu = forceThu;
	}

	public boolean isForceFri() {
		return forceFri;
	}

	public void setForceFri(boolean forceFri) {
		this.forceFri = forceFri;
	}

	public boolean isForceSat() {
		return forceSat;
	}

	public void setForceSat(boolean forceSat) {
		this.forceSat = forceSat;
	}

	public boolean isForceSun() {
		return forceSun;
	}

	public void setForceSun(boolean forceSun) {
		this.forceSun = forceSun;
	}
}
