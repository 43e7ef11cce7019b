/*
 * Sizes a calendar grid of time spans against tools by handing the work to a rotated or a straight
 * layout object, picked from the model on each buildCoordinate call. Every getter and lookup then
 * reads that inner object, so buildCoordinate must run first; before that innerDimSupport is null
 * and those calls throw NullPointerException. The inner object is itself a DimensionSupport whose
 * subclass overrides the delegating methods. Its own innerDimSupport is never set and is never
 * read.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.calendar.model.CalendarModel;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.tables.TaskConstraint;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.exceptions.VelaException;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class DimensionSupport {
	/**
	 * On the outer object these stay zero. The subclasses fill them from font metrics and layout,
	 * and the public getters read the inner object's copies.
	 */
	protected int rowHeight = 0;
	protected double avgCharWidth = 0D;
	protected int dataHeight = 0;
	protected int dataWidth = 0;
	protected int titleHeight = 0;

	protected Composite parent;
	protected TimeSpanType spanType = null;
	protected TaskFactory factory;
	
	/**
	 * Replaced on every buildCoordinate call, so maps and sizes from an earlier call are dropped,
	 * and a change of rotation in the model takes effect on the next build.
	 */
	protected DimensionSupport innerDimSupport;

	public static final int HORIZONTAL_SEPARATOR_SIZE = 1;
	public static final int VERTICAL_SEPARATOR_SIZE = 0;
	public static final int LINE_DEPTH = 1;

	/**
	 * Constructor
	 * @param parent
	 * @param tFactory
	 */
	public DimensionSupport(Composite parent, TaskFactory tFactory) {
		spanType = null;
		this.factory = tFactory;
		this.parent = parent;
	}

	public void buildCoordinate(CalendarModel model) {
		load(model);
		// Order matters: load must create the inner object before the build is delegated to it.
		innerDimSupport.buildCoordinate(model);
	}

	protected int getLeftWidth() {
		return innerDimSupport.getLeftWidth();
	}

	protected Map<Point, TimeSpan> getTimeCoordinate() {
		return innerDimSupport.getTimeCoordinate();
	}

	protected Rectangle computePosition(TaskNG task, float offsetLeft, float offsetRight) {
		return innerDimSupport.computePosition(task, offsetLeft, offsetRight);
	}

	protected Map<Rectangle, Tool> getToolCoordinate() {
		return innerDimSupport.getToolCoordinate();
	}

	public TaskConstraint findConstraint(HashMap<TaskNG, TaskFigure> figures, TaskFigure figure) {
		return innerDimSupport.findConstraint(figures, figure);
	}

	public TaskConstraint findConstraint(HashMap<TaskNG, TaskFigure> figures, int x, int y) {
		return innerDimSupport.findConstraint(figures, x, y);
	}
	
	public int getDataHeight() {
		return innerDimSupport.dataHeight;
	}

	public int getDataWidth() {
		return innerDimSupport.dataWidth;
	}

	public int getRowHeight() {
		return innerDimSupport.rowHeight;
	}

	public int getTitleHeight() {
		return innerDimSupport.titleHeight;
	}

	public TimeSpanType getSpanType() {
		return innerDimSupport.spanType;
	}
	
	/**
	 * Is the passed day a working day?
	 * 
	 * @return
	 * @throws VelaException 
	 */
	public boolean isWorkingDay(LocalDate day) throws VelaException {
		// Reads only the factory, not the inner object, so it works before buildCoordinate. Any
		// failure of the factory lookup surfaces as VelaException.
		return factory.getCalendarDay(day).isEnabled();
	}
	
	private void load(CalendarModel model) {
		if (model.isRotated())
			innerDimSupport = new DimensionSupportRotated(parent, factory);
		else
			innerDimSupport = new DimensionSupportStraight(parent, factory);
	}
	
	public boolean isRotated() {
		// Returns false before the first buildCoordinate, because instanceof on null is false.
		return (innerDimSupport instanceof DimensionSupportRotated);
	}
}
