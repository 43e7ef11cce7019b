/*
 * Shows the tasks of the selected tool pool as draggable figures on a draw2d calendar, and saves
 * moves, edits and removals through the task and order factories. createPartControl calls init to
 * build the CalendarModel, then wires the toolbar widgets to the model's setters. Each
 * calendarStructureChange the model fires runs redrawStructure, which rebuilds the
 * DimensionSupport and coordinates, creates or redraws the CalendarFigure, and re-registers with
 * TaskFactory. TaskFactory returns the current tasks and later pushes add, update and delete
 * events. Those events keep the shared figures map in step and re-offset overlapping figures per
 * tool. A drag that ends on a valid constraint is saved by moveTask in one transaction.
 */
package com.pelladex.calendar.editors;

import com.pelladex.calendar.dialogs.EditPauseDialog;
import com.pelladex.calendar.dialogs.TaskPopupDialog;
import com.pelladex.calendar.dialogs.ToolRescheduleDialog;
import com.pelladex.calendar.editors.support.CalendarFigure;
import com.pelladex.calendar.editors.support.CalendarFigure.Scroll;
import com.pelladex.calendar.editors.support.DimensionSupport;
import com.pelladex.calendar.editors.support.EditorAreaDropAdapter;
import com.pelladex.calendar.editors.support.TaskFigure;
import com.pelladex.calendar.editors.support.TimeSpanType;
import com.pelladex.calendar.model.CalendarEvent;
import com.pelladex.calendar.model.CalendarModel;
import com.pelladex.calendar.model.ICalendarListener;
import com.pelladex.dbmodel.PgmParameters;
import com.pelladex.dbmodel.enums.SaveOperation;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.managers.events.ITaskListener;
import com.pelladex.dbmodel.managers.events.TaskEvent;
import com.pelladex.dbmodel.managers.events.TaskEventToken;
import com.pelladex.dbmodel.tables.PauseTaskNG;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.TaskConstraint;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;
import com.pelladex.exceptions.VelaException;
import com.pelladex.videosupport.APart;
import com.pelladex.videosupport.FocusMessageDialog;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Also acts as a PropertyChangeListener, registered only for the "taskId" property of tasks that
 * arrived before they had an id.
 */
public class CalendarPane extends APart implements PropertyChangeListener {

	public static final String ID = "com.pelladex.calendar.editor.calendar";

	/**
	 * Created in init and never replaced; supplies the date range, active pool, span type and
	 * rotation that every filter and token reads.
	 */
	private CalendarModel model = null;
	/**
	 * True means DimensionSupport must be rebuilt before the next structure redraw; starts true
	 * and is set again by cleanupSurface on a rebuild-all event.
	 */
	private boolean dirty = true;
	/**
	 * Converts task times into figure coordinates; replaced each time the dirty flag is consumed,
	 * so it is null before the first successful rebuild.
	 */
	private DimensionSupport dimSupp = null;
	private Composite parent = null;
	/**
	 * Null until the first buildSurface and again after cleanupSurface, which makes the next
	 * buildSurface create a fresh figure.
	 */
	private CalendarFigure contentFigure = null;
	private Canvas drawingSurface = null;
	/**
	 * Canvas returned by initDrawingSystem; redrawn after zoom changes and whenever a dragged
	 * figure is snapped back.
	 */
	private Canvas baseCnv = null;
	/**
	 * Keyed by task; updateTask removes and re-inserts an entry so the key is the latest task
	 * object, which also moves it to the end of the iteration order.
	 */
	private final HashMap<TaskNG, TaskFigure> figures = new LinkedHashMap<>();
	/**
	 * Filled only inside moveTask, with joined tasks whose tool differs from the constraint's
	 * tool, and cleared on entry and in finally; while it is filled, updateTask leaves those tasks
	 * out of the overlap layout.
	 */
	private final Set<TaskNG> invalidTasks = new HashSet<>();
	@Inject
	private TaskFactory tFactory;
	@Inject
	private OrderFactory orderFactory;
	@Inject
	ToolPoolFactory toolPoolFactory;
	@Inject
	EPartService partService;

	ICalendarListener icl = null;
	/**
	 * Created once by openTaskListener and reused, so close and closeTaskListener always detach
	 * the same instance.
	 */
	private ITaskListener taskEvtSupport = null;

	private Spinner zoom;
	private Combo timeType;
	private Button rotated;

	public CalendarPane() {
		dirty = true;
	}

	/**
	 * A full redraw runs in order: dimensions, coordinates, surface, tasks, layout. If parent is
	 * still null, rebuildDftDimension fails and dirty stays true, so the next event retries. With
	 * changedStructure false, only the dimension rebuild can happen.
	 */
	private void redrawStructure(boolean changedStructure) {
		if (dirty == true) {
			if (rebuildDftDimension() == false)
				return;
			dirty = false;
		}
		if (changedStructure == true) {
			if (rebuildStructure() == false)
				return;
			buildSurface();
			loadTasks();
			drawSurface();
		}
	}

