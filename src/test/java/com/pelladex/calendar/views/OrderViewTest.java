/*
 * Checks that OrderView writes its column order and widths into preferences through storeState,
 * and that a new OrderView created on the same preferences restores them. Bundles lets OrderView
 * and CalendarPane find a Bundle outside OSGi; any other class gets none.
 */
package com.pelladex.calendar.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Optional;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

import com.pelladex.calendar.editors.CalendarPane;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;

class OrderViewTest {

	/** The bundle of the parts with icons (listed in META-INF/services): its entries are the test class path's */
	public static class Bundles implements FrameworkUtilHelper {
		@Override
		public Optional<Bundle> getBundle(Class<?> c) {
			// The proxy Bundle answers only getEntry, mapping a path p to c.getResource("/" + p);
			// every other Bundle method returns null.
			return c != OrderView.class && c != CalendarPane.class ? Optional.empty()
					: Optional.of((Bundle) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { Bundle.class },
							(p, m, a) -> m.getName().equals("getEntry") ? c.getResource("/" + a[0]) : null));
		}
	}

	@Test
	void theOrderListKeepsItsColumnOrderAndWidthsForTheNextOpening() {
		IEclipsePreferences prefs = new EclipsePreferences();
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite first = new Composite(shell, SWT.NONE);
			OrderView view = open(first, prefs);
			// The view puts its table as the second child of the parent, so this index depends on
			// the order in which the view creates its controls.
			Table table = (Table) first.getChildren()[1];
			int[] order = table.getColumnOrder();
			// Swaps the first two columns, so the stored order differs from the default one.
			order[0] = 1;
			order[1] = 0;
			table.setColumnOrder(order);
			table.getColumn(2).setWidth(123);
			// storeState writes into the same preferences node that the next open reads during
			// createPartControl.
			view.storeState(prefs);

			Composite next = new Composite(shell, SWT.NONE);
			open(next, prefs);
			Table again = (Table) next.getChildren()[1];
			assertArrayEquals(order, again.getColumnOrder());
			assertEquals(123, again.getColumn(2).getWidth());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Fills the view's factory and menu-service fields directly; the menu stub accepts every
	 * control and menu id.
	 */
	private static OrderView open(Composite parent, IEclipsePreferences prefs) {
		OrderView view = new OrderView();
		view.taskFactory = new TaskFactory();
		view.factory = new OrderFactory(view.taskFactory);
		view.articleFactory = new ArticleFactory();
		view.toolPoolFactory = new ToolPoolFactory();
		view.menuService = (control, id) -> true;
		view.createPartControl(parent, prefs);
		return view;
	}
}
