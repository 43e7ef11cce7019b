package com.pelladex.dbmodel.managers;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import com.pelladex.dbmodel.enums.SaveOperation;
import com.pelladex.dbmodel.enums.SpanType;
import com.pelladex.dbmodel.managers.events.ITaskListener;
import com.pelladex.dbmodel.managers.events.TaskEvent;
import com.pelladex.dbmodel.managers.events.TaskEventToken;
import com.pelladex.dbmodel.managers.events.TaskOngoingEventAdapter;
import com.pelladex.dbmodel.managers.filters.TaskFilter;
import com.pelladex.dbmodel.tables.ATaskInputNG;
import com.pelladex.dbmodel.tables.PauseTaskNG;
import com.pelladex.dbmodel.tables.PhaseNG;
import com.pelladex.dbmodel.tables.PlanParameter;
import com.pelladex.dbmodel.tables.ProdCalendar;
import com.pelladex.dbmodel.tables.ProdCalendarTool;
import com.pelladex.dbmodel.tables.ProdCalendarToolKey;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.ProdShift;
import com.pelladex.dbmodel.tables.TaskConstraint;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.exceptions.VDBException;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

/**
 * The tasks: placing them on the machines over their calendars and shifts. The rules:
 * <ul>
 * <li>A task's work content is its input's machine time plus its setup time, in centiseconds (none for an
 * excluded order phase). Placed from an instant, it takes the machine's working time from there on and
 * ends where its work content is used up; its start and due dates are the ends of the working time it
 * uses (its spans, see getDynSpans). A task with no work content starts and ends at that instant.</li>
 * <li>A machine's day is its ProdCalendarTool row (worked if it has a shift), else the default ProdCalendar
 * row, else a working day from Monday to Friday. A working day gives the task's shifts that start on it (a
 * shift may cross midnight) or, where the day has ProdShifts, the overlap of these with the task's shifts.
 * The task's shifts are its input's, else its machine's, else one shift of 24 h from 00:00.</li>
 * <li>A walk that finds no working time in {@value #MAX_IDLE_DAYS} days stops with an error: placing always
 * ends.</li>
 * <li>Nothing is placed before the plan's base date. After a change in a machine's sequence the tasks
 * below it are re-placed down to the first one that does not move: a held task stays; a joined task, and
 * one that followed its predecessor with no working time between them (packed), starts where the tasks
 * above it now end (pushed or pulled back); any other keeps its start unless those tasks now reach it.</li>
 * <li>A new stop (buildTasks) is placed from the plan's base date, after the tasks that start before it.</li>
 * </ul>
 * Changes are recorded in the unit of work and told to the task listeners whose window they touch once it
 * is committed; the ongoing listeners hear the editor's changes at once.
 */
public class TaskFactory extends AFactory<TaskFilter> {

	private static final String BASE_DATE = "BASE_DATE";
	/**
	 * One day in centiseconds: 24 × 3600 × 100 = 8640000.
	 */
	private static final long DAY = 8640000L;
	static final int MAX_IDLE_DAYS = 366;

	private final List<ITaskListener> taskListeners = new CopyOnWriteArrayList<>();
	private final List<TaskOngoingEventAdapter> ongoingListeners = new CopyOnWriteArrayList<>();
	private volatile LocalDateTime baseDate;

	public List<?> getElements(TaskFilter filter) throws VelaException {
		if (filter == null)
			return new ArrayList<>();
		EntityManager em = getEntityManagerFactory().createEntityManager();
		try {
			StringBuilder jpql = new StringBuilder("SELECT t FROM TaskNG t WHERE t.startDate IS NOT NULL");
			if (filter.getFromDate() != null)
				jpql.append(" AND t.startDate >= :from");
			if (filter.getToDate() != null)
				jpql.append(" AND t.startDate <= :to");
			if (filter.getTool() != null)
				jpql.append(" AND t.tool.code = :tool");
			TypedQuery<TaskNG> q = em.createQuery(jpql + " ORDER BY t.startDate", TaskNG.class);
			if (filter.getFromDate() != null)
				q.setParameter("from", filter.getFromDate());
			if (filter.getToDate() != null)
				q.setParameter("to", filter.getToDate());
			if (filter.getTool() != null)
				q.setParameter("tool", filter.getTool().getCode());
			return q.getResultList();
		} catch (RuntimeException e) {
			throw new VDBException("Errore nella lettura dei task: " + e.getMessage(), e);
		} finally {
			em.close();
		}
	}

	/**
	 * The plan's base date: nothing is placed before it. The stored one, else today at 00:00.
	 */
	public LocalDateTime getBaseDate() {
		if (baseDate == null) {
			PlanParameter p = find(PlanParameter.class, BASE_DATE);
			// The fallback is not cached, so a base date stored later is still picked up.
			if (p == null || p.getDateValue() == null)
				return LocalDate.now().atStartOfDay();
			baseDate = p.getDateValue();
		}
		return baseDate;
	}

	public void setBaseDate(LocalDateTime date) throws VelaException {
		if (date == null)
			throw new VelaException("Data iniziale del piano non indicata");
		Context ctx = startTransaction();
		try {
			EntityManager em = ctx.getEntityManager();
			PlanParameter p = em.find(PlanParameter.class, BASE_DATE);
			if (p == null) {
				p = new PlanParameter();
				p.setCode(BASE_DATE);
				em.persist(p);
			}
			p.setDateValue(date);
		} catch (RuntimeException e) {
			// The unit of work is rolled back before the error is raised.
			endTransaction(ctx, true);
			throw new VDBException("Errore nel salvataggio della data iniziale: " + e.getMessage(), e);
		}
		endTransaction(ctx, false);
		// The cache changes only after the commit has ended.
		baseDate = date;
	}

