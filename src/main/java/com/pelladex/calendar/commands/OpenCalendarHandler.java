/*
 * Command handler that creates a part from the calendar editor descriptor and shows it activated.
 */
package com.pelladex.calendar.commands;

import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class OpenCalendarHandler extends APart {

  public static final String ID = "com.pelladex.calendar.command.opencalendar";

  @Execute
  public void execute(EPartService partService) {
    // A new part object is created from the descriptor on every run, and it is shown with
    // ACTIVATE.
    MPart part = partService.createPart("com.pelladex.calendar.editor.calendar");
    partService.showPart(part, EPartService.PartState.ACTIVATE);
  }

}
