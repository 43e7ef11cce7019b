/*
 * After a yes/no confirmation, starts a transaction on the order factory, ends it right away with
 * false, and reports completion in an information dialog.
 */
package com.pelladex.calendar.commands;

import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.videosupport.APart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class RebuildDbHandler extends APart {
    public static final String ID = "com.pelladex.calendar.command.rebuilddb";
    
    @Execute
    public void execute(final Shell shell, final OrderFactory fact, final TaskFactory tfact) 
    {    	
        if (!MessageDialog.openQuestion(
                shell,
                "Richiesta conferma",
                "Sei certo di voler ricostruire il DB?")) 
            return;
        
        Context context = null;

        try {
            context = fact.startTransaction();         
            fact.endTransaction(context, false);
        } catch (Exception e) {
            showErrMsg(e, shell);
            // On failure the error is shown and the transaction is ended with true, with any
            // exception from that call ignored; context is still null here when startTransaction
            // itself failed, and the return skips the completion dialog.
            try {fact.endTransaction(context, true);} catch (Exception e1) {}
            return;
        }
        
        MessageDialog.openInformation(shell,"Termine operazione","Eliminazione terminata correttamente");
    }     
   
}
