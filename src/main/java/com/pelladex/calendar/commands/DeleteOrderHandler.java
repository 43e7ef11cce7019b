/*
 * Command handler that deletes the selected production orders after the user confirms, each in its
 * own transaction through the order factory. An optional command parameter, compared with "YES",
 * is passed as the last saveOrder flag and also decides when the command is enabled.
 */
package com.pelladex.calendar.commands;

import com.pelladex.dbmodel.PgmParameters;
import com.pelladex.dbmodel.enums.SaveOperation;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.videosupport.APart;

import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class DeleteOrderHandler extends APart {

  public static final String ID = "com.pelladex.calendar.command.deleteorder";

  @Execute
  public void execute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProdOrder order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      Shell shell,
      OrderFactory oFactory,
      @Named("com.pelladex.calendar.commandparameter.removedef") @Optional String removeDef) {
    // The confirmation comes first; declining returns before the selection is even read.
    if (!MessageDialog.openQuestion(shell, "Attenzione!", "Procedere con la cancellazione?")) {
      return;
    }
    ProdOrder[] orders = adaptArraySelection(ProdOrder.class, arraySel);
    if (order != null) {
      orders = new ProdOrder[] { order };
    }

    // Each order gets a separate transaction, so a failure closes only that order's transaction
    // with the failure flag, and the loop continues with the next order.
    for (ProdOrder po : orders) {
      Context context = null;
      try {
        context = oFactory.startTransaction();
        // The save works on the instance returned by edit in this context, not on the selected
        // object itself.
        po = (ProdOrder) oFactory.edit(context, po);
        // "YES".equals tolerates a missing parameter: null or any other value gives false.
        oFactory.saveOrder(context, po, null, SaveOperation.DEL, false, true, "YES".equals(removeDef));
        oFactory.endTransaction(context, false);
      } catch (Exception e) {
        showErrMsg(e, shell);
        try {
          // If startTransaction threw, context is still null here. Any exception from closing is
          // dropped, so the error shown is the first one.
          oFactory.endTransaction(context, true);
        } catch (Exception ex) {
        }
      }
    }
  }

  @CanExecute
  public boolean canExecute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProdOrder order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      @Named("com.pelladex.calendar.commandparameter.removedef") @Optional String removeDef) {
    ProdOrder[] orders = adaptArraySelection(ProdOrder.class, arraySel);
    // Without the parameter the command is always enabled. With it, both ERP_OWN_ORDERS and a
    // non-empty selection are required; e.g. removeDef "YES" with ERP_OWN_ORDERS false gives false
    // even with orders selected.
    if (removeDef == null ||
        (PgmParameters.ERP_OWN_ORDERS && (order != null || (orders != null && orders.length > 0)))) {
      return true;
    }
    return false;
  }

}