	/**
	 * The end of the machine's last task, null if it has none.
	 */
	public LocalDateTime getSequenceEnd(Context ctx, Tool tool) {
		return ctx.getEntityManager().createQuery("SELECT MAX(t.dueDate) FROM TaskNG t WHERE t.tool = :tool",
				LocalDateTime.class).setParameter("tool", tool).getSingleResult();
	}

	/**
	 * The planning horizon: the end of the day four weeks after the base date.
	 */
	public LocalDateTime getDueDate() {
		// LocalTime.MAX is 23:59:59.999999999, so the horizon's last day is included whole.
		return getBaseDate().toLocalDate().plusWeeks(4).atTime(LocalTime.MAX);
	}

	/**
	 * The default calendar's day: the stored one, else a working day from Monday to Friday.
	 */
	public ProdCalendar getCalendarDay(LocalDate date) throws VelaException {
		try {
			ProdCalendar day = find(ProdCalendar.class, date);
			return day != null ? day : CalendarFactory.defaultDay(date);
		} catch (RuntimeException e) {
			throw new VDBException("Errore nella lettura del calendario: " + e.getMessage(), e);
		}
	}

	/**
	 * Registers the listener and gives the tasks in its token's window (none when it names no machines).
	 */
	public List<TaskNG> addTaskListener(ITaskListener listener) throws VelaException {
		if (!taskListeners.contains(listener))
			taskListeners.add(listener);
		TaskEventToken token = listener.getToken();
		if (token == null || token.getTools() == null || token.getTools().length == 0)
			return new ArrayList<>();
		EntityManager em = getEntityManagerFactory().createEntityManager();
		try {
			// The condition keeps the tasks that overlap the window, ends included.
			TypedQuery<TaskNG> q = em.createQuery("SELECT t FROM TaskNG t WHERE t.tool.code IN :tools"
					+ (token.getStartDate() != null ? " AND t.dueDate >= :start" : "")
					+ (token.getDueDate() != null ? " AND t.startDate <= :due" : "") + " ORDER BY t.startDate",
					TaskNG.class);
			// Null machines in the token are skipped.
			q.setParameter("tools", Arrays.stream(token.getTools()).filter(Objects::nonNull).map(Tool::getCode).toList());
			if (token.getStartDate() != null)
				q.setParameter("start", token.getStartDate());
			if (token.getDueDate() != null)
				q.setParameter("due", token.getDueDate());
			return q.getResultList();
		} catch (RuntimeException e) {
			throw new VDBException("Errore nella lettura dei task: " + e.getMessage(), e);
		} finally {
			em.close();
		}
	}

	public void removeTaskListener(ITaskListener listener) {
		taskListeners.remove(listener);
	}

	public void addOngoingTaskListener(TaskOngoingEventAdapter listener) {
		ongoingListeners.add(listener);
	}

	public void removeOngoingTaskListener(TaskOngoingEventAdapter listener) {
		ongoingListeners.remove(listener);
	}

	/**
	 * The working intervals the task uses between its start and due dates (SPAN time spans, not persistent).
	 */
	public List<TimeSpan> getDynSpans(Context ctx, TaskNG task) {
		List<TimeSpan> spans = new ArrayList<>();
		if (task == null || task.getTool() == null || task.getStartDate() == null || task.getDueDate() == null)
			return spans;
		// An entity manager opened here is closed here; the context's one is left open.
		EntityManager em = ctx != null ? ctx.getEntityManager() : getEntityManagerFactory().createEntityManager();
		try {
			Windows w = new Windows(new DayBook(em, task.getTool()), shiftsOf(task), task.getStartDate());
			for (LocalDateTime[] win; (win = w.next(task.getDueDate())) != null;) {
				// The last span is cut at the task's due date.
				LocalDateTime end = min(win[1], task.getDueDate());
				TimeSpan last = spans.isEmpty() ? null : spans.get(spans.size() - 1);
				// A window starting where the last span ends extends that span.
				if (last != null && last.getDueDate().equals(win[0])) {
					last.setDueDate(end);
				} else {
					TimeSpan span = new TimeSpan();
					span.setType(SpanType.SPAN);
					span.setStartDate(win[0]);
					span.setDueDate(end);
					spans.add(span);
				}
			}
		} catch (VelaException e) {
			// a walk with a limit ends without error
		} finally {
			if (ctx == null)
				em.close();
		}
		return spans;
	}

