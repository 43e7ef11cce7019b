/*
 * Carries the changed CalendarModel to listeners; rebuildAll is true only for rotation changes in
 * the model shown.
 */
package com.pelladex.calendar.model;

import java.util.EventObject;

public class CalendarEvent extends EventObject {
	
	private final boolean rebuildAll;

	private static final long serialVersionUID = -3303032472560095724L;

	public CalendarEvent(CalendarModel source, boolean rebuildAll) {
		super(source);
		this.rebuildAll =rebuildAll;
	}
	
	public boolean isRebuildAll() {
		return rebuildAll;
	}

}
