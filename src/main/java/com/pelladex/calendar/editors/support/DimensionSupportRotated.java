/*
 * Lays out the calendar with time running horizontally: each time span is a fixed-width column and
 * each tool is a horizontal band six text rows tall, stacked top to bottom. The constructor
 * measures the parent's font, and buildCoordinate turns the model's date range and active pool
 * into two insertion-ordered maps, column pixel ranges to spans and band rectangles to tools.
 * computePosition turns a task's dates into x positions by interpolating inside its columns and
 * takes y and height from the task's tool band. findConstraint picks the tool band a rectangle
 * mostly covers, then finds which task on that tool overlaps or lies nearest along x.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.calendar.model.CalendarModel;
import com.pelladex.dbmodel.enums.SpanType;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.tables.TaskConstraint;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

class DimensionSupportRotated extends DimensionSupport {

	/**
	 * Each Point holds a column's start pixel in x and its end pixel in y; it is not a coordinate.
	 * The insertion order is chronological, and getDatePosition depends on that.
	 */
	private LinkedHashMap<Point, TimeSpan> timeCoordinate = null;
	private LinkedHashMap<Rectangle, Tool> toolCoordinate = null;

	protected final static int LEFT_CHARS = 35;
	protected final static int COLUMN_CHARS = 25;
	protected final static int ROW_COUNT = 6;

	@Override
	public void buildCoordinate(CalendarModel model) {
		spanType = model.getSpanType();
		LocalDateTime startDate = model.getStartDate();
		LocalDateTime dueDate = model.getDueDate();
		ToolPool pool = model.getActivePool();

		// Uses the rowHeight measured in the constructor; rowHeight 15 gives 15 + 0 + 1 = 16.
		titleHeight = rowHeight + VERTICAL_SEPARATOR_SIZE + LINE_DEPTH;
		dataHeight = 0;
		dataWidth = 0;

		timeCoordinate = new LinkedHashMap<Point, TimeSpan>();
		toolCoordinate = new LinkedHashMap<Rectangle, Tool>();

		LocalDateTime wrk;
		LocalDateTime due;

		// Widening to midnight of the start day and the last nanosecond of the due day makes whole
		// days fall inside the range.
		wrk = startDate.toLocalDate().atStartOfDay();
		due = dueDate.toLocalDate().atTime(LocalTime.MAX);

		// With avgCharWidth 7.0 each column is (int) 175.0 + 1 = 176 pixels wide.
		int size = (int) (COLUMN_CHARS * avgCharWidth) + HORIZONTAL_SEPARATOR_SIZE;

		// Both ends are truncated to the hour before comparing. With a one-day span over a single
		// day, 23:00 is after 00:00, so one column is made; the next start, 00:00 of the following
		// day, is not before 23:00 of the due day, so the loop stops.
		while (due.withMinute(0).withSecond(0).withNano(0).compareTo(wrk.withMinute(0).withSecond(0).withNano(0)) > 0) {
			Point p = new Point(dataWidth, dataWidth + size);
			TimeSpan ts = new TimeSpan();
			ts.setType(SpanType.SPAN);
			timeCoordinate.put(p, ts);
			// Columns are contiguous: 0–176, then 176–352, and so on.
			dataWidth = p.x + size;

			ts.setStartDate(wrk);

			// A span's due is one millisecond before the next start, and adding it back gives that
			// start. So spans never overlap, and the inclusive checks in getDatePosition match at
			// most one span.
			wrk = wrk.plus(
					spanType.getSpanTime(),
					spanType.getSpanUnit()).minusNanos(1000000);

			ts.setDueDate(wrk);

			wrk = wrk.plusNanos(1000000);
		}

		// One band is six rows plus the line depth; rowHeight 15 gives 1 + 90 + 0 = 91.
		int tHeight = LINE_DEPTH + (ROW_COUNT * rowHeight) + VERTICAL_SEPARATOR_SIZE;

		// With no pool the tool map stays empty and dataHeight stays 0, so computePosition returns
		// null and findConstraint returns null for every input.
		if (pool == null || pool.getTools() == null)
			return;

		for (int i = 0; i < pool.getTools().size(); i++) {
			// Each band spans the full grid width and starts at y = i * tHeight.
			Rectangle r = new Rectangle(0, dataHeight, dataWidth, tHeight);
			dataHeight += tHeight;
			toolCoordinate.put(r, pool.getTools().get(i));
		}
	}

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param tFactory
	 */
	DimensionSupportRotated(Composite parent, TaskFactory tFactory) {
		super(parent, tFactory);

		// Must run here because buildCoordinate and the width getters use the measured values.
		calculateHeightAndWidth(parent);
	}

	/**
	 * Establish the height and width of a row/column
	 * 
	 * @param parent
	 */
	private void calculateHeightAndWidth(Composite parent) {
		GC gc = null;

		Font f = parent.getFont();

		// Any exception leaves rowHeight and avgCharWidth at zero, which collapses columns and
		// bands to separator size. The finally block disposes the GC either way.
		try {
			gc = new GC(parent);
			gc.setFont(f);
			rowHeight = gc.getFontMetrics().getHeight();
			avgCharWidth = gc.getFontMetrics().getAverageCharacterWidth();
		} catch (Exception e) {
		} finally {
			try {
				if (gc != null)
					gc.dispose();
			} catch (Exception e) {
				;
			}
		}
	}
	
	@Override
	public int getLeftWidth() {
		// With avgCharWidth 7.0 this is (int) 245.0 = 245 pixels.
		return (int) (avgCharWidth * LEFT_CHARS);
	}
	
	public int getColumnWidth() {
		return (int) (avgCharWidth * COLUMN_CHARS);
	}
	
	@Override
	public LinkedHashMap<Point, TimeSpan> getTimeCoordinate() {
		return timeCoordinate;
	}

	@Override
	public LinkedHashMap<Rectangle, Tool> getToolCoordinate() {
		return toolCoordinate;
	}

	@Override
	public Rectangle computePosition(TaskNG task, float offsetLeft, float offsetRight) {
		int x1 = getDatePosition(task.getStartDate());
		int x2 = getDatePosition(task.getDueDate());
		Rectangle r = getToolPosition(task.getTool());
		if (r == null)
			return null;

		// Dates before the range clamp to the first column's start and dates after it clamp to the
		// last column's end, so the width can be 0.
		Rectangle r1 = new Rectangle(x1, r.y, x2 - x1, r.height);
		
		// offsetLeft keeps the lower part of the band: with height 91 and 0.5, h = (int) 45.5 =
		// 45, y moves down 45 and height becomes 45.
		if (offsetLeft != 0.0f) {
			int h = (int) (r1.height - (r1.height * offsetLeft));

			r1.y = r1.y + h;
			r1.height = h;
		}

		// Applied after offsetLeft, so it trims the already reduced height from the bottom: 45
		// with 0.5 becomes 22.
		if (offsetRight != 0.0f) {
			r1.height = (int) (r1.height - (r1.height * offsetRight));
		}

		return r1;
	}

	/**
	 * Linear search by Tool.equals; returns the first matching band, or null for a tool not in the
	 * pool.
	 */
	private Rectangle getToolPosition(Tool tool) {
		for (Map.Entry<Rectangle, Tool> entry : toolCoordinate.entrySet()) {
			if (entry.getValue().equals(tool)) {
				return entry.getKey();
			}
		}
		
		return null;		
	}

	/**
	 * Example: a column 0–176 spanning a day, date at noon. millisToDue 43199999 over spanMillis
	 * 86399999 is just under 0.5, so 176 * ratio truncates to 87 and the result is 89.
	 */
	private int getDatePosition(LocalDateTime date) {
		int lastEnd = 0;
		for (Map.Entry<Point, TimeSpan> entry : timeCoordinate.entrySet()) {
			// A date earlier than a span's start returns that span's start pixel. This covers
			// dates before the range and any instant that falls between one span's due and the
			// next start.
			if (date.compareTo(entry.getValue().getStartDate()) < 0) {
				return entry.getKey().x;
			}
			
			if (date.compareTo(entry.getValue().getStartDate()) >= 0 && date.compareTo(entry.getValue().getDueDate()) <= 0) {
				// Now we find by percentage...
				long millisToDue = entry.getValue().getDueDate().toInstant(ZoneOffset.UTC).toEpochMilli() - date.toInstant(ZoneOffset.UTC).toEpochMilli();
				double spanMillis = entry.getValue().getDueDate().toInstant(ZoneOffset.UTC).toEpochMilli() - entry.getValue().getStartDate().toInstant(ZoneOffset.UTC).toEpochMilli();
				return entry.getKey().y - (int)((entry.getKey().y - entry.getKey().x) * (millisToDue / spanMillis));
			}
			
			lastEnd = entry.getKey().y;
		} //for
		// After every span this is the last column's end; with no spans it is 0.
		return lastEnd;
	}

	@Override
	public TaskConstraint findConstraint(HashMap<TaskNG, TaskFigure> figures, int x, int y) {
		// A 1x1 probe at the point. Passing a null figure means no task is skipped.
		Rectangle r = new Rectangle(x, y, 1, 1);
		return findConstraint(figures, null, r);
	}

	@Override
	public TaskConstraint findConstraint(HashMap<TaskNG, TaskFigure> figures, TaskFigure figure) {
		return findConstraint(figures, figure, figure.getBounds());
	}

	/**
	 * Overlap along x returns at once. Whether the figure's x is at or before rect's x decides
	 * above or below, and because figures is a HashMap, which overlapping task is found first
	 * depends on its iteration order. With no overlap, the nearest figure to the left becomes
	 * above, or failing that the nearest to the right becomes below.
	 */
	protected TaskConstraint findConstraint(HashMap<TaskNG, TaskFigure> figures, TaskFigure figure, Rectangle rect) {
		int first = Integer.MIN_VALUE;
		int last = Integer.MAX_VALUE;
		TaskFigure firstF = null;
		TaskFigure lastF = null;
		Tool tool = findTool(rect);
		if (tool == null)
			return null;

		TaskConstraint constraint = new TaskConstraint();
		constraint.setTool(tool);

		Iterator<Map.Entry<TaskNG, TaskFigure>> iter = figures.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<TaskNG, TaskFigure> entry = iter.next();
			if (!entry.getKey().getTool().equals(tool))
				continue; // Only these in the same tool
			if (figure != null && entry.getKey().equals(figure.getTask()))
				continue; // Skip ourselves

			// Check for coordinate overlap
			TaskFigure fig1 = entry.getValue();
			Rectangle r = fig1.getBounds();
			Rectangle r1 = rect.getIntersection(r);
			// An empty intersection, including figures that only touch edges, counts as no
			// overlap.
			if (r1.width == 0) {
				// No overlap
				if (r.x < rect.x) {
					// first starts at Integer.MIN_VALUE and keeps the largest x left of rect,
					// which is the closest preceding figure. last does the same on the right.
					if (r.x > first) {
						first = r.x;
						firstF = fig1;
					}
				}
				if (r.x > rect.x) {
					if (r.x < last) {
						last = r.x;
						lastF = fig1;
					}
				}
			} else {
				// Got it!
				if (r.x <= rect.x)
					constraint.setAbove(fig1.getTask());
				else
					constraint.setBelow(fig1.getTask());
				return constraint;
			}

		} //while

		// Only one side is set, and above wins when both neighbours exist.
		if (firstF != null)
			constraint.setAbove(firstF.getTask());
		else if (lastF != null)
			constraint.setBelow(lastF.getTask());

		return constraint;

	}

	/**
	 * Chooses the band with the largest share of its height covered. A rect covering 60 of one
	 * 91-pixel band and 31 of the next gives 0.66 against 0.34, so the first band wins. On equal
	 * shares the earlier band wins because of the strict comparison.
	 */
	private Tool findTool(Rectangle rect) {
		Iterator<Map.Entry<Rectangle, Tool>> iter = toolCoordinate.entrySet().iterator();
		float percentage = 0.0f;
		Tool tool = null;
		while (iter.hasNext()) {
			Map.Entry<Rectangle, Tool> entry = iter.next();
			if (rect.intersects(entry.getKey())) {
				// Get the percentage
				Rectangle r1 = rect.getIntersection(entry.getKey());
				float f = r1.height / (float) entry.getKey().height;
				if (f > percentage) {
					tool = entry.getValue();
					percentage = f;
				} //if
			} //if intersects
		} //while

		return tool;
	}

	/**
	 * Returns the first band containing the point, or null outside every band.
	 */
	public Tool findTool(int x, int y) {
		Iterator<Map.Entry<Rectangle, Tool>> iter = toolCoordinate.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Rectangle, Tool> entry = iter.next();
			if (entry.getKey().contains(x, y)) {
				return entry.getValue();
			} //if
		} //while
		
		return null;
	}
}
