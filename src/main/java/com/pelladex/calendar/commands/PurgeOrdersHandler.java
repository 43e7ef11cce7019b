/*
 * Deletes the production orders returned by the named query orderToRemove for a due-date limit
 * chosen in PurgeOrdersDialog, after a yes/no confirmation, together with their materials and
 * phases. All deletions run in one transaction from the order factory, which is ended with false
 * on success and with true after a failure.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.PurgeOrdersDialog;
import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.videosupport.APart;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Iterator;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class PurgeOrdersHandler extends APart {
    public static final String ID = "com.pelladex.calendar.command.purgeorders";
    
    @Execute
    public void execute(final Shell shell, final OrderFactory fact) 
    {   
    	PurgeOrdersDialog dialog = new PurgeOrdersDialog(shell);
    	if (dialog.open() != Window.OK) return;
    	
    	LocalDate limit = dialog.getDateLimit();
    	
        if (!MessageDialog.openQuestion(
                shell,
                "Richiesta conferma",
                MessageFormat.format("Sei certo di voler eliminare TUTTI gli ordini chiusi sino a {0}", 
                		AppDefaults.DATE_FORMATTER.format(limit)))) 
            return;
        
        Context context = null;
        int removed = 0;
        
        try {
            context = fact.startTransaction();
           	
           	for (ProdOrder order : context.getEntityManager().createNamedQuery("orderToRemove", ProdOrder.class)
           			.setParameter("dueDate", limit).getResultList()) {
    				
				// Removing through the iterator as well keeps the order's material collection in
				// step with the entities removed from the entity manager; phases below are handled
				// the same way.
				for (Iterator<ProdOrderMaterial> it = order.getMaterials().iterator();it.hasNext();) {
					context.getEntityManager().remove(it.next());
					it.remove();
				}
				
				for (Iterator<ProdOrderPhaseNG> it = order.getPhases().iterator();it.hasNext();) {
					ProdOrderPhaseNG pop = it.next();
					// The task linked below this phase's task has its aboveTask cleared before the
					// phase is removed; a null below task is skipped.
					TaskNG t = pop.getTask().getBelowTask();
					if (t != null) t.setAboveTask(null);
					context.getEntityManager().remove(pop);
					it.remove();
				}
				
				context.getEntityManager().remove(order);
				
				removed++;
				// Flushing on every tenth order pushes pending deletes in batches; with 25
				// matching orders the flush and the progress line happen at 10 and 20, and the
				// last 5 are left to endTransaction.
				if (removed % 10 == 0) {
					context.getEntityManager().flush();
					System.out.println("Eliminati " + removed +" ordini");
				}           		
            }
				
            fact.endTransaction(context,false);
            
        } catch (Exception e) {
            showErrMsg(e, shell);
            // If startTransaction threw, context is still null here; errors from this call are
            // swallowed, and the return skips the success message.
            try {fact.endTransaction(context, true);} catch (Exception e1) {}
            return;
        }
        
        MessageDialog.openInformation(shell,"Termine operazione","Eliminazione terminata correttamente");
    }
}
