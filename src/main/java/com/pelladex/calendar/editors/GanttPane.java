/*
 * Shows production tasks as bars on a Nebula Gantt chart, one row per machine (Tool) of the
 * selected tool pool, limited to a date window. The date pickers and the pool combo change the
 * shared CalendarModel, and each structure change rebuilds the chart: it clears the chart, creates
 * one section per tool, then registers with TaskFactory again. TaskFactory returns the tasks to
 * show and later pushes add, update and delete calls. The sections and events maps are shared
 * state, and a task's bar can only be built after its tool's section exists.
 */
package com.pelladex.calendar.editors;

import com.pelladex.calendar.editors.support.TimeSpanType;
import com.pelladex.calendar.model.CalendarEvent;
import com.pelladex.calendar.model.CalendarModel;
import com.pelladex.calendar.model.ICalendarListener;
import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.enums.TaskColor;
import com.pelladex.dbmodel.enums.TaskStatus;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.managers.events.ITaskListener;
import com.pelladex.dbmodel.managers.events.TaskEvent;
import com.pelladex.dbmodel.managers.events.TaskEventToken;
import com.pelladex.dbmodel.tables.ArticleStock;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.FocusMessageDialog;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.nebula.widgets.ganttchart.AdvancedTooltip;
import org.eclipse.nebula.widgets.ganttchart.GanttChart;
import org.eclipse.nebula.widgets.ganttchart.GanttEvent;
import org.eclipse.nebula.widgets.ganttchart.GanttSection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;

/**
 * An e4 view part that listens to the calendar model for window changes, to TaskFactory for task
 * changes, and to single tasks that are waiting for their id.
 */
public class GanttPane  extends APart  implements PropertyChangeListener{

	public static final String ID = "com.pelladex.calendar.editor.gantt";

	private CalendarModel model = null;
	private Composite parent = null;
	private GanttChart ganttChart = null;
	/**
	 * Set from the chart settings when the chart is first built; the "+" button decrements it and
	 * the "-" button increments it.
	 */
	private int zoomLevel = 0;
	private Canvas drawingSurface = null;

	/**
	 * Filled by loadTools in the pool's tool order; buildEvent looks up a task's row here by its
	 * tool.
	 */
	private final HashMap<Tool, GanttSection> sections = new LinkedHashMap<>();
	/**
	 * Holds each displayed task and its bar so deleteTask can take the bar off the chart.
	 */
	private final HashMap<TaskNG, GanttEvent> events = new LinkedHashMap<>();

	@Inject
	private TaskFactory tFactory;
	@Inject 
	private ToolPoolFactory toolPoolFactory;

	private LocalResourceManager resManager = null;

	/**
	 * Caches one SWT Color per TaskColor, so each color is created only once through resManager.
	 */
	private final Map<TaskColor, Color> colors =  new HashMap<>();
	ICalendarListener icl = null;

	/**
	 * Creates the calendar model and redraws the chart
	 * whenever its structure changes.
	 */
	private void init() {

		// The first window runs from TaskFactory's base date to its due date, in hourly spans.
		model = new CalendarModel(tFactory.getBaseDate(),tFactory.getDueDate(),TimeSpanType.HOUR,false);
		icl = new ICalendarListener() {

			@Override
			public void calendarStructureChange(CalendarEvent event) {
				// Any change of dates or pool rebuilds the whole chart rather than patching it.
				redrawStructure(true);
			}
		};
		model.addCalendarListener(icl);
	}

	/**
	 * When the flag is false, nothing happens.
	 */
	private void redrawStructure (boolean changedStructure) {

		if (changedStructure ) {
			// The order matters: the chart must exist before GanttSections are created, and
			// sections must exist before tasks are turned into bars.
			buildSurface();
			loadTools();
			loadTasks();
		}
	}


	private void loadTools() {

		if (ganttChart != null)
			ganttChart.getGanttComposite().clearGanttSections();
		sections.clear();

		// With no active pool the chart stays without rows and no task listener is registered.
		if (model.getActivePool() == null)
			return;

		for (Tool tool : model.getActivePool().getTools()) {
			GanttSection section = new GanttSection(ganttChart, tool.getDescription());
			sections.put(tool, section);
		}
	}

	private void loadTasks() {

		if (ganttChart != null)
			ganttChart.getGanttComposite().clearGanttEvents();

		try {
			// Removing and re-adding the listener makes TaskFactory read a fresh token from the
			// current window and pool, and return the matching tasks.
			closeTaskListener();
			// The map can simply be emptied because clearGanttEvents has already removed the bars
			// from the chart.
			clearTasks();			
			openTaskListener();
		}
		catch (Exception e) {
			FocusMessageDialog.openError(parent.getShell(), "Errore in fase di gestione task", e.toString() );
			e.printStackTrace();
		}
	}

