/*
 * Opens the production order planning view as a new workbench part whenever the command runs.
 */
package com.pelladex.calendar.commands;

import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;

/**
 * Handler richiesta apertura planning ordini di produzione
 *
 */
@SuppressWarnings("restriction")
public class OpenOrderHandler extends APart {
    public static final String ID = "com.pelladex.calendar.command.openorder";

    @Execute
    public void execute(final EPartService partService) {
        // createPart builds a new part from the descriptor id on every call; showPart with
        // ACTIVATE then adds it to the window and makes it the active part.
        MPart part = partService
                .createPart("com.pelladex.calendar.view.order");
        partService.showPart(part, PartState.ACTIVATE);
    }
}
