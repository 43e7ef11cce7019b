/*
 * Records the grid with time along y. Each span gets a horizontal line at its start, plus a shaded
 * band from p.x to p.y when none of its days is working. Each machine column then gets a vertical
 * line.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.tables.TimeSpan;

import java.time.LocalDate;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Panel with time running down (one row per span) and machines as columns.
 */
public class TimePanelFigureStraight extends TimePanelFigure {

	public TimePanelFigureStraight(DimensionSupport support, int zoom) {
		super(support, zoom);
	}

	@Override
	protected void buildFigure() {
		int width = support.getDataWidth();
		LocalDate day = null;
		for (Map.Entry<Point, TimeSpan> e : support.getTimeCoordinate().entrySet()) {
			Point p = e.getKey();
			if (!isWorking(e.getValue())) {
				holiday(new Rectangle(0, p.x, width, p.y - p.x));
			}
			LocalDate d = e.getValue().getStartDate().toLocalDate();
			line(0, p.x, width, p.x, d.equals(day) ? SPAN_LINE : DAY_LINE);
			day = d;
		}
		for (Rectangle r : support.getToolCoordinate().keySet()) {
			// Drawn at r.right() - 1, one pixel inside the column's right edge, so the line stays
			// within the column's own width.
			line(r.right() - 1, 0, r.right() - 1, support.getDataHeight(), TOOL_LINE);
		}
	}
}
