/*
 * Edits one scheduling task inside a transaction opened from the part's transient data. It shows
 * order details when the task comes from a production order phase, plus date and time pickers,
 * color, hold and joined flags, shift and span panels and a note. init must run first because it
 * loads the editable task, the Context and the order that createPartControl and every panel use.
 * User edits go to the shared listener dftList, which pushes them into the task through
 * TaskFactory or direct setters and marks the part dirty, while factory events for the same task
 * or order phase reload the pickers. On close the user chooses to save or discard, and close ends
 * the transaction and unregisters listeners and panels.
 */
package com.pelladex.calendar.editors;

import com.pelladex.calendar.editors.support.CyclePanel;
import com.pelladex.calendar.editors.support.IPanelPart;
import com.pelladex.calendar.editors.support.ShiftsPanel;
import com.pelladex.calendar.editors.support.SpansPanel;
import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.enums.SaveOperation;
import com.pelladex.dbmodel.enums.TaskColor;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.events.OrderOngoingEventAdapter;
import com.pelladex.dbmodel.managers.events.OrderPCEvent;
import com.pelladex.dbmodel.managers.events.TaskEvent;
import com.pelladex.dbmodel.managers.events.TaskOngoingEventAdapter;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.FocusMessageDialog;
import com.pelladex.videosupport.editingsupport.SaveAction;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.time.LocalDateTime;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TaskEditor extends APart {
	
	public static final String ID = "com.pelladex.calendar.editor.task";
	
	/**
	 * Replaced in init by the instance returned from tFactory.edit, so later calls work on the
	 * task tied to context.
	 */
	private TaskNG task = null;
	/**
	 * Set only when the task source is a ProdOrderPhaseNG and null otherwise, which also skips
	 * loadOrderPart and leaves panelPC null.
	 */
	private ProdOrder order = null;

	@Inject
	private TaskFactory tFactory;
	
	@Inject
	private OrderFactory oFactory;
	
	@Inject
	private ArticleFactory aFactory;
	
	/**
	 * panelPC exists only when an order is shown, so close null-checks all three panels because
	 * any of them may be missing.
	 */
	private IPanelPart panelPC = null;
	private IPanelPart panelShifts = null;
	private IPanelPart panelSpans = null;
	
	private DateTime startDate = null;
	private DateTime startTime = null;
	private DateTime dueDate = null;
	private DateTime dueTime = null;
	private Combo color = null;
	private Button hold = null;
	private Button joined = null;
	private Text note = null;

	/**
	 * Transaction opened in init and passed to every factory call and panel, so edits stay pending
	 * until promptToSaveOnClose or close ends it.
	 */
	private Context context = null;
	
	@Inject
	private MDirtyable dirty;
	
	//Ascoltatori per aggiornamenti da altre parti
	private OrderOngoingEventAdapter orderEvtSupport = null;
	private TaskOngoingEventAdapter taskEvtSupport = null;
	
	//Listener comune per i campi modificabili dalla parte
	Listener dftList = null;
	
	//Flag che indica che si sta inizializzando il form
	private boolean inInit = false;
	
	/**
	 * Assumes the task source is a ProdOrderPhaseNG, and init calls it only after that instanceof
	 * check. The listener reacts only to cycle row events whose source equals this task's source,
	 * rebuilding the task through updateAll and marking the part dirty.
	 */
	private void initOrder() {
		order = ((ProdOrderPhaseNG) task.getTaskSource()).getOrder();
		orderEvtSupport = new OrderOngoingEventAdapter() {
			@Override
			public void updateOrderPCRow(OrderPCEvent oe) {
				if(!oe.getSource().equals(task.getTaskSource())) return;
				updateAll();
				setDirty(true);
			}
		};
		oFactory.addOngoingOrderListener(orderEvtSupport);
	}
	
	private void setDirty(boolean value) {
		dirty.setDirty(value);
	}
	
	@PostConstruct
	public void createPartControl(Composite father, MPart part) {
		
		// Must come before any widget is built, since it sets task, context and order, which the
		// order check and the panels below read.
		init(father.getShell(), part);

		ScrolledComposite scrollComposite = new ScrolledComposite(father, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		
		Composite parent = new Composite(scrollComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Eight columns: wide rows such as the order block and the panels use horizontalSpan 8,
		// and the note uses 7 beside its label.
		layout.numColumns = 8;
		parent.setLayout(layout);	
		
		if(order != null)	loadOrderPart(parent);
		
		Label l = new Label(parent, SWT.NONE);
		l.setText("Data inizio lavoro");
		
		startDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.BORDER | SWT.DROP_DOWN);
		
		l = new Label(parent, SWT.NONE);
		l.setText("Ora inizio lavoro");
		
		startTime = new DateTime(parent, SWT.TIME | SWT.MEDIUM | SWT.BORDER | SWT.DROP_DOWN);
		
		// Fills the start pickers only after both exist; when the task has no start date they keep
		// their default values.
		inzStartDate();
		
		l = new Label(parent, SWT.NONE);
		l.setText("Data fine lavoro");
		
		dueDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.BORDER | SWT.DROP_DOWN);
		
		l = new Label(parent, SWT.NONE);
		l.setText("Ora fine lavoro");
		
		dueTime = new DateTime(parent, SWT.TIME | SWT.MEDIUM | SWT.BORDER | SWT.DROP_DOWN);
		
		inzDueDate();
		
		color = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		color.setText("Colore del task");
		loadColorCombo(color);
		color.setText(task.getTaskColor().getDescription());
		
		l = new Label(parent, SWT.NONE);
		l.setText("Stato di avanzamento");
		
		l = new Label(parent, SWT.BORDER);
		l.setText(task.getTaskStatus().toString());
		
		hold = new Button(parent, SWT.CHECK);
		hold.setText("Task bloccato");
		hold.setSelection(task.isHold());
		
		GridData gd  = new GridData(SWT.NONE, SWT.NONE, false, false);
		gd.horizontalSpan = 1;
		hold.setLayoutData(gd);
		
		joined = new Button(parent, SWT.CHECK);
		joined.setText("Task collegato a precedente");
		joined.setSelection(task.isJoined());
		
		gd  = new GridData(SWT.NONE, SWT.NONE, false, false);
		gd.horizontalSpan = 4;
		joined.setLayoutData(gd);
		
		//Crea pannello slot di tempo rimasti alla fase
		inInit = true;
		// inInit stays true while both panels are built, so modShifts events for this task raised
		// meanwhile neither dirty the part nor reload the dates.
		Composite pc = new Composite(parent, SWT.NONE);
		panelShifts = new ShiftsPanel(task);
		panelShifts.initPanel(context, oFactory, tFactory, aFactory);
		panelShifts.createPartControl(pc);

		gd  = new GridData(SWT.NONE, SWT.NONE, true, false);
		gd.horizontalSpan = 8;
		pc.setLayoutData(gd);

		//Crea pannello intervalli contigui ammessi
		pc = new Composite(parent, SWT.NONE);
		panelSpans = new SpansPanel(task);
		panelSpans.initPanel(context, oFactory, tFactory, aFactory);
		panelSpans.createPartControl(pc);

		gd  = new GridData(SWT.NONE, SWT.NONE, true, false);
		gd.horizontalSpan = 8;
		gd.heightHint = 350;
		pc.setLayoutData(gd);

		inInit = false;
		
		l = new Label(parent, SWT.NONE);
		l.setText("Annotazioni");
		
		gd  = new GridData(SWT.TOP, SWT.NONE, false, false);
		l.setLayoutData(gd);
		
		note = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// A null annotation is shown as an empty string, matching the "" the note handler compares
		// against.
		note.setText(task.getTaskSource().getAnnotation() != null ? task.getTaskSource().getAnnotation() : "");
		gd  = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.horizontalSpan = 7;
		gd.heightHint = 200;
		note.setLayoutData(gd);
		
		// Enables the date pickers only when hold is checked, reading the checkbox state just
		// loaded from the task.
		updateDateEditable();
		
		// dftList is null until built here, so this call has to come before the addListener calls
		// below.
		buildListeners();
		
		// Traverse counts only for the Return key, as filtered in dftList, while FocusOut covers
		// leaving a field any other way.
		startDate.addListener(SWT.Traverse, dftList);
		startTime.addListener(SWT.Traverse, dftList);
		
		dueDate.addListener(SWT.Traverse, dftList);
		dueTime.addListener(SWT.Traverse, dftList);
		
		hold.addListener(SWT.Traverse, dftList);
		joined.addListener(SWT.Traverse, dftList);
		
		note.addListener(SWT.Traverse, dftList);
		
		startDate.addListener(SWT.FocusOut, dftList);
		startTime.addListener(SWT.FocusOut, dftList);
		
		dueDate.addListener(SWT.FocusOut, dftList);
		dueTime.addListener(SWT.FocusOut, dftList);
		
		hold.addListener(SWT.FocusOut, dftList);	
		joined.addListener(SWT.FocusOut, dftList);
		
		hold.addListener(SWT.Selection, dftList);	
		joined.addListener(SWT.Selection, dftList);
		
		note.addListener(SWT.FocusOut, dftList);
		// Modify fires on every keystroke, so the annotation is updated and dirty is set as the
		// user types, not only on focus loss.
		note.addListener(SWT.Modify, dftList);
		
		color.addListener(SWT.Selection, dftList);
		
		scrollComposite.setContent(parent);
		scrollComposite.setExpandVertical(true);
		scrollComposite.setExpandHorizontal(true);
		
		//Ascoltatore per ri-calcolo dimensioni
		scrollComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle r = scrollComposite.getClientArea();
				// The minimum size is computed for the current client width, so the layout fits
				// the visible width and the scrollable height follows the content.
				scrollComposite.setMinSize(parent.computeSize(r.width, SWT.DEFAULT));				
			}
		});
	}
	
	public void init(Shell shell, MPart part) {
		// If startTransaction or edit throws, the error is shown and the method goes on with the
		// task from the transient data; context stays null if startTransaction itself failed.
		task = (TaskNG) part.getTransientData().get("task");
		try {
			context = tFactory.startTransaction();
			this.task = (TaskNG) tFactory.edit(context, task);
			// Refreshes the cycle phase in the same context when the task has a source phase,
			// before any panel is built.
			if (task.getTaskSourcePhase() != null) oFactory.refreshCyclePhase(context, task.getTaskSourcePhase().getPhase());
		} catch (VelaException e) {
			showErrMsg(e, shell);
		}
		if(task.getTaskSource() instanceof ProdOrderPhaseNG ) {
			initOrder();
		} else {
			order = null;
			orderEvtSupport = null;
		}
		// Every handler ignores events whose source is not this task. Start, span and rebuild
		// changes reload both start and due pickers, while a due change reloads only the due
		// pickers.
		taskEvtSupport = new TaskOngoingEventAdapter() {
			@Override
			public void modStartDate(TaskEvent te) {
				if(!te.getSource().equals(task)) return;
				setDirty(true);
				inzStartDate();
				inzDueDate();
			}

			@Override
			public void modDueDate(TaskEvent te) {
				if(!te.getSource().equals(task)) return;
				setDirty(true);
				inzDueDate();
			}

			@Override
			public void rebuild(TaskEvent te) {
				if(!te.getSource().equals(task)) return;
				setDirty(true);
				inzStartDate();
				inzDueDate();
			}

			@Override
			public void modSpans(TaskEvent te) {
				if(!te.getSource().equals(task)) return;
				setDirty(true);
				inzStartDate();
				inzDueDate();
			}

			@Override
			public void modShifts(TaskEvent te) {
				if(!te.getSource().equals(task)) return;
				if(!inInit) {
					setDirty(true);
					inzStartDate();
					inzDueDate();
				}
			}	
		};
		// Registered for the life of the part; close removes it.
		tFactory.addOngoingTaskListener(taskEvtSupport);
	}
	
	private void loadColorCombo(Combo combo) {
		TaskColor[] tc = TaskColor.values();
		for(int i = 0; i < tc.length; i++) {
			combo.add(tc[i].getDescription());
			// Each color is stored under its index as a string, e.g. the third value under key
			// "2", so the handler can map getSelectionIndex back to the TaskColor.
			combo.setData(Integer.toString(i), tc[i]);
		}
	}
	
	private void inzDueDate() {
		if(task.getDueDate() != null) {
			dueDate.setYear(task.getDueDate().getYear());
			// DateTime months are zero-based: a due date in March gives getMonthValue 3 and
			// setMonth(2).
			dueDate.setMonth(task.getDueDate().getMonthValue()-1);
			dueDate.setDay(task.getDueDate().getDayOfMonth());
			
			dueTime.setHours(task.getDueDate().getHour());
			dueTime.setMinutes(task.getDueDate().getMinute());
			dueTime.setSeconds(task.getDueDate().getSecond());
		}
	}
	
	private void inzStartDate() {
		if(task.getStartDate() != null) {
			startDate.setYear(task.getStartDate().getYear());
			//Internamente il mese parte da zero
			startDate.setMonth(task.getStartDate().getMonthValue() - 1);
			startDate.setDay(task.getStartDate().getDayOfMonth());
			
			startTime.setHours(task.getStartDate().getHour());
			startTime.setMinutes(task.getStartDate().getMinute());
			startTime.setSeconds(task.getStartDate().getSecond());
		}
	}
	
	/**
	 * Builds a three-column block spanning the editor's eight columns with product, status,
	 * quantity, due date and external key. Status, quantity and key stay blank when null, while a
	 * null due date shows dashes.
	 */
	private void loadOrderPart(Composite father) {
		//Prepara area dati per l'ordine
		Composite parent = new Composite(father, SWT.NONE);
		parent.setLayout(new GridLayout(3, false));
		
		GridData gd  = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.horizontalSpan = 8;
		parent.setLayoutData(gd);
		
		Label l = new Label(parent, SWT.NONE);
		l.setText("Prodotto");
		
		l = new Label(parent, SWT.BORDER);
		l.setText(order.getProduct().getCode());
		
		l = new Label(parent, SWT.BORDER);
		l.setText(order.getProduct().getDescription());
		
		l = new Label(parent, SWT.NONE);
		l.setText("Stato ordine");
		
		Label status = new Label(parent, SWT.BORDER);
		if(order.getStatus() != null) status.setText(order.getStatus().toString());
		gd = new GridData();
		gd.horizontalSpan = 2;
		status.setLayoutData(gd);
		
		l = new Label(parent, SWT.NONE);
		l.setText("Quantit\u00e0 da produrre");
		
		Label quantity = new Label(parent, SWT.BORDER | SWT.RIGHT);
		if(order.getQuantity() != null) quantity.setText(AppDefaults.QTY_FORMATTER.format(order.getQuantity()));
		gd = new GridData();
		gd.widthHint = 150;
		gd.horizontalSpan = 2;
		quantity.setLayoutData(gd);
		
		l = new Label(parent, SWT.NONE);
		l.setText("Data scadenza");
		
		l = new Label(parent, SWT.BORDER);
		if(order.getDueDate() != null)
			l.setText(AppDefaults.DATE_FORMATTER.format(order.getDueDate()));
		else
			l.setText("--------");
		gd = new GridData();
		gd.horizontalSpan = 2;
		l.setLayoutData(gd);
		
		l = new Label(parent, SWT.NONE);
		l.setText("Chiave ordine sul sistema");
		
		l = new Label(parent, SWT.BORDER);
		if(order.getForeignKey() != null)
			l.setText(order.getForeignKey());
		gd = new GridData();
		gd.horizontalSpan = 2;
		l.setLayoutData(gd);
		
		Composite pc = new Composite(parent, SWT.NONE);
		// CyclePanel receives the order and this task's source and shares the editor's context and
		// factories.
		panelPC = new CyclePanel(order, task.getTaskSource());
		panelPC.initPanel(context, oFactory, tFactory, aFactory);
		panelPC.createPartControl(pc);

		gd  = new GridData(SWT.NONE, SWT.NONE, true, false);
		gd.heightHint = 100;
		gd.horizontalSpan = 3;
		pc.setLayoutData(gd);

	}
	
	private void buildListeners() {
		dftList = new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Handles only Modify, Selection, FocusOut and Return traversal; other traversal
				// keys are ignored here.
				if(event.type == SWT.Modify ||
				   event.type == SWT.Selection ||
				   event.type == SWT.FocusOut ||
				   (event.type == SWT.Traverse && event.detail == SWT.TRAVERSE_RETURN)) {
					
					//Aggiorna ora inizio se dovuto
					if(event.widget == startDate || event.widget == startTime) {
						LocalDateTime newStart = computeDate(startDate, startTime);
						// Pickers hold whole seconds, so both sides drop nanoseconds: a start of
						// 08:30:00.750 against pickers at 08:30:00 counts as unchanged and no
						// update is sent.
						if(newStart.withNano(0).compareTo(task.getStartDate().withNano(0)) != 0) {
							updateStartDate(newStart);
						}
					}
					
					//Aggiorna ora fine lavoro se dovuto
					if(event.widget == dueDate || event.widget == dueTime) {
						LocalDateTime newDue = computeDate(dueDate, dueTime);
						if(newDue.withNano(0).compareTo(task.getDueDate().withNano(0)) != 0) {
							updateDueDate(newDue);
						}
					}
							
					//Aggiorna stato task se dovuto
					if(event.widget == hold) {
						if(task.isHold() !=  hold.getSelection()) {
							// Runs before setHold but reads the checkbox, not the task, so the
							// pickers already follow the new selection.
							updateDateEditable();
							task.setHold(hold.getSelection());
							setDirty(true);
						}
					}
					
					//Aggiorna flag per collegamento dal precedente
					if(event.widget == joined) {
						if(task.isJoined() !=  joined.getSelection()) {
							task.setJoined(joined.getSelection());
							setDirty(true);
						}
					}
					
					//Aggiorna colore se dovuto
					if(event.widget == color) {
						int i = color.getSelectionIndex();
						// A negative index means no item is selected; returning here is enough
						// because each event carries a single widget.
						if(i < 0) return;
						// Compares with the TaskColor stored under the index key by
						// loadColorCombo; only a different color triggers updateTaskColor and
						// dirty.
						if(!task.getTaskColor().equals(color.getData(Integer.toString(i)))) {
							updateTaskColor((TaskColor) color.getData(Integer.toString(i)));
							setDirty(true);
						}
					}
					
					//Aggiorna annotazione (note)
					if(event.widget == note) {
						String notePre = task.getTaskSource().getAnnotation() != null ? task.getTaskSource().getAnnotation() : "";
						// Trimmed text is compared with the stored annotation, null read as "", so
						// spaces added only at the ends change nothing, and clearing the field
						// stores null instead of an empty string.
						String noteNew = note.getText().trim();
						if(!notePre.equals(noteNew)) {
							if(noteNew.isEmpty())
								task.getTaskSource().setAnnotation(null);
							else
								task.getTaskSource().setAnnotation(noteNew);
							setDirty(true);
						}
					}
					
				}
			}	
		};
	}
	
	/**
	 * The four pickers are editable only while the hold checkbox is selected.
	 */
	private void updateDateEditable() {
		startDate.setEnabled(hold.getSelection());
		startTime.setEnabled(hold.getSelection());
		dueDate.setEnabled(hold.getSelection());
		dueTime.setEnabled(hold.getSelection());
	}
	
	private LocalDateTime computeDate(DateTime date, DateTime time) {
		// Reverses the zero-based month, so picker month 2 becomes March; nanoseconds are zero.
		return LocalDateTime.of(date.getYear(), date.getMonth()+1, date.getDay(), 
							time.getHours(), time.getMinutes(), time.getSeconds());
	}
	
	@Focus
	public void setFocus() {
		startDate.setFocus();
	}
	
	/**
	 * Rebuilds the task through TaskFactory in the shared context. Failures are shown in a dialog
	 * on the editor's shell and printed, and the part stays open; the three update methods below
	 * handle errors the same way.
	 */
	public void updateAll() {
		try {
			tFactory.rebuildTask(context, task);
		} catch (Exception e) {
			FocusMessageDialog.openError(startDate.getShell(), "Errore in fase di aggiornamento task", e.toString());
			e.printStackTrace();
		}
	}
	
	public void updateStartDate(LocalDateTime date) {
		try {
			tFactory.updateStartDate(context, task, date);
		} catch (Exception e) {
			FocusMessageDialog.openError(startDate.getShell(), "Errore in fase di aggiornamento task", e.toString());
			e.printStackTrace();
		}
	}

	public void updateDueDate(LocalDateTime date) {
		try {
			tFactory.updateDueDate(context, task, date);
		} catch (Exception e) {
			FocusMessageDialog.openError(startDate.getShell(), "Errore in fase di aggiornamento task", e.toString());
			e.printStackTrace();
		}
	}

	public void updateTaskColor(TaskColor color) {
		try {
			// Unlike the date updates, the color change goes through the task's own method, using
			// the same context.
			task.updateColor(context, color);
		} catch (Exception e) {
			FocusMessageDialog.openError(startDate.getShell(), "Errore in fase di aggiornamento task", e.toString());
			e.printStackTrace();
		}
	}
	
	@Persist
	public SaveAction promptToSaveOnClose() {
		// Starts as YES, so a null tFactory returns YES without asking or saving.
		SaveAction ans = SaveAction.YES;
		try {
			if(tFactory != null) {
				if(FocusMessageDialog.openQuestion(startDate.getShell(), "Attenzione", "Procedere con il salvataggio del task?")) {
					ans = SaveAction.YES;
					tFactory.saveTask(context, task, SaveOperation.UPD, null);
					// Ends the transaction with false, the opposite of the true used when
					// discarding, naming TaskNG and TimeSpan.
					tFactory.endTransaction(context, false, TaskNG.class, TimeSpan.class);
				} else {
					ans = SaveAction.NO;
					tFactory.discardTask(context, task);
					tFactory.endTransaction(context, true);
				}
			}
		} catch (Exception e) {
			FocusMessageDialog.openError(startDate.getShell(), "Errore in fase di salvataggio task", e.toString());
			e.printStackTrace();
			//Il task resta aperto se la transazione può ancora essere salvata
			if(ans == SaveAction.YES && context != null && context.isCommittable())
				return SaveAction.CANCEL;
			// Reached when discarding failed or when saving failed with a transaction that is no
			// longer committable: it ends the transaction with true, then still clears dirty and
			// returns ans. The CANCEL path above returns before setDirty(false), so the part stays
			// dirty.
			try {
				tFactory.endTransaction(context, true);
			} catch (VelaException e1) {
				//Ignora
			}
		}
		setDirty(false);
		return ans;
	}
	
	@PreDestroy
	void close() {
		// Unregisters both adapters so factory events stop reaching this editor, then closes each
		// panel that was built.
		if(tFactory != null && taskEvtSupport != null) 
			tFactory.removeOngoingTaskListener(taskEvtSupport);
		if(oFactory != null && orderEvtSupport != null)
			oFactory.removeOngoingOrderListener(orderEvtSupport);
		if(panelPC != null) panelPC.closePanel();
		if(panelShifts != null) panelShifts.closePanel();
		if(panelSpans != null) panelSpans.closePanel();
		try {
			//Chiuso senza salvare: la transazione aperta in init è annullata
			if(tFactory != null) tFactory.endTransaction(context, true);
		} catch (VelaException e) {
			//Ignora
		}
	}

}
