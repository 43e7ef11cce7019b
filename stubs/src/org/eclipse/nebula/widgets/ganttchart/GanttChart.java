// Stand-in for Nebula's GanttChart, written for Vela calendar from GanttPane's calls only (not from Nebula's code).
package org.eclipse.nebula.widgets.ganttchart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only Gantt chart: one band per section, one bar per event.
 * The horizontal range is always fixed to the events' dates (GanttPane's style 16 asks for that); no other style is read.
 */
public class GanttChart extends Composite {

	private final ISettings settings = new ISettings() {
	};
	private final GanttComposite ganttComposite;

	public GanttChart(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		ganttComposite = new GanttComposite(this);
	}

	public ISettings getSettings() {
		return settings;
	}

	public GanttComposite getGanttComposite() {
		return ganttComposite;
	}
}
