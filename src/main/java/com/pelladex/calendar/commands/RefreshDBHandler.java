/*
 * Runs a user-selected set of data imports and then their post-import steps, and finally offers to
 * close the workbench so that the new data is loaded on restart.
 */
package com.pelladex.calendar.commands;

import com.pelladex.calendar.dialogs.ProductionProgressImportDialog;
import com.pelladex.dbmodel.enums.ImportType;
import com.pelladex.dbmodel.impexp.DBImport;
import com.pelladex.dbmodel.managers.DBParms;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.video.dialogs.ImportDialog;
import com.pelladex.videosupport.APart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class RefreshDBHandler extends APart 
{   
    /**
     * The order of this array is the order in which the imports run, and the import dialog's
     * selection array is read using the same indexes.
     */
    private static final ImportType IMPORTS[] = {
    	   		
    		ImportType.CALENDAR,
    		ImportType.TOOL_POOL,
    		ImportType.TOOL,
    		ImportType.CALENDAR_TOOL,
    		ImportType.FAMILY,
    		ImportType.ARTICLE_PATTERN,
    		ImportType.PATTERN_TIME,
    		ImportType.ARTICLE_MATERIAL,
    		ImportType.ARTICLE_PRODUCT,
    		ImportType.PRODUCT_DATA,
    		ImportType.SYSTEM_ORDERS,
    		ImportType.STANDING_CAUSE,
    		ImportType.BILL_OF_MATERIALS,
    		ImportType.CYCLE,
    		ImportType.PRODUCTION_PROGRESS,
    		ImportType.STOCKS,
			ImportType.REBUILD_TIMESPAN
    };
	
	
    @Execute
    public void execute(final Shell shell, 
			final EPartService partService,
			final IWorkbench workbench,
			final DBImport dbimport,
			final TaskFactory taskFactory,
			final OrderFactory orderFactory) 
    {
    	try {
	    	ImportDialog importDialog = new ImportDialog(shell, IMPORTS);
	        if (importDialog.open() != Window.OK) return;
	        
	        partService.getParts().stream().filter(p -> p.isCloseable()).forEach(p -> partService.hidePart(p));
	
	        DBParms parms = new DBParms();
	        parms.setOrderFactory(orderFactory);
	        parms.setTaskFactory(taskFactory);
	        
	        List<ImportType> imports = new ArrayList<>();
	        
	        for (int i=0;i<IMPORTS.length;i++) {
	        	if (importDialog.getImportSelected()[i]) {	        		
	        		if (IMPORTS[i] == ImportType.PRODUCTION_PROGRESS) {
	        			// The production progress import needs an extra dialog on the shared
	        			// parms; cancelling it skips only this import, which then also gets no
	        			// post-import step.
	        			ProductionProgressImportDialog progressDialog = new ProductionProgressImportDialog(shell, parms);
	        	        if (progressDialog.open() != Window.OK) continue;	        			
	        		}
					// Each type is imported on its own; for example, selecting CALENDAR, TOOL and
					// STOCKS imports them in that order and later post-processes STOCKS, then
					// TOOL, then CALENDAR.
					dbimport.importData(parms,new ImportType[] {IMPORTS[i]});
					// post-elaborazione in ordine inverso rispetto all'importazione
					imports.add(0,IMPORTS[i]);
	        	}   	        		
	        }
	        
	        for (ImportType type: imports) {
	        	dbimport.postImportData(new ImportType[] {type});
	        }
    	} catch (Exception e) {
			// An exception stops the remaining imports and all post-import steps, yet the restart
			// question below is still asked; only cancelling the first dialog returns without it.
			showErrMsg(e, shell);
		}
    	
        if (MessageDialog.openConfirm(shell,"Fine impostazione","Importazione terminata,\nper caricare i nuovi dati occorre riavviare l'ambiente\nprocedere?")) 
            workbench.close();		
    }


}
