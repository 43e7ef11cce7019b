// Stand-in for Nebula's GanttChart, written for Vela calendar from GanttPane's calls only (not from Nebula's code).
package org.eclipse.nebula.widgets.ganttchart;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled band of the chart; it holds the events drawn in it.
 */
public class GanttSection {

	final GanttChart chart;
	final String name;
	final List<GanttEvent> events = new ArrayList<>();
	/** layout, computed by GanttComposite: top of the band (chart pixels) and its height */
	int top;
	int height;

	/** Creates the section and adds it as the last band of the chart. */
	public GanttSection(GanttChart parent, String name) {
		this.chart = parent;
		this.name = name == null ? "" : name;
		parent.getGanttComposite().addSection(this);
	}

	/** Moves the event into this band (out of the band it was in). */
	public void addGanttEvent(GanttEvent event) {
		if (event == null || event.section == this)
			return;
		if (event.section != null)
			event.section.events.remove(event);
		event.section = this;
		events.add(event);
		chart.getGanttComposite().changed();
	}
}
