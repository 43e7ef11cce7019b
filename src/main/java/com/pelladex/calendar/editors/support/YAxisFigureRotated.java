/*
 * For each machine row, adds its left-aligned description and a separator along the row's last
 * pixel. It then adds a vertical separator on the axis's right edge.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.tables.Tool;

import java.util.Map;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Left axis with one header per machine row.
 */
public class YAxisFigureRotated extends YAxisFigure {

	public YAxisFigureRotated(DimensionSupport support, int zoom) {
		super(support, zoom);
	}

	@Override
	protected void buildFigure() {
		int w = support.getLeftWidth();
		for (Map.Entry<Rectangle, Tool> e : support.getToolCoordinate().entrySet()) {
			Rectangle r = e.getKey();
			Label l = new Label(e.getValue().getDescription());
			l.setLabelAlignment(PositionConstants.LEFT);
			// The label starts at x 2 and ends at w - 1, and is one pixel shorter than the row.
			// This keeps it clear of the right-edge separator and the row separator.
			add(l, new Rectangle(2, r.y, w - 3, r.height - 1));
			add(separator(0, r.bottom() - 1, w, r.bottom() - 1));
		}
		add(separator(w - 1, 0, w - 1, support.getDataHeight()));
		setOpaque(true);
	}
}
