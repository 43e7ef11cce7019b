/*
 * Command handler that hides the closeable parts, evicts the order factory's cache and then
 * confirms the refresh to the user.
 */
package com.pelladex.calendar.commands;

import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class EvictCacheHandler extends APart {

  @Execute
  public void execute(EPartService partService, OrderFactory of, Shell shell) {
    try {
      // Only parts marked closeable are hidden, and they are hidden before the cache is evicted.
      partService.getParts().stream().filter(p -> p.isCloseable()).forEach(p -> partService.hidePart(p));
      of.evictCache();
    } catch (Exception e) {
      showErrMsg(e, shell);
      // Returning here means the completion message appears only if both steps succeeded.
      return;
    }
    MessageDialog.openInformation(shell, "Termine refresh", "Refresh dei dati dal database completato");
  }

}
