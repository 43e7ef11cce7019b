/*
 * Command handler that opens an order editor part for every selected production order and every
 * selected orderable item. The selection is read as a single value and as an adapted array for
 * both types, and a single value replaces its array. Each editor is a fresh part from the same
 * descriptor, told what to show through its transient data under the key "order" or "orderable".
 */
package com.pelladex.calendar.commands;

import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.tables.IOrderable;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.videosupport.APart;

import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler per la modifica di un ordine di produzione.
 *
 */
public class EditOrderHandler extends APart {

  public static final String ID = "com.pelladex.calendar.command.editorder";

  /**
   * Il gestore del comando: apre un editor per ogni ordine selezionato.
   *
   * @param order ordine di produzione selezionato
   * @param arraySel selezione attiva
   * @param orderable elemento ordinabile selezionato
   * @param shell active shell
   * @param oFactory order factory
   * @param partService part service
   */
  @Execute
  public void execute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProdOrder order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) IOrderable orderable,
      Shell shell,
      OrderFactory oFactory,
      EPartService partService) {
    // Both arrays come from the same selection, so an object that adapts to both types gets one
    // editor under each key.
    ProdOrder[] orders = adaptArraySelection(ProdOrder.class, arraySel);
    IOrderable[] orderables = adaptArraySelection(IOrderable.class, arraySel);

    if (order != null) {
      orders = new ProdOrder[] { order };
    }
    // The two single-value overrides are independent, so one selection may fill both arrays.
    if (orderable != null) {
      orderables = new IOrderable[] { orderable };
    }

    if (orders != null) {
      for (ProdOrder po : orders) {
        // A new part is created for each order, and the order is placed in its transient data
        // before showPart, so the data is present when the part is shown.
        MPart part = partService.createPart("com.pelladex.calendar.editor.order");
        part.getTransientData().put("order", po);
        // ACTIVATE brings each part to the front in turn, so with several orders the last one ends
        // up active.
        partService.showPart(part, EPartService.PartState.ACTIVATE);
      }
    }

    if (orderables != null) {
      for (IOrderable io : orderables) {
        MPart part = partService.createPart("com.pelladex.calendar.editor.order");
        part.getTransientData().put("orderable", io);
        partService.showPart(part, EPartService.PartState.ACTIVATE);
      }
    }

  }

  @CanExecute
  public boolean canExecute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProdOrder order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) IOrderable orderable,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object sel) {
    ProdOrder[] orders = adaptArraySelection(ProdOrder.class, arraySel);
    IOrderable[] orderables = adaptArraySelection(IOrderable.class, arraySel);

    // True if either type is selected singly or in a non-empty array; e.g. two orderables and no
    // production order still give true.
    if ((order != null || (orders != null && orders.length > 0)) ||
        (orderable != null || (orderables != null && orderables.length > 0))) {
      return true;
    }

    return false;
  }

}
