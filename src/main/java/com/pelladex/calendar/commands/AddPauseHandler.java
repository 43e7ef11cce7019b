/*
 * Command handler that opens a pause dialog for each selected standing cause. Both methods read
 * the active selection twice: once as a single StandingCause and once as an array adapted from the
 * selection. A single selected cause takes precedence over the array.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.EditPauseDialog;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.StandingCause;
import com.pelladex.videosupport.APart;

import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class AddPauseHandler extends APart {

  public static final String ID = "com.pelladex.calendar.command.addpause";

  @Execute
  public void execute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) StandingCause cause,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      Shell shell,
      TaskFactory tFactory,
      ToolPoolFactory tpFactory) {
    try {
      // A single injected cause replaces the adapted array, so a one-item selection yields exactly
      // one dialog.
      StandingCause[] causes = adaptArraySelection(StandingCause.class, arraySel);
      if (cause != null) {
        causes = new StandingCause[] { cause };
      }

      for (StandingCause sc : causes) {
        // The cause goes in the third constructor slot, with null in the second and fourth. The
        // try encloses the whole loop, so an exception from one dialog skips the causes after it.
        new EditPauseDialog(shell, null, sc, null, tFactory, tpFactory).open();
      }
    } catch (Exception e) {
      showErrMsg(e, shell);
    }
  }

  @CanExecute
  public boolean canExecute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) StandingCause cause,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel) {
    StandingCause[] causes = adaptArraySelection(StandingCause.class, arraySel);
    // Enabled when the selection is one cause or adapts to a non-empty cause array; e.g. two
    // selected causes give length 2 and so true.
    if (cause != null || (causes != null && causes.length > 0)) {
      return true;
    }
    return false;
  }

}
