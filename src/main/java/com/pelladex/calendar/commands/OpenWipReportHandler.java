/*
 * Opens the WipReportDialog on the active shell with the injected task and order factories, and
 * routes any exception raised while building or opening it to the inherited showErrMsg.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.WipReportDialog;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class OpenWipReportHandler extends APart {
	public static final String ID = "com.pelladex.calendar.command.openwipreport";
	
	@Execute
	public void execute(final Shell shell,
			final TaskFactory factory,
			final OrderFactory oFactory) 
	{
		try {
			new WipReportDialog(shell, factory, oFactory).open();
		} catch (Exception e) {
			showErrMsg(e, shell);
		}		
	}
}
