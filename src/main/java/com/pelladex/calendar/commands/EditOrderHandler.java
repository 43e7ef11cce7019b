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
   * @param ord elemento ordinabile selezionato
   * @param shell active shell
   * @param oFactory order factory
   * @param partService part service
   */
  @Execute
  public void execute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProdOrder order,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) IOrderable ord,
      Shell shell,
      OrderFactory oFactory,
      EPartService partService) {
    ProdOrder[] orders = adaptArraySelection(ProdOrder.class, arraySel);
    IOrderable[] ords = adaptArraySelection(IOrderable.class, arraySel);

    if (order != null) {
      orders = new ProdOrder[] { order };
    }
    if (ord != null) {
      ords = new IOrderable[] { ord };
    }

    if (orders != null) {
      for (ProdOrder po : orders) {
        MPart part = partService.createPart("com.pelladex.calendar.editor.order");
        part.getTransientData().put("order", po);
        partService.showPart(part, EPartService.PartState.ACTIVATE);
      }
    }

    if (ords != null) {
      for (IOrderable io : ords) {
        MPart part = partService.createPart("com.pelladex.calendar.editor.order");
        part.getTransientData().put("orderable", io);
        partService.showPart(part, EPartService.PartState.ACTIVATE);
      }
    }

  }

  @CanExecute
  public boolean canExecute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) ProdOrder field,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) IOrderable field1,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object sel) {
    ProdOrder[] fields = adaptArraySelection(ProdOrder.class, arraySel);
    IOrderable[] fields1 = adaptArraySelection(IOrderable.class, arraySel);

    if ((field != null || (fields != null && fields.length > 0)) ||
        (field1 != null || (fields1 != null && fields1.length > 0))) {
      return true;
    }

    return false;
  }

}
