/*
 * Lets the user add or edit a pause task for a standing cause and saves it through the task
 * factory inside one transaction. The constructor fixes the cause and a tool hint, taking both
 * from the edited task when there is one. createDialogArea builds the cause header, tool combo,
 * total-time field and notes, filling them first from the cause and then from the task. okPressed
 * copies the fields into a new or edited task and rebuilds its shifts when the tool changes. The
 * dialog closes only if the save succeeds.
 */
package com.pelladex.calendar.dialogs;

import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.enums.SpanType;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.PauseTaskNG;
import com.pelladex.dbmodel.tables.StandingCause;
import com.pelladex.dbmodel.tables.TaskConstraint;
import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.FocusMessageDialog;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditPauseDialog extends TitleAreaDialog {
	/**
	 * Each combo item's Tool is stored as widget data under its index as a string, which is the
	 * key okPressed uses to read the selected tool back.
	 */
	private Combo cTools = null;
	private Text time = null;
	private Text note = null; 
	private final TaskFactory factory;
	private final ToolPoolFactory toolPoolFactory;
	private final PauseTaskNG input;
	private final StandingCause cause;
	private final TaskConstraint hint;

	public EditPauseDialog(Shell parentShell, PauseTaskNG input, StandingCause cause, TaskConstraint hint, TaskFactory factory, ToolPoolFactory toolPoolFactory) {
		super(parentShell);
		this.input = input;
		// When editing, the passed cause and hint are ignored. The cause comes from the task, and
		// the hint is a fresh constraint holding only the task's tool, so loadTools preselects
		// that tool.
		if( this.input!=null ){
			this.cause=this.input.getCause();
			TaskConstraint tc = new TaskConstraint();
			tc.setTool(input.getTool());
			this.hint=tc;
		}
		else{
			this.cause=cause;
			this.hint=hint;
		}
		this.factory= factory;
		this.toolPoolFactory= toolPoolFactory;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,	true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,	false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		try{
			this.setTitle(this.input == null? "Aggiunta di una sospensione":"Modifica di una sospensione" );

			parent.setLayout(new GridLayout(2, false));
			Label l = new Label(parent, SWT.BORDER);
			// The cause's code and description fill the two columns of the first row. Each field
			// below is a label plus its widget in the two-column grid.
			l.setText(this.cause.getCode());

			l = new Label(parent, SWT.BORDER);
			l.setText(this.cause.getDescription());

			l = new Label(parent, SWT.NONE);
			l.setText("Macchina");

			this.cTools = new Combo(parent, SWT.DROP_DOWN|SWT.READ_ONLY|SWT.BORDER);
			this.loadTools(this.cTools);

			l = new Label(parent, SWT.NONE);
			l.setText("Totale fermo");
			this.time = new Text(parent, SWT.BORDER);
			// The cause's default time is shown first and is replaced below by the task's own
			// total time when editing. The notes follow the same order, and a null annotation
			// leaves the earlier text in place.
			this.time.setText(AppDefaults.SPC_TIME_FORMATTER.format(this.cause.getDefaultTime(), false));
			this.time.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false));

			l = new Label(parent, SWT.NONE);
			l.setText("Note:");
			this.note = new Text(parent, SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL);
			GridData gd = new GridData(SWT.FILL, SWT.NONE, true, true);
			gd.heightHint=200;
			this.note.setLayoutData(gd);
			if(this.cause.getAnnotation()!=null){
				this.note.setText(this.cause.getAnnotation());
			}

			if( this.input!=null ){
				this.time.setText(AppDefaults.SPC_TIME_FORMATTER.format(this.input.getToolTotalTime(), false));
				if(this.input.getAnnotation()!=null){
					this.note.setText(this.input.getAnnotation());
				}
			}
			this.buildListener();
			return parent;
		}catch(Exception ex){
			FocusMessageDialog.openError(this.getShell(), "Errore", ex.getMessage()!=null?ex.getMessage(): ex.toString());
			ex.printStackTrace();
		}
		return null;
	}

	private void buildListener() {
		Listener dftList = new Listener(){
			@Override
			public void handleEvent(Event event) {
				// Only Traverse and FocusOut are registered below, so reformatting runs when the
				// field loses focus or Return is pressed, not on each keystroke.
				if( event.type == SWT.Modify ||
						event.type == SWT.Selection||
						event.type == SWT.FocusOut||
						(event.type==SWT.Traverse && event.detail==SWT.TRAVERSE_RETURN)){
					try{
						EditPauseDialog.this.formatSpcTimeText(EditPauseDialog.this.time);
					}catch(Exception ex){
						FocusMessageDialog.openError(EditPauseDialog.this.time.getShell(),"Errore in fase di verifica tempo!", ex.toString());
						ex.printStackTrace();
					}
				}
			}

		};
		this.time.addListener(SWT.Traverse, dftList);
		this.time.addListener(SWT.FocusOut, dftList);
	}

	/**
	 * Normalises the text by parsing it and re-formatting it with the shared time formatter, and
	 * accepts empty text unchanged. On a parse failure it shows an error, refocuses the field and
	 * clears it, so okPressed later sees a blank field and saves it as zero.
	 */
	private boolean formatSpcTimeText(Text txt) {
		if(txt.getText().isEmpty()){return true;}
		try{
			String t = AppDefaults.SPC_TIME_FORMATTER.format(AppDefaults.SPC_TIME_FORMATTER.parse(txt.getText()), false);
			// setText is skipped when the text is already in normal form, so the field is not
			// rewritten for nothing.
			if(!t.equals(txt.getText())) {
				txt.setText(t);
			}
			return true;
		}catch(Exception ex){
			FocusMessageDialog.openError(txt.getShell(),"Errore!",  "Valore non non valido! "+txt.getText());
			txt.setFocus();
			txt.setText("");
			return false;
		}
	}

	private  void loadTools(Combo combo) throws VelaException {
		// Stays at the first tool when there is no hint, the hint has no tool, or no listed tool
		// equals it.
		int index=0;
		List<Tool> tools = this.toolPoolFactory.getTools();
		for(int i=0; i<tools.size(); i++) {
			combo.add(tools.get(i).getCode());
			combo.setData(Integer.toString(i), tools.get(i));
			if(this.hint!=null && this.hint.getTool()!=null && tools.get(i).equals(this.hint.getTool())){
				index=i;
			}
		}
		combo.select(index);
	}

	@Override
	protected void okPressed() {
		Context context = null;
		try{
			context = this.factory.startTransaction();
			PauseTaskNG task = null;
			// A new task starts from the buildPause defaults. An existing task is first obtained
			// through factory.edit within this context, before any field is changed.
			if(this.input==null){
				task=this.buildPause();
			}else{
				task=(PauseTaskNG) this.factory.edit(context, this.input);
			}
			// An empty notes field clears the annotation instead of storing an empty string.
			if(!this.note.getText().isEmpty()){
				task.setAnnotation(this.note.getText());
			}else{
				task.setAnnotation(null);
			}
			// changed is true for every new task, whose tool is still null, and for an edited task
			// whose tool differs from the combo selection. It decides whether the shifts are
			// rebuilt.
			boolean changed = task.getTool()==null ||  !task.getTool().equals(this.cTools.getData(Integer.toString(this.cTools.getSelectionIndex())));
			task.setTool((Tool) this.factory.edit(context,
					(Tool) this.cTools.getData(Integer.toString(this.cTools.getSelectionIndex()))));

			// A blank time field saves zero. Otherwise the text is parsed with the same formatter
			// that displayed it.
			task.setToolTotalTime(this.time.getText().isEmpty()?
				0:AppDefaults.SPC_TIME_FORMATTER.parse(this.time.getText()));
			task.setChanged(true);
			if(changed){
				List<TimeSpan> shifts = this.buildTimeSpan(task.getTool().getShifts());
				if(task.getShifts()!=null){
					// Each old shift is deleted in the transaction and then removed through the
					// iterator, which allows removal while looping, before the list is replaced.
					for(Iterator<TimeSpan> i=task.getShifts().iterator(); i.hasNext();){
						this.factory.delete(context, i.next());
						i.remove();
					}
				}
				task.setShifts(shifts);
			}
			if(this.input==null){
				this.factory.buildTasks(context, task);
			}else{
				this.factory.updateTasks(context, task);
			}
			this.factory.endTransaction(context, false);
		}catch(Exception ex){
			// On failure the transaction is ended with true, the counterpart of the false used
			// after a successful save. Errors from that call are dropped, and the return keeps the
			// dialog open.
			try {this.factory.endTransaction(context, true); } catch (Exception e1) {}
			FocusMessageDialog.openError(this.getShell(), "Errore", ex.getMessage()!=null?ex.getMessage(): ex.toString());
			ex.printStackTrace();
			return;
		}
		super.okPressed();
	}

	/**
	 * A new pause task carries zero men, setup and tool times, and null quantity and time types.
	 * Only the cause is set here; okPressed fills in the tool, shifts and total time.
	 */
	private PauseTaskNG buildPause() {
		PauseTaskNG task = new PauseTaskNG();
		task.setMenNumber(0D);
		task.setQuantity(null);
		task.setSetupTime(0L);
		task.setSetupTimeType(null);
		task.setSetupTotalTime(0L);
		task.setToolTimeType(null);
		task.setToolTime(0L);
		task.setCause(this.cause);
		return task;
	}

	/**
	 * Returns a clone of each of the tool's shifts rather than the tool's own span objects. When
	 * the tool has none, it returns a single fallback span.
	 */
	private List<TimeSpan> buildTimeSpan(List<TimeSpan> list) {
		List<TimeSpan> spans= new ArrayList<TimeSpan>();
		for(TimeSpan timeSpan: list) {
			spans.add(timeSpan.clone());
		}
		if(spans.size()!=0) {
			return spans;
		}
		// tool without shifts: a single shift starting at midnight
		TimeSpan ts = new TimeSpan();
		ts.setType(SpanType.SHIFT);
		// The shift time is a fixed constant here and is not taken from any tool.
		ts.setShiftTime(8640000L);
		ts.setStartTime(LocalTime.MIN);
		spans.add(ts);
		return spans;
	}

}