	/**
	 * UPD with a constraint: moves the task onto the constraint's machine between its above and below tasks,
	 * not before its hint date (nor, when spread, are the tasks pushed after it). UPD without: saves the
	 * task editor's changes (a joined task, unless held, moves right after its predecessor) and re-places
	 * what follows. DEL: removes the task, and its input if it is a stop.
	 */
	public void saveTask(Context ctx, TaskNG task, SaveOperation op, TaskConstraint constraint) throws VelaException {
		Op o = new Op(ctx, false);
		task = managed(o, task);
		if (op == SaveOperation.DEL) {
			// The input is taken before removeTask unlinks it from the task.
			ATaskInputNG in = task.getTaskSource();
			removeTask(ctx, task);
			if (in instanceof PauseTaskNG)
				o.em.remove(in);
		} else if (op == SaveOperation.UPD && constraint == null) {
			ctx.touchTask(task, task.getTool(), task.getStartDate(), task.getDueDate());
			// The old due date is the frontier the tasks below followed.
			LocalDateTime due = task.getDueDate();
			if (task.isJoined() && !task.isHold() && task.getAboveTask() != null)
				place(o, task, max(task.getAboveTask().getDueDate(), o.base));
			follow(o, task, due);
		} else if (op == SaveOperation.UPD) {
			Tool tool = constraint.getTool() != null ? (Tool) edit(ctx, constraint.getTool()) : task.getTool();
			TaskNG above = managed(o, constraint.getAbove());
			TaskNG below = above == null ? managed(o, constraint.getBelow()) : null;
			// A constraint naming the task as its own neighbour is ignored, and the position comes
			// from the hint date.
			if (task.equals(above) || task.equals(below))
				above = below = null;
			LocalDateTime hint = max(constraint.getHintDate(), o.base);
			// The old machine and dates are recorded before the task leaves its sequence.
			ctx.touchTask(task, task.getTool(), task.getStartDate(), task.getDueDate());
			detach(o, task);
			if (above != null) {
				below = above.getBelowTask();
			} else if (below != null) {
				above = below.getAboveTask();
			} else {
				above = predecessor(o, tool, hint, task);
				below = above != null ? above.getBelowTask() : head(o, tool, task);
			}
			// an order phase moved onto another machine of its cycle takes that phase's times
			if (task.getTaskSource() instanceof ProdOrderPhaseNG p && !tool.equals(task.getTool())) {
				PhaseNG ph = OrderFactory.phaseOn(p.getPhase(), tool);
				if (ph != null)
					OrderFactory.applyPhase(p, ph);
			}
			setTool(task, tool);
			// When spread, the tasks pushed below are not placed before the hint date.
			attach(o, task, above, below, hint, constraint.isSpreadHintDate() ? hint : o.base);
		} else {
			throw new VelaException("Operazione non prevista sui task: " + op);
		}
	}

	/**
	 * Re-places the machine's tasks from the start date on, in their sequence, from the new base date (not
	 * before the plan's one): held tasks stay, joined ones follow, force packs them one after the other.
	 * New shifts (with a due date) are first written into the machine's calendar from the start to the due
	 * date, on its working days and the forced weekdays, and become the machine's and these tasks' shifts;
	 * forceShifts gives these tasks the machine's shifts again.
	 */
	public void rescheduleTasks(Context ctx, Tool tool, LocalDateTime start, LocalDateTime base, List<TimeSpan> shifts,
			LocalDateTime due, TaskConstraint constraint, boolean force, boolean forceShifts) throws VelaException {
		Op o = new Op(ctx, false);
		tool = (Tool) edit(ctx, tool);
		if (start == null)
			start = o.base;
		if (shifts != null) {
			if (shifts.isEmpty())
				throw new VelaException("Indicare almeno un turno lavorativo");
			// The machine keeps copies, so later changes to the given list do not reach it.
			copyShifts(shifts, tool.getShifts());
			if (due != null)
				writeCalendar(o, tool, start.toLocalDate(), due.toLocalDate(), shifts, constraint);
		}
		TaskNG first = head(o, tool, null);
		Set<TaskNG> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		// Tasks starting before the start date are skipped. A task met twice means the links loop,
		// and the walk ends with nothing to place.
		while (first != null && first.getStartDate() != null && first.getStartDate().isBefore(start))
			first = seen.add(first) ? first.getBelowTask() : null;
		if (first == null)
			return;
		if (shifts != null || forceShifts) {
			seen.clear();
			for (TaskNG t = first; t != null && seen.add(t); t = t.getBelowTask())
				if (t.getTaskSource() != null)
					setShifts(t.getTaskSource(), shifts != null ? shifts : tool.getShifts());
		}
		TaskNG above = first.getAboveTask();
		LocalDateTime aboveDue = above != null ? above.getDueDate() : null;
		// With no task above, the start date is the old frontier, so a first task with no working
		// time after it is packed. All tasks are walked, and force packs every one.
		reflow(o, first, aboveDue, above != null ? aboveDue : start, max(base, o.base), true, force);
	}

	/**
	 * Persists a new stop and places its task from the plan's base date.
	 */
	public void buildTasks(Context ctx, PauseTaskNG pause) throws VelaException {
		createTask(ctx, pause, getBaseDate());
	}

	/**
	 * Re-places an edited stop: onto its new machine (from its start), or with its new length.
	 */
	public void updateTasks(Context ctx, PauseTaskNG pause) throws VelaException {
		pause = (PauseTaskNG) edit(ctx, pause);
		TaskNG task = pause.getTask();
		if (task == null)
			createTask(ctx, pause, getBaseDate());
		else if (!Objects.equals(pause.getTool(), task.getTool()))
			moveTask(ctx, task, pause.getTool(), task.getStartDate());
		else
			rebuildTask(ctx, task);
	}

	/**
	 * The task of an input on its machine: inserted after the last task that starts before the instant (else
	 * first), placed from the instant (not before the base date nor the previous task's due date), the
	 * tasks after it pushed where they now overlap. An input without shifts gets its machine's. An input
	 * not yet persistent is persisted with it; one that has a task already has it moved there.
	 */
	public TaskNG createTask(Context ctx, ATaskInputNG source, LocalDateTime from) throws VelaException {
		if (source.getTool() == null)
			throw new VelaException("Macchina non indicata per " + source.getCode());
		if (source.getTask() != null) {
			moveTask(ctx, source.getTask(), source.getTool(), from);
			return source.getTask();
		}
		Op o = new Op(ctx, false);
		Tool tool = (Tool) edit(ctx, source.getTool());
		source.setTool(tool);
		// An input without shifts gets copies of its machine's.
		if (source.getShifts() == null)
			source.setShifts(new ArrayList<>());
		if (source.getShifts().isEmpty())
			copyShifts(tool.getShifts(), source.getShifts());
		LocalDateTime at = max(from, o.base);
		TaskNG above = predecessor(o, tool, at, null);
		TaskNG below = above != null ? above.getBelowTask() : head(o, tool, null);
		TaskNG task = new TaskNG();
		task.setTool(tool);
		task.setTaskSource(source);
		source.setTask(task);
		// An input already managed only needs its task persisted.
		if (o.em.contains(source))
			o.em.persist(task);
		else
			o.em.persist(source);
		// The task is recorded as added, for the listeners once the unit is committed.
		ctx.addedTasks.add(task);
		attach(o, task, above, below, at, o.base);
		return task;
	}

