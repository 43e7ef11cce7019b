/*
 * Supplies the straight x-axis, y-axis and time panel figures, used when the model is not rotated,
 * each built from the given dimensions and the current zoom.
 */
package com.pelladex.calendar.editors.support;

public class CalendarFigureStraight extends CalendarFigure {
	
	public CalendarFigureStraight(DimensionSupport dimSupport) {
		super(dimSupport);
	}

	@Override
	protected XAxisFigure getXFigure(DimensionSupport dimSupport, int zoom) {
		return new XAxisFigureStraight(dimSupport, zoom);
	}

	@Override
	protected YAxisFigure getYFigure(DimensionSupport dimSupport, int zoom) {
		return new YAxisFigureStraight(dimSupport, zoom);
	}

	@Override
	protected TimePanelFigure getTimePanelFigure(DimensionSupport dimSupport, int zoom) {
		return new TimePanelFigureStraight(dimSupport, zoom);
	}
	
}
