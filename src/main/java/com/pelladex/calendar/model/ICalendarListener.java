/*
 * Callback through which CalendarModel reports structure changes to registered observers.
 */
package com.pelladex.calendar.model;

public interface ICalendarListener {

	void calendarStructureChange(CalendarEvent ce);
}
