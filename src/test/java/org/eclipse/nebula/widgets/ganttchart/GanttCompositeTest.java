package org.eclipse.nebula.widgets.ganttchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.GregorianCalendar;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Rules of the GanttChart stand-in that GanttPane relies on: removing a missing task's figure (null) is harmless,
 * a removed event leaves its section, and its unclamped zoom counter is clamped by the chart.
 */
class GanttCompositeTest {

	@Test
	void removeEventAndZoomClamp() {
		Shell shell = new Shell(Display.getDefault());
		try {
			GanttChart chart = new GanttChart(shell, 16);
			GanttComposite gc = chart.getGanttComposite();
			GanttSection section = new GanttSection(chart, "Pressa 1");
			GanttEvent event = new GanttEvent(chart, "Ordine 1", new GregorianCalendar(2025, 2, 10, 8, 0),
					new GregorianCalendar(2025, 2, 11, 18, 0), 40);
			section.addGanttEvent(event);
			assertEquals(1, section.events.size());

			assertFalse(gc.removeEvent(null));
			assertTrue(gc.removeEvent(event));
			assertTrue(section.events.isEmpty());
			assertNull(event.section);
			assertFalse(gc.removeEvent(event));

			int zoom = chart.getSettings().getInitialZoomLevel();
			assertEquals(zoom, gc.getZoomLevel());
			gc.setZoomLevel(zoom - 100);
			assertEquals(GanttComposite.MIN_ZOOM, gc.getZoomLevel());
			gc.setZoomLevel(zoom + 100);
			assertEquals(GanttComposite.MAX_ZOOM, gc.getZoomLevel());
			gc.setZoomLevel(zoom);
			assertEquals(zoom, gc.getZoomLevel());
		} finally {
			shell.dispose();
		}
	}
}
