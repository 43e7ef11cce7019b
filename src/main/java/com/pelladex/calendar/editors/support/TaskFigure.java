package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.enums.TaskColor;
import com.pelladex.dbmodel.tables.PauseTaskNG;
import com.pelladex.dbmodel.tables.TaskNG;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * A task on the calendar board, placed by DimensionSupport.computePosition in its machine's column (row when
 * rotated). Overlapping tasks of a machine get an offset of 0.5 and take half the column. Drawn in its
 * TaskColor (green when none), a stop grey and hatched; text = code and description, then the format; a
 * held task has a red inner frame, a task joined to the previous one a dark bar on the side facing it.
 */
public class TaskFigure extends Figure {
	private static final Map<TaskColor, Color> COLORS = new EnumMap<>(TaskColor.class);
	private static final Color PAUSE = new Color(205, 205, 205);

	private TaskNG task;
	private DimensionSupport ds;
	private float offsetLeft = 0f;
	private float offsetRight = 0f;
	private boolean editing = false;

	public TaskFigure(TaskNG task, DimensionSupport ds) {
		this.task = task;
		this.ds = ds;
	}

	public TaskNG getTask() {
		return task;
	}

	/**
	 * Shows the updated task, moving the figure to its new place.
	 */
	public void setTask(TaskNG task, DimensionSupport ds) {
		this.task = task;
		this.ds = ds;
		relocate();
	}

	/**
	 * The place of the task in the panel (unzoomed), null if its machine is not on the board.
	 */
	public Rectangle computePosition() {
		return ds.computePosition(task, offsetLeft, offsetRight);
	}

	public float getOffsetLeft() {
		return offsetLeft;
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
		relocate();
	}

	public float getOffsetRight() {
		return offsetRight;
	}

	public void setOffsetRight(float offsetRight) {
		this.offsetRight = offsetRight;
		relocate();
	}

	public void resetOffset() {
		offsetLeft = 0f;
		offsetRight = 0f;
		relocate();
	}

	/**
	 * Feedback while the task is dragged: see-through, dashed frame.
	 */
	public void startEditing() {
		editing = true;
		repaint();
	}

	public void endEditing() {
		if (editing) {
			editing = false;
			repaint();
		}
	}

	private void relocate() {
		Rectangle r = computePosition();
		if (getParent() != null && r != null) {
			getParent().setConstraint(this, r);
		}
		repaint();
	}

	@Override
	protected void paintFigure(Graphics g) {
		Rectangle r = getBounds();
		boolean pause = task.getTaskSource() instanceof PauseTaskNG;
		if (editing) {
			g.setAlpha(130);
		}
		g.setBackgroundColor(pause ? PAUSE : color(task.getTaskColor()));
		g.fillRectangle(r);
		if (pause) {
			g.setForegroundColor(ColorConstants.gray);
			for (int d = 0; d < r.width + r.height; d += 8) {
				g.drawLine(r.x + d, r.y, r.x + d - r.height, r.bottom());
			}
		}
		g.setAlpha(255);
		g.setForegroundColor(ColorConstants.black);
		if (task.getTaskSource() != null) {
			String pattern = task.getTaskSource().getPattern();
			String[] lines = { task.getTaskSource().getCode() + " " + task.getTaskSource().getDescription(),
					pattern != null ? pattern : "" };
			for (int i = 0; i < lines.length && i * ds.getRowHeight() < r.height; i++) {
				g.drawText(lines[i], r.x + 3, r.y + 1 + i * ds.getRowHeight());
			}
		}
		if (task.isJoined()) {
			g.setBackgroundColor(ColorConstants.darkGray);
			g.fillRectangle(ds.isRotated() ? new Rectangle(r.x, r.y, 3, r.height) : new Rectangle(r.x, r.y, r.width, 3));
		}
		if (task.isHold()) {
			g.setForegroundColor(ColorConstants.red);
			g.setLineWidth(2);
			g.drawRectangle(r.x + 2, r.y + 2, r.width - 4, r.height - 4);
			g.setLineWidth(1);
		}
		g.setForegroundColor(ColorConstants.black);
		if (editing) {
			g.setLineStyle(Graphics.LINE_DASH);
		}
		g.drawRectangle(r.x, r.y, r.width - 1, r.height - 1);
	}

	private static Color color(TaskColor c) {
		return COLORS.computeIfAbsent(c != null ? c : TaskColor.GREEN, k -> new Color(k.getRed(), k.getGreen(), k.getBlue()));
	}
}
