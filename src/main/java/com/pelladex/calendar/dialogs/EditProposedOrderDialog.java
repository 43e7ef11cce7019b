/*
 * Lets the user create or edit a proposed order for an article and saves it through
 * ProposedOrderFactory in one transaction. The article shown, the initial quantity and the note
 * come from the edited order when there is one, and otherwise from the orderable. A listener
 * checks the quantity text as it is typed. okPressed writes the quantity, due date and note into a
 * new or edited order and flags it for synchronisation. The dialog closes only when the save
 * succeeds.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.common.AppDefaults;
import com.pelladex.common.FormatterUtil;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.ProposedOrderFactory;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.IOrderable;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.FocusMessageDialog;

import java.time.LocalDate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditProposedOrderDialog extends TitleAreaDialog {
	private Text tQuantity = null;
	private DateTime dDueDate = null;
	private Text tNote = null;
	private final ProposedOrderFactory factory;
	private final ProposedOrder input;
	private final IOrderable orderable;
	
	public EditProposedOrderDialog(Shell parentShell, ProposedOrder input, IOrderable orderable, ProposedOrderFactory factory ) throws VelaException {
		super(parentShell);
		this.input = input;
		this.orderable=orderable;
		this.factory=factory;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		try{
			this.setTitle(this.input ==null?"Aggiunta di una proposta":"Modifica di una proposta");
			
			parent.setLayout(new GridLayout(2, false));
			// The edited order's product takes precedence, and the orderable is read only when
			// creating.
			Article article = this.input!=null?this.input.getProduct():this.orderable.getProduct();
			Label l = new Label(parent, SWT.NONE);
			l.setText("Articolo");
			l = new Label(parent, SWT.NONE);
			l.setText(article .getCode());
			
			l = new Label(parent, SWT.NONE);
			l.setText("Descrizione");
			l = new Label(parent, SWT.NONE);
			l.setText(article.getDescription());
			
			l = new Label(parent, SWT.NONE);
			l.setText("Quantità");
			this.tQuantity=new Text(parent, SWT.BORDER|SWT.RIGHT);
			GridData gd = new GridData();
			gd.widthHint=120;
			this.tQuantity.setLayoutData(gd);
			l = new Label(parent, SWT.NONE);
			l.setText("Data Scadenza");
			this.dDueDate=new DateTime(parent,SWT.DROP_DOWN | SWT.BORDER | SWT.DATE | SWT.MEDIUM);
			l = new Label(parent, SWT.NONE);
			l.setText("Note");
			this.tNote=new Text(parent, SWT.BORDER);
			this.tNote.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
			if(this.input!=null){
				this.tQuantity.setText(AppDefaults.QTY_FORMATTER.format(this.input.getQuantity()));
				// SWT DateTime months are zero-based while LocalDate months run from 1 to 12. So
				// month value 3 is passed here as 2, and buildDate adds the 1 back.
				this.dDueDate.setDate(this.input.getDueDate().getYear(),this.input.getDueDate().getMonthValue()-1,this.input.getDueDate().getDayOfMonth());
				this.tNote.setText(this.input.getAnnotation());
			}else if(this.orderable!=null){
				if(this.orderable.getQuantity()!=null){
					this.tQuantity.setText(AppDefaults.QTY_FORMATTER.format(this.orderable.getQuantity()));
				}
				if(this.orderable.getOrderNote()!=null){
					this.tNote.setText(this.orderable.getOrderNote());
				}
			}
			this.buildListener();
			return parent;
		}catch(Exception ex){
			FocusMessageDialog.openError(this.getShell(), "Errore",
					ex.getMessage()!=null?ex.getMessage():ex.toString());
			ex.printStackTrace();
		}
		return null;
	}
		
	private void buildListener() {
		Listener listener = new Listener(){
			public void handleEvent(Event event) {
				try{
					// The quantity is parsed and re-formatted on every event, so bad input is
					// reported at once. The text is replaced only on focus loss or Return, not
					// while the user is typing.
					String t = AppDefaults.QTY_FORMATTER.format(
							FormatterUtil.getDefault().parseQuantity(
									EditProposedOrderDialog.this.tQuantity.getText()));
					if(event.type==SWT.FocusOut ||
							(event.type==SWT.Traverse && event.detail==SWT.TRAVERSE_RETURN)){
						EditProposedOrderDialog.this.tQuantity.setText(t);
					}
				}catch(Exception ex){
					FocusMessageDialog.openError(EditProposedOrderDialog.this.tQuantity.getShell(), "Quantità non corretta", "La quantità inserita non è corretta");
					EditProposedOrderDialog.this.tQuantity.setFocus();
					ex.printStackTrace();
				}
			}
		};
		this.tQuantity.addListener(SWT.FocusOut, listener);
		this.tQuantity.addListener(SWT.Traverse, listener);
		this.tQuantity.addListener(SWT.Modify, listener);
	}

	@Override
	protected void okPressed() {
		Context context=null;
		try{
			context=this.factory.startTransaction();
			ProposedOrder proposedOrder = null;
			if(this.input==null){
				proposedOrder=this.buildOrder();
			}else{
				// An existing order goes through factory.edit in this transaction before any field
				// is changed. A new order comes from buildOrder.
				proposedOrder=(ProposedOrder) this.factory.edit(context, this.input);
			}	
			// The note is stored as typed, so an empty field saves an empty string.
			proposedOrder.setAnnotation(this.tNote.getText());
			proposedOrder.setQuantity(FormatterUtil.getDefault().parseQuantity(this.tQuantity.getText()));
			proposedOrder.setDueDate(this.buildDate(this.dDueDate));
			// Every save, whether new or edited, marks the order as needing synchronisation.
			proposedOrder.setSyncNeed(true);	
			if(this.input==null){
				this.factory.add(context, proposedOrder);
			}else{
				this.factory.update(context, proposedOrder);
			}
			this.factory.endTransaction(context, false);
		}catch(Exception ex){
			// On failure the transaction is ended with true, the counterpart of the false used on
			// success. Any error from that call is dropped, and the return keeps the dialog open.
			try {this.factory.endTransaction(context, true);} catch (Exception e1) {}
			FocusMessageDialog.openError(this.getShell(), "Errore", ex.getMessage()!=null?ex.getMessage():ex.toString());
			ex.printStackTrace();
			return;
		}
		super.okPressed();
	}
	
	/**
	 * Converts the zero-based control month back to a LocalDate month, so control month 0 becomes
	 * month 1.
	 */
	private LocalDate buildDate(DateTime date){
		return LocalDate.of(date.getYear(),date.getMonth()+1, date.getDay());
	}

	/**
	 * A new order takes the orderable's product and the foreign id -1. Quantity, date, note and
	 * the sync flag are set by okPressed.
	 */
	private ProposedOrder buildOrder() {
		ProposedOrder po = new ProposedOrder();
		po.setProduct(this.orderable.getProduct());
		po.setForeignId(-1L);
		return po;
	}
}