	private void clearTasks() {
		events.clear();
	}

	private ITaskListener taskEvtSupport = null;

	private void openTaskListener() throws Exception {

		// The listener is created once and reused, so removeTaskListener always receives the same
		// instance that was added.
		if (taskEvtSupport == null) {

			taskEvtSupport = new ITaskListener() {

				@Override
				public TaskEventToken getToken() {
					// The token describes the window the pane wants to hear about: model start and
					// due dates, and the active pool's tools when a pool is set.
					TaskEventToken tet = new TaskEventToken();

					tet.setStartDate(model.getStartDate());
					tet.setDueDate(model.getDueDate());
					if (model.getActivePool()!= null) {
						tet.setTools(model.getActivePool().getTools().toArray(new Tool[]{}));
					}

					return tet;
				}

				@Override
				public void addTask(TaskEvent te) {
					GanttPane.this.addTask(te.getSource());
				}

				@Override
				public void updateTask(TaskEvent te) {
					GanttPane.this.updateTask(te.getSource());
				}

				@Override
				public void deleteTask(TaskEvent te) {
					GanttPane.this.deleteTask(te.getSource());

				}
			};
		}
		// A null list means there are no tasks to seed the chart with.
		List<TaskNG> listed = tFactory.addTaskListener(taskEvtSupport);
		if (listed != null) {
			TaskNG [] tasks = listed.toArray(new TaskNG[] {});
			addTask(tasks);
		}
	}



	/**
	 * A task that has moved out of the window or off the pool is removed. Otherwise its old bar is
	 * dropped and rebuilt, so dates, progress, color and tooltip are current.
	 */
	protected void updateTask(TaskNG ...tasks) {

		for (TaskNG task : tasks) {
			if (!pertinentTask(task))
				deleteTask(task);
			else {
				if (events.get(task) != null)
					deleteTask(task);
				addTask(task);
			}
		}
	}

	/**
	 * Tasks that have no bar are ignored.
	 */
	protected void deleteTask(TaskNG ...tasks) {

		for (TaskNG task : tasks) {
			if (events.containsKey(task)) 
				ganttChart.getGanttComposite().removeEvent(events.remove(task));
		}
	}

	private void addTask( TaskNG...tasks) {

		for (TaskNG task : tasks) {
			if (pertinentTask(task))  {
				// A task with id 0 is not drawn yet; the pane listens for its "taskId" property
				// and adds it in propertyChange once the id is set.
				if (task.getTaskId() == 0)
					task.getEvtSupport().addPropertyChangeListener("taskId",this);
				else {
					GanttEvent event = buildEvent ( task);
					events.put(task, event);
				}
			}
		}
	}

	private GanttEvent buildEvent( TaskNG task) {

		GanttSection section = sections.get(task.getTool());
		if (section == null)
			return null;

		// PLACED gives 0 and CLOSED gives 100. STARTED and HOLD invert the workable/total ratio:
		// quantity 200 and workable 50 give 0.25000, then 25, then 100 - 25 = 75. A null quantity,
		// a null workable quantity or a zero quantity gives 100.
		int percentage = 0; 
		switch (task.getTaskStatus()) {
		case PLACED:
			percentage = 0;
			break;
		case STARTED:
		case HOLD:
			if ((task.getTaskSource().getQuantity() == null ) || (task.getTaskSource().getWorkableQuantity() == null ) || (task.getTaskSource().getQuantity().doubleValue() == 0))
				percentage = 100;
			else {
				percentage = task.getTaskSource().getWorkableQuantity().divide(task.getTaskSource().getQuantity(),5,
						RoundingMode.HALF_UP).multiply(new BigDecimal("100")).intValue();
				// inverto la percentuale in quanto voglio che sia inteso come il lavorato rispetto al totale
				percentage = 100 - percentage;
			}

			break;
		case CLOSED:
			percentage = 100;
			break;
		}

		// LocalDateTime values are placed in the system default time zone to build the chart's
		// calendars.
		GanttEvent event = new GanttEvent(ganttChart,
				task.getTaskSource().getDescription(),
				GregorianCalendar.from(task.getStartDate().atZone(ZoneId.systemDefault())), 
				GregorianCalendar.from(task.getDueDate().atZone(ZoneId.systemDefault())), 
				percentage);
		event.setVerticalEventAlignment(SWT.CENTER);
		// A locked event cannot be dragged or resized on the chart.
		event.setLocked(true);
		event.setGradientStatusColor(translateColor(task.getTaskColor()));

		// The tooltip is a snapshot taken when the bar is built; updateTask rebuilds it.
		event.setAdvancedTooltip(createToolTip(task));

		section.addGanttEvent(event);
		return event;
	}

