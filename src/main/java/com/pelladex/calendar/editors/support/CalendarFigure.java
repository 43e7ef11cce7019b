/*
 * Builds a three-part Draw2D calendar view inside a parent SWT canvas: a header strip on top, a
 * strip on the left and a scrollable main panel. Subclasses supply the x-axis, y-axis and time
 * panel figures through three factory methods, which loadFigures places in the strips and the
 * panel. The main canvas owns the scroll bars, and its selection listeners and scroll() move the
 * strips to match. add and setZoom use the figures that initDrawingSystem creates, while
 * translateCoordinate, getVisiblePart and scroll return early until it has run.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.calendar.model.CalendarModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PrintFigureOperation;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

public abstract class CalendarFigure {
	
	/**
	 * Directions for scroll(): LEFT and RIGHT move the horizontal bar, UP and DOWN the vertical
	 * one.
	 */
	public enum Scroll{LEFT, RIGHT, UP, DOWN};

	private IFigure baseFigure = null;		/* Base Figure (all the rest) */
	private IFigure baseFigureTop = null;	/* Base Figure top item */
	private IFigure baseFigureLeft = null;	/* Base Figure left item */
	private DimensionSupport dimSupport = null;
	protected XAxisFigure xFigure = null; 
	protected YAxisFigure yFigure = null;
	private TimePanelFigure panelFigure = null;
	private FigureCanvas base = null;
	private FigureCanvas baseTop = null;
	private FigureCanvas baseLeft = null;
	/**
	 * Zoom in percent, given to each new figure; at 100 translateCoordinate leaves coordinates
	 * unscaled.
	 */
	private int zoom = 100;	
	private ScrollBar hBar = null;
	private ScrollBar vBar = null;
	
	
	public CalendarFigure(DimensionSupport dimSupport) {
		this.dimSupport = dimSupport;
	}

	/**
	 * Initialize the canvas widget.
	 */
	public Canvas initDrawingSystem(Canvas canvas) {
		// The canvases are created in grid order, so the top strip spans both columns and the left
		// strip and main canvas share the row below.
		baseTop = new FigureCanvas(canvas, SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.horizontalSpan = 2;
		baseTop.setLayoutData(gd);
		// Each strip hides the bar for the direction in which it follows the main canvas, so
		// scrollH and scrollV move it instead.
		baseTop.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
		baseTop.getViewport().setContentsTracksHeight(true);
		baseTop.getViewport().setContentsTracksWidth(true);
		baseFigureTop = new Figure();
		baseFigureTop.setLayoutManager(new XYLayout());
		baseTop.setContents(baseFigureTop);

		baseLeft = new FigureCanvas(canvas, SWT.V_SCROLL);
		baseLeft.setLayoutData(new GridData(SWT.NONE, SWT.FILL, false, true));
		baseLeft.setVerticalScrollBarVisibility(FigureCanvas.NEVER);
		baseLeft.getViewport().setContentsTracksHeight(true);
		baseLeft.getViewport().setContentsTracksWidth(true);
		baseFigureLeft = new Figure();
		baseFigureLeft.setLayoutManager(new XYLayout());
		baseLeft.setContents(baseFigureLeft);
		
		base = new FigureCanvas(canvas, SWT.V_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		base.setLayoutData(gd);
		base.getViewport().setContentsTracksHeight(true);
		base.getViewport().setContentsTracksWidth(true);
		baseFigure = new Figure();
		baseFigure.setLayoutManager(new XYLayout());
		base.setContents(baseFigure);
		
		loadFigures();

		hBar = base.getHorizontalBar();
		vBar = base.getVerticalBar();
		
		hBar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				scrollH();
			}
		});

		vBar.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				scrollV();
			}
		});
		
		// Cancelling wheel events on both strips keeps them from scrolling on their own and
		// drifting out of line with the main panel.
		Listener wheelBlocker = new Listener() {
			public void handleEvent(Event event) {
				event.doit = false;
			}
		};
		baseTop.addListener(SWT.MouseWheel, wheelBlocker);
		baseLeft.addListener(SWT.MouseWheel, wheelBlocker);

		
		return base;
	}
	
	/**
	 * When the vertical bar is showing and the scrolled header would run past its figure, the top
	 * canvas is narrowed by the overflow: selection 300 plus width 500 is 800, above figure width
	 * 700, so the width drops to 400.
	 */
	private void scrollH() {
		if (vBar.isVisible() && hBar.getSelection() + baseTop.getBounds().width > baseFigureTop.getBounds().width) {
			baseTop.setBounds(baseTop.getBounds().x, baseTop.getBounds().y,
					baseTop.getBounds().width - (hBar.getSelection() + baseTop.getBounds().width - baseFigureTop.getBounds().width), baseTop.getBounds().height);
		}
		baseTop.scrollToX(hBar.getSelection());
	}
	
	/**
	 * Mirrors scrollH for the left strip's height when the horizontal bar shows, then scrolls both
	 * strips to the current bar selections.
	 */
	private void scrollV() {
		if (hBar.isVisible() && vBar.getSelection() + baseLeft.getBounds().height > baseFigureLeft.getBounds().height) {
			baseLeft.setBounds(baseLeft.getBounds().x, baseLeft.getBounds().y,
					baseLeft.getBounds().width, baseLeft.getBounds().height - (vBar.getSelection() + baseLeft.getBounds().height - baseFigureLeft.getBounds().height));
		}
		baseTop.scrollToX(hBar.getSelection());
		baseLeft.scrollToY(vBar.getSelection());
	}
	
	protected abstract XAxisFigure getXFigure(DimensionSupport dimSupport, int zoom);
	protected abstract YAxisFigure getYFigure(DimensionSupport dimSupport, int zoom);
	protected abstract TimePanelFigure getTimePanelFigure(DimensionSupport dimSupport, int zoom);
	
	/**
	 * Each figure's own bounds become its XYLayout constraint, so the factory that built it sets
	 * its position.
	 */
	private void loadFigures() {
		xFigure = getXFigure(dimSupport, zoom);
		baseFigureTop.add(xFigure,xFigure.getBounds());
		yFigure = getYFigure(dimSupport, zoom);
		baseFigureLeft.add(yFigure,yFigure.getBounds());
		panelFigure = getTimePanelFigure(dimSupport, zoom);
		baseFigure.add(panelFigure, panelFigure.getBounds());
	}

	
	/**
	 * Drops whichever figures exist and rebuilds all three with the current zoom; always returns
	 * true.
	 */
	public boolean redraw() {
		if (xFigure != null) {
			baseFigureTop.remove(xFigure);
			baseTop.redraw();
		}
		
		if (yFigure != null) {
			baseFigureLeft.remove(yFigure);
			baseLeft.redraw();
		}
		
		if (panelFigure != null) {
			baseFigure.remove(panelFigure);
			base.redraw();
		}
		
		loadFigures();
		
		return true;
	}

	/**
	 * Removes all figures of indicated Class
	 * @param c Class of Task to remove
	 */
	@SuppressWarnings("unchecked")
	public <T> void removeAll(Class<T> c) {
		if (panelFigure == null) {
			return;
		}
		// Iterate over a copy, removing modifies the children list
		List<? extends IFigure> figures = new ArrayList<IFigure>(panelFigure.getChildren());
		for (IFigure figure : figures) {
			if (c.isInstance(figure)) {
				panelFigure.remove(figure);
			}
		}
	}
	
	/**
	 * computePosition gives the XYLayout constraint; the panel must already exist, so
	 * initDrawingSystem has to run first.
	 */
	public TaskFigure add(TaskFigure taskFigure) {
		panelFigure.add(taskFigure, taskFigure.computePosition());
		return taskFigure;
	}

	/**
	 * Stores zoom for later rebuilds and pushes it to the three loaded figures.
	 */
	public void setZoom(int zoom) {
		this.zoom = zoom;
		xFigure.setZoom(zoom);
		yFigure.setZoom(zoom);
		panelFigure.setZoom(zoom);
	}

	public int getZoom() {
		return zoom;
	}

	/**
	 * Prints only the main panel figure, not the header or left strips, with no margin and scaled
	 * to fit the page.
	 */
	public void print(Printer printer) {
		PrintFigureOperation po = new PrintFigureOperation(printer, baseFigure);
		po.setPrintMargin(new Insets(0, 0, 0, 0));
		po.setPrintMode(PrintFigureOperation.FIT_PAGE);
		po.run("CalendarJob");
	}

	public void remove(Figure figure) {
		if (panelFigure != null) {
			panelFigure.remove(figure);
		}
	}

	public Point translateCoordinate(int x, int y) {
		Point p = new Point(x,y);
		if (base == null) {
			return p; 
		}
		
		org.eclipse.swt.graphics.Point px = base.toControl(x, y);

		// Translate the (x,y) with respect to visible part
		p.x = px.x;
		p.y = px.y;

		// The hidden offset is the selection's share of the bar's range times the content size:
		// selection 50 on a range of 200 over content 800 high adds 200 to y.
		if (base.getVerticalScrollBarVisibility() != FigureCanvas.NEVER) {
			ScrollBar s = base.getVerticalBar();
			float f = (float) s.getSelection() / (float) (s.getMaximum() - s.getMinimum());			
			p.y = (int) (p.y + base.getContents().getBounds().height * f);
		}		
		if (base.getHorizontalScrollBarVisibility() != FigureCanvas.NEVER) {
			ScrollBar s = base.getHorizontalBar();
			float f = (float) s.getSelection() / (float) (s.getMaximum() - s.getMinimum());			
			p.x = (int) (p.x + base.getContents().getBounds().width * f);
		}
		
		// Dividing by zoom/100 gives unzoomed coordinates: at zoom 200, x 400 becomes 200.
		p.x = (int) ((float) p.x / (zoom / 100f));
		p.y = (int) ((float) p.y / (zoom / 100f));
		
		return p;
	}

	/**
	 * Client area of the main canvas shifted by the same scroll offsets as translateCoordinate,
	 * with no zoom correction.
	 */
	public Rectangle getVisiblePart() {
		if (base == null) {
			return new Rectangle(0,0,0,0); 
		}
		
		Rectangle r = base.getClientArea();
		
		if (base.getVerticalScrollBarVisibility() != FigureCanvas.NEVER) {
			ScrollBar s = base.getVerticalBar();
			float f = (float) s.getSelection() / (float) (s.getMaximum() - s.getMinimum());			
			r.y =  (int) (r.y + base.getContents().getBounds().height * f);
		}		
		if (base.getHorizontalScrollBarVisibility() != FigureCanvas.NEVER) {
			ScrollBar s = base.getHorizontalBar();
			float f = (float) s.getSelection() / (float) (s.getMaximum() - s.getMinimum());			
			r.x =  (int) (r.x + base.getContents().getBounds().width * f);
		}

		return r;
	}

	public void scroll(Scroll side) {
		if (base == null) {
			return; 
		}
		
		ScrollBar bar = null;
		if (side == Scroll.LEFT || side == Scroll.RIGHT) {
			bar = hBar;
		} else {
			bar = vBar;
		}
		if (bar == null || !bar.isVisible()) {
			return;
		}
			
		// The selection moves one increment, clamped to the bar's range: at selection 5 with
		// increment 10 and minimum 0, LEFT gives 0.
		int inc = bar.getIncrement();
		if (side == Scroll.LEFT || side == Scroll.UP) {
			if (bar.getSelection() - inc >= bar.getMinimum()) {
				bar.setSelection(bar.getSelection() - inc);
			} else {
				bar.setSelection(bar.getMinimum());
			}
		} else {
			if (bar.getSelection() + inc <= bar.getMaximum()) {
				bar.setSelection(bar.getSelection() + inc);
			} else {
				bar.setSelection(bar.getMaximum());
			}
		}
		
		// Setting a selection in code fires no SWT Selection event, so the main canvas is scrolled
		// here and the strips are synced by direct calls.
		if (side == Scroll.LEFT || side == Scroll.RIGHT) {
			base.scrollToX(bar.getSelection());
			scrollH();
		} else {
			base.scrollToY(bar.getSelection());
			scrollV();
		}
	}

	/**
	 * Returns a suitable specialized CalendarFigure
	 */
	public static CalendarFigure get(CalendarModel model, DimensionSupport dimSupport) {
		// Picks the rotated or straight family of figures from the model's orientation flag.
		if (model.isRotated()) {
			return new CalendarFigureRotated(dimSupport);
		} else {
			return new CalendarFigureStraight(dimSupport);
		}
	}
}
