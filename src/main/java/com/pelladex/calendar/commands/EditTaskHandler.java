/*
 * Command handler that edits the selected scheduling items. Each task opens an editor part, and
 * each pause opens a modal pause dialog. Tasks and pauses are both adapted from the same
 * selection, single values replace their arrays, and all task editors are opened before any pause
 * dialog.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.EditPauseDialog;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.PauseTaskNG;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.videosupport.APart;

import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

public class EditTaskHandler extends APart {

  public static final String ID = "com.pelladex.calendar.command.edittask";

  @Execute
  public void execute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TaskNG task,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) PauseTaskNG pause,
      Shell shell,
      OrderFactory oFactory,
      EPartService partService,
      TaskFactory tFactory,
      ToolPoolFactory tpFactory) {
    // Both arrays come from the same selection, so a mixed selection reaches both loops.
    TaskNG[] tasks = adaptArraySelection(TaskNG.class, arraySel);
    PauseTaskNG[] pauses = adaptArraySelection(PauseTaskNG.class, arraySel);

    if (task != null) {
      tasks = new TaskNG[] { task };
    }
    if (pause != null) {
      pauses = new PauseTaskNG[] { pause };
    }

    if (tasks != null) {
      for (TaskNG t : tasks) {
        MPart part = partService.createPart("com.pelladex.calendar.editor.task");
        // The task is handed to the editor under the transient key "task" before the part is
        // shown.
        part.getTransientData().put("task", t);
        partService.showPart(part, EPartService.PartState.ACTIVATE);
      }
    }

    // Pauses are handled only after every task editor has been opened.
    if (pauses != null) {
      for (PauseTaskNG t : pauses) {
        try {
          // An existing pause goes in the second constructor slot, unlike the add pause handler,
          // which passes a standing cause in the third. Each dialog failure is reported and the
          // loop continues.
          new EditPauseDialog(shell, t, null, null, tFactory, tpFactory).open();
        } catch (Exception e) {
          showErrMsg(e, shell);
        }
      }
    }
  }

  @CanExecute
  public boolean canExecute(
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TaskNG task,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object[] arraySel,
      @Optional @Named(IServiceConstants.ACTIVE_SELECTION) PauseTaskNG pause) {
    TaskNG[] tasks = adaptArraySelection(TaskNG.class, arraySel);
    PauseTaskNG[] pauses = adaptArraySelection(PauseTaskNG.class, arraySel);

    // Enabled when tasks or pauses are present; e.g. a single pause and no task returns true from
    // the second check.
    if (task != null || (tasks != null && tasks.length > 0)) {
      return true;
    }
    if (pause != null || (pauses != null && pauses.length > 0)) {
      return true;
    }
    return false;
  }

}