	/**
	 * Takes the task out of its machine's sequence (the tasks after it pulled back) and removes it.
	 */
	public void removeTask(Context ctx, TaskNG task) throws VelaException {
		Op o = new Op(ctx, false);
		task = managed(o, task);
		ctx.touchTask(task, task.getTool(), task.getStartDate(), task.getDueDate());
		detach(o, task);
		// The input is unlinked only if it still points to this task.
		if (task.getTaskSource() != null && task.getTaskSource().getTask() == task)
			task.getTaskSource().setTask(null);
		o.em.remove(task);
		ctx.deletedTasks.add(task);
	}

	/**
	 * Moves the task (and its input) to another machine: out of its sequence, into the new one as createTask
	 * does. An input coming from another machine gets the new machine's shifts.
	 */
	public void moveTask(Context ctx, TaskNG task, Tool tool, LocalDateTime from) throws VelaException {
		Op o = new Op(ctx, false);
		task = managed(o, task);
		tool = (Tool) edit(ctx, tool);
		ctx.touchTask(task, task.getTool(), task.getStartDate(), task.getDueDate());
		detach(o, task);
		LocalDateTime at = max(from, o.base);
		TaskNG above = predecessor(o, tool, at, task);
		TaskNG below = above != null ? above.getBelowTask() : head(o, tool, task);
		setTool(task, tool);
		attach(o, task, above, below, at, o.base);
	}

	/**
	 * Re-places the task from its start with its input's current work content, and what follows it.
	 */
	public void rebuildTask(Context ctx, TaskNG task) throws VelaException {
		Op o = new Op(ctx, true);
		task = managed(o, task);
		replace(o, task, task.getStartDate());
		fire(TaskOngoingEventAdapter::rebuild, task);
	}

	/**
	 * The user declined the editor's changes: none of them is told to the listeners (the caller then rolls
	 * the unit of work back).
	 */
	public void discardTask(Context ctx, TaskNG task) throws VelaException {
		ctx.clearTasks();
	}

	/**
	 * A new start (not before the base date): the due date follows the work content.
	 */
	public void updateStartDate(Context ctx, TaskNG task, LocalDateTime date) throws VelaException {
		Op o = new Op(ctx, true);
		task = managed(o, task);
		replace(o, task, date);
		fire(TaskOngoingEventAdapter::modStartDate, task);
	}

	/**
	 * A due date set by hand: the task is stretched or compressed between its start and it.
	 */
	public void updateDueDate(Context ctx, TaskNG task, LocalDateTime date) throws VelaException {
		Op o = new Op(ctx, true);
		task = managed(o, task);
		setDue(o, task, date);
		fire(TaskOngoingEventAdapter::modDueDate, task);
	}

	/**
	 * New shifts of the task's input: the task is re-placed from its start. A due date, if given, is then set
	 * by hand as updateDueDate does; null lets the due date follow the work content.
	 */
	public void updateShifts(Context ctx, TaskNG task, List<TimeSpan> shifts, LocalDateTime due) throws VelaException {
		Op o = new Op(ctx, true);
		task = managed(o, task);
		setShifts(task.getTaskSource(), shifts);
		replace(o, task, task.getStartDate());
		if (due != null)
			setDue(o, task, due);
		fire(TaskOngoingEventAdapter::modShifts, task);
	}

	/**
	 * Dispatches the committed changes of the unit of work to the task listeners whose window they touch
	 * (before or after the change: a task that left the window comes as updateTask).
	 */
	@Override
	protected void transactionEnded(Context ctx, boolean rollback) {
		if (rollback || taskListeners.isEmpty())
			return;
		Set<TaskNG> tasks = Collections.newSetFromMap(new IdentityHashMap<>());
		tasks.addAll(ctx.touchedTasks.keySet());
		tasks.addAll(ctx.addedTasks);
		tasks.addAll(ctx.deletedTasks);
		for (ITaskListener l : taskListeners) {
			TaskEventToken token = l.getToken();
			// A listener that names no machines hears nothing.
			if (token == null || token.getTools() == null)
				continue;
			List<Tool> tools = Arrays.asList(token.getTools());
			for (TaskNG t : tasks) {
				Object[] was = ctx.touchedTasks.get(t);
				// A task counts if it is in the window now or was before the change (was holds the
				// machine, start and due).
				boolean in = inWindow(token, tools, t.getTool(), t.getStartDate(), t.getDueDate()) || was != null
						&& inWindow(token, tools, (Tool) was[0], (LocalDateTime) was[1], (LocalDateTime) was[2]);
				try {
					if (ctx.deletedTasks.contains(t)) {
						// A task both added and deleted in the same unit is told to no one.
						if (in && !ctx.addedTasks.contains(t))
							l.deleteTask(new TaskEvent(t));
					} else if (ctx.addedTasks.contains(t)) {
						if (in)
							l.addTask(new TaskEvent(t));
					} else if (in) {
						l.updateTask(new TaskEvent(t));
					}
				} catch (RuntimeException e) {
					// One listener's failure stops neither the other listeners nor the other
					// tasks.
					e.printStackTrace();
				}
			}
		}
	}

