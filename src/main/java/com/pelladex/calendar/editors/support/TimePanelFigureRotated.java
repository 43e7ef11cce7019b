/*
 * Records the grid with time along x. Each span gets a vertical line at its start, plus a shaded
 * rectangle from p.x to p.y when none of its days is working. Each machine row then gets a
 * horizontal line on its last pixel.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.tables.TimeSpan;

import java.time.LocalDate;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Panel with time running right (one column per span) and machines as rows.
 */
public class TimePanelFigureRotated extends TimePanelFigure {

	public TimePanelFigureRotated(DimensionSupport support, int zoom) {
		super(support, zoom);
	}

	@Override
	protected void buildFigure() {
		int height = support.getDataHeight();
		LocalDate day = null;
		for (Map.Entry<Point, TimeSpan> e : support.getTimeCoordinate().entrySet()) {
			Point p = e.getKey();
			if (!isWorking(e.getValue())) {
				holiday(new Rectangle(p.x, 0, p.y - p.x, height));
			}
			LocalDate d = e.getValue().getStartDate().toLocalDate();
			// The darker DAY_LINE marks a span whose date differs from the previous span's. Later
			// spans of the same date get the faint SPAN_LINE.
			line(p.x, 0, p.x, height, d.equals(day) ? SPAN_LINE : DAY_LINE);
			day = d;
		}
		for (Rectangle r : support.getToolCoordinate().keySet()) {
			line(0, r.bottom() - 1, support.getDataWidth(), r.bottom() - 1, TOOL_LINE);
		}
	}
}
