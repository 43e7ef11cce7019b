/*
 * Opens the tool plan report dialog on the active shell, handing it the injected task, order and
 * tool pool factories; any exception thrown while constructing or opening the dialog goes to the
 * inherited showErrMsg.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.ToolPlanReportDialog;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class OpenToolPlanReportHandler extends APart 
{
	public static final String ID = "com.pelladex.calendar.command.opentoolplanreport";
    
	@Execute
	public void execute(final Shell shell, 
						final TaskFactory factory,
						final OrderFactory orderFactory,
						final ToolPoolFactory toolPoolFactory) 
	{
		try {
			new ToolPlanReportDialog(shell, factory, orderFactory, toolPoolFactory).open();
		} catch (Exception e) {
			showErrMsg(e, shell);
		}		
	}

}