	private static boolean inWindow(TaskEventToken token, List<Tool> tools, Tool tool, LocalDateTime start,
			LocalDateTime due) {
		// Ends count as overlapping: a task ending exactly at the window's start is in it.
		return tool != null && tools.contains(tool) && start != null && due != null
				&& (token.getStartDate() == null || !due.isBefore(token.getStartDate()))
				&& (token.getDueDate() == null || !start.isAfter(token.getDueDate()));
	}

	private void fire(BiConsumer<TaskOngoingEventAdapter, TaskEvent> kind, TaskNG task) {
		// All ongoing listeners get the same event.
		TaskEvent e = new TaskEvent(task);
		for (TaskOngoingEventAdapter l : ongoingListeners)
			kind.accept(l, e);
	}

	/* ---------------- the sequence ---------------- */

	/**
	 * One operation on the tasks of a unit of work: its entity manager, the plan's base date, the machine
	 * calendars read, and whether the editor's ongoing listeners hear of the tasks it moves.
	 */
	private final class Op {
		final Context ctx;
		final EntityManager em;
		final LocalDateTime base;
		final boolean ongoing;
		/**
		 * Keyed by machine code, so each machine's calendar is read once per operation.
		 */
		final Map<String, DayBook> books = new HashMap<>();

		Op(Context ctx, boolean ongoing) {
			this.ctx = ctx;
			this.em = ctx.getEntityManager();
			// The base date is read once, so one operation uses a single value.
			this.base = getBaseDate();
			this.ongoing = ongoing;
		}

		DayBook book(Tool tool) {
			return books.computeIfAbsent(tool.getCode(), c -> new DayBook(em, tool));
		}
	}

	private static TaskNG managed(Op o, TaskNG task) throws VelaException {
		if (task == null || o.em.contains(task))
			return task;
		TaskNG found = o.em.find(TaskNG.class, task.getTaskId());
		// A detached task is found again by its id. If it is gone, the operation stops.
		if (found == null)
			throw new VelaException("Il task " + task + " non esiste più");
		return found;
	}

	/** The last task of the machine that starts before the instant. */
	private static TaskNG predecessor(Op o, Tool tool, LocalDateTime at, TaskNG except) {
		// Two rows are fetched so that the excepted task, if it comes first, can be skipped.
		return o.em.createQuery("SELECT t FROM TaskNG t WHERE t.tool = :tool AND t.startDate < :at ORDER BY t.startDate DESC",
				TaskNG.class).setParameter("tool", tool).setParameter("at", at).setMaxResults(2).getResultList().stream()
				.filter(t -> t != except).findFirst().orElse(null);
	}

	/** The first task of the machine's sequence. */
	private static TaskNG head(Op o, Tool tool, TaskNG except) {
		// The excepted task may be a detached task that has no predecessor and so looks like a
		// head. The second row stands in for it.
		return o.em.createQuery("SELECT t FROM TaskNG t WHERE t.tool = :tool AND t.aboveTask IS NULL ORDER BY t.startDate",
				TaskNG.class).setParameter("tool", tool).setMaxResults(2).getResultList().stream()
				.filter(t -> t != except).findFirst().orElse(null);
	}

	private static void link(TaskNG task, TaskNG above, TaskNG below) {
		task.setAboveTask(above);
		task.setBelowTask(below);
		if (above != null)
			above.setBelowTask(task);
		if (below != null)
			below.setAboveTask(task);
	}

	/**
	 * Takes the task out of its sequence and closes the gap it leaves: the tasks after it may start where it
	 * started, or where its predecessor ends if it was packed after it.
	 */
	private void detach(Op o, TaskNG task) throws VelaException {
		TaskNG above = task.getAboveTask(), below = task.getBelowTask();
		if (above != null)
			above.setBelowTask(below);
		if (below != null)
			below.setAboveTask(above);
		task.setAboveTask(null);
		task.setBelowTask(null);
		if (below == null || task.getStartDate() == null)
			return;
		LocalDateTime aboveDue = above != null ? above.getDueDate() : null;
		// If there is working time between the predecessor's end and the task's start, the tasks
		// below may come up only to where the task started. If the task was packed after the
		// predecessor, they may come up to the predecessor's end.
		LocalDateTime gap = aboveDue == null || hasWork(o, task, aboveDue, task.getStartDate()) ? task.getStartDate() : aboveDue;
		reflow(o, below, max(gap, aboveDue), task.getDueDate(), o.base, false, false);
	}

	/**
	 * Links the task between above and below, places it from the instant (not before the base date nor the
	 * above task's due) and pushes the tasks after it (not before floor).
	 */
	private void attach(Op o, TaskNG task, TaskNG above, TaskNG below, LocalDateTime at, LocalDateTime floor)
			throws VelaException {
		link(task, above, below);
		LocalDateTime aboveDue = above != null ? above.getDueDate() : null;
		// The task never starts before the base date nor before its predecessor ends.
		place(o, task, max(max(at, o.base), aboveDue));
		if (below != null)
			reflow(o, below, task.getDueDate(), aboveDue, max(floor, o.base), false, false);
	}

	private void setTool(TaskNG task, Tool tool) {
		ATaskInputNG in = task.getTaskSource();
		if (in != null && !tool.equals(in.getTool())) {
			in.setTool(tool);
			setShifts(in, tool.getShifts());
		}
		task.setTool(tool);
	}

