/*
 * Edits one production order inside a factory transaction as an Eclipse e4 part. createPartControl
 * first calls init, which opens the transaction. init then either creates a new order from hints
 * in the part's transient data or re-attaches the order passed in, and registers an order event
 * listener. Once the widgets are built, each user change is pushed straight into the order through
 * factory update calls and marks the part dirty. On persist the user confirms, chkVals validates
 * and the order is saved; close unregisters the listener, closes both panels and ends the
 * transaction.
 */
package com.pelladex.calendar.editors;

import com.pelladex.calendar.editors.support.BOMPanel;
import com.pelladex.calendar.editors.support.CyclePanel;
import com.pelladex.calendar.editors.support.IPanelPart;
import com.pelladex.common.AppDefaults;
import com.pelladex.common.FormatterUtil;
import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.enums.SaveOperation;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.events.OrderBOMEvent;
import com.pelladex.dbmodel.managers.events.OrderEvent;
import com.pelladex.dbmodel.managers.events.OrderOngoingEventAdapter;
import com.pelladex.dbmodel.managers.events.OrderPCEvent;
import com.pelladex.dbmodel.managers.support.OrderHints;
import com.pelladex.dbmodel.tables.IOrderable;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.dbmodel.tables.TaskConstraint;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.FocusMessageDialog;
import com.pelladex.videosupport.editingsupport.SaveAction;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.time.LocalDate;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class OrderEditor extends APart {

	public static final String ID="com.pelladex.calendar.editor.order";	//$NON-NLS-1$
	
	/**
	 * The order being edited, set by init from the "order" transient entry or by createOrder. If
	 * it is still null after init, createPartControl builds no widgets.
	 */
	private ProdOrder order=null;
	/**
	 * Proposed order the new order comes from, edited in the same context and passed to saveOrder.
	 * It stays null when an existing order is opened.
	 */
	private ProposedOrder proposedOrd=null;
	@Inject
	private OrderFactory factory;
	@Inject
	private TaskFactory tFactory;
	@Inject
	private ArticleFactory aFactory;

	private Combo status=null;

	private Button forcedBill=null;

	private Text quantity=null;
	private Text annotation=null;
	private DateTime lastDate=null;
	private Button lastDateC=null;
	private IPanelPart panelPC=null;
	private IPanelPart panelBOM=null;
	/**
	 * Transaction opened in init and shared by every factory call here and in both panels.
	 */
	private Context context=null;
	/**
	 * True when an existing order was opened, which makes the save an UPD rather than an ADD.
	 */
	private boolean exists=false;
	private OrderOngoingEventAdapter orderEvtSupport=null;

	/**
	 * Created by buildListeners and attached only after every widget holds its initial value.
	 */
	OrderListener modList=null;
	VerifyListener verList=null;
	FocusAdapter qtyAdpt=null;

	@Inject
	MDirtyable dirty;
	private void setDirty(boolean value){
		dirty.setDirty(value);
	}

	@PostConstruct
	public void createPartControl(Composite father,MPart part) {
		init(father.getShell(),part);
		// Happens when init got no order and createOrder failed with a VelaException, which init
		// caught and showed.
		if(order==null) return;
		ScrolledComposite scrollComposite = new ScrolledComposite(father, SWT.H_SCROLL| SWT.V_SCROLL | SWT.BORDER);
		Composite parent=new Composite(scrollComposite,SWT.NONE);
		GridLayout layout=new GridLayout();
		layout.numColumns=3;
		parent.setLayout(layout);
		Label l=new Label(parent, SWT.NONE);
		l.setText("Prodotto");
		l=new Label(parent, SWT.BORDER);
		l.setText(order.getProduct().getCode());
		l=new Label(parent, SWT.BORDER);
		l.setText(order.getProduct().getDescription());

		l=new Label(parent, SWT.NONE);
		l.setText("Stato ordine");
		status=new Combo(parent, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
		loadStatusValues(status);
		// With no status the first OrderStatus constant is shown. Otherwise setText matches one of
		// the toString entries added by loadStatusValues.
		if(order.getStatus()==null) {
			status.select(0);
		}else{
			status.setText(order.getStatus().toString());
		}
		GridData gd=new GridData();
		gd.horizontalSpan=1;
		status.setLayoutData(gd);
		
		forcedBill=new Button(parent,SWT.CHECK);
		forcedBill.setText("Distinta base bloccata");
		forcedBill.setSelection(order.isForcedBill());

		l=new Label(parent, SWT.NONE);
		l.setText("Annotazioni");
		annotation=new Text(parent, SWT.BORDER);
		gd=new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.horizontalSpan=2;
		annotation.setLayoutData(gd);
		annotation.setText(order.getAnnotation()!=null ? order.getAnnotation() : "");

		l=new Label(parent, SWT.NONE);
		l.setText("Quantità da produrre");
		quantity=new Text(parent, SWT.BORDER |SWT.RIGHT);
		if(order.getQuantity()!=null){
			quantity.setText(AppDefaults.QTY_FORMATTER.format(order.getQuantity()));
		}
		gd=new GridData();
		gd.widthHint=150;
		gd.horizontalSpan=2;
		quantity.setLayoutData(gd);

		l=new Label(parent, SWT.NONE);
		l.setText("Data scadenza");
		l=new Label(parent, SWT.BORDER);
		if(order.getDueDate()!=null){
			l.setText(AppDefaults.DATE_FORMATTER.format(order.getDueDate()));
		}else{
			l.setText("--------");
		}
		gd = new GridData();
		gd.horizontalSpan=2;
		l.setLayoutData(gd);
		
		l=new Label(parent, SWT.NONE);
		l.setText("Data limite produzione");
		lastDate=new DateTime(parent, SWT.DATE|SWT.MEDIUM|SWT.DROP_DOWN|SWT.BORDER);
		if(order.getLastDate()!=null){
			// SWT DateTime months are zero-based, so March (month value 3) is passed as 2.
			lastDate.setDate(order.getLastDate().getYear(),order.getLastDate().getMonthValue()-1,order.getLastDate().getDayOfMonth());
		}else{
			// With no limit the picker starts disabled and the checkbox unchecked; modify
			// re-enables the picker when the box is ticked.
			lastDate.setEnabled(false);
		}
		gd=new GridData();
		gd.widthHint=150;
		gd.horizontalSpan=1;
		lastDate.setLayoutData(gd);
		lastDateC=new Button(parent,SWT.CHECK);
		lastDateC.setText("Imposta limite");
		lastDateC.setSelection(order.getLastDate()!=null);

		l=new Label(parent, SWT.NONE);
		l.setText("Chiave ordine sul sistema");
		l=new Label(parent, SWT.BORDER);
		if(order.getForeignKey()!=null){
			l.setText(order.getForeignKey());
		}
		gd = new GridData();
		gd.horizontalSpan=2;
		l.setLayoutData(gd);

		Composite pc=new Composite(parent,SWT.NONE);
		// Both panels get the same context and factories, so their row edits join this order's
		// transaction.
		panelPC =new CyclePanel(order);
		panelPC.initPanel(context,factory,tFactory,aFactory);
		panelPC.createPartControl(pc);
		gd=new GridData(SWT.NONE, SWT.NONE, true, false);
		gd.heightHint=100;
		gd.widthHint = SWT.DEFAULT;
		gd.horizontalSpan=3;
		pc.setLayoutData(gd);

		Composite bom=new Composite(parent,SWT.NONE);
		panelBOM =new BOMPanel(order);
		panelBOM.initPanel(context,factory,tFactory,aFactory);
		panelBOM.createPartControl(bom);
		gd=new GridData(SWT.NONE, SWT.NONE, true, false);
		gd.heightHint=250;
		gd.widthHint = SWT.DEFAULT;
		gd.horizontalSpan=3;
		bom.setLayoutData(gd);
		
		// Attaching listeners only now keeps the initial setText and select calls from firing
		// updates and marking the part dirty.
		buildListeners();
		quantity.addModifyListener(modList);
		status.addModifyListener(modList);
		forcedBill.addSelectionListener(modList);
		annotation.addModifyListener(modList);
		quantity.addVerifyListener(verList);
		quantity.addFocusListener(qtyAdpt);
		lastDate.addSelectionListener(modList);
		lastDateC.addSelectionListener(modList);

		scrollComposite.setContent(parent);
		scrollComposite.setExpandVertical(true);
		scrollComposite.setExpandHorizontal(true);
		// Recomputes the minimum size on each resize, wrapped to the client width, so a vertical
		// scrollbar appears only when the content is taller than the visible area.
		scrollComposite.addControlListener(new ControlAdapter() {
	        @Override
	        public void controlResized(ControlEvent e) {
	            Rectangle r = scrollComposite.getClientArea();
	            scrollComposite.setMinSize(parent.computeSize(r.width, SWT.DEFAULT));
	        }
		});		
	}

	void init(Shell shell,MPart part){
		try{
			// The transaction is opened before the order is read or created, because every later
			// factory call uses this context.
			context=factory.startTransaction();
			part.setLabel("Nuovo ordine");
			// The "order", "constraint" and "orderable" entries come from whoever opened the part,
			// and any of them may be absent.
			order=(ProdOrder) part.getTransientData().get("order");
			TaskConstraint hint=(TaskConstraint) part.getTransientData().get("constraint");
			IOrderable orderable=(IOrderable) part.getTransientData().get("orderable");
			proposedOrd=null;
			if(order==null){
				exists=false;
				OrderHints oh=new OrderHints();
				if(hint!=null){
					oh.setToolHint(hint.getTool());
					if(hint.getAbove()!=null){
						// The start hint is one second after the due date of the task above;
						// failing that, it is the start date of the task below.
						oh.setBaseDateHint(hint.getAbove().getDueDate().plusSeconds(1));
					}else if(hint.getBelow()!=null){
						oh.setBaseDateHint(hint.getBelow().getStartDate());
					}
				}				
				// A newly created order starts dirty, so closing the part always asks whether to
				// save it.
				order=factory.createOrder(context,orderable,oh);
				//retrieve if the order derives from proposed order
				if(orderable!=null && orderable.getProposedId()!=0){
					proposedOrd=factory.find(ProposedOrder.class, orderable.getProposedId());
					if(proposedOrd!=null)
						proposedOrd=(ProposedOrder) factory.edit(context,proposedOrd);
				}//end managing proposed order
				setDirty(true);
			}else{
				exists=true;
				// edit re-attaches the existing order to this context; its phases' cycle phases
				// are then refreshed in the same context.
				order=(ProdOrder) factory.edit(context,order);
				if(order.getPhases()!=null)
					order.getPhases().forEach(t-> factory.refreshCyclePhase(context, t.getPhase()));
				part.setLabel(order.toString());
				// Only when a tool hint is given and enableOrderCycle returns true does a PLACED
				// or PARTIAL_PLACED order get re-placed.
				if(hint!=null && hint.getTool()!=null && factory.enableOrderCycle(context, order,hint.getTool())){
					if(order.getStatus()== OrderStatus.PARTIAL_PLACED || order.getStatus()==OrderStatus.PLACED){
						order.setPlaced();
						setDirty(true);
					}
				}
				// An order waiting for scheduling gets its cycle created here, using the tool hint
				// when there is one, and is then placed.
				if(order.getStatus()==OrderStatus.SCHEDULE_WAIT){
					OrderHints oh=new OrderHints();
					oh.setToolHint(hint!=null?hint.getTool():null);
					factory.createOrderCycle(context,order,oh);
					order.setPlaced();
					setDirty(true);
				}
			}
		}catch (VelaException e) {
			// After an error, init still registers the event listener below.
			showErrMsg(e,shell);
		}
		// Each handler ignores events for any other order. forcedBillMod also copies the event
		// order's flag into the checkbox.
		orderEvtSupport=new OrderOngoingEventAdapter(){
			public void updateOrderBOMRow(OrderBOMEvent oe){
				if(!oe.getSource().getOrder().equals(order)) return;
				setDirty(true);
			}
			public void updateOrderPCRow(OrderPCEvent oe){
				if(!oe.getSource().getOrder().equals(order)) return;
				setDirty(true);
			}
			@Override
			public void orderBOMMod(OrderEvent oe){
				if(!oe.getSource().equals(order)) return;
				setDirty(true);
			}
			@Override
			public void forcedBillMod(OrderEvent oe){
				if(!oe.getSource().equals(order)) return;
				setDirty(true);
				forcedBill.setSelection(oe.getSource().isForcedBill());
			}
		};
		// Removed again in close.
		factory.addOngoingOrderListener(orderEvtSupport);
	}

	/**
	 * Each status is stored under its index as a string key, so modify can map the selection index
	 * back to the constant; the third entry is stored under "2".
	 */
	private void loadStatusValues(Combo combo){
		OrderStatus[] sts=OrderStatus.values();
		for(int i=0;i<sts.length;i++){
			combo.add(sts[i].toString());
			combo.setData(Integer.toString(i), sts[i]);
		}
	}

	private void buildListeners(){
		modList=new OrderListener();
		verList=new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// Keeps digits, '.', ',' and '-' and drops every other typed or pasted character,
				// so pasting "1a2,5" inserts "12,5". e.text is replaced only when something was
				// dropped.
				StringBuffer sb=new StringBuffer();
				boolean upd=false;
				for(char c:e.text.toCharArray()){
					if((c>='0' && c<='9') || c=='.' || c==',' || c=='-' )	sb.append(c);
					else	upd=true;
				}
				if(upd)
					e.text=sb.toString();
			}
		};
		// On focus loss the quantity text is normalised by formatQtyText.
		qtyAdpt=new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				formatQtyText((Text)e.widget);
			}
		};
	}

	private class OrderListener implements ModifyListener,SelectionListener{

		@Override
		public void widgetSelected(SelectionEvent e) {
			modify(e.widget);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void modifyText(ModifyEvent e) {
			modify(e.widget);
		}

		/**
		 * The part is marked dirty before the update is tried, so it stays dirty even if the
		 * factory call fails. The widget that fired is found by identity.
		 */
		private void modify(Widget w){
			setDirty(true);
			try{
				if(w==quantity){
					factory.updateQuantity(context,order,FormatterUtil.getDefault().parseQuantity(quantity.getText()));
				}
				if(w==status){
					factory.updateStatus(context,order,
							(OrderStatus)status.getData(Integer.toString(status.getSelectionIndex())));
				}
				if(w==forcedBill){
					factory.updateForcedBill(context,order,forcedBill.getSelection());
				}
				if(w==annotation){
					factory.updateAnnotation(context,order,annotation.getText());
				}
				if(w==lastDate || w==lastDateC){
					// A change to either the picker or the checkbox recomputes the limit from
					// both: the picked date when the box is ticked, null otherwise.
					if(lastDateC.getSelection()){
						// DateTime.getMonth is zero-based, hence the +1 for LocalDate.
						factory.updateLastDate(context,order,LocalDate.of(lastDate.getYear(), lastDate.getMonth()+1, lastDate.getDay()));
					}else{
						factory.updateLastDate(context,order,null);
					}
				}
				if(w==lastDateC){
					lastDate.setEnabled(lastDateC.getSelection());
				}
			}catch(Exception exc){
				FocusMessageDialog.openError(quantity.getShell(), "Errore in fase di aggiornamento ordine", exc.toString());
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Returns true for empty text or text that parses. Otherwise it clears the field, refocuses it
	 * and returns false.
	 */
	public boolean formatQtyText(Text txt){
		if(txt.getText().isEmpty())
			return true;
		try{
			//	check is numeric
			String t=AppDefaults.QTY_FORMATTER.format(AppDefaults.QTY_FORMATTER.parse(txt.getText()));
			// setText fires the modify listener, so it is called only when the formatted text
			// differs.
			if(!t.equals(txt.getText()))
				txt.setText(t);
			return true;
		}catch(Exception ex){
			FocusMessageDialog.openError(quantity.getShell(), "Errore!", "Campo numerico non valido!");
			txt.setFocus();
			txt.setText("");
			return false;
		}
	}

	@Focus
	public void setFocus() {
		quantity.setFocus();
	}

	@Persist
	public SaveAction promptToSaveOnClose() {
		SaveAction ans=SaveAction.YES;
		try {
			if(factory!=null){
				if(!FocusMessageDialog.openQuestion(quantity.getShell(), "Attenzione", "Procedere con il salvataggio dell'ordine?")){
					ans=SaveAction.NO;
					factory.discardOrder(context,order);
					factory.endTransaction(context,true);
				}else{
					ans=SaveAction.YES;
					if(!chkVals())
						return SaveAction.CANCEL;
					else{
						// ADD or UPD is chosen from exists; proposedOrd goes along and may be
						// null.
						factory.saveOrder(context, order,proposedOrd,exists?SaveOperation.UPD:SaveOperation.ADD,true,true,false);
						factory.endTransaction(context,false,ProdOrder.class,TaskNG.class,TimeSpan.class);
					}
				}
			}
		} catch (Exception e) {
			FocusMessageDialog.openError(quantity.getShell(), "Errore in fase di salvataggio ordine", e.toString());
			e.printStackTrace();
			//L'ordine resta aperto se la transazione può ancora essere salvata
			if(ans==SaveAction.YES && context!=null && context.isCommittable())
				return SaveAction.CANCEL;
			try{factory.endTransaction(context,true);}
			catch(Exception exc){}
		}		
		setDirty(false);
		return ans;
	}
	
	/**
	 * Checks run in order and the first failure warns and returns false: quantity present and
	 * non-zero, at least one phase, and a non-zero tool time on every phase not excluded.
	 * Materials are then required unless isSupplOrder says otherwise.
	 */
	private boolean chkVals(){
		if(order.getQuantity()==null || order.getQuantity().doubleValue()==0){
			FocusMessageDialog.openWarning(quantity.getShell(), "Attenzione",
					"Indicare la quantità da produrre");
			quantity.setFocus();
			return false;
		}
		if(order.getPhases()==null || order.getPhases().size()==0){
			FocusMessageDialog.openWarning(quantity.getShell(), "Attenzione",
					"Ciclo mancante! Impossibile memorizzare");
			return false;
		}
		//all unmarked phase must have times
		for(ProdOrderPhaseNG p:order.getPhases()){
			if(!p.isExcluded() && (p.getToolTime()==0)){
					FocusMessageDialog.openWarning(quantity.getShell(), "Attenzione",
							"Non sono stati indicati tutti i tempi unitari per le fasi non escluse! Impossibile memorizzare");
					return false;
				}
		}
		
		// With a tipord, the order's own isSupplOrder decides; without one, the product's
		// isSupplOrders does. Materials are required only when that flag is false.
		if(!(order.getTipord()!=null? order.isSupplOrder():order.getProduct().isSupplOrders())){
			if((order.getMaterials()==null || order.getMaterials().size()==0)){
				FocusMessageDialog.openWarning(quantity.getShell(), "Attenzione",
						"Distinta mancante! Impossibile memorizzare");
				return false;
			}
		}
		return true;
	}
	
	@PreDestroy
	void close(){
		if(factory!=null && orderEvtSupport!=null)
			factory.removeOngoingOrderListener(orderEvtSupport);
		if(panelPC!=null) panelPC.closePanel();
		if(panelBOM!=null) panelBOM.closePanel();
		//Chiuso senza salvare: la transazione aperta in init è annullata
		try{if(factory!=null) factory.endTransaction(context,true);}
		catch(Exception exc){}
	}
	
}
