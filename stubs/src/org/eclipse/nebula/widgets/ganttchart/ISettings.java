// Stand-in for Nebula's GanttChart, written for Vela calendar from GanttPane's calls only (not from Nebula's code).
package org.eclipse.nebula.widgets.ganttchart;

/**
 * Chart settings: only the initial zoom level is asked for.
 */
public interface ISettings {

	/** @return the zoom level a new chart starts with (5 = days) */
	default int getInitialZoomLevel() {
		return GanttComposite.INITIAL_ZOOM;
	}
}
