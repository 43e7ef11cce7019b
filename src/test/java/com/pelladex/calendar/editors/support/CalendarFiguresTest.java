/*
 * Tests three pieces of the calendar editor. TimeSpanType constants must survive a round trip
 * through their name and their description. The machine calendar table, built by ATableBuilder
 * from TmpProdCalendar, must show a machine day in place of the default day. A TaskFigure on a
 * TimePanelFigureStraight must take its bounds from the task's hours and machine, narrow under
 * left or right offsets, and keep unzoomed bounds while the panel is zoomed. The SWT tests each
 * open a Shell on the default display and dispose it in finally.
 */
package com.pelladex.calendar.editors.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelladex.calendar.model.CalendarModel;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.tables.ProdCalendar;
import com.pelladex.dbmodel.tables.ProdCalendarTool;
import com.pelladex.dbmodel.tables.ProdShift;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;
import com.pelladex.videosupport.ATableBuilder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

class CalendarFiguresTest {

	@Test
	void timeSpanTypeSurvivesThePreferencesAndTheCombo() {
		for (TimeSpanType t : TimeSpanType.values()) {
			// For every constant, valueOf of toString and fromDescription of getDescription must
			// give back the same instance.
			assertSame(t, TimeSpanType.valueOf(t.toString()));
			assertSame(t, TimeSpanType.fromDescription(t.getDescription()));
		}
		// An unknown description throws instead of returning null.
		assertThrows(IllegalArgumentException.class, () -> TimeSpanType.fromDescription("Secolo"));
	}

	@Test
	void machineCalendarTableShowsTheMachineDayOverTheDefaultDay() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			// the table as CalendarToolEditor builds it
			Composite tableArea = new Composite(shell, SWT.NONE);
			tableArea.setLayout(new TableColumnLayout());
			CheckboxTableViewer table = new CheckboxTableViewer(new Table(tableArea, SWT.CHECK | SWT.SINGLE
					| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION));
			table.getTable().setHeaderVisible(true);
			table.setContentProvider(ArrayContentProvider.getInstance());
			// ATableBuilder derives the columns and their labels from TmpProdCalendar; the other
			// arguments are left null.
			ATableBuilder.get(table, null, null, TmpProdCalendar.class, null).init();

			ProdCalendar day = new ProdCalendar();
			day.setDate(LocalDate.of(2026, 1, 5));
			day.setEnabled(true);
			day.setShift1(shift("FIG-A"));
			day.setShift2(shift("FIG-B"));
			ProdCalendarTool toolDay = new ProdCalendarTool();
			toolDay.setShift3(shift("FIG-C"));
			// The default day has shifts 1 and 2 and the machine day only shift 3, yet the
			// expected row shows only FIG-C. So when a machine day is given, all four shift cells
			// come from it, while date and working flag still come from the default day.
			table.setInput(List.of(new TmpProdCalendar(day, null, toolDay)));

