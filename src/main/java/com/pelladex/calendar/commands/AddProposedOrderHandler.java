/*
 * Command handler that opens a proposed-order dialog seeded from each selected orderable item,
 * using the proposed order factory from the workbench context. The selection is taken both as a
 * single IOrderable and as an adapted array, and the single value wins.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.EditProposedOrderDialog;
import com.pelladex.dbmodel.managers.ProposedOrderFactory;
import com.pelladex.dbmodel.tables.IOrderable;
import com.pelladex.videosupport.APart;

import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class AddProposedOrderHandler extends APart {

  public static final String ID = "com.pelladex.calendar.command.addproposedorder";

  @Execute
  public void execute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) IOrderable order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      Shell shell,
      ProposedOrderFactory factory) {
    // The array is adapted before the try, so an exception here is not reported through
    // showErrMsg.
    IOrderable[] orders = adaptArraySelection(IOrderable.class, arraySel);

    try {
      if (order != null) {
        orders = new IOrderable[] { order };
      }

      for (IOrderable io : orders) {
        // The orderable goes in the third slot with null in the second, the reverse of the edit
        // handler. The first dialog that throws ends the loop.
        new EditProposedOrderDialog(shell, null, io, factory).open();
      }
    } catch (Exception e) {
      showErrMsg(e, shell);
    }
  }

  @CanExecute
  public boolean canExecute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) IOrderable order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel) {
    IOrderable[] orders = adaptArraySelection(IOrderable.class, arraySel);
    // Enabled for one selected orderable or a non-empty adapted array.
    if (order != null || (orders != null && orders.length > 0)) {
      return true;
    }
    return false;
  }

}
