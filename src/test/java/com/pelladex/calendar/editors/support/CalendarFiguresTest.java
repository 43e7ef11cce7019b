package com.pelladex.calendar.editors.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class CalendarFiguresTest {

	@Test
	void timeSpanTypeSurvivesThePreferencesAndTheCombo() {
		for (TimeSpanType t : TimeSpanType.values()) {
			assertSame(t, TimeSpanType.valueOf(t.toString()));
			assertSame(t, TimeSpanType.fromDescription(t.getDescription()));
		}
		assertThrows(IllegalArgumentException.class, () -> TimeSpanType.fromDescription("Secolo"));
	}

	@Test
	void machineCalendarRowShowsTheMachineDayElseTheDefaultDay() throws Exception {
		ProdShift a = shift("FIG-A");
		ProdShift b = shift("FIG-B");
		ProdCalendar day = new ProdCalendar();
		day.setDate(LocalDate.of(2026, 1, 5));
		day.setEnabled(true);
		day.setShift1(a);
		day.setShift2(b);

		TmpProdCalendar dft = new TmpProdCalendar(day, null, null);
		assertEquals("lunedì", dft.getGiorno());
		assertEquals(true, dft.isLavorativo());
		assertSame(b, dft.getShift2());
		assertEquals("FIG-A", dft.getTurno1());

		ProdCalendarTool toolDay = new ProdCalendarTool();
		toolDay.setShift3(a);
		TmpProdCalendar own = new TmpProdCalendar(day, null, toolDay);
		assertNull(own.getShift1());
		assertEquals("", own.getTurno2());
		assertSame(a, own.getShift3());
		assertEquals(true, own.isLavorativo());
		toolDay.setShift3(null);
		assertEquals(false, own.isLavorativo());

		// the columns ATableBuilder makes: readable, non-transient properties
		Set<String> columns = new TreeSet<>();
		for (PropertyDescriptor pd : Introspector.getBeanInfo(TmpProdCalendar.class, Object.class).getPropertyDescriptors())
			if (pd.getReadMethod() != null && !Boolean.TRUE.equals(pd.getValue("transient")))
				columns.add(pd.getName());
		assertEquals(Set.of("data", "giorno", "lavorativo", "turno1", "turno2", "turno3", "turno4"), columns);
	}

	@Test
	void taskFigureFollowsOffsetsTaskAndZoom() {
		Shell shell = new Shell(Display.getDefault());
		try {
			LocalDateTime start = LocalDateTime.of(2026, 1, 5, 0, 0);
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
			ds.buildCoordinate(model);
			int rh = ds.getRowHeight();

			TaskNG task = new TaskNG();
			task.setTool(pool.getTools().get(1));
			task.setStartDate(start.plusHours(2));
			task.setDueDate(start.plusHours(4));
			TimePanelFigure panel = new TimePanelFigureStraight(ds, 100);
			TaskFigure f = new TaskFigure(task, ds);
			panel.add(f, f.computePosition());
			panel.validate();
			Rectangle full = f.getBounds().getCopy();
			assertEquals(new Rectangle(ds.getDataWidth() / 2, 2 * rh, ds.getDataWidth() / 2, 2 * rh), full);

			// overlapping tasks: right half, then left half, then whole again, without any relayout call
			int w = (int) (full.width - full.width * 0.5f);
			f.setOffsetLeft(0.5f);
			panel.validate();
			assertEquals(new Rectangle(full.x + w, full.y, w, full.height), f.getBounds());
			f.resetOffset();
			f.setOffsetRight(0.5f);
			panel.validate();
			assertEquals(new Rectangle(full.x, full.y, w, full.height), f.getBounds());
			f.resetOffset();
			task.setStartDate(start.plusHours(5));
			task.setDueDate(start.plusHours(6));
			f.setTask(task, ds);
			panel.validate();
			assertEquals(new Rectangle(full.x, 5 * rh, full.width, rh), f.getBounds());

			// zoom: the panel doubles, its children stay in unzoomed coordinates and are hit where drawn
			Figure root = new Figure();
			root.setLayoutManager(new XYLayout());
			root.setBounds(new Rectangle(0, 0, 10000, 10000));
			root.add(panel, panel.getBounds());
			panel.setZoom(200);
			root.validate();
			assertEquals(new Rectangle(0, 0, 2 * ds.getDataWidth(), 2 * ds.getDataHeight()), panel.getBounds());
			assertEquals(new Rectangle(full.x, 5 * rh, full.width, rh), f.getBounds());
			assertSame(f, root.findFigureAt(2 * full.x + 4, 10 * rh + 4));
			assertSame(panel, root.findFigureAt(2 * full.x - 4, 10 * rh + 4));
		} finally {
			shell.dispose();
		}
	}

	private static ProdShift shift(String code) {
		ProdShift s = new ProdShift();
		s.setShift(code);
		return s;
	}
}
