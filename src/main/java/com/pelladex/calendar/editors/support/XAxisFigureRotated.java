package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.tables.TimeSpan;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Top axis with one header per time column: the long format on the first span of a day (red on a
 * non-working day), the short one on the others.
 */
public class XAxisFigureRotated extends XAxisFigure {

	public XAxisFigureRotated(DimensionSupport support, int zoom) {
		super(support, zoom);
	}

	@Override
	protected void buildFigure() {
		int h = support.getTitleHeight();
		LocalDate day = null;
		try {
			for (Map.Entry<Point, TimeSpan> e : support.getTimeCoordinate().entrySet()) {
				Point p = e.getKey();
				LocalDateTime start = e.getValue().getStartDate();
				Label l;
				if (start.toLocalDate().equals(day)) {
					l = new Label("  " + support.getSpanType().getShortFormat().format(start));
				} else {
					day = start.toLocalDate();
					l = new Label(support.getSpanType().getLongFormat().format(start));
					if (!support.isWorkingDay(day)) {
						l.setForegroundColor(ColorConstants.red);
					}
				}
				add(l, new Rectangle(p.x, 0, p.y - p.x - 1, support.getRowHeight()));
				add(YAxisFigure.separator(p.y - 1, 0, p.y - 1, h));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		add(YAxisFigure.separator(0, h - 1, support.getDataWidth(), h - 1));
		setOpaque(true);
	}
}
