/*
 * Builds the calendar pane, the task editor and the bill panel on a real SWT shell, through e4
 * injection or directly, and checks them against tasks and orders created with the shared
 * factories. Helpers create a pause task on a new machine, fill an Eclipse context with the
 * factories and part services, and read private fields by reflection. Each test disposes its shell
 * in a finally block.
 */
package com.pelladex.calendar.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.pelladex.calendar.editors.support.BOMPanel;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.BillOfMaterial;
import com.pelladex.dbmodel.tables.Material;
import com.pelladex.dbmodel.tables.PauseTaskNG;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;

/**
 * The board, the task editor and the order editor's bill as the workbench makes them.
 */
class EditorsTest {

	/**
	 * Shared by every test, the order factory works over the same task factory; each test uses its
	 * own tool code.
	 */
	static final TaskFactory tf = new TaskFactory();
	static final OrderFactory of = new OrderFactory(tf);

	static TaskNG task(String tool, ToolPool pool, LocalDateTime from) throws Exception {
		Context ctx = tf.startTransaction();
		Tool t = new Tool();
		t.setCode(tool);
		t.setPool(pool);
		// The pool, when one is given, is persisted before the tool that refers to it; EDT2 passes
		// null and has no pool.
		if (pool != null)
			ctx.getEntityManager().persist(pool);
		ctx.getEntityManager().persist(t);
		PauseTaskNG p = new PauseTaskNG();
		p.setTool(t);
		p.setToolTotalTime(360000L);
		TaskNG task = tf.createTask(ctx, p, from);
		tf.endTransaction(ctx, false, ToolPool.class, Tool.class);
		return task;
	}

