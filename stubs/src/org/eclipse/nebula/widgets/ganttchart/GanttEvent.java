// Stand-in for Nebula's GanttChart, written for Vela calendar from GanttPane's calls only (not from Nebula's code).
package org.eclipse.nebula.widgets.ganttchart;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * A bar from start to end with its completed percentage. It is drawn once added to a section.
 */
public class GanttEvent {

	final GanttChart chart;
	final String name;
	final long startMs;
	final long endMs;
	final int percentComplete;
	int verticalAlignment = SWT.CENTER;
	boolean locked;
	Color color;
	AdvancedTooltip tooltip;
	GanttSection section;
	/** layout, computed by GanttComposite: lane inside the band, start of the next event in that lane */
	int lane;
	long nextInLaneMs;

	/** Creates the event and registers it with the chart. */
	public GanttEvent(GanttChart parent, String name, Calendar start, Calendar end, int percentComplete) {
		this.chart = parent;
		this.name = name == null ? "" : name;
		this.startMs = start.getTimeInMillis();
		this.endMs = Math.max(startMs, end.getTimeInMillis());
		this.percentComplete = Math.max(0, Math.min(100, percentComplete));
		parent.getGanttComposite().addEvent(this);
	}

	/** SWT.TOP, SWT.CENTER or SWT.BOTTOM: place of the bar in its row. */
	public void setVerticalEventAlignment(int alignment) {
		verticalAlignment = alignment;
		chart.getGanttComposite().changed();
	}

	/** Kept only: the chart is read-only, bars can never be moved. */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/** Colour of the bar; it stays owned by the caller. */
	public void setGradientStatusColor(Color color) {
		this.color = color;
		chart.getGanttComposite().changed();
	}

	public void setAdvancedTooltip(AdvancedTooltip tooltip) {
		this.tooltip = tooltip;
	}
}
