/*
 * Supplies the rotated x-axis, y-axis and time panel figures, so a CalendarFigure chosen for a
 * rotated model builds its views from them, each with the given dimensions and zoom.
 */
package com.pelladex.calendar.editors.support;

public class CalendarFigureRotated extends CalendarFigure {
	
	public CalendarFigureRotated(DimensionSupport dimSupport) {
		super(dimSupport);
	}

	@Override
	protected XAxisFigure getXFigure(DimensionSupport dimSupport, int zoom) {
		return new XAxisFigureRotated(dimSupport, zoom);
	}

	@Override
	protected YAxisFigure getYFigure(DimensionSupport dimSupport, int zoom) {
		return new YAxisFigureRotated(dimSupport, zoom);
	}

	@Override
	protected TimePanelFigure getTimePanelFigure(DimensionSupport dimSupport, int zoom) {
		return new TimePanelFigureRotated(dimSupport, zoom);
	}
	
}
