/*
 * Opens an editor for a record dropped as text onto the calendar editor area. The drop text is
 * split into a class name and a key, and the key is looked up through the order factory. The match
 * then opens a task editor part, an order editor part or a pause dialog. The drag callbacks turn a
 * default operation into a copy when the source allows one. For order and pause drops, the drop
 * point is passed to the calendar pane, which builds the task constraint that goes along with the
 * record.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.calendar.dialogs.EditPauseDialog;
import com.pelladex.calendar.editors.CalendarPane;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.IOrderable;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProductionPrint;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.dbmodel.tables.StandingCause;
import com.pelladex.dbmodel.tables.TaskNG;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Shell;

public class EditorAreaDropAdapter extends DropTargetAdapter {
	
	/**
	 * Source of the task constraint built from the drop point, used for order and pause drops.
	 */
	private final CalendarPane editor;
	private final OrderFactory orderFactory;
	private final TaskFactory taskFactory;
	private final ToolPoolFactory toolPoolFactory;
	private final Shell shell;
	private final EPartService partService;
	
	public EditorAreaDropAdapter(CalendarPane editor,
			OrderFactory orderFactory,
			TaskFactory taskFactory,
			ToolPoolFactory toolPoolFactory,
			Shell shell,
			EPartService partService) {
		this.editor = editor;
		this.orderFactory = orderFactory;
		this.taskFactory = taskFactory;
		this.toolPoolFactory = toolPoolFactory;
		this.shell = shell;
		this.partService = partService;
	}
	
	/**
	 * When the user has not chosen an operation, copy is forced if the source offers it, otherwise
	 * the drop is refused with DROP_NONE; a source offering only move or link cannot drop here.
	 */
	@Override
	public void dragEnter(DropTargetEvent event) {
		if (event.detail == DND.DROP_DEFAULT) {
			if ((event.operations & DND.DROP_COPY) != 0) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_NONE;
			}
		}
	}
	
	/**
	 * Applies the same rule as dragEnter again, because the operation can change mid-drag when
	 * modifier keys are pressed.
	 */
	@Override
	public void dragOperationChanged(DropTargetEvent event) {
		if (event.detail == DND.DROP_DEFAULT) {
			if ((event.operations & DND.DROP_COPY) != 0) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_NONE;
			}
		}
	}
	
	@Override
	public void drop(DropTargetEvent event) {
		// The dropped text is "<class name>:<key>"; open the matching editor
		if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
			// With TextTransfer the event data is a String.
			String value = (String) event.data;
			// For example, "com.pelladex.dbmodel.tables.TaskNG:42" splits into the class name and
			// "42". A key containing a colon gives more than two parts, and "Name:" loses its
			// trailing empty part, so both of these drops are ignored.
			String [] parts = value.split(":");
			if (parts.length != 2) {
				return ;
			}

			// Only these exact class names are handled; any other name falls to default and the
			// drop does nothing.
			switch(parts[0]) {
				case "com.pelladex.dbmodel.tables.TaskNG":
					openTaskEditor(parts[1]);
					break;
				
				case "com.pelladex.dbmodel.tables.ProdOrder":
					openProdOrderEditor(parts[1], event.x, event.y);
					break;
	
				case "com.pelladex.dbmodel.tables.StandingCause":
					openStandingCause(parts[1], event.x, event.y);
					break;
	
				// These three types share the four-argument overload, which picks the entity class
				// again from the name.
				case "com.pelladex.dbmodel.tables.Article":
				case "com.pelladex.dbmodel.tables.ProductionPrint":
				case "com.pelladex.dbmodel.tables.ProposedOrder":
					openProdOrderEditor(parts[0], parts[1], event.x, event.y);
					break;

				default:
			}
		}
	}

	/**
	 * The key must be numeric; otherwise Long.parseLong throws NumberFormatException out of drop.
	 * An unknown id opens nothing.
	 */
	private void openProdOrderEditor(String key, int x, int y) {
		ProdOrder po = orderFactory.find(ProdOrder.class, Long.parseLong(key));
		if (po == null) {
			return ;
		}
		
		// A new part is created on every drop; the order editor reads the record under "order" and
		// the drop-point constraint under "constraint".
		MPart part = partService.createPart("com.pelladex.calendar.editor.order");
		part.getTransientData().put("order", po);
		part.getTransientData().put("constraint", editor.getTaskConstraint(x, y, true));
		partService.showPart(part, PartState.ACTIVATE);
	}

	private void openStandingCause(String key, int x, int y) {
		// Unlike the other types, a standing cause is looked up by its string key, without
		// parsing.
		StandingCause sc = orderFactory.find(StandingCause.class, key);
		if (sc == null) {
			return ;
		}
		
		EditPauseDialog pause = new EditPauseDialog(shell, null, sc,
				editor.getTaskConstraint(x, y, true), taskFactory, toolPoolFactory);
		pause.open();
	}

	/**
	 * Article keys are used as strings, while ProductionPrint and ProposedOrder keys are parsed as
	 * longs. The record goes to the same order editor part id, but under "orderable" instead of
	 * "order".
	 */
	private void openProdOrderEditor(String className, String key, int x, int y) {
		IOrderable orderable = null;
		if (className.equals("com.pelladex.dbmodel.tables.Article")) {
			orderable = orderFactory.find(Article.class, key);
		} else if (className.equals("com.pelladex.dbmodel.tables.ProductionPrint")) {
			orderable = orderFactory.find(ProductionPrint.class, Long.parseLong(key));
		} else if (className.equals("com.pelladex.dbmodel.tables.ProposedOrder")) {
			orderable = orderFactory.find(ProposedOrder.class, Long.parseLong(key));
		}
		if (orderable == null) {
			return ;
		}
		
		MPart part = partService.createPart("com.pelladex.calendar.editor.order");
		part.getTransientData().put("orderable", orderable);
		part.getTransientData().put("constraint", editor.getTaskConstraint(x, y, true));
		partService.showPart(part, PartState.ACTIVATE);
	}

	/**
	 * Task drops ignore the drop position, so the task editor receives no constraint.
	 */
	private void openTaskEditor(String key) {
		TaskNG task = orderFactory.find(TaskNG.class, Long.parseLong(key));
		if (task == null) {
			return ;
		}
		
		MPart part = partService.createPart("com.pelladex.calendar.editor.task");
		part.getTransientData().put("task", task);
		partService.showPart(part, PartState.ACTIVATE);
		
	}
}
