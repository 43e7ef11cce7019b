/*
 * Command handler that opens the proposed-order dialog on each selected proposed order, taken as a
 * single selection or as an adapted array.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.EditProposedOrderDialog;
import com.pelladex.dbmodel.managers.ProposedOrderFactory;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.videosupport.APart;

import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler per l'apertura di un editor per l'ordine.
 *
 */
public class EditProposedOrderHandler extends APart {

  public static final String ID = "com.pelladex.calendar.commands.editproposedorder";

  @Execute
  public void execute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProposedOrder order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      Shell shell,
      ProposedOrderFactory oFactory) {
    ProposedOrder[] orders = adaptArraySelection(ProposedOrder.class, arraySel);

    // A single selected proposal replaces the adapted array.
    if (order != null) {
      orders = new ProposedOrder[] { order };
    }

    for (ProposedOrder po : orders) {
      // The try sits inside the loop, so a dialog that throws is reported and the remaining
      // proposals still get their dialogs.
      try {
        // The proposal goes in the second slot with null in the third, the reverse of the add
        // handler, which passes only an orderable.
        new EditProposedOrderDialog(shell, po, null, oFactory).open();
      } catch (Exception e) {
        showErrMsg(e, shell);
      }
    }
  }

  @CanExecute
  public boolean canExecute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProposedOrder order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel) {
    ProposedOrder[] orders = adaptArraySelection(ProposedOrder.class, arraySel);
    // Enabled only when at least one proposed order is selected.
    if (order != null || (orders != null && orders.length > 0)) {
      return true;
    }
    return false;
  }

}
