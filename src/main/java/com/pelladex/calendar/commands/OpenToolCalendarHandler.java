/*
 * Opens the tool calendar editor: a new part is built from the editor descriptor id on each run
 * and shown as the active part through the injected part service.
 */
package com.pelladex.calendar.commands;

import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;

@SuppressWarnings("restriction")
public class OpenToolCalendarHandler extends APart {
    public static final String ID = "com.pelladex.calendar.command.opentoolcalendar";

    @Execute
    public void execute(final EPartService partService) {
        MPart part = partService.createPart("com.pelladex.calendartool.editor");
        partService.showPart(part, PartState.ACTIVATE);
    }
}
