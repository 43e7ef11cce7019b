/*
 * Lets a caller hand a task constraint to an object that reacts to it.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.tables.TaskConstraint;

public interface ISensibleContext {
	void setTaskConstraint(TaskConstraint ctx);
}
