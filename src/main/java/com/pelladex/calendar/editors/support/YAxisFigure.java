package com.pelladex.calendar.editors.support;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The left axis of the calendar board (time rows, or machine rows when rotated). Subclasses add their labels
 * and lines in unzoomed coordinates; the zoom stretches them along the axis (y) only, so the axis keeps
 * its width and its text size.
 */
public abstract class YAxisFigure extends Figure {
	protected DimensionSupport support;
	protected int zoom;
	private final Map<IFigure, Object> unzoomed = new HashMap<>();
	private int shownTo = Integer.MIN_VALUE;

	public YAxisFigure(DimensionSupport support, int zoom) {
		this.support = support;
		this.zoom = zoom;
		setLayoutManager(new XYLayout());
		buildFigure();
		setBounds(zoomedBounds());
	}

	protected abstract void buildFigure();

	public void setZoom(int zoom) {
		this.zoom = zoom;
		shownTo = Integer.MIN_VALUE;
		for (Object child : getChildren()) {
			place((IFigure) child);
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
		place(figure);
	}

	/**
	 * Zooms a child along y; a label left lower than a line of text keeps a line's height and is hidden when
	 * it would cover the label above it.
	 */
	private void place(IFigure child) {
		Rectangle r = place(this, child, unzoomed.get(child), 1, zoom / 100d);
		if (child instanceof Label && r != null) {
			if (r.height < support.getRowHeight()) {
				r.height = support.getRowHeight();
				setConstraint(child, r);
			}
			child.setVisible(r.y >= shownTo);
			if (child.isVisible()) {
				shownTo = r.bottom();
			}
		}
	}

	@Override
	protected boolean useLocalCoordinates() {
		return true;
	}

	private Rectangle zoomedBounds() {
		return new Rectangle(0, 0, support.getLeftWidth(), (int) Math.ceil(support.getDataHeight() * zoom / 100d));
	}

	/**
	 * Puts a child of an axis at its unzoomed place (a Rectangle constraint or a Polyline's points) scaled by
	 * sx, sy; edges are floored like the panel's ScaledGraphics does, so the axis lines up with the panel.
	 * Returns the zoomed constraint, null for a Polyline.
	 */
	static Rectangle place(IFigure parent, IFigure child, Object unzoomed, double sx, double sy) {
		if (unzoomed instanceof PointList points) {
			PointList p = new PointList(points.size());
			for (int i = 0; i < points.size(); i++) {
				Point pt = points.getPoint(i);
				p.addPoint(scale(pt.x, sx), scale(pt.y, sy));
			}
			((Polyline) child).setPoints(p);
		} else if (unzoomed instanceof Rectangle r) {
			int x = scale(r.x, sx);
			int y = scale(r.y, sy);
			Rectangle z = new Rectangle(x, y, scale(r.right(), sx) - x, scale(r.bottom(), sy) - y);
			parent.setConstraint(child, z);
			return z;
		}
		return null;
	}

	/**
	 * A grey separator line of an axis.
	 */
	static Polyline separator(int x1, int y1, int x2, int y2) {
		Polyline line = new Polyline();
		line.addPoint(new Point(x1, y1));
		line.addPoint(new Point(x2, y2));
		line.setForegroundColor(ColorConstants.gray);
		return line;
	}

	static int scale(int v, double s) {
		return (int) Math.floor(v * s);
	}
}