	/**
	 * Removes the figures first, then detaches and re-attaches the listener, so TaskFactory hands
	 * back a fresh list that matches the current token; errors are shown in a dialog rather than
	 * thrown.
	 */
	private void loadTasks() {
		if (contentFigure != null) {
			contentFigure.removeAll(TaskFigure.class);
		}
		try {
			closeTaskListener();
			clearTasks();
			openTaskListener();
		} catch (Exception e) {
			FocusMessageDialog.openError(parent.getShell(), "Errore in fase di gestione task", e.toString());
			e.printStackTrace();
		}
	}

	private void clearTasks() {
		figures.clear();
	}

	/**
	 * getToken reads the model on each call, so the same listener object reports the current date
	 * range and pool's tools after every change; any tasks returned by addTaskListener are added
	 * at once.
	 */
	private void openTaskListener() throws Exception {
		if (taskEvtSupport == null) {
			taskEvtSupport = new ITaskListener() {

				@Override
				public TaskEventToken getToken() {
					TaskEventToken token = new TaskEventToken();
					token.setStartDate(model.getStartDate());
					token.setDueDate(model.getDueDate());

					// Without an active pool the token carries no tools.
					if (model.getActivePool() != null) {
						token.setTools(model.getActivePool().getTools().toArray(new Tool[0]));
					}
					return token;
				}

				@Override
				public void addTask(TaskEvent event) {
					CalendarPane.this.addTask(event.getSource());
				}

				@Override
				public void updateTask(TaskEvent event) {
					CalendarPane.this.updateTask(event.getSource());
				}

				@Override
				public void deleteTask(TaskEvent event) {
					CalendarPane.this.deleteTask(event.getSource());
				}
			};
		}
		List<TaskNG> listed = tFactory.addTaskListener(taskEvtSupport);
		if (listed != null) {
			TaskNG[] tasks = listed.toArray(new TaskNG[0]);
			addTask(tasks);
		}
	}

	/**
	 * Update a series of tasks
	 */
	protected void updateTask(TaskNG... tasks) {
		Set<Tool> modTools = new HashSet<>();
		for (TaskNG task : tasks) {
			if (pertinentTask(task) == false) {
				deleteTask(task);
			} else {
				TaskFigure figure = null;
				if ((figure = figures.get(task)) == null) {
					addTask(task);
				} else {
					figures.remove(task); // re-insert so the map key is the updated task
					figure.setTask(task, dimSupp);
					figure.validate();
					figures.put(task, figure);
				}
				modTools.add(task.getTool());
			}
		}
		computeInterpolation(modTools, true);
	}

	/**
	 * Delete a series of tasks
	 */
	protected void deleteTask(TaskNG... tasks) {
		Set<Tool> modTools = new HashSet<>();
		for (TaskNG task : tasks) {
			if (figures.containsKey(task)) {
				contentFigure.remove(figures.remove(task));
				modTools.add(task.getTool());
			}
		}
		computeInterpolation(modTools, false);
	}

	/**
	 * A task with id 0 is not yet persisted: instead of a figure it gets a "taskId" listener, and
	 * propertyChange brings it back here once the id is set. Each figure gets its own Dragger.
	 */
	private void addTask(TaskNG... tasks) {
		Set<Tool> modTools = new HashSet<>();
		for (TaskNG task : tasks) {
			if (pertinentTask(task)) {
				if (task.getTaskId() != 0) {
					TaskFigure tf = buildFigure(task);
					figures.put(task, tf);
					new Dragger(tf);
					modTools.add(task.getTool());
				} else {
					task.getEvtSupport().addPropertyChangeListener("taskId", this);
				}
			}
		}
		computeInterpolation(modTools, false);
	}

