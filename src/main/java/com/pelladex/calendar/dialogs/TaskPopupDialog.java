/*
 * Shows a hover popup with read-only details of one scheduled TaskNG, filled from its tool and
 * task source. For production order phases it also shows the order number, the phase operation, a
 * forced-bill row, up to two work-in-progress materials and stock data. Labels are added in
 * caption/value pairs to a two-column grid, and most optional pairs are skipped when their value
 * is null or, for times, zero. When its area is built, the popup registers itself as a
 * display-wide MouseMove filter, so the next mouse movement closes it. close removes that filter
 * before closing the shell.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.tables.ArticleStock;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.exceptions.VelaException;

import java.math.BigDecimal;
import java.util.Optional;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TaskPopupDialog extends PopupDialog implements Listener {

	/**
	 * The task must be non-null, as must its tool and task source, because createDialogArea uses
	 * them without checks.
	 */
	private TaskNG task = null;
	
	public TaskPopupDialog(Shell parentShell, TaskNG task) throws VelaException {
		// HOVER_SHELLSTYLE with every focus, persistence and menu flag false and no title or info
		// text gives a bare hover window.
		super(parentShell, 
				PopupDialog.HOVER_SHELLSTYLE, 
				false, 
				false, 
				false, 
				false, 
				false, 
				null, 
				null);
		
		this.task = task;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// Any mouse movement closes the popup (see handleEvent)
		this.getShell().getDisplay().addFilter(SWT.MouseMove, this);
		
		parent.setLayout(new GridLayout(2, false));
		
		Label label = new Label(parent, SWT.NONE);
		label.setText("Macc:");
		
		label = new Label(parent, SWT.NONE);
		label.setText(this.task.getTool().getDescription());
		
		String value = null;
		if((value = this.task.getTaskSource().getCode()) != null) {		
			label = new Label(parent, SWT.NONE);
			label.setText("Cod:");
			
			label = new Label(parent, SWT.NONE);
			label.setText(value);
		}
		
		if((value = this.task.getTaskSource().getDescription()) != null) {		
			label = new Label(parent, SWT.NONE);
			label.setText("Descr:");
			
			label = new Label(parent, SWT.NONE);
			label.setText(value);
		}
		
		if((value = this.task.getTaskSource().getPattern()) != null) {		
			label = new Label(parent, SWT.NONE);
			label.setText("For:");
			
			label = new Label(parent, SWT.NONE);
			label.setText(value);
		}
		
		if(this.task.getTaskSource() instanceof ProdOrderPhaseNG) {
			// The order number comes from the order's foreign key and is shown only when it is
			// non-null.
			if((value = ((ProdOrderPhaseNG) this.task.getTaskSource()).getOrder().getForeignKey()) != null) {			
				label = new Label(parent, SWT.NONE);
				label.setText("Nr.Ordine:");
				
				label = new Label(parent, SWT.NONE);
				label.setText(value);
			}
			
			// The Optional chain yields null when the phase or its operation is null, so the row
			// is skipped instead of failing.
			if((value = Optional.ofNullable((ProdOrderPhaseNG) this.task.getTaskSource())
					.map(p -> p.getPhase())
					.map(p -> p.getOperation())
					.orElse(null)) != null) {
				label = new Label(parent, SWT.NONE);
				label.setText("Fase:");
				
				label = new Label(parent, SWT.NONE);
				label.setText(value);
			}
		}
		
		BigDecimal quantity = null;
		if((quantity = this.task.getTaskSource().getQuantity()) != null) {
			label = new Label(parent, SWT.NONE);
			label.setText("Qt\u00e0 tot:");
			
			label = new Label(parent, SWT.NONE);
			label.setText(AppDefaults.QTY_FORMATTER.format(quantity));
		}
		
		if((quantity = this.task.getTaskSource().getWorkableQuantity()) != null) {			
			label = new Label(parent, SWT.NONE);
			label.setText("Qt\u00e0 da lav:");
			
			label = new Label(parent, SWT.NONE);
			label.setText(AppDefaults.QTY_FORMATTER.format(quantity));
		}
		
		label = new Label(parent, SWT.NONE);
		label.setText("Ini:");
		
		label = new Label(parent, SWT.NONE);
		label.setText(AppDefaults.TIMESTAMP_FORMATTER.format(this.task.getStartDate()));
		
		label = new Label(parent, SWT.NONE);
		label.setText("Fine:");
		
		label = new Label(parent, SWT.NONE);
		label.setText(AppDefaults.TIMESTAMP_FORMATTER.format(this.task.getDueDate()));
		
		long time = 0L;
		// A tool time of zero hides both the unit time row and its type row; the type appears only
		// with a non-zero time, and setup time below follows the same rule.
		if((time = this.task.getTaskSource().getToolTime()) != 0) {
			label = new Label(parent, SWT.NONE);
			label.setText("T.Uni.:");
		
			label = new Label(parent, SWT.NONE);
			label.setText(AppDefaults.UNIT_TIME_FORMATTER.format(time));
			
			label = new Label(parent, SWT.NONE);
			label.setText("Tipo:");
			
			label = new Label(parent, SWT.NONE);
			label.setText(this.task.getTaskSource().getToolTimeType().toString());
		}
		
		if((time = this.task.getTaskSource().getSetupTime()) != 0) {	
			label = new Label(parent, SWT.NONE);
			label.setText("T.Setup:");
			
			label = new Label(parent, SWT.NONE);
			label.setText(AppDefaults.UNIT_TIME_FORMATTER.format(time));
			
			label = new Label(parent, SWT.NONE);
			label.setText("Tipo:");
			
			label = new Label(parent, SWT.NONE);
			label.setText(this.task.getTaskSource().getSetupTimeType().toString());
		}
			
		label = new Label(parent, SWT.NONE);
		label.setText("Totale:");
				
		label = new Label(parent, SWT.NONE);
		// The total is the sum of the tool total time and the setup total time, and this row is
		// shown even when the sum is zero.
		label.setText(AppDefaults.SPC_TIME_FORMATTER.format(this.task.getTaskSource().getToolTotalTime() + this.task.getTaskSource().getSetupTotalTime(), false)); 
		
		if(this.task.getTaskSource() instanceof ProdOrderPhaseNG) {
			// This pair is added only when the order reports isForcedBill as true.
			if(((ProdOrderPhaseNG) this.task.getTaskSource()).getOrder().isForcedBill()) { 
				label = new Label(parent, SWT.NONE);
				label.setText("DB:");
				
				label = new Label(parent, SWT.NONE);
				label.setText("bloccata");
			}
		} 
		
		if(this.task.getTaskSource() instanceof ProdOrderPhaseNG) {
			ProdOrderPhaseNG pop = (ProdOrderPhaseNG) this.task.getTaskSource();
			ProdOrderMaterial[] wips = pop.getOrder().getWips();
			// Shows at most the first two work-in-progress materials
			for(int i = 0; i < 2 && i < wips.length; i++) {
				label = new Label(parent, SWT.NONE);
				// Rows are numbered from 1, giving Sem1 and Sem2.
				label.setText("Sem" + (i + 1) + ":");
				
				label = new Label(parent, SWT.NONE);
				label.setText(wips[i].getMaterial().getCode().getDescription());
			}
		}
		
		if(this.task.getTaskSource() instanceof ProdOrderPhaseNG) {
			ArticleStock stock = ((ProdOrderPhaseNG) this.task.getTaskSource()).getOrder().getProduct().getStock();
			// Stock rows need a stock record; the quantity row, the pessimistic break row and the
			// optimistic break row each appear only when their own value or date is set.
			if(stock != null) {
				if(stock.getStock() != null) {							
					label = new Label(parent, SWT.NONE);
					label.setText("Giacenza:");
					
					label = new Label(parent, SWT.NONE);
					label.setText(AppDefaults.QTY_FORMATTER.format(stock.getStock()));
				}
				
				if(stock.getPesBreakDate() != null) {
					label = new Label(parent, SWT.NONE);
					label.setText("Primo Neg.Pess.:");
							
					label = new Label(parent, SWT.NONE);
					// Date and quantity share one cell; the quantity is formatted whenever the
					// date is present.
					label.setText("Data: " + AppDefaults.DATE_FORMATTER.format(stock.getPesBreakDate()) + " Qt\u00e0: " + AppDefaults.QTY_FORMATTER.format(stock.getPesBreakQty()));
				}
			
				if(stock.getOptBreakDate() != null) {
					label = new Label(parent, SWT.NONE);
					label.setText("Primo Neg.Ott.:");
						
					label = new Label(parent, SWT.NONE);
					label.setText("Data: " + AppDefaults.DATE_FORMATTER.format(stock.getOptBreakDate()) + " Qt\u00e0: " + AppDefaults.QTY_FORMATTER.format(stock.getOptBreakQty()));
				} 
			}
		}
		
		label = new Label(parent, SWT.NONE);
		label.setText("Task prec:");
		
		label = new Label(parent, SWT.NONE);
		// Neighbouring tasks are shown through toString, or as an empty cell when absent, so the
		// grid pairs stay aligned.
		label.setText(this.task.getAboveTask() != null ? this.task.getAboveTask().toString() : "");
		
		label = new Label(parent, SWT.NONE);
		label.setText("Task succ:");
		
		label = new Label(parent, SWT.NONE);
		label.setText(this.task.getBelowTask() != null ? this.task.getBelowTask().toString() : "");
		
		String annotation = this.task.getTaskSource().getAnnotation();
		if(annotation != null) {
			// The annotation spans both columns at a fixed height of 150 pixels and scrolls when
			// its text is longer.
			GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
			gd.heightHint = 150;
			gd.horizontalSpan = 2;
			Text annotationText = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
			
			annotationText.setText(annotation);
			annotationText.setLayoutData(gd);
		}
		
		return parent;
	}
	
	@Override
	public void handleEvent(Event event) {
		// Every MouseMove that passes through the display filter closes the popup, wherever the
		// pointer is.
		this.close();
	}
	
	@Override
	public boolean close() {
		try {
			// Failures while removing the filter, such as a shell that is already gone, are
			// ignored so that super.close still runs.
			this.getShell().getDisplay().removeFilter(SWT.MouseMove, this);
		} catch(Exception e) {}
		
		return super.close();
	}
}
