/*
 * Command handler that runs the database export. A dialog fills the shared export parameters. If
 * it is confirmed, bills are optionally refreshed in their own transaction, then a lock export,
 * three order exports and a proposed-order import run. An unlock export follows whenever the lock
 * export succeeded.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.ExportDialog;
import com.pelladex.dbmodel.enums.ExportType;
import com.pelladex.dbmodel.enums.ImportType;
import com.pelladex.dbmodel.impexp.DBExport;
import com.pelladex.dbmodel.impexp.DBImport;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.DBParms;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class ExportDBHandler extends APart {

  @Execute
  public void execute(Shell shell,
      OrderFactory of,
      TaskFactory tFactory,
      ToolPoolFactory tpFactory,
      DBExport dbexp,
      DBImport dbimp) {
    try {
      DBParms parms = new DBParms();
      parms.setTaskFactory(tFactory);
      parms.setOrderFactory(of);
      ExportDialog dialog = new ExportDialog(shell, parms, tFactory, tpFactory);
      // Any result other than OK returns before the database is touched.
      if (dialog.open() != Window.OK) {
        return;
      }

      if (parms.isBillUpdate()) {
        Context ctx = of.startTransaction();
        try {
          // Only the date part of the start date is passed, together with the chosen pools.
          of.refreshBills(ctx, parms.getStartDate().toLocalDate(), parms.getPools());
          of.endTransaction(ctx, false);
        } catch (Exception ee) {
          of.endTransaction(ctx, true);
          // The rethrow reaches the outer catch, so a failed bill refresh stops everything before
          // the lock export.
          throw ee;
        }
      }

      dbexp.exportData(parms, ExportType.LOCK);
      try {
        dbexp.exportData(parms, ExportType.PROD_ORDER);
        dbexp.exportData(parms, ExportType.PROD_ORDER_GENERATOR);
        dbexp.exportData(parms, ExportType.PROD_ORDER_GENERATOR_ADD);

        dbimp.importData(parms,
            new ImportType[] { ImportType.PROPOSED_ORDERS });
      } finally {
        // The finally runs whenever the LOCK export returned, even if an export or the import
        // throws. If LOCK itself throws, no UNLOCK is sent.
        dbexp.exportData(parms, ExportType.UNLOCK);
      }
    } catch (Exception e) {
      showErrMsg(e, shell);
    }
  }

}
