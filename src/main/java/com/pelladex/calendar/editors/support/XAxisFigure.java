package com.pelladex.calendar.editors.support;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The top axis of the calendar board (machine columns, or time columns when rotated). It sits above the
 * left axis too, so it starts where the panel starts: after the left axis and the drawing surface's
 * GridLayout spacing. Subclasses add their labels and lines in unzoomed panel coordinates; the zoom
 * stretches them along the axis (x) only.
 */
public abstract class XAxisFigure extends Figure {
	/** horizontalSpacing of the drawing surface's GridLayout, between the left axis and the panel */
	private static final int SPACING = 5;

	protected DimensionSupport support;
	protected int zoom;
	private final Map<IFigure, Object> unzoomed = new HashMap<>();

	public XAxisFigure(DimensionSupport support, int zoom) {
		this.support = support;
		this.zoom = zoom;
		setLayoutManager(new XYLayout());
		buildFigure();
		setBounds(zoomedBounds());
	}

	protected abstract void buildFigure();

	public void setZoom(int zoom) {
		this.zoom = zoom;
		for (Object child : getChildren()) {
			YAxisFigure.place(this, (IFigure) child, unzoomed.get(child), zoom / 100d, 1);
		}
		Rectangle r = zoomedBounds();
		if (getParent() != null) {
			getParent().setConstraint(this, r);
		}
		setBounds(r);
	}

	@Override
	public void add(IFigure figure, Object constraint, int index) {
		Object u = figure instanceof Polyline l ? l.getPoints().getCopy() : constraint;
		unzoomed.put(figure, u);
		super.add(figure, constraint, index);
		YAxisFigure.place(this, figure, u, zoom / 100d, 1);
	}

	@Override
	protected boolean useLocalCoordinates() {
		return true;
	}

	private Rectangle zoomedBounds() {
		return new Rectangle(support.getLeftWidth() + SPACING, 0, (int) Math.ceil(support.getDataWidth() * zoom / 100d),
				support.getTitleHeight());
	}
}
