/*
 * Seeds two departments, builds GanttPane by e4 injection in a fresh shell, picks a department in
 * its combo and reads the chart's private sections by reflection. Only the GPT1 task starting a
 * day after the base date should be drawn; those past the due date or in the other department
 * should not.
 */
package org.eclipse.nebula.widgets.ganttchart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.pelladex.calendar.editors.GanttPane;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.PauseTaskNG;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;

import jakarta.persistence.EntityManager;

/**
 * The Gantt view as the workbench makes it (in the chart's package, to read what the chart holds): choosing a
 * department shows its machines as sections and the tasks of the plan's range as events.
 */
class GanttPaneTest {

	@Test
	@SuppressWarnings("unchecked")
	void aDepartmentsMachinesAndTasksInRange() throws Exception {
		TaskFactory tf = new TaskFactory();
		Context ctx = tf.startTransaction();
		EntityManager em = ctx.getEntityManager();
		ToolPool pool = pool(em, "GPD");
		// GPT2 is created before GPT1, yet the sections are expected as GPT1, GPT2.
		tool(em, "GPT2", pool);
		Tool t1 = tool(em, "GPT1", pool), other = tool(em, "GPT3", pool(em, "GPE"));
		TaskNG in = task(tf, ctx, t1, tf.getBaseDate().plusDays(1));
		// Starts a day after the plan's due date, so it falls outside the shown range.
		task(tf, ctx, t1, tf.getDueDate().plusDays(1));
		task(tf, ctx, other, tf.getBaseDate().plusDays(1));
		tf.endTransaction(ctx, false, ToolPool.class, Tool.class);

		Shell shell = new Shell(Display.getDefault());
		try {
			IEclipseContext context = EclipseContextFactory.create();
			// The context supplies the objects GanttPane is injected with: both factories, the
			// shell as parent and a new MPart.
			context.set(TaskFactory.class, tf);
			context.set(ToolPoolFactory.class, new ToolPoolFactory());
			context.set(Composite.class, shell);
			context.set(MPart.class, MBasicFactory.INSTANCE.createPart());
			ContextInjectionFactory.make(GanttPane.class, context);
			Control[] controls = shell.getChildren();
			// The department combo is found by position among the shell's children, so reordering
			// the pane's controls breaks this index.
			Combo pools = (Combo) controls[5];
			pools.select(pools.indexOf("Reparto GPD"));
			// In SWT, select() sends no Selection event, so the listener is fired by hand for the
			// pane to react.
			pools.notifyListeners(SWT.Selection, null);

			GanttChart chart = (GanttChart) ((Composite) controls[controls.length - 1]).getChildren()[0];
			Field f = GanttComposite.class.getDeclaredField("sections");
			f.setAccessible(true);
			List<GanttSection> sections = (List<GanttSection>) f.get(chart.getGanttComposite());
			assertEquals(List.of("Macchina GPT1", "Macchina GPT2"), sections.stream().map(s -> s.name).toList());
			// startMs holds epoch milliseconds, so the task's local start is converted in the
			// system time zone to compare.
			assertEquals(List.of(in.getStartDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()),
					sections.get(0).events.stream().map(e -> e.startMs).toList());
			assertEquals(List.of(), sections.get(1).events);
		} finally {
			shell.dispose();
		}
	}

	private static ToolPool pool(EntityManager em, String code) {
		ToolPool p = new ToolPool();
		p.setCode(code);
		p.setDescription("Reparto " + code);
		em.persist(p);
		return p;
	}

	private static Tool tool(EntityManager em, String code, ToolPool pool) {
		Tool t = new Tool();
		t.setCode(code);
		t.setDescription("Macchina " + code);
		t.setPool(pool);
		em.persist(t);
		return t;
	}

	/**
	 * A pause on the tool with total time 720000, placed at from by createTask in ctx; the
	 * returned task is the one the test compares.
	 */
	private static TaskNG task(TaskFactory tf, Context ctx, Tool tool, LocalDateTime from) throws Exception {
		PauseTaskNG p = new PauseTaskNG();
		p.setTool(tool);
		p.setToolTotalTime(2 * 360000L);
		return tf.createTask(ctx, p, from);
	}
}