	/** Re-places the task from an instant (not before the base date), then the tasks after it. */
	private void replace(Op o, TaskNG task, LocalDateTime from) throws VelaException {
		o.ctx.touchTask(task, task.getTool(), task.getStartDate(), task.getDueDate());
		LocalDateTime due = task.getDueDate();
		place(o, task, max(from, o.base));
		follow(o, task, due);
	}

	private void setDue(Op o, TaskNG task, LocalDateTime date) throws VelaException {
		// A due date before the start is rejected. The task is not re-placed: its due date is set
		// as given.
		if (date == null || task.getStartDate() != null && date.isBefore(task.getStartDate()))
			throw new VelaException("La data fine lavoro non può precedere la data inizio");
		o.ctx.touchTask(task, task.getTool(), task.getStartDate(), task.getDueDate());
		LocalDateTime due = task.getDueDate();
		task.setDueDate(date);
		follow(o, task, due);
	}

	/** Re-flows the tasks after the task, whose due date was oldDue. */
	private void follow(Op o, TaskNG task, LocalDateTime oldDue) throws VelaException {
		if (task.getBelowTask() != null)
			reflow(o, task.getBelowTask(), task.getDueDate(), oldDue, o.base, false, false);
	}

	/**
	 * Re-places the tasks from first on down the sequence: the tasks above now end at newFrontier, ended at
	 * oldFrontier. A held task stays; a joined or packed one (or any, compact) starts at the new frontier;
	 * another keeps its start unless the frontier passed it; none before floor. Stops at the first task
	 * that does not move, unless all.
	 */
	private void reflow(Op o, TaskNG first, LocalDateTime newFrontier, LocalDateTime oldFrontier, LocalDateTime floor,
			boolean all, boolean compact) throws VelaException {
		Set<TaskNG> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (TaskNG t = first; t != null && seen.add(t); t = t.getBelowTask()) {
			LocalDateTime start = t.getStartDate(), due = t.getDueDate();
			// A held task with a start keeps it. One without a start has to be placed.
			if (!t.isHold() || start == null) {
				LocalDateTime at = max(newFrontier, floor);
				// A task with no working time between the old frontier and its start was following
				// the tasks above, so it moves with them, back as well as forward. Any other task
				// only moves when the new frontier passes its start.
				boolean packed = compact || t.isJoined() || start == null
						|| oldFrontier != null && !hasWork(o, t, oldFrontier, start);
				place(o, t, packed ? at : max(start, at));
			}
			boolean same = Objects.equals(start, t.getStartDate()) && Objects.equals(due, t.getDueDate());
			if (!same) {
				// The task's dates before placing are recorded, so listeners of the old window
				// hear of the move.
				o.ctx.touchTask(t, t.getTool(), start, due);
				if (o.ongoing)
					fire(TaskOngoingEventAdapter::modSpans, t);
			}
			// The frontiers carry the latest due date so far, old and new, because an earlier task
			// may end after a later one.
			oldFrontier = max(oldFrontier, due);
			newFrontier = max(newFrontier, t.getDueDate());
			// The walk stops once a task keeps its dates and both frontiers agree. The tasks below
			// then see the same frontier as before, so none of them would move.
			if (!all && same && Objects.equals(oldFrontier, newFrontier))
				break;
		}
	}

	/* ---------------- placing ---------------- */

	/**
	 * Places the task from the instant: it uses the working windows from there until its work content is
	 * used up.
	 */
	private void place(Op o, TaskNG task, LocalDateTime at) throws VelaException {
		long work = workContent(task.getTaskSource());
		LocalDateTime start = at, due = at;
		if (work > 0) {
			if (task.getTool() == null)
				throw new VelaException("Task senza macchina: " + task);
			Windows w = new Windows(o.book(task.getTool()), shiftsOf(task), at);
			// Centiseconds to milliseconds. For example, 90000 cs → 900000 ms = 15 min.
			Duration rest = Duration.ofMillis(work * 10);
			// The start is the first window's start, which may come later than the instant.
			start = null;
			while (true) {
				LocalDateTime[] win = w.next(null);
				if (start == null)
					start = win[0];
				Duration length = Duration.between(win[0], win[1]);
				// The window holds the rest of the work, so the task ends inside it. Otherwise the
				// window is used up and the walk goes on.
				if (length.compareTo(rest) >= 0) {
					due = win[0].plus(rest);
					break;
				}
				rest = rest.minus(length);
			}
		}
		task.setStartDate(start);
		task.setDueDate(due);
	}

	/** Whether the task has working time in [from, to). */
	private boolean hasWork(Op o, TaskNG task, LocalDateTime from, LocalDateTime to) throws VelaException {
		return from.isBefore(to) && task.getTool() != null
				&& new Windows(o.book(task.getTool()), shiftsOf(task), from).next(to) != null;
	}

	private static long workContent(ATaskInputNG in) {
		if (in == null || in instanceof ProdOrderPhaseNG p && p.isExcluded())
			return 0;
		// Negative times count as zero.
		return Math.max(0, in.getToolTotalTime()) + Math.max(0, in.getSetupTotalTime());
	}

	/** The task's shifts: its input's, else its machine's, else 24 h from 00:00. */
	private static List<TimeSpan> shiftsOf(TaskNG task) {
		// validShifts returns a new list, so the default shift added below never reaches the input
		// or the machine.
		List<TimeSpan> shifts = validShifts(task.getTaskSource() != null ? task.getTaskSource().getShifts() : null);
		if (shifts.isEmpty())
			shifts = validShifts(task.getTool() != null ? task.getTool().getShifts() : null);
		if (shifts.isEmpty()) {
			TimeSpan ts = new TimeSpan();
			ts.setType(SpanType.SHIFT);
			ts.setStartTime(LocalTime.MIN);
			ts.setShiftTime(DAY);
			shifts.add(ts);
		}
		return shifts;
	}

