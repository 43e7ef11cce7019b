/*
 * Lets the user pick one article from an ArticleTable filtered by the given ArticleFilter.Type and
 * loaded through the given ArticleFactory. createDialogArea builds the table inside a composite
 * 300 pixels high and moves focus to the table's default control. okPressed accepts only a
 * selection of exactly one row, stores that Article and only then closes the dialog. getSelection
 * returns null unless OK succeeded.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.calendar.support.ArticleTable;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.filters.ArticleFilter;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.FocusMessageDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SearchArticleDialog extends TitleAreaDialog {
	
	private ArticleTable articleTable = null;
	
	private Article selection = null;
	
	private ArticleFactory factory = null;
	
	private ArticleFilter.Type type = null;

	public SearchArticleDialog(Shell parentShell, ArticleFilter.Type type, ArticleFactory factory) throws VelaException {		
		super(parentShell);
		
		this.type = type;
		this.factory = factory;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		try {
			parent.setLayout(new GridLayout(1, false));
			
			Composite inner = new Composite(parent, SWT.NONE);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// heightHint gives the table a starting height of 300 pixels whatever the row count,
			// while FILL and grab let it grow with the dialog.
			gd.heightHint = 300;
			inner.setLayoutData(gd);
			
			this.setTitle("Ricerca articolo");
			
			this.articleTable = new ArticleTable(this.type, this.factory); 
			// The table controls must exist before getDftControl here and getViewer in okPressed
			// are called.
			this.articleTable.createPartControl(inner);
			this.articleTable.getDftControl().setFocus();
		} catch(Exception e) {
			FocusMessageDialog.openError(this.getShell(), "Errore", e.getMessage() != null ? e.getMessage() : e.toString());
			e.printStackTrace();
			// On failure an error box is shown and null is returned in place of the dialog area.
			return null;
		} 
		
		return parent;
	}
	
	@Override
	protected void okPressed() { 
		IStructuredSelection structuredSelection = (IStructuredSelection) this.articleTable.getViewer().getSelection();
		// Both an empty selection and a selection of several rows raise the warning and keep the
		// dialog open.
		if(structuredSelection.size() != 1) {
			FocusMessageDialog.openWarning(this.getShell(), "Attenzione", "Selezionare un elemento");
			return;
		}
		
		// The cast relies on the viewer's elements being Article instances.
		this.selection = (Article) structuredSelection.getFirstElement();
		
		super.okPressed();
	}
	
	public Article getSelection() {
		return this.selection;
	}


}
