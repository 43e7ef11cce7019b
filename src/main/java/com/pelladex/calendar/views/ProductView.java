/*
 * Shows product articles in an ArticleTable built with the PRODUCT filter type and the injected
 * ArticleFactory, and connects that table's viewer to the workbench. At creation the table is
 * built first. Its viewer is then passed to the inherited selection registration, given
 * double-click and drag behaviour, and bound to a context menu, so every later step depends on the
 * viewer the table creation produces. Any exception during that sequence is shown in an error
 * dialog and printed, which can leave the view only partly set up.
 */
package com.pelladex.calendar.views;

import com.pelladex.calendar.support.ArticleTable;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.filters.ArticleFilter;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.FocusMessageDialog;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;

public class ProductView extends APart {

	@Inject
	ESelectionService selService; 
	
	/**
	 * The command and handler services are used together by the double-click listener to build and
	 * run a command.
	 */
	@Inject
	private ECommandService commandService;

    @Inject
    private EHandlerService handlerService; 
    
	@Inject
	EMenuService menuService;
	
	public static final String ID = "com.pelladex.calendar.view.product";
	
	private ArticleTable articleTable = null;
	
	@Inject
	ArticleFactory factory;
	
	/**
	 * Create contents of the view part.
	 * @param parent
	 */
	@PostConstruct
	public void createPartControl(Composite parent) {
		try {
			// The table must exist and create its controls before getViewer is called by the
			// registration, event and menu steps that follow.
			articleTable = new ArticleTable(ArticleFilter.Type.PRODUCT, factory);
			articleTable.createPartControl(parent);
			registerSelectionService(articleTable.getViewer(), selService);
			loadEvents(parent);
			loadMenu(parent);
			} catch (Exception e) {
				FocusMessageDialog.openError(parent.getShell(), "Errore!", e.toString());
				e.printStackTrace();
		}
	}

	private void loadMenu(Composite parent) {
		// The popup menu id is registered on the viewer's control, so the table must already have
		// been built.
		menuService.registerContextMenu(articleTable.getViewer().getControl(), "com.pelladex.calendar.popupmenu.product"); //$NON-NLS-1$
		
	}
	
	private void loadEvents(Composite parent) {
		hookDoubleClickCommand();
		hookDND();

	}

	private void hookDND() {
		//Add DnD
		int operations = DND.DROP_COPY;
		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};

		DragSourceListener listener = new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				IStructuredSelection selection = articleTable.getViewer().getStructuredSelection();
				if (TextTransfer.getInstance().isSupportedType(event.dataType)
						&& !selection.isEmpty()) {
					// Only the first selected article is dragged, even when several are selected.
					// Nothing is set when the requested type is not text or the selection is
					// empty.
					Article article = (Article)selection.getFirstElement();
					// The text is the runtime class name, a colon and the primary key; for
					// example, an element of class Article with key 42 gives
					// com.pelladex.dbmodel.tables.Article:42.
					event.data =  article.getClass().getName()+":"+article.getPrimaryKey(); //$NON-NLS-1$
				}
			}
		};

		articleTable.getViewer().addDragSupport(operations, transferTypes, listener);
		
	}

	private void hookDoubleClickCommand() {
		articleTable.getViewer().addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
                // The clicked element is not passed on: the command is created with null
                // parameters and run through the handler service. The production print view runs
                // the same edit-order command id.
                ParameterizedCommand command = commandService.createCommand(
                		"com.pelladex.calendar.command.editorder", //$NON-NLS-1$
                		null);
                handlerService.executeHandler(command);
			}
		});
	}

	@Focus
	public void setFocus() {
		// Focus goes to the control the table reports as its default, so this relies on the table
		// having been created.
		articleTable.getDftControl().setFocus();
	}
}