	/**
	 * Builds a multi-line tooltip titled with the machine description. Optional lines are skipped
	 * when their value is null, or zero for times. Task status fields come first, then order,
	 * stock and neighbour-task details.
	 */
	private AdvancedTooltip createToolTip(TaskNG task) {
		StringBuffer sb = new StringBuffer();
		sb.append("Macc: ");
		sb.append(task.getTool().getDescription());
		sb.append("\n");
		
		String st = null;
		if ((st = task.getTaskSource().getCode()) != null) {
			sb.append("Cod: ");
			sb.append(st);
			sb.append("\n");
		}
		
		if ((st = task.getTaskSource().getDescription()) != null) {
			sb.append("Descr: ");
			sb.append(st);
			sb.append("\n");
		}
		
		if ((st = task.getTaskSource().getPattern()) != null) {
			sb.append("For: ");
			sb.append(st);
			sb.append("\n");
		}
		
		BigDecimal bd = null;
		
		if ((bd = task.getTaskSource().getQuantity()) != null) {
			sb.append("Qtà tot: ");
			sb.append(AppDefaults.QTY_FORMATTER.format(bd));
			sb.append("\n");
		}

		if ((bd = task.getTaskSource().getWorkableQuantity()) != null) {
			sb.append("Qtà lav: ");
			sb.append(AppDefaults.QTY_FORMATTER.format(bd));
			sb.append("\n");
		}
		
		sb.append("Ini: ");
		sb.append(AppDefaults.TIMESTAMP_FORMATTER.format(task.getStartDate()));
		sb.append("\n");

		sb.append("Fine: ");
		sb.append(AppDefaults.TIMESTAMP_FORMATTER.format(task.getDueDate()));
		sb.append("\n");
		
		long ln = 0;
		// The unit time and its type are shown only when the tool time is not zero; the setup
		// block below uses the same rule.
		if ((ln = task.getTaskSource().getToolTime()) != 0) {
			sb.append("T.Uni.: ");
			sb.append(AppDefaults.UNIT_TIME_FORMATTER.format(ln));
			sb.append("\n");
			sb.append("Tipo: ");
			sb.append(task.getTaskSource().getToolTimeType().toString());
			sb.append("\n");
		}

		if ((ln = task.getTaskSource().getSetupTime()) != 0) {
			sb.append("T.Setup: ");
			sb.append(AppDefaults.UNIT_TIME_FORMATTER.format(ln));
			sb.append("\n");
			sb.append("Tipo: ");
			sb.append(task.getTaskSource().getSetupTimeType().toString());
			sb.append("\n");
		}

		sb.append("Totale: ");
		// The total is tool total time plus setup total time.
		sb.append(AppDefaults.SPC_TIME_FORMATTER.format(
				task.getTaskSource().getToolTotalTime() + 
				task.getTaskSource().getSetupTotalTime(),false));
		sb.append("\n");

		if (task.getTaskSource() instanceof ProdOrderPhaseNG) {
			

			if (((ProdOrderPhaseNG)task.getTaskSource()).getOrder().isForcedBill()) {
				sb.append("DB:");
				sb.append("bloccata");
			}
			//stampo i semilavorati.
			ProdOrderPhaseNG pop = (ProdOrderPhaseNG)task.getTaskSource();
			ProdOrderMaterial [] wips = pop.getOrder().getWips();
			// Lists at most the first two semi-finished materials; the label is "Sem" + i + "1",
			// so i = 0 gives "Sem01: " and i = 1 gives "Sem11: ".
			for (int i = 0; (i < 2) && (i < wips.length) ; i++ ) {
				sb.append("Sem" + i + "1: ");
				sb.append(wips[i].getMaterial().getCode().getDescription()  );
				sb.append("\n");
			}
			

		}
		
		if (task.getTaskSource() instanceof ProdOrderPhaseNG) {
			// stampo le info sul magazzino
			ArticleStock stock = ((ProdOrderPhaseNG)task.getTaskSource()).getOrder().getProduct().getStock();
			
			if ( stock != null) {
				if (stock.getStock() != null) {
					sb.append("Giacenza: ");
					sb.append(AppDefaults.QTY_FORMATTER.format(stock.getStock()));
					sb.append("\n");
				}
				
				if (stock.getPesBreakDate() != null) {
					sb.append("Primo Neg.Pess.: ");
					sb.append("Data: " + AppDefaults.DATE_FORMATTER.format(stock.getPesBreakDate()) + " Qtà: " + AppDefaults.QTY_FORMATTER.format(stock.getPesBreakQty()));
					sb.append("\n");
				}
				
				if (stock.getOptBreakDate() != null) {
					sb.append("Primo Neg.Ott.: ");
					sb.append("Data: " + AppDefaults.DATE_FORMATTER.format(stock.getOptBreakDate()) + " Qtà: " + AppDefaults.QTY_FORMATTER.format(stock.getOptBreakQty()));
					sb.append("\n");
				}
			}

			
		}

		// The previous and next task lines are always written, empty when there is no neighbour.
		sb.append("Task prec:");
		sb.append(task.getAboveTask() != null ? task.getAboveTask().toString()  : "");
		sb.append("\n");
		sb.append("Task succ:");
		sb.append(task.getBelowTask() != null  ? task.getBelowTask().toString()   : "");
		sb.append("\n");

		String annotation = task.getTaskSource().getAnnotation();
		if (annotation != null) {
			sb.append(annotation);
			sb.append("\n");
		}

		return new AdvancedTooltip(task.getTool().getDescription(),sb.toString());
	}