			List<String> headings = new ArrayList<>();
			for (TableColumn c : table.getTable().getColumns())
				headings.add(c.getText());
			assertEquals(List.of("Data", "Giorno", "Lavorativo", "Turno1", "Turno2", "Turno3", "Turno4"), headings);
			TableItem row = table.getTable().getItem(0);
			List<String> texts = new ArrayList<>();
			for (int i = 0; i < headings.size(); i++)
				texts.add(row.getText(i));
			// The date is shown day/month/year, followed by the weekday name, and the enabled flag
			// is shown as Sì.
			assertEquals(List.of("05/01/2026", "lunedì", "Sì", "", "", "FIG-C", ""), texts);
		} finally {
			shell.dispose();
		}
	}

	@Test
	void taskFigureFollowsOffsetsTaskAndZoom() {
		Shell shell = new Shell(Display.getDefault());
		try {
			LocalDateTime start = LocalDateTime.of(2026, 1, 5, 0, 0);
			// Every date is an enabled working day, so the grid needs no database calendar.
			TaskFactory tf = new TaskFactory() {
				@Override
				public ProdCalendar getCalendarDay(LocalDate date) {
					ProdCalendar c = new ProdCalendar();
					c.setEnabled(true);
					return c;
				}
			};
			ToolPool pool = new ToolPool();
			for (String code : new String[] { "FIG-M1", "FIG-M2" }) {
				Tool t = new Tool();
				t.setCode(code);
				pool.getTools().add(t);
			}
			CalendarModel model = new CalendarModel(start, start, TimeSpanType.HOUR, false);
			model.setActivePool(pool);
			DimensionSupport ds = new DimensionSupport(shell, tf);
			// buildCoordinate lays out the grid: time runs down in rows of getRowHeight per hour,
			// and each tool of the active pool takes an equal share of the width.
			ds.buildCoordinate(model);
			int rh = ds.getRowHeight();
			// the last row of the last machine is still that machine's
			assertSame(pool.getTools().get(1),
					ds.findConstraint(new HashMap<>(), ds.getDataWidth() - 1, ds.getDataHeight() - 1).getTool());

			TaskNG task = new TaskNG();
			task.setTool(pool.getTools().get(1));
			task.setStartDate(start.plusHours(2));
			task.setDueDate(start.plusHours(4));
			TimePanelFigure panel = new TimePanelFigureStraight(ds, 100);
			TaskFigure f = new TaskFigure(task, ds);
			panel.add(f, f.computePosition());
			panel.validate();
			Rectangle full = f.getBounds().getCopy();
			// Hours 2 to 4 on the second of two machines give x = dataWidth/2, width dataWidth/2,
			// y = 2*rh and height 2*rh.
			assertEquals(new Rectangle(ds.getDataWidth() / 2, 2 * rh, ds.getDataWidth() / 2, 2 * rh), full);

			// overlapping tasks: right half, then left half, then whole again, without any relayout call
			int w = (int) (full.width - full.width * 0.5f);
			// A left offset of 0.5 drops the left part: the width becomes w and x moves right by
			// w. With an odd width of 101, w = 101 - 50.5 truncated, which is 50.
			f.setOffsetLeft(0.5f);
			panel.validate();
			assertEquals(new Rectangle(full.x + w, full.y, w, full.height), f.getBounds());
			// resetOffset clears the left offset, so only the right offset applies next; the
			// figure then keeps its x and has width w.
			f.resetOffset();
			f.setOffsetRight(0.5f);
			panel.validate();
			assertEquals(new Rectangle(full.x, full.y, w, full.height), f.getBounds());
			f.resetOffset();
			task.setStartDate(start.plusHours(5));
			task.setDueDate(start.plusHours(6));
			// setTask recomputes the position from the new hours 5 to 6, giving y = 5*rh and
			// height rh in the same column; a panel.validate is enough.
			f.setTask(task, ds);
			panel.validate();
			assertEquals(new Rectangle(full.x, 5 * rh, full.width, rh), f.getBounds());

			// zoom: the panel doubles, its children stay in unzoomed coordinates and are hit where drawn
			Figure root = new Figure();
			// The root's XYLayout places the panel, so the size the panel reports after zooming is
			// what the root lays out.
			root.setLayoutManager(new XYLayout());
			root.setBounds(new Rectangle(0, 0, 10000, 10000));
			root.add(panel, panel.getBounds());
			// At zoom 200 the panel's bounds double to 2*dataWidth by 2*dataHeight, while the
			// bounds of its children stay as before.
			panel.setZoom(200);
			root.validate();
			assertEquals(new Rectangle(0, 0, 2 * ds.getDataWidth(), 2 * ds.getDataHeight()), panel.getBounds());
			assertEquals(new Rectangle(full.x, 5 * rh, full.width, rh), f.getBounds());
			// In root coordinates the figure is drawn from 2*full.x and 10*rh, so a point 4 pixels
			// inside its left edge hits f and a point 4 pixels left of it hits the panel.
			assertSame(f, root.findFigureAt(2 * full.x + 4, 10 * rh + 4));
			assertSame(panel, root.findFigureAt(2 * full.x - 4, 10 * rh + 4));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Builds an unsaved ProdShift that carries only its code.
	 */
	private static ProdShift shift(String code) {
		ProdShift s = new ProdShift();
		s.setShift(code);
		return s;
	}
}
