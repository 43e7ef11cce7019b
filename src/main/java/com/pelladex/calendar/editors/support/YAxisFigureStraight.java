/*
 * Draws a vertical time ruler: a one-pixel line at the right edge of the left column, plus one
 * label per time span from the support's point-to-span map. buildFigure sets an absolute XY layout
 * before buildRuler adds the children with explicit bounds.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.tables.TimeSpan;

import java.time.LocalDateTime;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class YAxisFigureStraight extends YAxisFigure{
	
	public YAxisFigureStraight(DimensionSupport support, int zoom) {
		super(support, zoom);
	}

	protected void buildFigure() {
		setLayoutManager(new XYLayout());

		// Build the ruler
		try {
			buildRuler();
		} catch(Exception e) {
			// buildRuler declares checked exceptions, but buildFigure declares none, so they are
			// rethrown as unchecked.
			throw new RuntimeException(e);
		}
		setOpaque(true);
	}
	
	private void buildRuler() throws Exception {
		Polyline line = new Polyline();
		line.addPoint(new Point(support.getLeftWidth()-1, 0));
		line.addPoint(new Point(support.getLeftWidth()-1, support.getDataHeight()));
		line.setLineWidth(1);
		add(line);
		
		LocalDateTime preDate = null;
		Map<Point, TimeSpan> timeCoordinate = support.getTimeCoordinate();
		for (Point p : timeCoordinate.keySet()) {
			LocalDateTime start = timeCoordinate.get(p).getStartDate();
			String txt = null;
			boolean red = false;
			// Compared only with the span that last started a new date, so grouping follows the
			// map's iteration order; later spans on that date get an indented short label.
			if (preDate != null && start.toLocalDate().compareTo(preDate.toLocalDate()) == 0 ) {
				txt = "  " + support.getSpanType().getShortFormat().format(start);
			} else {
				preDate = start;
				txt = support.getSpanType().getLongFormat().format(start);
				// Only the first, long-format label of a day is marked red when that day is not a
				// working day.
				red = !support.isWorkingDay(start.toLocalDate());
			}
			
			Label l = new Label(txt);
			if (red)
				l.setForegroundColor(ColorConstants.red);
			// The key's x value sets the label's vertical offset; each label is one row high and
			// stops one pixel short of the ruler line.
			add(l, new Rectangle(0, p.x, support.getLeftWidth()-1, support.getRowHeight()));
		}
	}

}