	/**
	 * A null color maps to the display's system green, which is not cached; any other TaskColor is
	 * created from its RGB once and reused.
	 */
	private Color translateColor(TaskColor taskColor) {

		if (taskColor == null)
			return parent.getDisplay().getSystemColor(SWT.COLOR_GREEN);

		Color c = colors.get(taskColor);
		if (c == null) {
			c = resManager.createColor(new RGB(taskColor.getRed(),taskColor.getGreen(),taskColor.getBlue()));
			colors.put(taskColor, c);
		}
		return c;
	}

	/**
	 * The task's tool must belong to the active pool, and its interval must overlap the window,
	 * ends included. With a window from day 1 to day 10, a task from day 10 to day 12 passes
	 * because 10 <= 10 and 12 >= 1.
	 */
	private boolean pertinentTask(TaskNG task) {

		if ( model.getActivePool().getTools().contains(task.getTool()) &&
				task.getStartDate().compareTo(model.getDueDate()) <= 0 && task.getDueDate().compareTo(model.getStartDate()) >= 0) 
			return true;
		return false;

	}

	private void closeTaskListener() {
		// Before the first openTaskListener there is nothing to remove.
		if (taskEvtSupport == null) return;
		tFactory.removeTaskListener(taskEvtSupport);
	}

	private void buildSurface() {

		// The chart is created once inside the canvas; later rebuilds only clear it.
		if (ganttChart == null) {
			ganttChart = new GanttChart(drawingSurface, 16);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			ganttChart.setLayoutData(gd);
			zoomLevel = ganttChart.getSettings().getInitialZoomLevel();
		}
		else
			ganttChart.getGanttComposite().clearChart();;

			// Lays the canvas out again so the chart fills it.
			drawingSurface.layout(true);		

	}

	/**
	 * Create contents of the view part.
	 */
	@PostConstruct
	public void createPartControl(Composite parent, MPart part) {
		// The model is created first because the pickers and the combo below read its dates and
		// pool.
		init();

		this.parent = parent; 

		GridLayout layout = new GridLayout();
		// Nine columns hold the top row of labels, pickers, combo and zoom buttons; the canvas
		// spans all nine on the row below.
		layout.numColumns = 9;
		parent.setLayout(layout);
		Label l = new Label(parent, SWT.NONE);
		l.setText("Da data ");
		final DateTime startDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);
		l = new Label(parent, SWT.NONE);
		l.setText("A data ");
		final DateTime dueDate = new DateTime(parent, SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN | SWT.BORDER);

