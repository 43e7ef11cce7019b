// Stand-in for Nebula's GanttChart, written for Vela calendar from GanttPane's calls only (not from Nebula's code).
package org.eclipse.nebula.widgets.ganttchart;

/**
 * Text shown when the mouse rests on an event's bar: a title and a content of one or more lines.
 */
public class AdvancedTooltip {

	final String title;
	final String content;

	public AdvancedTooltip(String title, String content) {
		this.title = title == null ? "" : title;
		this.content = content == null ? "" : content.replaceAll("\\s+$", "");
	}
}
