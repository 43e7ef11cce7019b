/*
 * Opens the tool pool reschedule dialog with the injected task and tool pool factories, and passes
 * any failure to the inherited showErrMsg.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.ToolPoolRescheduleDialog;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class OpenToolPoolRescheduleHandler extends APart {
    public static final String ID = "com.pelladex.calendar.command.opentoolpoolrescheduledialog";
     
    @Execute
    public void execute(final Shell shell, 
                        final TaskFactory factory,
                        final ToolPoolFactory tpFactory) 
    {
        try {
            ToolPoolRescheduleDialog dialog = new ToolPoolRescheduleDialog(shell, factory, tpFactory);
            // The dialog's open call takes a date, here the task factory's base date, read at the
            // moment the command runs.
            dialog.open(factory.getBaseDate());
        } catch (Exception e) {
            showErrMsg(e, shell);
        }       
    }

}
