/*
 * Shows, in a table, the dynamic time spans the task factory computes for one task: start date and
 * time, end date and time, and duration. createPartControl builds the five-column table and fills
 * it from factory.getDynSpans, so initPanel must already have set the context and factory. The
 * listener registered in initPanel reloads the whole table whenever this task's start or due date,
 * spans or shifts change, or when it is rebuilt.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.events.TaskEvent;
import com.pelladex.dbmodel.managers.events.TaskOngoingEventAdapter;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.TimeSpan;

import java.time.temporal.ChronoUnit;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SpansPanel implements IPanelPart {
	
	private Context context = null;
	private TaskNG task = null;
	private Table tableSpans = null;
	private TaskFactory factory = null;
	private TaskOngoingEventAdapter taskEvtSupport = null;
	
	/**
	 * Set while createPartControl fills the table, so that task events arriving during that load
	 * do not trigger a second reload.
	 */
	private boolean noEvent = false;
	
	public SpansPanel(TaskNG task) {
		this.task = task;
	}

	@Override
	public void createPartControl(Composite father) {
		father.setLayout(new FillLayout());
		tableSpans = buildTable(father);
		noEvent = true;
		loadTable();
		buildListeners();
		noEvent = false;
	}

	private void buildListeners() {
		
	}
	
	/**
	 * Events that arrive before the table exists do nothing here. Rows are cleared before the null
	 * check, so a null span list leaves an empty table. Each row keeps its TimeSpan as item data.
	 */
	private void loadTable() {
		if (tableSpans == null) {
			return ;
		}
		tableSpans.removeAll();
		
		List<TimeSpan> spans = factory.getDynSpans(context, task);
		if (spans == null) {
			return ;
		}
		
		for (TimeSpan ts : spans) {
			TableItem ti = new TableItem(tableSpans, SWT.NONE);
			ti.setText(buildSpanItem(ts));
			ti.setData(ts);
		}
		
	}
	
	/**
	 * The five strings line up with the five columns built in buildTable.
	 */
	private String[] buildSpanItem(TimeSpan ts) {
		String [] txt = new String[5];
		txt[0] = AppDefaults.DATE_FORMATTER.format(ts.getStartDate());
		txt[1] = AppDefaults.LONG_TIME_FORMATTER.format(ts.getStartDate());
		txt[2] = AppDefaults.DATE_FORMATTER.format(ts.getDueDate());
		txt[3] = AppDefaults.LONG_TIME_FORMATTER.format(ts.getDueDate());
		// The duration is in milliseconds divided by 10; for example, a 90-minute span gives
		// 5,400,000 ms and then 540,000.
		txt[4] = AppDefaults.SPC_TIME_FORMATTER.format(
				ts.getStartDate().until(ts.getDueDate(), ChronoUnit.MILLIS) / 10,
				false);
		
		return txt;
	}
	
	private Table buildTable(Composite parent) {
		Table table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		String [] colName = {"Data Inizio",  "Ora Inizio", "Data Fine", "Ora Fine", "Ore turno"} ; 
		int [] colWidth = {200,  200, 200, 200, 200} ;
		int [] colStyle = new int[5] ;
		
		buildTableColumns(table, colName, colWidth, colStyle);
		TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		editor.grabVertical = true;
		
		return table;
	}
	
	/**
	 * All three arrays are indexed by column and must be at least as long as colName.
	 */
	private void buildTableColumns(Table table, String [] colName, int [] colWidth, int [] colStyle) {
		for (int i=0; i<colName.length; i++) {
			TableColumn column = new TableColumn(table, colStyle[i]);
			column.setText(colName[i]);
			column.setWidth(colWidth[i]);
		}
	}

	@Override
	public void initPanel(Context context, OrderFactory orderFactory,
			TaskFactory taskFactory, ArticleFactory articleFactory) {
		this.context = context;
		this.factory = taskFactory;
		taskEvtSupport = new TaskOngoingEventAdapter() {
			
			// The task argument is unused; every event reloads all rows from the factory.
			void updateAll(TaskNG t) {
				if (noEvent) return;
				loadTable();
			}
			
			@Override
			public void modStartDate(TaskEvent te) {
				if (!te.getSource().equals(task)) return;
				updateAll(te.getSource());
			}
	
			@Override
			public void modDueDate(TaskEvent te) {
				if (!te.getSource().equals(task)) return;
				updateAll(te.getSource());
			}
			
			@Override
			public void rebuild(TaskEvent te) {
				if (!te.getSource().equals(task)) return;
				updateAll(te.getSource());
			}

			@Override
			public void modSpans(TaskEvent te) {
				if (!te.getSource().equals(task)) return;
				updateAll(te.getSource());
			}

			@Override
			public void modShifts(TaskEvent te) {
				if (!te.getSource().equals(task)) return;
				updateAll(te.getSource());
			}
		};
		taskFactory.addOngoingTaskListener(taskEvtSupport);
	}

	/**
	 * Unregisters the task listener; any exception raised during removal is ignored.
	 */
	@Override
	public void closePanel() {
		try {
			if (taskEvtSupport != null) {
				factory.removeOngoingTaskListener(taskEvtSupport);
			}
		} catch(Exception e) {}
	}
}