	/**
	 * Resets the offsets of every figure on the given tools, groups them by tool and sorts each
	 * group by start date. Each figure is then compared with "earlier", the preceding figure with
	 * the latest due date seen so far. Example with A 8–12, B 10–14, C 13–15: B overlaps A, so A
	 * goes left and B right; earlier then becomes B (due 14 after 12), and C overlaps B, which
	 * already has a right offset, so C goes left.
	 */
	private void computeInterpolation(Set<Tool> tools, boolean skipInvalid) {
		Map<Tool, List<TaskFigure>> figuresByTool = new HashMap<>();
		for (Map.Entry<TaskNG, TaskFigure> e : figures.entrySet()) {
			Tool t = e.getKey().getTool();
			if (tools.contains(t)) {
				e.getValue().resetOffset();
				List<TaskFigure> toolFigures = null;
				if (figuresByTool.containsKey(t)) {
					toolFigures = figuresByTool.get(t);
				} else {
					toolFigures = new ArrayList<>();
					figuresByTool.put(t, toolFigures);
				}
				toolFigures.add(e.getValue());
			}
		}

		for (Tool t : figuresByTool.keySet()) {
			List<TaskFigure> toolFigures = figuresByTool.get(t);
			toolFigures.sort((c1, c2) -> c1.getTask().getStartDate().compareTo(c2.getTask().getStartDate()));
			TaskFigure previous = null;
			TaskFigure earlier = null;
			for (TaskFigure tf : toolFigures) {
				// Skipped figures never become previous or earlier, so they take no part in the
				// comparisons.
				if (skipInvalid && invalidTasks.contains(tf.getTask())) {
					continue;
				}
				if (previous != null) {
					if (earlier == null
							|| previous.getTask().getDueDate().isAfter(earlier.getTask().getDueDate()) == true) {
						earlier = previous;
					}
				}
				previous = tf;
				checkOffset(previous, earlier);
			}
			// Repeats the comparison for the last pair; previous and earlier are unchanged since
			// the last loop step.
			checkOffset(previous, earlier);
		}
	}

	/**
	 * The four clauses detect overlap: either task's start lies in [other start, other due), or
	 * its due lies in (other start, other due]. So a task ending exactly when the next starts does
	 * not overlap it. If one figure already has a side, the other gets the opposite half; if
	 * neither has one, earlier goes left and previous right.
	 */
	private void checkOffset(TaskFigure previous, TaskFigure earlier) {
		if (earlier != null) {
			LocalDateTime prevStart = previous.getTask().getStartDate();
			LocalDateTime prevDue = previous.getTask().getDueDate();
			LocalDateTime earlierStart = earlier.getTask().getStartDate();
			LocalDateTime earlierDue = earlier.getTask().getDueDate();

			if (earlierStart.compareTo(prevStart) >= 0 && earlierStart.compareTo(prevDue) < 0
					|| earlierDue.compareTo(prevDue) <= 0 && earlierDue.compareTo(prevStart) > 0
					|| prevStart.compareTo(earlierStart) >= 0 && prevStart.compareTo(earlierDue) < 0
					|| prevDue.compareTo(earlierDue) <= 0 && prevDue.compareTo(earlierStart) > 0) {

				if (earlier.getOffsetLeft() != 0.0f) {
					if (previous.getOffsetLeft() == 0.0f) {
						previous.setOffsetRight(0.5f);
					}

				} else if (earlier.getOffsetRight() != 0.0f) {
					if (previous.getOffsetRight() == 0.0f) {
						previous.setOffsetLeft(0.5f);
					}

				} else if (previous.getOffsetLeft() != 0.0f) {
					if (earlier.getOffsetLeft() == 0.0f) {
						earlier.setOffsetRight(0.5f);
					}

				} else if (previous.getOffsetRight() != 0.0f) {
					if (earlier.getOffsetRight() == 0.0f) {
						earlier.setOffsetLeft(0.5f);
					}

				} else {
					earlier.setOffsetLeft(0.5f);
					previous.setOffsetRight(0.5f);
				}
			}
		}
	}

	/**
	 * Needs contentFigure to exist, which redrawStructure guarantees by running buildSurface
	 * before loadTasks.
	 */
	private TaskFigure buildFigure(TaskNG task) {
		return contentFigure.add(new TaskFigure(task, dimSupp));
	}

