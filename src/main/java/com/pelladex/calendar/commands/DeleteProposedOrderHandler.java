/*
 * Command handler that marks the selected proposed orders as deleted after a confirmation, with
 * one transaction per proposal. The edit, update and transaction calls go through the order
 * factory, not the proposed order factory.
 */
package com.pelladex.calendar.commands;

import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.tables.IEditable;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.videosupport.APart;

import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class DeleteProposedOrderHandler extends APart {

  public static final String ID = "com.pelladex.calendar.command.deleteproposedorder";

  @Execute
  public void execute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProposedOrder order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      Shell shell,
      OrderFactory oFactory) {
    ProposedOrder[] orders = adaptArraySelection(ProposedOrder.class, arraySel);
    // Unlike the production order delete, the selection is adapted before the question is asked.
    if (!MessageDialog.openQuestion(shell, "Attenzione!", "Procedere con la cancellazione?")) {
      return;
    }
    if (order != null) {
      orders = new ProposedOrder[] { order };
    }

    for (ProposedOrder proposal : orders) {
      Context context = null;
      try {
        context = oFactory.startTransaction();
        // The flag is set on the instance returned by edit inside this transaction, and that
        // instance is passed to update as a one-element array.
        proposal = (ProposedOrder) oFactory.edit(context, proposal);
        // The proposal is flagged through setDeleted and then updated; no delete operation is
        // called.
        proposal.setDeleted(true);
        oFactory.update(context, new IEditable[] { proposal });
        oFactory.endTransaction(context, false);
      } catch (Exception e) {
        // A failure is shown, that proposal's transaction is closed with the failure flag, and the
        // loop moves on to the next proposal. Any error while closing is ignored.
        showErrMsg(e, shell);
        try {
          oFactory.endTransaction(context, true);
        } catch (Exception ex) {

        }
      }
    }
  }

  @CanExecute
  public boolean canExecute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProposedOrder order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel) {
    ProposedOrder[] orders = adaptArraySelection(ProposedOrder.class, arraySel);
    // Enabled only when at least one proposed order is selected, either singly or in an array.
    if (order != null || (orders != null && orders.length > 0)) {
      return true;
    }
    return false;
  }

}