	static IEclipseContext partContext(Shell shell, MPart part) {
		IEclipseContext context = EclipseContextFactory.create();
		context.set(TaskFactory.class, tf);
		context.set(OrderFactory.class, of);
		context.set(ArticleFactory.class, new ArticleFactory());
		context.set(ToolPoolFactory.class, new ToolPoolFactory());
		// The part service is a proxy whose every method returns null, so the code under test can
		// call it without a workbench.
		context.set(EPartService.class, (EPartService) Proxy.newProxyInstance(EditorsTest.class.getClassLoader(),
				new Class<?>[] { EPartService.class }, (proxy, m, args) -> null));
		context.set(Composite.class, shell);
		context.set(MPart.class, part);
		// The same part also serves as MDirtyable, so the dirty flag an editor sets shows up in
		// part.isDirty().
		context.set(MDirtyable.class, part);
		return context;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	void theBoardDropsATaskMovedOutOfItsRange() throws Exception {
		ToolPool pool = new ToolPool();
		pool.setCode("EDP");
		pool.setDescription("Reparto EDP");
		TaskNG task = task("EDT1", pool, tf.getBaseDate().plusDays(1));
		Shell shell = new Shell(Display.getDefault());
		try {
			CalendarPane pane = ContextInjectionFactory.make(CalendarPane.class,
					partContext(shell, MBasicFactory.INSTANCE.createPart()));
			// The pool combo is taken as the sixth child of the shell, so this depends on the
			// order in which the pane creates its controls; select() alone fires no listener,
			// hence the explicit Selection event.
			Combo pools = (Combo) shell.getChildren()[5];
			pools.select(pools.indexOf("Reparto EDP"));
			pools.notifyListeners(SWT.Selection, null);
			Map<?, ?> figures = (Map<?, ?>) field(pane, "figures");
			assertEquals(List.of(task), new ArrayList<>(figures.keySet()));

			Context ctx = tf.startTransaction();
			// Moving the start two days past the due date puts the task outside the pane's range;
			// the pane drops it without the test refreshing anything.
			tf.updateStartDate(ctx, task, tf.getDueDate().plusDays(2));
			tf.endTransaction(ctx, false);
			assertTrue(figures.isEmpty());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void theTaskEditorsShiftsListenOnceAndAnEditorClosedUnchangedEndsItsTransaction() throws Exception {
		TaskNG task = task("EDT2", null, tf.getBaseDate());
		Shell shell = new Shell(Display.getDefault());
		try {
			MPart part = MBasicFactory.INSTANCE.createPart();
			// The editor takes its task from the part's transient data under the key "task".
			part.getTransientData().put("task", task);
			IEclipseContext context = partContext(shell, part);
			Context ctx = (Context) field(ContextInjectionFactory.make(TaskEditor.class, context), "context");
			assertTrue(ctx.getEntityManager().isOpen());
			// Disposing the context destroys the editor; closed with no change, it leaves the part
			// clean and its entity manager closed.
			context.dispose();
			assertFalse(part.isDirty());
			assertFalse(ctx.getEntityManager().isOpen());

			// A new composite keeps the search below to the second editor's controls, since the
			// first editor's controls stay on the shell.
			Composite area = new Composite(shell, SWT.NONE);
			context = partContext(shell, part);
			context.set(Composite.class, area);
			TaskEditor editor = ContextInjectionFactory.make(TaskEditor.class, context);
			// Calling updateAll twice must not add listeners again: each of the four hour fields
			// keeps exactly one FocusOut listener.
			editor.updateAll();
			editor.updateAll();
			List<Text> hours = new ArrayList<>();
			texts(area, hours);
			assertEquals(4, hours.size());
			for (Text t : hours)
				assertEquals(1, t.getListeners(SWT.FocusOut).length);
		} finally {
			shell.dispose();
		}
	}

	/** The shift hours fields: the single-line texts */
	static void texts(Composite parent, List<Text> found) {
		for (Control c : parent.getChildren())
			if (c instanceof Text t && (t.getStyle() & SWT.MULTI) == 0)
				found.add(t);
			else if (c instanceof Composite k)
				texts(k, found);
	}

	@Test
	void theBillKeepsTheAlternativeShownWhenItsCodeIsClicked() throws Exception {
		BillOfMaterial bill = new BillOfMaterial();
		Material primary = material(bill, "ED-PRIM"), alternative = material(bill, "ED-ALT");
		alternative.setPrimary(primary);
		primary.getAlternatives().add(alternative);
		ProdOrder order = new ProdOrder();
		order.setQuantity(BigDecimal.TEN);
		ProdOrderMaterial row = new ProdOrderMaterial();
		row.setOrder(order);
		row.setMaterial(alternative);
		order.getMaterials().add(row);

		Shell shell = new Shell(Display.getDefault());
		// The FillLayout, the fixed size and the event loop pumped until idle let the table lay
		// out, so the cell bounds used for the click are real.
		shell.setLayout(new FillLayout());
		Context ctx = of.startTransaction();
		try {
			BOMPanel panel = new BOMPanel(order);
			panel.initPanel(ctx, of, tf, new ArticleFactory());
			panel.createPartControl(shell);
			shell.setSize(1200, 300);
			shell.open();
			while (shell.getDisplay().readAndDispatch())
				;
			Table table = (Table) shell.getChildren()[0];
			Rectangle code = table.getItem(0).getBounds(0);
			Event click = new Event();
			// A left-button press two pixels inside the code cell of the first row opens the cell
			// editor, a CCombo that is a child of the table.
			click.button = 1;
			click.x = code.x + 2;
			click.y = code.y + 2;
			table.notifyListeners(SWT.MouseDown, click);
			CCombo combo = (CCombo) table.getChildren()[0];
			assertEquals("ED-ALT", combo.getText());
			// Losing focus commits the combo; the row must still hold the same alternative
			// instance, not its primary.
			combo.notifyListeners(SWT.FocusOut, new Event());
			assertSame(alternative, row.getMaterial());
		} finally {
			shell.dispose();
			of.endTransaction(ctx, true);
		}
	}

	/**
	 * The material points to its bill, with a factor of one, and to a new article whose code and
	 * description are both the given code.
	 */
	static Material material(BillOfMaterial bill, String code) {
		Article a = new Article();
		a.setCode(code);
		a.setDescription(code);
		Material m = new Material();
		m.setBill(bill);
		m.setCode(a);
		m.setFactor(BigDecimal.ONE);
		return m;
	}
}