	/**
	 * Check if this task is pertinent for display
	 */
	private boolean pertinentTask(TaskNG task) {
		if (model != null) {
			if (model.getActivePool() == null) {
				return false;
			}
			if (model.getActivePool().getTools() != null) {
				if (model.getActivePool().getTools().contains(task.getTool())) {
					if (task.getStartDate().compareTo(model.getDueDate()) <= 0
							&& task.getDueDate().compareTo(model.getStartDate()) >= 0) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		}
		return false;
	}

	private void closeTaskListener() {
		if (taskEvtSupport == null) {
			return;
		}
		tFactory.removeTaskListener(taskEvtSupport);
	}

	/**
	 * The first call creates the figure and its canvas and applies the spinner's current zoom;
	 * later calls only repaint the existing figure.
	 */
	private void buildSurface() {
		if (contentFigure == null) {
			contentFigure = CalendarFigure.get(model, dimSupp);
			baseCnv = contentFigure.initDrawingSystem(drawingSurface);
			contentFigure.setZoom(zoom.getSelection());
		} else {
			contentFigure.redraw();
			baseCnv.redraw();
		}
	}

	private void drawSurface() {
		drawingSurface.layout(true);
	}

	private boolean rebuildStructure() {
		dimSupp.buildCoordinate(model);
		return true;
	}

	/**
	 * DimensionSupport is built against the parent composite, so this fails until
	 * createPartControl has stored parent.
	 */
	private boolean rebuildDftDimension() {
		if (parent != null) {
			dimSupp = new DimensionSupport(parent, tFactory);
			return true;
		}
		return false;
	}

	/**
	 * Saves the zoom, rotation and level of detail, which createPartControl reads back. The level
	 * is stored by index into TimeSpanType.values(), the order loadComboValues used to fill the
	 * combo, and nothing is stored when no item is selected.
	 */
	@PersistState
	public void storeState(
			@Preference(nodePath = "com.pelladex.calendar.calendarpane.part") IEclipsePreferences prefs) {
		prefs.put("zoom", Integer.toString(zoom.getSelection()));
		prefs.put("rotated", Boolean.toString(rotated.getSelection()));
		if (timeType.getSelectionIndex() >= 0) {
			prefs.put("timeType", TimeSpanType.values()[timeType.getSelectionIndex()].toString());
		}
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no stored preferences, the defaults are HALF_DAY detail, not rotated and 100% zoom.
	 * init must run first, because the date widgets and combos below read their starting values
	 * from the model.
	 */
	@PostConstruct
	public void createPartControl(Composite parent, MPart part,
			@Optional @Preference(nodePath = "com.pelladex.calendar.calendarpane.part", value = "zoom") String vZoom,
			@Optional @Preference(nodePath = "com.pelladex.calendar.calendarpane.part", value = "rotated") String vRotated,
			@Optional @Preference(nodePath = "com.pelladex.calendar.calendarpane.part", value = "timeType") String vTimeType) {

		TimeSpanType propType = TimeSpanType.HALF_DAY;
		boolean propRotated = false;

		if (vTimeType != null) {
			propType = TimeSpanType.valueOf(vTimeType);
		}
		if (vRotated != null) {
			propRotated = Boolean.parseBoolean(vRotated);
		}

		init(propType, propRotated);

		hookDrop(parent);

		ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources(),
				parent);
		Bundle bundle = FrameworkUtil.getBundle(getClass());

		this.parent = parent;

		Label l;

		GridLayout layout = new GridLayout();
		// Thirteen columns match the thirteen toolbar widgets, counting the trailing empty label,
		// so the canvas below can span the full width.
		layout.numColumns = 13;
		parent.setLayout(layout);

		l = new Label(parent, SWT.NONE);
		l.setText("Da data ");
		final DateTime startDate = new DateTime(parent, SWT.BORDER | SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN);

		l = new Label(parent, SWT.NONE);
		l.setText("A data ");
		final DateTime dueDate = new DateTime(parent, SWT.BORDER | SWT.DATE | SWT.MEDIUM | SWT.DROP_DOWN);

		l = new Label(parent, SWT.NONE);
		l.setText("Reparto ");
		final Combo pool = new Combo(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		loadPoolsData(pool);

		l = new Label(parent, SWT.NONE);
		l.setText("Zoom");
		zoom = new Spinner(parent, SWT.BORDER);
		zoom.setMinimum(20);
		zoom.setMaximum(300);
		zoom.setIncrement(5);
		zoom.setSelection(100);
		if (vZoom != null) {
			zoom.setSelection(Integer.parseInt(vZoom));
		}
		l = new Label(parent, SWT.NONE);
		l.setText("Liv.Dettaglio");
		timeType = new Combo(parent, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		loadComboValues(timeType);

		rotated = new Button(parent, SWT.CHECK);
		rotated.setText("Vista orizzontale");
		rotated.setToolTipText("Ruotare la visualizzazione di 90 gradi");
		rotated.setSelection(propRotated);

		Button print = new Button(parent, SWT.PUSH);
		URL url = FileLocator.find(bundle, new Path("icons/snapshot.png"), null);
		ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
		print.setImage(resourceManager.create(imageDescriptor));
		print.setToolTipText("Stampa il contenuto della vista");
		print.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				try {
					PrintDialog printDialog = new PrintDialog(CalendarPane.this.parent.getShell(),
							SWT.NONE);
					printDialog.setText("Print");

					PrinterData data = printDialog.open();
					if (data != null) {
						Printer printer = new Printer(data);
						try {
							contentFigure.print(printer);
						} finally {
							printer.dispose();
						}
					}
				} catch (Exception e) {
					FocusMessageDialog.openError(CalendarPane.this.parent.getShell(), "Errore!", e.toString());
					e.printStackTrace();
				}
			}
		});

		// Empty cell that completes the thirteen-column toolbar row.
		l = new Label(parent, SWT.NONE);

		drawingSurface = new Canvas(parent, SWT.BORDER);
		GridData d = new GridData(SWT.FILL, SWT.FILL, true, true);
		d.horizontalSpan = 13;
		drawingSurface.setLayoutData(d);
		drawingSurface.setLayout(new GridLayout(2, false));

		// SWT DateTime months are zero-based while LocalDateTime months run 1–12, hence the minus
		// one.
		startDate.setDay(model.getStartDate().getDayOfMonth());
		startDate.setMonth(model.getStartDate().getMonthValue() - 1);
		startDate.setYear(model.getStartDate().getYear());
		dueDate.setDay(model.getDueDate().getDayOfMonth());
		dueDate.setMonth(model.getDueDate().getMonthValue() - 1);
		dueDate.setYear(model.getDueDate().getYear());
		if (model.getActivePool() != null) {
			pool.setText(model.getActivePool().getDescription());
		}
		timeType.setText(model.getSpanType().getDescription());

		// The combo items were added in TimeSpanType.values() order, so the matching index selects
		// the preferred level.
		if (propType != null) {
			if (propType != null) {
				for (int x = 0; x < TimeSpanType.values().length; x++) {
					if (TimeSpanType.values()[x] == propType) {
						timeType.select(x);
						break;
					}
				}
			}
		}

		// One adapter serves all six widgets. After any event, both date pickers are rewritten
		// from the model so they show what the model holds. Zoom is not part of the model: it only
		// rescales the figure and repaints it.
		SelectionAdapter adapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.widget == startDate) {
					model.setStartDate(changeDate(startDate, true));
				} else if (e.widget == dueDate) {
					model.setDueDate(changeDate(dueDate, false));
				} else if (e.widget == pool) {
					model.setActivePool(changePool(pool));
				} else if (e.widget == timeType) {
					model.setSpanType(TimeSpanType.fromDescription(timeType.getText()));
				} else if (e.widget == rotated) {
					model.setRotated(rotated.getSelection());
				}
				startDate.setDate(model.getStartDate().getYear(), model.getStartDate().getMonthValue() - 1,
						model.getStartDate().getDayOfMonth());
				dueDate.setDate(model.getDueDate().getYear(), model.getDueDate().getMonthValue() - 1,
						model.getDueDate().getDayOfMonth());
				if (e.widget == zoom && contentFigure != null) {
					contentFigure.setZoom(zoom.getSelection());
					baseCnv.redraw();
				}
			}