	private static List<TimeSpan> validShifts(List<TimeSpan> shifts) {
		List<TimeSpan> valid = new ArrayList<>();
		if (shifts != null)
			for (TimeSpan s : shifts)
				if (s.getType() == SpanType.SHIFT && s.getStartTime() != null && s.getShiftTime() > 0)
					valid.add(s);
		return valid;
	}

	/** Replaces the input's shifts with copies of the given ones. */
	private static void setShifts(ATaskInputNG in, List<TimeSpan> shifts) {
		if (in.getShifts() == null)
			in.setShifts(new ArrayList<>());
		copyShifts(shifts, in.getShifts());
	}

	private static void copyShifts(List<TimeSpan> from, List<TimeSpan> to) {
		List<TimeSpan> copies = new ArrayList<>();
		if (from != null)
			for (TimeSpan s : from) {
				TimeSpan c = s.clone();
				c.setType(SpanType.SHIFT);
				copies.add(c);
			}
		// The copies are built before the target is cleared, so the source and target may be the
		// same list.
		to.clear();
		to.addAll(copies);
	}

	/**
	 * Gives the machine's working days (and the forced weekdays) from one date to another the shifts, as
	 * ProdShift rows (found or created by start and length).
	 */
	private static void writeCalendar(Op o, Tool tool, LocalDate from, LocalDate to, List<TimeSpan> shifts,
			TaskConstraint forced) {
		ProdShift[] ps = new ProdShift[4];
		// A calendar row holds four shifts. Further shifts are ignored, and with fewer shifts the
		// remaining slots are set to null.
		for (int i = 0; i < 4 && i < shifts.size(); i++)
			ps[i] = prodShift(o.em, shifts.get(i));
		Map<LocalDate, ProdCalendarTool> rows = CalendarFactory.toolDays(o.em, tool, from, to);
		Map<LocalDate, ProdCalendar> dft = CalendarFactory.dftDays(o.em, from, to);
		for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
			ProdCalendarTool row = rows.get(d);
			ProdCalendar day = dft.containsKey(d) ? dft.get(d) : CalendarFactory.defaultDay(d);
			// A day is skipped when it is not worked (the machine's row overrides the default
			// day), unless its weekday is forced.
			if (!isForced(forced, d.getDayOfWeek()) && !(row != null ? row.isEnabled() : day.isEnabled()))
				continue;
			if (row == null) {
				row = new ProdCalendarTool();
				row.setKey(new ProdCalendarToolKey(tool.getCode(), d));
				o.em.persist(row);
			}
			row.setShift1(ps[0]);
			row.setShift2(ps[1]);
			row.setShift3(ps[2]);
			row.setShift4(ps[3]);
		}
		// The cached calendars are cleared so that placing after this reads the rows just written.
		o.books.clear();
	}

	private static boolean isForced(TaskConstraint c, DayOfWeek day) {
		// With no constraint, no weekday is forced.
		return c != null && switch (day) {
		case MONDAY -> c.isForceMon();
		case TUESDAY -> c.isForceTue();
		case WEDNESDAY -> c.isForceWed();
		case THURSDAY -> c.isForceThu();
		case FRIDAY -> c.isForceFri();
		case SATURDAY -> c.isForceSat();
		case SUNDAY -> c.isForceSun();
		};
	}

	private static ProdShift prodShift(EntityManager em, TimeSpan shift) {
		// Sub-second parts are dropped, so the start matches the stored times.
		LocalTime start = shift.getStartTime() != null ? shift.getStartTime().withNano(0) : LocalTime.MIN;
		// the start is compared here: H2 does not match a TIME column with the LocalTime parameter EclipseLink binds
		List<ProdShift> found = em.createQuery("SELECT s FROM ProdShift s WHERE s.shiftTime = :len", ProdShift.class)
				.setParameter("len", shift.getShiftTime()).getResultList().stream().filter(s -> start.equals(s.getStartTime())).toList();
		if (!found.isEmpty())
			return found.get(0);
		// 360000 cs make an hour and 6000 cs a minute. For example, start 06:00 with 3060000 cs
		// gives "06:00 8h30".
		String code = String.format("%s %dh%02d", start, shift.getShiftTime() / 360000, shift.getShiftTime() % 360000 / 6000);
		for (int i = 2; em.find(ProdShift.class, code) != null; i++)
			code = code.replaceAll("/\\d+$", "") + "/" + i;
		ProdShift ps = new ProdShift();
		ps.setShift(code);
		ps.setStartTime(start);
		ps.setShiftTime(shift.getShiftTime());
		em.persist(ps);
		return ps;
	}

	/**
	 * A machine's calendar days, read 64 at a time: null = not worked, empty = worked in the task's shifts,
	 * else the day's shifts.
	 */
	private static final class DayBook {
		private final EntityManager em;
		private final Tool tool;
		private final Map<LocalDate, List<ProdShift>> days = new HashMap<>();

		DayBook(EntityManager em, Tool tool) {
			this.em = em;
			this.tool = tool;
		}

		List<ProdShift> get(LocalDate date) {
			if (!days.containsKey(date)) {
				// 64 days are read in one pass (the date plus 63) and kept for the operation.
				LocalDate to = date.plusDays(63);
				Map<LocalDate, ProdCalendarTool> rows = CalendarFactory.toolDays(em, tool, date, to);
				Map<LocalDate, ProdCalendar> dft = CalendarFactory.dftDays(em, date, to);
				for (LocalDate d = date; !d.isAfter(to); d = d.plusDays(1)) {
					ProdCalendarTool r = rows.get(d);
					ProdCalendar c = dft.get(d);
					// A machine row overrides the default day, even when it disables the day.
					if (r != null)
						days.put(d, r.isEnabled() ? shifts(r.getShift1(), r.getShift2(), r.getShift3(), r.getShift4()) : null);
					else if (c != null)
						days.put(d, c.isEnabled() ? shifts(c.getShift1(), c.getShift2(), c.getShift3(), c.getShift4()) : null);
					else
						days.put(d, CalendarFactory.defaultDay(d).isEnabled() ? List.of() : null);
				}
			}
			return days.get(date);
		}

		private static List<ProdShift> shifts(ProdShift... shifts) {
			return Arrays.stream(shifts).filter(s -> s != null && s.getStartTime() != null && s.getShiftTime() > 0).toList();
		}
	}

	/**
	 * The working windows of a machine for a task's shifts, walked forward from an instant: all the placing
	 * arithmetic. Each day gives its intervals (they start on that day, end within two); a window is given
	 * once no later day can give one that starts before it.
	 */
	private static final class Windows {
		private final DayBook book;
		private final List<TimeSpan> shifts;
		private final List<LocalDateTime[]> pending = new ArrayList<>();
		private LocalDateTime cursor;
		private LocalDate day;

		Windows(DayBook book, List<TimeSpan> shifts, LocalDateTime from) {
			this.book = book;
			this.shifts = shifts;
			this.cursor = from;
			// The walk starts one day before the instant's date, because a shift of the previous
			// day may cross midnight and still be running at the instant.
			this.day = from.toLocalDate().minusDays(1);
		}

		/**
		 * The next working window after the last one, or null if none starts before the limit; with no limit,
		 * an error after {@value TaskFactory#MAX_IDLE_DAYS} days without working time.
		 */
		LocalDateTime[] next(LocalDateTime limit) throws VelaException {
			// The idle count restarts on each call, so the limit bounds the gap between two
			// windows, not the whole walk. Each pass without a window reads one more day.
			for (int idle = 0;; idle++) {
				// Windows ending at or before the cursor are already used or lie before the
				// instant.
				pending.removeIf(w -> !w[1].isAfter(cursor));
				LocalDateTime[] first = null;
				for (LocalDateTime[] w : pending)
					if (first == null || w[0].isBefore(first[0]))
						first = w;
				LocalDateTime dayStart = day.atStartOfDay();
				// A window is given only once it starts no later than the start of the next day
				// still to be read. Every interval that a day adds starts on or after that day's
				// 00:00, so no later day can give an earlier window.
				if (first != null && !max(first[0], cursor).isAfter(dayStart)) {
					LocalDateTime start = max(first[0], cursor);
					if (limit != null && !start.isBefore(limit))
						return null;
					pending.remove(first);
					// The cursor moves to the window's end. Overlapping windows still pending are
					// then cut to start there (or dropped), so time shared by two shifts is used
					// only once.
					cursor = first[1];
					return new LocalDateTime[] { start, first[1] };
				}
				if (limit != null && !dayStart.isBefore(limit))
					return null;
				// Only reached with no limit: a walk with a limit has returned null before its day
				// passes the limit.
				if (idle > MAX_IDLE_DAYS)
					throw new VelaException("Nessun orario lavorativo per la macchina " + book.tool.getCode() + " in "
							+ MAX_IDLE_DAYS + " giorni dal " + cursor.toLocalDate());
				addDay(day);
				day = day.plusDays(1);
			}
		}

		private void addDay(LocalDate d) {
			List<ProdShift> dayShifts = book.get(d);
			if (dayShifts == null)
				return;
			for (TimeSpan s : shifts) {
				// An empty day list means the day is worked in the task's own shifts.
				if (dayShifts.isEmpty()) {
					add(interval(d, s.getStartTime(), s.getShiftTime()));
					continue;
				}
				for (ProdShift p : dayShifts) {
					LocalDateTime[] ps = interval(d, p.getStartTime(), p.getShiftTime());
					// The day's shift is overlapped with the task shift of the day before, the
					// same day and the day after, so pairs that meet across midnight are kept.
					for (int a = -1; a <= 1; a++) {
						LocalDateTime[] ts = interval(d.plusDays(a), s.getStartTime(), s.getShiftTime());
						add(new LocalDateTime[] { max(ps[0], ts[0]), min(ps[1], ts[1]) });
					}
				}
			}
		}

		private void add(LocalDateTime[] w) {
			// An empty or inverted overlap is dropped.
			if (w[0].isBefore(w[1]))
				pending.add(w);
		}

		private static LocalDateTime[] interval(LocalDate date, LocalTime start, long length) {
			LocalDateTime s = date.atTime(start);
			// A length is capped at one day (DAY), so an interval ends within the day after its
			// start. For example, 22:00 for 2880000 cs ends at 06:00 next day.
			return new LocalDateTime[] { s, s.plus(Math.min(length, DAY) * 10, ChronoUnit.MILLIS) };
		}
	}

	private static LocalDateTime max(LocalDateTime a, LocalDateTime b) {
		return a == null ? b : b == null || a.isAfter(b) ? a : b;
	}

	private static LocalDateTime min(LocalDateTime a, LocalDateTime b) {
		return a == null ? b : b == null || a.isBefore(b) ? a : b;
	}
}
