/*
 * Shows and activates the standing cause part by its id; the part service reuses a matching part
 * when one exists, instead of always creating a new one.
 */
package com.pelladex.calendar.commands;

import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;

public class OpenStandingCauseHandler extends APart {
    public static final String ID = "com.pelladex.calendar.command.openstandingcause";

    @Execute
    public void execute(EPartService partService) {
        partService.showPart("com.pelladex.calendar.part.standingcause",PartState.ACTIVATE);
    }
}