		l = new Label(parent, SWT.NONE);
		l.setText("Reparto ");
		final Combo pool = new Combo(parent,  SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		loadPoolsData(pool);

		l = new Label(parent, SWT.NONE);
		l.setText("Zoom");
		final Button zoomPlus = new Button(parent, SWT.PUSH);
		zoomPlus.setText("+");
		zoomPlus.setToolTipText("Incrementa il livello di zoom");
		GridData gd = new GridData();
		gd.widthHint = 30;
		zoomPlus.setLayoutData(gd);

		final Button zoomMinus = new Button(parent, SWT.PUSH);
		zoomMinus.setText("-");
		zoomMinus.setToolTipText("Diminuisce il livello di zoom");
		gd = new GridData();
		gd.widthHint = 30;
		zoomMinus.setLayoutData(gd);
		drawingSurface = new Canvas(parent, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan= 9;
		drawingSurface.setLayoutData(gd);
		drawingSurface.setLayout(new GridLayout(1,false));


		startDate.setDay(model.getStartDate().getDayOfMonth());
		// SWT DateTime months count from 0, LocalDateTime months from 1.
		startDate.setMonth(model.getStartDate().getMonthValue()-1);
		startDate.setYear(model.getStartDate().getYear());

		dueDate.setDay(model.getDueDate().getDayOfMonth());
		dueDate.setMonth(model.getDueDate().getMonthValue()-1);
		dueDate.setYear(model.getDueDate().getYear());
		if (model.getActivePool() != null)
			pool.setText(model.getActivePool().getDescription());
		// One adapter serves all five controls and dispatches on the widget. After any selection
		// both pickers are reset from the model, so they show whatever dates the model actually
		// holds.
		SelectionAdapter sa = new SelectionAdapter () {
			public void widgetSelected(SelectionEvent e) {
				if (e.widget == startDate)
					model.setStartDate(changeDate(startDate,true));
				else if (e.widget == dueDate)
					model.setDueDate(changeDate(dueDate,false));
				else if (e.widget == pool)
					model.setActivePool(changePool(pool));
				else if (e.widget == zoomPlus && ganttChart != null)
					ganttChart.getGanttComposite().setZoomLevel(--zoomLevel);
				else if (e.widget == zoomMinus && ganttChart != null)
					ganttChart.getGanttComposite().setZoomLevel(++zoomLevel);

				startDate.setDate(model.getStartDate().getYear(), model.getStartDate().getMonthValue() -1 , model.getStartDate().getDayOfMonth());
				dueDate.setDate(model.getDueDate().getYear(), model.getDueDate().getMonthValue() -1 , model.getDueDate().getDayOfMonth());
			}

			// Index -1 means no selection and gives a null pool. Otherwise the part label takes
			// the pool name and the pool is read back by its index key, as stored in
			// loadPoolsData.
			private ToolPool changePool(Combo pool) {
				int i = pool.getSelectionIndex();
				if (i == -1)
					return null;
				part.setLabel(pool.getText());
				return (ToolPool) pool.getData(Integer.toString(i));
			}

			// A start date is set at 00:00:00.0 and a due date at 23:59:59.999999999, so the
			// window covers both whole days.
			private LocalDateTime changeDate(DateTime dateWidget, boolean start) {
				return LocalDateTime.of(dateWidget.getYear(),dateWidget.getMonth() + 1,dateWidget.getDay(),
						start ? 0 : 23,start ? 0 : 59,start ? 0 : 59, start ? 0 : 999999999);
			}
		};

		startDate.addSelectionListener(sa);
		dueDate.addSelectionListener(sa);
		pool.addSelectionListener(sa);
		zoomPlus.addSelectionListener(sa);
		zoomMinus.addSelectionListener(sa);

		// Colors made through this manager are released when parent is disposed; it must exist
		// before the first bar is colored.
		resManager = new LocalResourceManager(JFaceResources.getResources(), parent);

	}

	/**
	 * Each pool is stored on the combo under its position as a string key, for example the third
	 * pool under "2", which matches getSelectionIndex.
	 */
	private void loadPoolsData(Combo pool) {
		try {
			Iterator<?> it = toolPoolFactory.getElements(null).iterator();
			int i = 0;
			for (; it.hasNext();) {
				ToolPool tp = (ToolPool) it.next();
				pool.add(tp.getDescription());
				pool.setData(Integer.toString(i++), tp);
			}
		}
		catch (Exception e) {
			FocusMessageDialog.openError(pool.getShell(), "Errore!", e.toString());
			e.printStackTrace();
		}
	}

	@Focus
	public void setFocus() {
	}

	@PreDestroy
	void close() {
		// Both listeners are detached so neither the model nor TaskFactory calls into a disposed
		// pane.
		if ((model != null ) && (icl != null)) {
			model.removeCalendarListener(icl);
		}
		closeTaskListener();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// entro nel caso in cui sia appena stato modificato il campo id del task.
		TaskNG t = (TaskNG) evt.getSource();
		// The listener removes itself so it fires once per task. The task then goes through
		// addTask, which now builds its bar because its id is set.
		t.getEvtSupport().removePropertyChangeListener("taskId", this);
		addTask(t);
	}

}
