/*
 * Opens the StartDateDialog on the active shell with the injected task factory, and passes any
 * exception raised while building or opening it to the inherited showErrMsg.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.StartDateDialog;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class SetStartDateHandler extends APart {
    public static final String ID = "com.pelladex.calendar.command.setstartdate";
    
    @Execute
    public void execute(final Shell shell, final TaskFactory factory) 
    {    	
    	try {
    		new StartDateDialog(shell, factory).open();
    	} catch (Exception e) {
    		showErrMsg(e, shell);
    	}
        
    }     
   
}
