/*
 * Draws the board's grid and holds the task figures, scaling everything by zoom/100 only at paint
 * time. The constructor runs the subclass's buildFigure, which records lines and non-working
 * rectangles in unzoomed coordinates through line and holiday. paintClientArea fills the
 * rectangles, draws the lines, then paints the children through the same scaled Graphics.
 * getClientArea and the translate overrides divide and multiply by that scale, so layout and
 * hit-testing stay unzoomed.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.exceptions.VelaException;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ScaledGraphics;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Translatable;
import org.eclipse.swt.graphics.Color;

/**
 * The main area of the calendar board: the grid of machines against time, non-working spans shaded, and the
 * TaskFigures as children (XYLayout, constraints in unzoomed coordinates). The zoom scales the whole panel
 * at paint time, so children, mouse events and drops (CalendarFigure.translateCoordinate) all work in
 * unzoomed coordinates.
 */
public abstract class TimePanelFigure extends Figure {
	protected static final Color SPAN_LINE = new Color(228, 228, 228);
	protected static final Color DAY_LINE = new Color(150, 150, 150);
	protected static final Color TOOL_LINE = new Color(110, 110, 110);
	private static final Color HOLIDAY = new Color(236, 236, 236);

	protected DimensionSupport support;
	protected int zoom;
	private final List<Rectangle> holidays = new ArrayList<>();
	private final List<Line> lines = new ArrayList<>();
	/**
	 * Per-date answers from support.isWorkingDay, filled lazily by isWorking and never cleared, so
	 * each date is asked at most once per figure.
	 */
	private final Map<LocalDate, Boolean> workingDays = new HashMap<>();

	private record Line(int x1, int y1, int x2, int y2, Color color) {
	}

	public TimePanelFigure(DimensionSupport support, int zoom) {
		this.support = support;
		this.zoom = zoom;
		setLayoutManager(new XYLayout());
		setBackgroundColor(ColorConstants.white);
		setOpaque(true);
		buildFigure();
		setBounds(zoomedBounds());
	}

	/**
	 * Builds the grid with {@link #line} and {@link #holiday}, in unzoomed coordinates.
	 */
	protected abstract void buildFigure();

	protected void line(int x1, int y1, int x2, int y2, Color color) {
		lines.add(new Line(x1, y1, x2, y2, color));
	}

	protected void holiday(Rectangle r) {
		holidays.add(r);
	}

	/**
	 * Whether the span holds a working day (a span may cover several days: WEEK, MONTH).
	 */
	protected boolean isWorking(TimeSpan span) {
		// Both ends are inclusive: a span from Monday to Sunday checks seven dates and stops at
		// the first working one.
		for (LocalDate d = span.getStartDate().toLocalDate(); !d.isAfter(span.getDueDate().toLocalDate()); d = d.plusDays(1)) {
			if (workingDays.computeIfAbsent(d, this::isWorkingDay)) {
				return true;
			}
		}
		return false;
	}

	private boolean isWorkingDay(LocalDate d) {
		try {
			return support.isWorkingDay(d);
		} catch (VelaException e) {
			// Wrapped unchecked because this runs inside the computeIfAbsent lambda, which cannot
			// throw VelaException.
			throw new RuntimeException(e);
		}
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		Rectangle r = zoomedBounds();
		if (getParent() != null) {
			getParent().setConstraint(this, r);
		}
		setBounds(r);
		revalidate();
		repaint();
	}

	private double scale() {
		return zoom / 100d;
	}

	private Rectangle zoomedBounds() {
		// Rounded up so the zoomed size never falls short of the drawn area: 1001 px at zoom 150
		// gives 1501.5, so 1502.
		return new Rectangle(0, 0, (int) Math.ceil(support.getDataWidth() * scale()),
				(int) Math.ceil(support.getDataHeight() * scale()));
	}

	@Override
	protected boolean useLocalCoordinates() {
		return true;
	}

	@Override
	public Rectangle getClientArea(Rectangle rect) {
		super.getClientArea(rect);
		// Turns the zoomed size back into unzoomed units for XYLayout and the children: 1502 at
		// zoom 150 gives ceil(1001.33) = 1002.
		rect.width = (int) Math.ceil(rect.width / scale());
		rect.height = (int) Math.ceil(rect.height / scale());
		return rect;
	}

	@Override
	public void translateToParent(Translatable t) {
		// Scales before the parent offset is added; translateFromParent undoes the two steps in
		// reverse order.
		t.performScale(scale());
		super.translateToParent(t);
	}

	@Override
	public void translateFromParent(Translatable t) {
		super.translateFromParent(t);
		t.performScale(1 / scale());
	}

	@Override
	protected void paintClientArea(Graphics graphics) {
		graphics.translate(getBounds().x, getBounds().y);
		Graphics g = graphics;
		// At zoom 100 the plain Graphics is used, so no ScaledGraphics is created or disposed.
		if (zoom != 100) {
			g = new ScaledGraphics(graphics);
			g.scale(scale());
		}
		g.pushState();
		g.setBackgroundColor(HOLIDAY);
		for (Rectangle r : holidays) {
			g.fillRectangle(r);
		}
		for (Line l : lines) {
			g.setForegroundColor(l.color());
			g.drawLine(l.x1(), l.y1(), l.x2(), l.y2());
		}
		// Resets the colours before the children paint; the pushed state itself stays until
		// popState.
		g.restoreState();
		paintChildren(g);
		g.popState();
		if (g != graphics) {
			g.dispose();
		}
		graphics.restoreState();
	}
}
