/*
 * For each machine column, adds its description as a label one row high and a grey separator on
 * the column's last pixel. It then adds a line along the bottom of the title area.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.tables.Tool;

import java.util.Map;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Top axis with one header per machine column.
 */
public class XAxisFigureStraight extends XAxisFigure {

	public XAxisFigureStraight(DimensionSupport support, int zoom) {
		super(support, zoom);
	}

	@Override
	protected void buildFigure() {
		int h = support.getTitleHeight();
		for (Map.Entry<Rectangle, Tool> e : support.getToolCoordinate().entrySet()) {
			Rectangle r = e.getKey();
			// Width r.width - 1 keeps the label off the separator drawn at r.right() - 1.
			add(new Label(e.getValue().getDescription()), new Rectangle(r.x, 0, r.width - 1, support.getRowHeight()));
			add(YAxisFigure.separator(r.right() - 1, 0, r.right() - 1, h));
		}
		add(YAxisFigure.separator(0, h - 1, support.getDataWidth(), h - 1));
		setOpaque(true);
	}
}