			// Index -1 means nothing is selected and yields no pool. Otherwise the part label
			// takes the pool's name, and the pool object is fetched under the index key set by
			// loadPoolsData.
			private ToolPool changePool(Combo pool) {
				int i = pool.getSelectionIndex();
				if (i == -1) {
					return null;
				}
				part.setLabel(pool.getText());
				return (ToolPool) pool.getData(Integer.toString(i));
			}

			// The start becomes the day's first instant and the due date its last
			// (23:59:59.999999999), so the whole chosen day falls in the range; the +1 undoes
			// SWT's zero-based month.
			private LocalDateTime changeDate(DateTime dateWidget, boolean start) {
				return LocalDateTime.of(dateWidget.getYear(), dateWidget.getMonth() + 1, dateWidget.getDay(),
						start ? 0 : 23, start ? 0 : 59, start ? 0 : 59, start ? 0 : 999999999);
			}
		};

		startDate.addSelectionListener(adapter);
		dueDate.addSelectionListener(adapter);
		pool.addSelectionListener(adapter);
		zoom.addSelectionListener(adapter);
		rotated.addSelectionListener(adapter);
		timeType.addSelectionListener(adapter);
	}

	/**
	 * The model starts from the factory's base and due dates. A rebuild-all event discards the
	 * canvas children and the figure and marks the dimensions dirty, so redrawStructure rebuilds
	 * everything; other events keep the existing figure.
	 */
	private void init(TimeSpanType propType, boolean propRotated) {
		model = new CalendarModel(tFactory.getBaseDate(), tFactory.getDueDate(), propType, propRotated);
		icl = new ICalendarListener() {

			@Override
			public void calendarStructureChange(CalendarEvent event) {
				if (event.isRebuildAll()) {
					cleanupSurface();
				}
				redrawStructure(true);
			}

			private void cleanupSurface() {
				dirty = true;
				if (drawingSurface == null) {
					return;
				}
				for (Control c : drawingSurface.getChildren()) {
					c.dispose();
				}
				contentFigure = null;
				baseCnv = null;
				drawingSurface.layout(true);
			}
		};
		model.addCalendarListener(icl);
	}

	/**
	 * Accepts text drops anywhere on the parent composite; the drop adapter receives this pane
	 * along with the factories and part service.
	 */
	private void hookDrop(Composite control) {
		DropTarget dropTarget = new DropTarget(control, DND.DROP_DEFAULT | DND.DROP_COPY);
		dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dropTarget.addDropListener(new EditorAreaDropAdapter(this, orderFactory, tFactory, toolPoolFactory, control.getShell(), partService));
	}

	private void loadComboValues(Combo combo) {
		for (TimeSpanType type : TimeSpanType.values()) {
			combo.add(type.getDescription());
		}
	}

	/**
	 * Each pool is stored on the combo under its item index as a string key, which changePool
	 * reads back; a load failure leaves the combo partly filled and shows an error.
	 */
	private void loadPoolsData(Combo pool) {
		try {
			Iterator<?> it = toolPoolFactory.getElements(null).iterator();
			ToolPool tp;
			int i = 0;
			while (it.hasNext()) {
				tp = (ToolPool) it.next();
				pool.add(tp.getDescription());
				pool.setData(Integer.toString(i++), tp);
			}
		} catch (Exception e) {
			FocusMessageDialog.openError(pool.getShell(), "Errore!", e.toString());
			e.printStackTrace();
		}
	}

	@Focus
	public void setFocus() {
	}

	/**
	 * Listener for moving figure
	 *
	 */
	class Dragger extends MouseMotionListener.Stub implements MouseListener {
		public Dragger(TaskFigure figure) {
			this.figure = figure;
			figure.addMouseMotionListener(this);
			figure.addMouseListener(this);
		}

		/**
		 * last is the previous mouse point for incremental deltas, start the bounds to restore,
		 * enabled marks a left press, and dragged marks actual movement.
		 */
		Point last = null;
		Rectangle start = null;
		final TaskFigure figure;
		boolean enabled = false;
		boolean dragged = false;
		org.eclipse.swt.graphics.Rectangle visiblePart = null;

		@Override
		public void mouseReleased(MouseEvent e) {
			// Both flags are required, so a plain click never triggers a save; they are reset
			// before any dialog opens, so the next press starts clean.
			boolean ok = enabled && dragged;
			enabled = false;
			dragged = false;
			figure.endEditing();
			if (!ok) {
				return;
			}
			try {
				TaskConstraint constraint = dimSupp.findConstraint(figures, figure);
				if (constraint == null) {
					figure.setBounds(start);
					baseCnv.redraw();
				} else {
					if (FocusMessageDialog.openConfirm(parent.getShell(), "Richiesta conferma",
							"Procedere con lo spostamento del task?")) {
						// The constraint is hinted with the factory's base date and set to spread
						// that hint before the move is saved.
						constraint.setHintDate(tFactory.getBaseDate());
						constraint.setSpreadHintDate(true);
						moveTask(figure.getTask(), constraint);
					} else {
						figure.setBounds(start);
						baseCnv.redraw();
					}
				}
			} catch (Exception ex) {
				FocusMessageDialog.openError(parent.getShell(), "Errore in fase di posizionamento task",
						ex.toString());
				ex.printStackTrace();
				figure.setBounds(start);
				baseCnv.redraw();
			}
		}

		@Override
		public void mouseDoubleClicked(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Button 3 is the right button: it opens the pause menu or the order menu depending on
			// the task's source, and it is consumed without starting a drag.
			if (e.button == 3) {
				if (figure.getTask().getTaskSource() instanceof PauseTaskNG) {
					buildPopupPause(figure.getTask());
				} else {
					buildPopupOrder(figure.getTask());
				}
				e.consume();
				return;
			}
			enabled = true;
			figure.startEditing();
			last = e.getLocation();
			Rectangle r = figure.getBounds();
			start = new Rectangle(r);

			visiblePart = contentFigure.getVisiblePart();
			e.consume();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (!enabled) {
				return;
			}
			dragged = true;
			// Within 10 pixels of a visible edge, the view scrolls one step in a single direction
			// per event, checked left, right, up, then down. For example, with the visible x at
			// 200, a mouse x of 205 scrolls left. The visible part is re-read after each scroll.
			if (e.x - visiblePart.x < 10) {
				contentFigure.scroll(Scroll.LEFT);
				visiblePart = contentFigure.getVisiblePart();
			} else if (visiblePart.x + visiblePart.width - e.x < 10) {
				contentFigure.scroll(Scroll.RIGHT);
				visiblePart = contentFigure.getVisiblePart();
			} else if (e.y - visiblePart.y < 10) {
				contentFigure.scroll(Scroll.UP);
				visiblePart = contentFigure.getVisiblePart();
			} else if (visiblePart.y + visiblePart.height - e.y < 10) {
				contentFigure.scroll(Scroll.DOWN);
				visiblePart = contentFigure.getVisiblePart();
			}
			Point p = e.getLocation();
			// The delta is measured from the last event's location, not from the press point, so
			// the figure follows the mouse step by step.
			Dimension delta = p.getDifference(last);
			last = p;
			Figure moved = (Figure) e.getSource();
			moved.setBounds(moved.getBounds().getTranslated(delta.width, delta.height));
		}

		@Override
		public void mouseHover(MouseEvent me) {
			try {
				// A VelaException while opening the hover popup is swallowed, so no popup appears.
				TaskPopupDialog popup = new TaskPopupDialog(drawingSurface.getShell(), figure.getTask());
				popup.open();
			} catch (VelaException e) {
			}
		}
	}

	/**
	 * Edits the task and then every task joined below it, in one transaction. Each is saved
	 * against the constraint, and the constraint is then pointed at it as the task above with
	 * nothing below, so the next joined task is placed after it. On failure, the transaction is
	 * ended with true, a failure of that call is swallowed, and the first exception is rethrown.
	 */
	private void moveTask(TaskNG task, TaskConstraint constr) throws Exception {
		Context context = null;
		invalidTasks.clear();
		try {
			context = tFactory.startTransaction();
			List<TaskNG> updated = new ArrayList<>();
			task = (TaskNG) tFactory.edit(context, task);
			if (task.getTaskSourcePhase() != null) {
				// Only tasks that come from an order phase trigger a refresh of that phase's cycle
				// in the same context.
				orderFactory.refreshCyclePhase(context, task.getTaskSourcePhase().getPhase());
			}
			updated.add(task);
			while (task.getBelowTask() != null && task.getBelowTask().isJoined() == true) {
				task = (TaskNG) tFactory.edit(context, task.getBelowTask());
				updated.add(task);
			}
			for (TaskNG tmp : updated) {
				if (constr.getTool() != null) {
					// While the save runs, tasks bound for a different tool are listed here so
					// that updateTask skips them when re-laying out overlaps.
					if (!tmp.getTool().equals(constr.getTool())) {
						invalidTasks.add(tmp);
					}
				}
				tFactory.saveTask(context, tmp, SaveOperation.UPD, constr);
				constr.setAbove(tmp);
				constr.setBelow(null);
			}
			tFactory.endTransaction(context, false);
		} catch (Exception e) {
			try {
				tFactory.endTransaction(context, true);
			} catch (Exception ex) {
			}
			throw e;
		} finally {
			invalidTasks.clear();
		}
	}

	/**
	 * Holds the order-task actions. The menu is disposed through asyncExec after it hides, so the
	 * chosen item's Selection event, which SWT sends after Hide, still finds it alive.
	 */
	private void buildPopupOrder(TaskNG task) {
		MenuItem item;
		Menu menu = new Menu(parent.getShell(), SWT.POP_UP);
		menu.addListener(SWT.Hide, h -> menu.getDisplay().asyncExec(menu::dispose));

		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Modifica task");
		item.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				try {
					editTask(task);
				} catch (Exception ex) {
					FocusMessageDialog.openError(parent.getShell(), "Errore in fase di modifica task",
							ex.toString());
					ex.printStackTrace();
				}
			}
		});
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Modifica ordine");
		item.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				try {
					editOrder(task);
				} catch (Exception ex) {
					FocusMessageDialog.openError(parent.getShell(), "Errore in fase di modifica ordine",
							ex.toString());
					ex.printStackTrace();
				}
			}
		});
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Rischedula linea");
		item.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				try {
					rescheduleTool(task);
				} catch (Exception ex) {
					FocusMessageDialog.openError(parent.getShell(), "Errore in fase di rischedulazione linea",
							ex.toString());
					ex.printStackTrace();
				}
			}
		});
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Rimozione ordine");
		item.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				try {
					if (FocusMessageDialog.openConfirm(parent.getShell(), "Conferma cancellazione",
							"Procedere alla rimozione dell'ordine?")) {
						removeOrder(task, false);
					}
				} catch (Exception ex) {
					FocusMessageDialog.openError(parent.getShell(), "Errore in fase di eliminazione ordine",
							ex.toString());
					ex.printStackTrace();
				}
			}
		});
		// The extra item deletes with the force flag set to true; plain removal passes false.
		if (PgmParameters.ERP_OWN_ORDERS) {
			item = new MenuItem(menu, SWT.PUSH);
			item.setText("Cancellazione Ordine per Reimportazione da ERP");
			item.addListener(SWT.Selection, new Listener() {

				@Override
				public void handleEvent(Event e) {
					try {
						if (FocusMessageDialog.openConfirm(parent.getShell(), "Conferma cancellazione",
								"Procedere alla rimozione dell'ordine?")) {
							removeOrder(task, true);
						}
					} catch (Exception ex) {
						FocusMessageDialog.openError(parent.getShell(), "Errore in fase di eliminazione ordine",
								ex.toString());
						ex.printStackTrace();
					}
				}
			});
		}
		menu.setVisible(true);
	}

	/**
	 * Pause tasks get removal, editing through EditPauseDialog, and line rescheduling; the menu is
	 * disposed after hiding just as in buildPopupOrder.
	 */
	private void buildPopupPause(TaskNG task) {
		MenuItem item;
		Menu menu = new Menu(parent.getShell(), SWT.POP_UP);
		menu.addListener(SWT.Hide, h -> menu.getDisplay().asyncExec(menu::dispose));

		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Eliminazione fermo");
		item.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				try {
					removeTask(task);
				} catch (Exception ex) {
					FocusMessageDialog.openError(parent.getShell(), "Errore in fase di eliminazione task",
							ex.toString());
					ex.printStackTrace();
				}
			}
		});
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Modifica fermo");
		item.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				try {
					EditPauseDialog pauseDialog = new EditPauseDialog(parent.getShell(),
							(PauseTaskNG) task.getTaskSource(), null, null, tFactory,
							toolPoolFactory);
					pauseDialog.open();
				} catch (Exception ex) {
					FocusMessageDialog.openError(parent.getShell(), "Errore in fase di modifica task",
							ex.toString());
					ex.printStackTrace();
				}
			}
		});
		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Rischedula linea");
		item.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				try {
					rescheduleTool(task);
				} catch (Exception ex) {
					FocusMessageDialog.openError(parent.getShell(), "Errore in fase di rischedulazione linea",
							ex.toString());
					ex.printStackTrace();
				}
			}
		});
		menu.setVisible(true);
	}

	/**
	 * Opens a new task editor part and passes the task to it through the part's transient data
	 * under the key "task".
	 */
	private void editTask(TaskNG task) throws Exception {
		MPart part = partService.createPart("com.pelladex.calendar.editor.task");
		part.getTransientData().put("task", task);
		partService.showPart(part, EPartService.PartState.ACTIVATE);
	}

	/**
	 * Does nothing unless the task comes from an order phase; in that case the phase's order is
	 * handed to a new order editor.
	 */
	private void editOrder(TaskNG task) throws Exception {
		if (task.getTaskSource() instanceof ProdOrderPhaseNG) {
			ProdOrderPhaseNG phase = (ProdOrderPhaseNG) task.getTaskSource();
			MPart part = partService.createPart("com.pelladex.calendar.editor.order");
			part.getTransientData().put("order", phase.getOrder());
			partService.showPart(part, EPartService.PartState.ACTIVATE);
		}
	}

	/**
	 * Opens the reschedule dialog for the task's tool, starting from the calendar's current start
	 * date.
	 */
	private void rescheduleTool(TaskNG task) throws Exception {
		ToolRescheduleDialog dialog = new ToolRescheduleDialog(parent.getShell(), tFactory);
		dialog.open(task.getTool(), model.getStartDate());
	}

	/**
	 * Ignores tasks that do not come from an order phase. Otherwise it reloads the order by id,
	 * edits it and saves a delete with the given force flag; on failure it ends the transaction
	 * with true and rethrows the first exception.
	 */
	private void removeOrder(TaskNG task, boolean force) throws Exception {
		if (task.getTaskSource() instanceof ProdOrderPhaseNG) {
			ProdOrder order = ((ProdOrderPhaseNG) task.getTaskSource()).getOrder();
			Context context = null;
			try {
				context = orderFactory.startTransaction();
				order = orderFactory.find(ProdOrder.class, order.getOrdId());
				order = (ProdOrder) orderFactory.edit(context, order);
				orderFactory.saveOrder(context, order, null, SaveOperation.DEL, false, true, force);
				orderFactory.endTransaction(context, false);
			} catch (Exception e) {
				try {
					orderFactory.endTransaction(context, true);
				} catch (Exception ex) {
				}
				throw e;
			}
		}
	}

	/**
	 * Refreshes the task in the new context before deleting it; failures end the transaction with
	 * true and rethrow.
	 */
	private void removeTask(TaskNG task) throws Exception {
		Context context = null;
		try {
			context = tFactory.startTransaction();
			task = (TaskNG) tFactory.refresh(context, task);
			tFactory.saveTask(context, task, SaveOperation.DEL, null);
			tFactory.endTransaction(context, false);
		} catch (Exception e) {
			try {
				tFactory.endTransaction(context, true);
			} catch (Exception ex) {
			}
			throw e;
		}
	}

	/**
	 * Detaches itself first so each task triggers this only once, then retries addTask now that
	 * the task has an id.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		TaskNG t = (TaskNG) evt.getSource();
		t.getEvtSupport().removePropertyChangeListener("taskId", this);
		addTask(t);
	}

	/**
	 * When absolute is true and the figure exists, x and y are first translated into figure
	 * coordinates; with no DimensionSupport yet, the result is null.
	 */
	public TaskConstraint getTaskConstraint(int x, int y, boolean absolute) {
		if (absolute == true) {
			if (contentFigure != null) {
				Point p = contentFigure.translateCoordinate(x, y);
				x = p.x;
				y = p.y;
			}
		}
		return dimSupp != null ? dimSupp.findConstraint(figures, x, y) : null;
	}

	/**
	 * Detaches the model listener and the task listener, so neither the model nor TaskFactory
	 * calls into the closed part.
	 */
	@PreDestroy
	void close() {
		if (model != null) {
			if (icl != null) {
				model.removeCalendarListener(icl);
			}
		}
		closeTaskListener();
	}
}
