/*
 * Moves the selected proposed orders to a new date chosen in a dialog. The selection may arrive as
 * a single ProposedOrder or as an array, which adaptArraySelection turns into ProposedOrder
 * entries; canExecute enables the command only when one of the two is present.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.ProposedOrderRescheduleDialog;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.ProposedOrderFactory;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.videosupport.APart;

import jakarta.inject.Named;

import java.time.LocalDate;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class RescheduleProposedOrderHandler extends APart 
{
	public static final String ID = "com.pelladex.calendar.command.rescheduleproposedorder";
	
	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProposedOrder order, 
				@Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
                final Shell shell, 
                final ProposedOrderFactory fact)
	{		
		ProposedOrder[] orders = adaptArraySelection(ProposedOrder.class,arraySel);
		// A single selected order takes precedence over the array form.
		if (order != null) orders = new ProposedOrder[] {order};
		
		ProposedOrderRescheduleDialog dialog = new ProposedOrderRescheduleDialog(shell);
		if (dialog.open() != Window.OK) return;
		
		LocalDate newDate = dialog.getNewDate();
		
		Context context = null;
        try {
            context = fact.startTransaction();
            // All orders are rescheduled in one transaction, each through its own rescheduleProps
            // call with a one-element array; the first failure is shown and the transaction is
            // ended with true.
            for (ProposedOrder proposal: orders) {
            	fact.rescheduleProps(context, newDate, new ProposedOrder[] {proposal});
            }
            fact.endTransaction(context,false);

        } catch (Exception e) {
            showErrMsg(e, shell);
            try {fact.endTransaction(context, true);} catch (Exception e1) {}
        }        
	}
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProposedOrder order, 
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel)
	{
		ProposedOrder[] orders = adaptArraySelection(ProposedOrder.class,arraySel);
		
		// For example, no single order together with an empty or null adapted array disables the
		// command.
		if (order == null && (orders == null || orders.length <= 0)) return false;
		
		return true;
	}
}
