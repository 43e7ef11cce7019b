/*
 * Checks that dropping the text "className:primaryKey" of a stored task onto the editor area makes
 * EditorAreaDropAdapter create the task editor part and show it with the task in its transient
 * data. The task is created as a pause on a new tool through TaskFactory, so the adapter can load
 * it by key. EPartService is a dynamic proxy that records every part passed to a method other than
 * createPart.
 */
package com.pelladex.calendar.editors.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.PauseTaskNG;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;

class EditorAreaDropAdapterTest {

	@Test
	void aTaskDroppedFromTheTaskListOpensTheTaskEditor() throws Exception {
		TaskFactory tf = new TaskFactory();
		Context ctx = tf.startTransaction();
		Tool tool = new Tool();
		tool.setCode("DRT1");
		ctx.getEntityManager().persist(tool);
		PauseTaskNG p = new PauseTaskNG();
		p.setTool(tool);
		p.setToolTotalTime(360000L);
		// The adapter receives only the class name and key of the task, so the task must be
		// persisted before the drop.
		TaskNG task = tf.createTask(ctx, p, tf.getBaseDate());
		tf.endTransaction(ctx, false);

		List<MPart> shown = new ArrayList<>();
		EPartService parts = (EPartService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EPartService.class }, (proxy, m, args) -> {
					if (!m.getName().equals("createPart")) {
						shown.add((MPart) args[0]);
						return args[0];
					}
					MPart part = MBasicFactory.INSTANCE.createPart();
					part.setElementId((String) args[0]);
					return part;
				});
		Shell shell = new Shell(Display.getDefault());
		try {
			// what the task list's drag source gives
			Constructor<?> dnd = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
			dnd.setAccessible(true);
			Event e = (Event) dnd.newInstance();
			e.widget = shell;
			DropTargetEvent drop = (DropTargetEvent) DropTargetEvent.class.getConstructors()[0].newInstance(e);
			// The first TextTransfer type makes the adapter treat drop.data as a String.
			drop.currentDataType = TextTransfer.getInstance().getSupportedTypes()[0];
			drop.data = task.getClass().getName() + ":" + task.getPrimaryKey();
			new EditorAreaDropAdapter(null, new OrderFactory(tf), tf, new ToolPoolFactory(), shell, parts).drop(drop);
		} finally {
			shell.dispose();
		}
		// Exactly one part is shown, the task editor, holding the same task under the key "task".
		assertEquals(1, shown.size());
		assertEquals("com.pelladex.calendar.editor.task", shown.get(0).getElementId());
		assertEquals(task, shown.get(0).getTransientData().get("task"));
	}
}
