package com.pelladex.dbmodel.managers;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.enums.SaveOperation;
import com.pelladex.dbmodel.enums.TimeType;
import com.pelladex.dbmodel.managers.events.OrderBOMEvent;
import com.pelladex.dbmodel.managers.events.OrderEvent;
import com.pelladex.dbmodel.managers.events.OrderOngoingEventAdapter;
import com.pelladex.dbmodel.managers.events.OrderPCEvent;
import com.pelladex.dbmodel.managers.filters.OrderFilter;
import com.pelladex.dbmodel.managers.support.OrderHints;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.ArticlePatternNG;
import com.pelladex.dbmodel.tables.IOrderable;
import com.pelladex.dbmodel.tables.Material;
import com.pelladex.dbmodel.tables.PhaseNG;
import com.pelladex.dbmodel.tables.PhaseOrderAlternativeNG;
import com.pelladex.dbmodel.tables.PhaseOrderPrimaryNG;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.ProductionPrint;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;
import com.pelladex.exceptions.VDBException;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;

/**
 * The production orders: their cycle, bill of materials and tasks. The tasks are placed, moved and removed
 * only through the TaskFactory. A bill row changed by hand gets a material of its own (not in any bill),
 * so that the articles' bills are never touched.
 */
public class OrderFactory extends AFactory<OrderFilter> {

	private final TaskFactory taskFactory;
	/**
	 * Copy on write, so a listener may add or remove listeners while an event is being fired.
	 */
	private final List<OrderOngoingEventAdapter> listeners = new CopyOnWriteArrayList<>();

	public OrderFactory(TaskFactory taskFactory) {
		this.taskFactory = taskFactory;
	}

	/**
	 * The orders (not the deleted markers) selected by the filter, by due date; none for a null filter.
	 */
	public List<?> getElements(OrderFilter filter) throws VelaException {
		if (filter == null)
			return new ArrayList<>();
		StringBuilder q = new StringBuilder("SELECT o FROM ProdOrder o JOIN o.product a");
		Map<String, Object> parms = new HashMap<>();
		if (filter.getFromDate() != null)
			where(q, parms, "o.dueDate >= :fromDate", "fromDate", filter.getFromDate());
		if (filter.getToDate() != null)
			where(q, parms, "o.dueDate <= :toDate", "toDate", filter.getToDate());
		if (filter.getFromStatus() != null || filter.getToStatus() != null) {
			OrderStatus[] all = OrderStatus.values();
			// The statuses are ranged by their declaration order: from ordinal 1 to 3 selects the
			// values 1, 2 and 3 (the subList end is exclusive, hence to + 1). A start after the
			// end selects nothing.
			int from = filter.getFromStatus() != null ? filter.getFromStatus().ordinal() : 0;
			int to = filter.getToStatus() != null ? filter.getToStatus().ordinal() : all.length - 1;
			if (from > to)
				return new ArrayList<>();
			where(q, parms, "o.status IN :sts", "sts", Arrays.asList(all).subList(from, to + 1));
		}
		whereArticle(q, parms, filter.getArticleCode(), filter.getArticleDescription(), filter.getArticlePattern());
		// isSearchOnlyPf: only the orders whose lowest-sequence phase runs on the machine;
		// otherwise any phase.
		if (filter.getTool() != null)
			where(q, parms, filter.isSearchOnlyPf()
					? "EXISTS (SELECT p FROM ProdOrderPhaseNG p WHERE p.order = o AND p.tool = :tool AND p.sequence ="
							+ " (SELECT MIN(p2.sequence) FROM ProdOrderPhaseNG p2 WHERE p2.order = o))"
					: "EXISTS (SELECT p FROM ProdOrderPhaseNG p WHERE p.order = o AND p.tool = :tool)",
					"tool", filter.getTool());
		if (filter.getNumord() != null)
			where(q, parms, "o.numord = :numord", "numord", filter.getNumord());
		if (filter.getTipord() != null && !filter.getTipord().isBlank())
			where(q, parms, "o.tipord = :tipord", "tipord", filter.getTipord().trim().toUpperCase());
		// The order id breaks ties of equal due dates, giving a stable order.
		q.append(" ORDER BY o.dueDate, o.ordId");
		// the markers are left out here: EclipseLink writes boolean literals as 0/1 (H2 2 refuses them) in the
		// queries that it does not bind, those with a subquery
		return read(ProdOrder.class, q.toString(), parms).stream().filter(o -> !o.isDeleted()).toList();
	}

	/**
	 * Adds a condition (the first after WHERE) with its parameter.
	 */
	static void where(StringBuilder q, Map<String, Object> parms, String clause, String name, Object value) {
		q.append(parms.isEmpty() ? " WHERE " : " AND ").append(clause);
		parms.put(name, value);
	}

	/**
	 * Adds the conditions on part of the article's code and description and on its format (alias a).
	 */
	static void whereArticle(StringBuilder q, Map<String, Object> parms, String code, String description,
			ArticlePatternNG pattern) {
		// Whether WHERE is written depends on the parameters added so far, so every condition must
		// add a parameter. No ESCAPE here: "%" and "_" in the texts act as wildcards.
		if (code != null && !code.isBlank())
			where(q, parms, "UPPER(a.code) LIKE :code", "code", "%" + code.trim().toUpperCase() + "%");
		if (description != null && !description.isBlank())
			where(q, parms, "UPPER(a.description) LIKE :descr", "descr", "%" + description.trim().toUpperCase() + "%");
		if (pattern != null)
			where(q, parms, "a.pattern = :pattern", "pattern", pattern);
	}

	public void addOngoingOrderListener(OrderOngoingEventAdapter listener) {
		listeners.add(listener);
	}

	public void removeOngoingOrderListener(OrderOngoingEventAdapter listener) {
		listeners.remove(listener);
	}

	private void fire(Consumer<OrderOngoingEventAdapter> event) {
		listeners.forEach(event);
	}

	private void firePC(ProdOrderPhaseNG row) {
		OrderPCEvent e = new OrderPCEvent(row);
		fire(l -> l.updateOrderPCRow(e));
	}

	private void firePCMod(ProdOrder order) {
		OrderEvent e = new OrderEvent(order);
		fire(l -> l.orderPCMod(e));
	}

	private void fireBOM(ProdOrderMaterial row) {
		OrderBOMEvent e = new OrderBOMEvent(row);
		fire(l -> l.updateOrderBOMRow(e));
	}

	private void fireBOMMod(ProdOrder order) {
		OrderEvent e = new OrderEvent(order);
		fire(l -> l.orderBOMMod(e));
	}

	/**
	 * A new order for the orderable's product with its cycle, bill and tasks, placed from the hint's date
	 * (else the plan base date), the phases on the hint's machine where they have it as alternative. It is
	 * made persistent in the context at once (the tasks cannot refer to an unsaved phase when the context
	 * flushes), but nothing reaches the database before saveOrder ADD and the commit; discardOrder and a
	 * rollback drop it. Its due date is the orderable's; without one it gets the end of its last task when it
	 * is saved (saveOrder ADD), once its quantity has stretched the tasks.
	 */
	public ProdOrder createOrder(Context ctx, IOrderable orderable, OrderHints hints) throws VelaException {
		if (orderable == null || orderable.getProduct() == null)
			throw new VelaException("Prodotto mancante: impossibile creare l'ordine");
		EntityManager em = ctx.getEntityManager();
		// The product is read into the context, so the order refers to a managed article.
		Article product = em.find(Article.class, orderable.getProduct().getCode());
		if (product == null)
			throw new VelaException("Articolo " + orderable.getProduct().getCode() + " non trovato");
		ProdOrder order = new ProdOrder();
		order.setProduct(product);
		order.setQuantity(orderable.getQuantity());
		order.setAnnotation(orderable.getOrderNote());
		// Only a proposal or a production print carries a due date; any other orderable leaves it
		// null.
		order.setDueDate(orderable instanceof ProposedOrder p ? p.getDueDate()
				: orderable instanceof ProductionPrint pp ? pp.getPoDueDate() : null);
		order.setSupplOrder(product.isSupplOrders());
		order.setStatus(OrderStatus.SCHEDULE_WAIT);
		buildPhases(order, hints != null ? hints.getToolHint() : null);
		buildBill(order);
		// Persisted after the phases and bill are built and before the tasks are placed, as the
		// tasks refer to the phases.
		em.persist(order);
		placeTasks(ctx, order, hints);
		// Excluded phases and phases without a machine have nothing to place. With three phases to
		// be worked and tasks on two, the order is PARTIAL_PLACED; with no task it stays
		// SCHEDULE_WAIT.
		long toPlace = order.getPhases().stream().filter(p -> !p.isExcluded() && p.getTool() != null).count();
		long placed = order.getPhases().stream().filter(p -> p.getTask() != null).count();
		if (placed > 0)
			order.setStatus(placed < toPlace ? OrderStatus.PARTIAL_PLACED : OrderStatus.PLACED);
		return order;
	}

	/**
	 * The cycle, bill and tasks of an order waiting to be scheduled: the missing phases and bill are built
	 * from its product, the phases to be worked that have no task get one.
	 */
	public void createOrderCycle(Context ctx, ProdOrder order, OrderHints hints) throws VelaException {
		EntityManager em = ctx.getEntityManager();
		// Only an empty cycle or bill is built; existing rows are kept as they are.
		boolean newPhases = order.getPhases().isEmpty();
		if (newPhases)
			buildPhases(order, hints != null ? hints.getToolHint() : null);
		boolean newBill = order.getMaterials().isEmpty();
		if (newBill)
			buildBill(order);
		// For a managed order only the rows not yet in the context are persisted.
		if (em.contains(order)) {
			order.getPhases().stream().filter(p -> !em.contains(p)).forEach(em::persist);
			order.getMaterials().stream().filter(m -> !em.contains(m)).forEach(em::persist);
		} else
			em.persist(order);
		placeTasks(ctx, order, hints);
		firePCMod(order);
		// The bill notice is sent only when the bill was just built.
		if (newBill)
			fireBOMMod(order);
	}

	/**
	 * The order was dropped on the machine: the first phase that may run there (as primary or alternative)
	 * is switched to it, unless a phase already runs there. True if the cycle changed.
	 */
	public boolean enableOrderCycle(Context ctx, ProdOrder order, Tool tool) throws VelaException {
		// Nothing changes when a phase already runs on the machine; otherwise only the first row
		// that may run there is switched.
		if (tool == null || order.getPhases().stream().anyMatch(p -> tool.equals(p.getTool())))
			return false;
		for (ProdOrderPhaseNG row : order.getPhases()) {
			PhaseNG ph = phaseOn(row.getPhase(), tool);
			if (ph != null) {
				updatePCPhase(ctx, row, ph);
				return true;
			}
		}
		return false;
	}

	/**
	 * The primary phase or its alternative that runs on the machine, null if none.
	 */
	static PhaseNG phaseOn(PhaseOrderPrimaryNG primary, Tool tool) {
		if (primary == null || tool == null)
			return null;
		// The primary wins over an alternative on the same machine.
		if (tool.equals(primary.getTool()))
			return primary;
		for (PhaseOrderAlternativeNG alt : primary.getAlternatives())
			if (tool.equals(alt.getTool()))
				return alt;
		return null;
	}

	/**
	 * The product's cycle (its own processing cycle, else its format's) as rows of the order, each on the
	 * hint's machine where that is the primary's or one of its alternatives'.
	 */
	private static void buildPhases(ProdOrder order, Tool toolHint) {
		Article product = order.getProduct();
		// The format's phases are used when the product has no cycle or an empty one; with
		// neither, the order gets no rows.
		List<? extends PhaseOrderPrimaryNG> phases = product.getProcessingCycle() != null
				&& !product.getProcessingCycle().getPhases().isEmpty() ? product.getProcessingCycle().getPhases()
						: product.getPattern() != null ? product.getPattern().getPhases() : List.of();
		for (PhaseOrderPrimaryNG primary : phases) {
			ProdOrderPhaseNG row = new ProdOrderPhaseNG();
			row.setOrder(order);
			row.setPhase(primary);
			row.setSequence(primary.getSequence());
			// The first row of each phase has subsequence 1; split rows follow it.
			row.setSubsequence(1);
			row.setOperation(primary.getOperation());
			PhaseNG ph = phaseOn(primary, toolHint);
			applyPhase(row, ph != null ? ph : primary);
			// A new row has no quantity yet, so what is still to be worked is the whole quantity.
			setRowQuantity(row, order.getQuantity());
			order.getPhases().add(row);
		}
	}

	/**
	 * The primary components of the product's bill, for the order's quantity.
	 */
	private static void buildBill(ProdOrder order) {
		if (order.getProduct().getBillOfMaterial() == null)
			return;
		// Only the primary components: the alternatives are left out of the bill.
		for (Material m : order.getProduct().getBillOfMaterial().getMaterials())
			if (m.getPrimary() == null)
				order.getMaterials().add(newRow(order, m, bomQty(m, order.getQuantity())));
	}

	private static ProdOrderMaterial newRow(ProdOrder order, Material m, BigDecimal quantity) {
		ProdOrderMaterial row = new ProdOrderMaterial();
		row.setOrder(order);
		row.setMaterial(m);
		row.setQuantity(quantity);
		return row;
	}

	private static BigDecimal bomQty(Material m, BigDecimal quantity) {
		// A null factor or quantity gives zero; a factor of 2.5 for a quantity of 4 gives 10.0.
		return m.getFactor() == null || quantity == null ? BigDecimal.ZERO : m.getFactor().multiply(quantity);
	}

	/**
	 * A material of the order's own (in no bill).
	 */
	private static Material ownMaterial(Article code, BigDecimal factor) {
		// It has no bill, which is how removeOwnMaterial tells it from a bill's material.
		Material m = new Material();
		m.setCode(code);
		m.setFactor(factor);
		return m;
	}

	/**
	 * Places the tasks of the phases that have none, phase after phase, from the hint's date (else at the end
	 * of each machine's sequence); an excluded phase's task takes no time.
	 */
	private void placeTasks(Context ctx, ProdOrder order, OrderHints hints) throws VelaException {
		boolean hinted = hints != null && hints.getBaseDateHint() != null;
		LocalDateTime from = hinted ? hints.getBaseDateHint() : taskFactory.getBaseDate();
		for (ProdOrderPhaseNG row : order.getPhases()) {
			if (row.getTask() == null && row.getTool() != null) {
				// Without a hinted date each task also waits for the end of its machine's
				// sequence; with one, the tasks follow each other from the hinted date only.
				LocalDateTime last = hinted ? null : taskFactory.getSequenceEnd(ctx, row.getTool());
				taskFactory.createTask(ctx, row, last != null && last.isAfter(from) ? last : from);
			}
			// Phases that already have a task also push the start of the next; an excluded phase
			// does not.
			if (row.getTask() != null && !row.isExcluded()) {
				LocalDateTime end = row.getTask().getDueDate();
				if (end != null && end.isAfter(from))
					from = end;
			}
		}
	}

	/**
	 * The row runs the phase: its machine, unit times, people and the totals for the row's quantity.
	 */
	public static void applyPhase(ProdOrderPhaseNG row, PhaseNG ph) {
		row.setTool(ph.getTool());
		row.setToolTime(ph.getToolTime());
		row.setToolTimeType(ph.getToolTimeType());
		row.setSetupTime(ph.getSetupTime());
		row.setSetupTimeType(ph.getSetupTimeType());
		row.setMenNumber(ph.getMenNumber());
		// The totals are reset first, so a time without a type ends at 0 instead of the old
		// phase's total.
		row.setToolTotalTime(0);
		row.setSetupTotalTime(0);
		computeTotals(row);
	}

	/**
	 * The total times of the row's unit times for its quantity (a time without a type keeps its total).
	 */
	private static void computeTotals(ProdOrderPhaseNG row) {
		if (row.getToolTimeType() != null)
			row.setToolTotalTime(row.getToolTimeType().getTotalTime(row.getToolTime(), row.getQuantity()));
		if (row.getSetupTimeType() != null)
			row.setSetupTotalTime(row.getSetupTimeType().getTotalTime(row.getSetupTime(), row.getQuantity()));
	}

	/**
	 * A new quantity for the row: what is still to be worked changes by the same amount.
	 */
	private static void setRowQuantity(ProdOrderPhaseNG row, BigDecimal quantity) {
		// What was done stays done: quantity 100 with 40 to work has 60 done; a new quantity of
		// 150 leaves 90 to work, one of 50 leaves 0, never a negative amount. A null quantity
		// leaves nothing to work.
		BigDecimal done = row.getQuantity() == null || row.getWorkableQuantity() == null ? BigDecimal.ZERO
				: row.getQuantity().subtract(row.getWorkableQuantity());
		row.setQuantity(quantity);
		row.setWorkableQuantity(quantity == null ? null : quantity.subtract(done).max(BigDecimal.ZERO));
		computeTotals(row);
	}

	private void rebuild(Context ctx, ProdOrderPhaseNG row) throws VelaException {
		if (row.getTask() != null)
			taskFactory.rebuildTask(ctx, row.getTask());
	}

	private void removeTask(Context ctx, ProdOrderPhaseNG row) throws VelaException {
		if (row.getTask() != null)
			taskFactory.removeTask(ctx, row.getTask());
		// The row is left without a task even when it had none.
		row.setTask(null);
	}

	/**
	 * Saves the order. ADD makes it persistent with its phases and bill (its tasks are already placed); UPD
	 * merges it if it is detached. DEL removes its tasks (the following tasks close the gaps), phases, bill
	 * and the order; an order that came from the ERP (foreignKey) is only emptied and kept as a deleted
	 * marker (deleted, CLOSED), so that the next import of the ERP orders does not bring it back, unless
	 * removeDef.
	 *
	 * @param proposed  the proposal the order was made from (ADD/UPD), or null
	 * @param replan    ADD/UPD: re-place the tasks of the phases marked changed (ATaskInputNG.isChanged)
	 * @param consume   ADD/UPD: the proposal is consumed (deleted and to be sent to the ERP)
	 * @param removeDef DEL: "Cancellazione Ordine per Reimportazione da ERP", the order is removed for good
	 *                  so that the next import brings it back from the ERP
	 */
	public void saveOrder(Context ctx, ProdOrder order, ProposedOrder proposed, SaveOperation op, boolean replan,
			boolean consume, boolean removeDef) throws VelaException {
		EntityManager em = ctx.getEntityManager();
		try {
			if (op == SaveOperation.DEL) {
				// A detached order is replaced by its managed instance before its rows are
				// touched.
				order = (ProdOrder) edit(ctx, order);
				// The tasks go first, while the phases still refer to them.
				for (ProdOrderPhaseNG row : order.getPhases())
					removeTask(ctx, row);
				boolean marker = !removeDef && order.getForeignKey() != null;
				// Only the order's own materials are removed; the bills' materials stay.
				for (ProdOrderMaterial row : order.getMaterials())
					removeOwnMaterial(em, row);
				if (marker) {
					// The rows are removed from the database and from the lists; the order itself
					// stays.
					order.getPhases().forEach(em::remove);
					order.getMaterials().forEach(em::remove);
					order.getPhases().clear();
					order.getMaterials().clear();
					order.setDeleted(true);
					order.setStatus(OrderStatus.CLOSED);
				} else
					em.remove(order);
				return;
			}
			// UPD carries on with the managed copy; the caller's detached instance is not changed.
			if (op == SaveOperation.ADD)
				em.persist(order);
			else if (!em.contains(order))
				order = em.merge(order);
			if (replan)
				for (ProdOrderPhaseNG row : order.getPhases())
					if (row.isChanged()) {
						rebuild(ctx, row);
						// The flag is reset once the task is re-placed, so the next save does not
						// re-place it again.
						row.setChanged(false);
					}
			// After the re-placing, so that the due date is the end of the stretched tasks; with
			// no worked task it is the plan base date.
			if (op == SaveOperation.ADD && order.getDueDate() == null)
				order.setDueDate(previousEnd(order, null).toLocalDate());
			if (consume && proposed != null) {
				// The proposal is edited in the context so that its flags are saved with the
				// commit.
				proposed = (ProposedOrder) edit(ctx, proposed);
				proposed.setDeleted(true);
				proposed.setSyncNeed(true);
			}
		} catch (RuntimeException e) {
			throw new VDBException("Errore nel salvataggio dell'ordine: " + e.getMessage(), e);
		}
	}

	/**
	 * The user declined the editor's changes: the context is cleared and may only be rolled back, so that
	 * nothing of them is committed or told to the task listeners.
	 */
	public void discardOrder(Context ctx, ProdOrder order) throws VelaException {
		EntityManager em = ctx.getEntityManager();
		// endTransaction rolls back a rollback-only transaction even when a commit is asked, so no
		// commit notice is fired.
		if (em.getTransaction().isActive())
			em.getTransaction().setRollbackOnly();
		// Clearing detaches every instance the context held, the order included.
		em.clear();
	}

	/**
	 * The order's quantity goes to the first row of each phase (split rows keep theirs), its times and task,
	 * and to the bill unless the bill is forced.
	 */
	public void updateQuantity(Context ctx, ProdOrder order, BigDecimal quantity) throws VelaException {
		order.setQuantity(quantity);
		for (ProdOrderPhaseNG row : order.getPhases()) {
			// Split rows past the first keep their quantity.
			if (firstRow(order, row) != row)
				continue;
			// The other rows of the phase keep theirs: for an order of 100 with split rows of 30
			// and 20, the first row gets 50; never below 0.
			BigDecimal others = order.getPhases().stream()
					.filter(p -> p != row && p.getSequence() == row.getSequence() && p.getQuantity() != null)
					.map(ProdOrderPhaseNG::getQuantity).reduce(BigDecimal.ZERO, BigDecimal::add);
			setRowQuantity(row, quantity == null ? null : quantity.subtract(others).max(BigDecimal.ZERO));
			rebuild(ctx, row);
			firePC(row);
		}
		// A forced bill keeps its quantities.
		if (!order.isForcedBill())
			for (ProdOrderMaterial row : order.getMaterials()) {
				row.setQuantity(bomQty(row.getMaterial(), quantity));
				fireBOM(row);
			}
	}

	/**
	 * The row of the same phase with the lowest subsequence.
	 */
	private static ProdOrderPhaseNG firstRow(ProdOrder order, ProdOrderPhaseNG row) {
		ProdOrderPhaseNG first = row;
		// Rows of the same phase share the sequence.
		for (ProdOrderPhaseNG p : order.getPhases())
			if (p.getSequence() == row.getSequence() && p.getSubsequence() < first.getSubsequence())
				first = p;
		return first;
	}

	public void updateStatus(Context ctx, ProdOrder order, OrderStatus status) throws VelaException {
		order.setStatus(status);
	}

	public void updateLastDate(Context ctx, ProdOrder order, LocalDate date) throws VelaException {
		order.setLastDate(date);
	}

	public void updateAnnotation(Context ctx, ProdOrder order, String annotation) throws VelaException {
		order.setAnnotation(annotation);
	}

	public void updateForcedBill(Context ctx, ProdOrder order, boolean forced) throws VelaException {
		order.setForcedBill(forced);
		OrderEvent e = new OrderEvent(order);
		fire(l -> l.forcedBillMod(e));
	}

	/**
	 * Reloads the primary phase and its alternatives into the context, so that the latest machines and
	 * times are offered.
	 */
	public void refreshCyclePhase(Context ctx, PhaseNG phase) {
		EntityManager em = ctx.getEntityManager();
		if (phase == null)
			return;
		try {
			// find returns null for an element no longer in the database, and refresh then throws
			// IllegalArgumentException, caught below.
			em.refresh(em.contains(phase) ? phase : em.find(phase.getClass(), phase.getPrimaryKey()));
		} catch (EntityNotFoundException | IllegalArgumentException e) {
			// removed from the database meanwhile: the context keeps what it has
		}
	}

	public void updatePCQty(Context ctx, ProdOrderPhaseNG row, BigDecimal quantity) throws VelaException {
		setRowQuantity(row, quantity);
		rebuild(ctx, row);
		firePC(row);
	}

	public void updatePCUnitTime(Context ctx, ProdOrderPhaseNG row, long unitTime, TimeType type, boolean setup)
			throws VelaException {
		if (setup) {
			row.setSetupTime(unitTime);
			row.setSetupTimeType(type);
		} else {
			row.setToolTime(unitTime);
			row.setToolTimeType(type);
		}
		// A time without a type keeps its total.
		computeTotals(row);
		rebuild(ctx, row);
		firePC(row);
	}

	public void updatePCTimeType(Context ctx, ProdOrderPhaseNG row, TimeType type, boolean setup)
			throws VelaException {
		// The current unit time is kept with the new type.
		updatePCUnitTime(ctx, row, setup ? row.getSetupTime() : row.getToolTime(), type, setup);
	}

	public void updatePCTotalTime(Context ctx, ProdOrderPhaseNG row, long totalTime, boolean setup)
			throws VelaException {
		if (setup)
			row.setSetupTotalTime(totalTime);
		else
			row.setToolTotalTime(totalTime);
		// The total is set as given; a later change of quantity or unit time recomputes it when
		// the time has a type.
		rebuild(ctx, row);
		firePC(row);
	}

	public void updateNumOfPeople(Context ctx, ProdOrderPhaseNG row, double menNumber) throws VelaException {
		// The task is not rebuilt for a change of people.
		row.setMenNumber(menNumber);
		firePC(row);
	}

	public void updatePCAnnotation(Context ctx, ProdOrderPhaseNG row, String annotation) throws VelaException {
		row.setAnnotation(annotation);
		firePC(row);
	}

	/**
	 * An excluded phase keeps its task, which has no work and takes no time; included again, the task takes
	 * its work back (a phase without a task gets one after the previous phase).
	 */
	public void updatePCExcluded(Context ctx, ProdOrderPhaseNG row, boolean excluded) throws VelaException {
		row.setExcluded(excluded);
		// With a task, the change only rebuilds it; a phase without one gets a task from the end
		// of the earlier worked phases.
		if (row.getTask() != null)
			rebuild(ctx, row);
		else if (row.getTool() != null)
			taskFactory.createTask(ctx, row, previousEnd(row.getOrder(), row));
		firePC(row);
	}

	/**
	 * The end of the last task of the order's phases to be worked before the row (null: all of them), else
	 * the plan base date.
	 */
	private LocalDateTime previousEnd(ProdOrder order, ProdOrderPhaseNG row) {
		LocalDateTime from = taskFactory.getBaseDate();
		for (ProdOrderPhaseNG p : order.getPhases()) {
			// The phases are taken in the list's order; those after the row do not count.
			if (p == row)
				break;
			if (p.getTask() != null && !p.isExcluded() && p.getTask().getDueDate() != null
					&& p.getTask().getDueDate().isAfter(from))
				from = p.getTask().getDueDate();
		}
		return from;
	}

	/**
	 * The row runs as the given primary phase or alternative: its machine and times; its task moves to the
	 * new machine from the same start (or is re-placed on the same machine).
	 */
	public void updatePCPhase(Context ctx, ProdOrderPhaseNG row, PhaseNG phase) throws VelaException {
		if (phase == null)
			return;
		Tool old = row.getTool();
		applyPhase(row, phase);
		TaskNG task = row.getTask();
		// Moved only when the new phase has a machine other than the row's; otherwise the task is
		// rebuilt where it is.
		boolean moved = phase.getTool() != null && !phase.getTool().equals(old);
		if (moved && task != null) {
			row.setTool(old); // moveTask moves the row too, giving it the new machine's shifts
			// From the same start on the new machine.
			taskFactory.moveTask(ctx, task, phase.getTool(), task.getStartDate());
		} else if (moved)
			row.getShifts().clear(); // its task will get the new machine's
		else if (task != null)
			taskFactory.rebuildTask(ctx, task);
		firePC(row);
	}

	/**
	 * Split: a new row of the same phase takes half of the row's quantity, with its own task after the row's.
	 * Unsplit (a row past the first): its quantity goes back to the phase's first row, the row and its task go.
	 */
	public void managePCSplit(Context ctx, ProdOrderPhaseNG row, boolean split) throws VelaException {
		ProdOrder order = row.getOrder();
		EntityManager em = ctx.getEntityManager();
		if (split) {
			ProdOrderPhaseNG added = new ProdOrderPhaseNG();
			added.setOrder(order);
			added.setPhase(row.getPhase());
			added.setSequence(row.getSequence());
			// The new row comes after every row of the phase: with subsequences 1 and 2 it gets 3.
			added.setSubsequence(order.getPhases().stream().filter(p -> p.getSequence() == row.getSequence())
					.mapToInt(ProdOrderPhaseNG::getSubsequence).max().orElse(row.getSubsequence()) + 1);
			added.setOperation(row.getOperation());
			added.setTool(row.getTool());
			added.setToolTime(row.getToolTime());
			added.setToolTimeType(row.getToolTimeType());
			added.setSetupTime(row.getSetupTime());
			added.setSetupTimeType(row.getSetupTimeType());
			added.setMenNumber(row.getMenNumber());
			added.setExcluded(row.isExcluded());
			added.setWip(row.isWip());
			row.getShifts().forEach(s -> added.getShifts().add(s.clone()));
			BigDecimal qty = row.getQuantity() == null ? BigDecimal.ZERO : row.getQuantity();
			// Dividing by 2 always ends, so divide without a scale does not throw: 7 gives 3.5
			// here and 3.5 stays on the row.
			BigDecimal half = qty.divide(BigDecimal.valueOf(2));
			// Read before setRowQuantity, which recomputes the total when the row has a time type.
			long toolTotal = row.getToolTotalTime();
			setRowQuantity(row, qty.subtract(half));
			// Without a time type the total is not recomputed, so it is split by hand: 7 leaves 4
			// here and gives 3 to the new row.
			if (row.getToolTimeType() == null)
				row.setToolTotalTime(toolTotal - toolTotal / 2);
			added.setQuantity(half);
			added.setWorkableQuantity(half);
			added.setToolTotalTime(toolTotal / 2);
			// The new row carries the whole setup time; computeTotals recomputes it when the setup
			// has a type.
			added.setSetupTotalTime(row.getSetupTotalTime());
			computeTotals(added);
			// Inserted after the last following row of the same sequence, so the rows of a phase
			// stay together.
			int at = order.getPhases().indexOf(row) + 1;
			while (at < order.getPhases().size() && order.getPhases().get(at).getSequence() == row.getSequence())
				at++;
			order.getPhases().add(at, added);
			// A new row of an order not yet managed is left to be persisted with the order.
			if (em.contains(order))
				em.persist(added);
			// The row's task is rebuilt first, so the new task starts at the end of the shortened
			// one.
			rebuild(ctx, row);
			if (row.getTask() != null)
				taskFactory.createTask(ctx, added, row.getTask().getDueDate());
		} else {
			ProdOrderPhaseNG first = firstRow(order, row);
			// The first row holds the phase's quantity and cannot be removed.
			if (first == row)
				throw new VelaException("La prima riga di una fase non può essere rimossa");
			BigDecimal qty = row.getQuantity() == null ? BigDecimal.ZERO : row.getQuantity();
			BigDecimal work = row.getWorkableQuantity() == null ? BigDecimal.ZERO : row.getWorkableQuantity();
			// A null quantity counts as zero; the first row takes back both the quantity and what
			// is still to be worked.
			first.setQuantity(first.getQuantity() == null ? qty : first.getQuantity().add(qty));
			first.setWorkableQuantity(first.getWorkableQuantity() == null ? work : first.getWorkableQuantity().add(work));
			computeTotals(first);
			// The task goes before the row leaves the order.
			removeTask(ctx, row);
			order.getPhases().remove(row);
			if (em.contains(row))
				em.remove(row);
			rebuild(ctx, first);
		}
		firePCMod(order);
	}

	/**
	 * A manual change of the bill: the bill is no longer refreshed from the product's.
	 */
	private void forceBill(ProdOrder order) {
		// The forced-bill notice is fired only on the first manual change.
		if (!order.isForcedBill()) {
			order.setForcedBill(true);
			OrderEvent e = new OrderEvent(order);
			fire(l -> l.forcedBillMod(e));
		}
	}

	private static void removeOwnMaterial(EntityManager em, ProdOrderMaterial row) {
		Material m = row.getMaterial();
		// A material of a bill is shared with the articles' bills and never removed here.
		if (m != null && m.getBill() == null && em.contains(m))
			em.remove(m);
	}

	private static void persistIfManaged(EntityManager em, ProdOrder order, ProdOrderMaterial row) {
		// Rows of an order not yet managed are persisted with the order.
		if (em.contains(order))
			em.persist(row);
	}

	private static Article managed(EntityManager em, Article article) throws VelaException {
		Article a = article == null ? null : em.find(Article.class, article.getCode());
		if (a == null)
			throw new VelaException("Articolo non trovato");
		return a;
	}

	/**
	 * A new component of the order's own (factor 1) for the article.
	 */
	public void addMaterial(Context ctx, Article article, ProdOrder order) throws VelaException {
		EntityManager em = ctx.getEntityManager();
		// Factor 1, so the component's quantity is the order's.
		Material m = ownMaterial(managed(em, article), BigDecimal.ONE);
		ProdOrderMaterial row = newRow(order, m, bomQty(m, order.getQuantity()));
		order.getMaterials().add(row);
		persistIfManaged(em, order, row);
		forceBill(order);
		fireBOMMod(order);
	}

	public void removeMaterial(Context ctx, ProdOrderMaterial row, ProdOrder order) throws VelaException {
		EntityManager em = ctx.getEntityManager();
		order.getMaterials().remove(row);
		removeOwnMaterial(em, row);
		if (em.contains(row))
			em.remove(row);
		forceBill(order);
		fireBOMMod(order);
	}

	/**
	 * Another article for the component, with the same factor and quantity.
	 */
	public void updateMaterialCode(Context ctx, ProdOrderMaterial row, Article article) throws VelaException {
		EntityManager em = ctx.getEntityManager();
		// Made before the old own material is removed, taking its factor; the row's quantity is
		// kept.
		Material m = ownMaterial(managed(em, article), row.getMaterial().getFactor());
		removeOwnMaterial(em, row);
		row.setMaterial(m);
		forceBill(row.getOrder());
		fireBOM(row);
	}

	/**
	 * The primary component or one of its alternatives, for the order's quantity.
	 */
	public void updateBOMMaterial(Context ctx, ProdOrderMaterial row, Material material) throws VelaException {
		// The same material (by identity) changes nothing, not even the forced flag.
		if (material == null || material == row.getMaterial())
			return;
		removeOwnMaterial(ctx.getEntityManager(), row);
		row.setMaterial(material);
		row.setQuantity(bomQty(material, row.getOrder().getQuantity()));
		forceBill(row.getOrder());
		fireBOM(row);
	}

	public void updateBOMQty(Context ctx, ProdOrderMaterial row, BigDecimal quantity) throws VelaException {
		row.setQuantity(quantity);
		forceBill(row.getOrder());
		fireBOM(row);
	}

	/**
	 * A new factor for the component (on a material of the order's own), and the quantity for the order's.
	 */
	public void updateBOMFactor(Context ctx, ProdOrderMaterial row, BigDecimal factor) throws VelaException {
		// A bill's material is never changed in place: the row gets a copy of its own with the new
		// factor.
		if (row.getMaterial().getBill() != null)
			row.setMaterial(ownMaterial(row.getMaterial().getCode(), factor));
		else
			row.getMaterial().setFactor(factor);
		row.setQuantity(bomQty(row.getMaterial(), row.getOrder().getQuantity()));
		forceBill(row.getOrder());
		fireBOM(row);
	}

	/**
	 * The semi-finished component is replaced by the primary components of its own bill, scaled by its factor
	 * and quantity.
	 */
	public void billExplode(Context ctx, ProdOrderMaterial row) throws VelaException {
		Material wip = row.getMaterial();
		if (wip.getCode() == null || wip.getCode().getBillOfMaterial() == null)
			throw new VelaException("Il componente " + (wip.getCode() != null ? wip.getCode().getCode() : "")
					+ " non ha una distinta base");
		ProdOrder order = row.getOrder();
		EntityManager em = ctx.getEntityManager();
		// A null factor of the semi-finished component counts as 1, a null factor of its
		// components as 0.
		BigDecimal factor = wip.getFactor() == null ? BigDecimal.ONE : wip.getFactor();
		BigDecimal qty = row.getQuantity() == null ? BigDecimal.ZERO : row.getQuantity();
		// Its place is taken before it is removed; a row not in the list puts the components at
		// the start.
		int at = order.getMaterials().indexOf(row);
		List<ProdOrderMaterial> rows = new ArrayList<>();
		for (Material c : wip.getCode().getBillOfMaterial().getMaterials())
			if (c.getPrimary() == null) {
				BigDecimal cf = c.getFactor() == null ? BigDecimal.ZERO : c.getFactor();
				// Factors multiply: a semi-finished factor of 2, a row of 10 and a component
				// factor of 3 give factor 6 and quantity 30.
				rows.add(newRow(order, ownMaterial(c.getCode(), factor.multiply(cf)), qty.multiply(cf)));
			}
		order.getMaterials().remove(row);
		removeOwnMaterial(em, row);
		if (em.contains(row))
			em.remove(row);
		order.getMaterials().addAll(Math.max(at, 0), rows);
		for (ProdOrderMaterial r : rows)
			persistIfManaged(em, order, r);
		forceBill(order);
		fireBOMMod(order);
	}

	/**
	 * The bills of the orders whose production ends from the date, with a phase on those departments (null:
	 * all), not yet CONFIRMED and whose bill is not forced, are made again from their products' bills.
	 */
	public void refreshBills(Context ctx, LocalDate from, List<ToolPool> pools) throws VelaException {
		EntityManager em = ctx.getEntityManager();
		try {
			// The booleans are bound as a parameter; the statuses are those declared before
			// CONFIRMED (the subList end is exclusive).
			List<ProdOrder> orders = em.createQuery("SELECT DISTINCT p.order FROM ProdOrderPhaseNG p JOIN p.task t"
					+ " WHERE t.dueDate >= :from AND p.order.forcedBill = :no AND p.order.deleted = :no"
					+ " AND p.order.status IN :sts", ProdOrder.class)
					.setParameter("from", from.atStartOfDay()).setParameter("no", false)
					.setParameter("sts", Arrays.asList(OrderStatus.values()).subList(0, OrderStatus.CONFIRMED.ordinal()))
					.getResultList();
			for (ProdOrder order : orders) {
				// A null list takes every order; otherwise the order needs a phase on a machine of
				// one of the departments.
				if (pools != null && order.getPhases().stream()
						.noneMatch(p -> p.getTool() != null && pools.contains(p.getTool().getPool())))
					continue;
				for (ProdOrderMaterial row : order.getMaterials()) {
					removeOwnMaterial(em, row);
					// The old rows go before the bill is built again from the product's.
					em.remove(row);
				}
				order.getMaterials().clear();
				buildBill(order);
				order.getMaterials().forEach(em::persist);
			}
		} catch (RuntimeException e) {
			throw new VDBException("Errore nell'aggiornamento delle distinte: " + e.getMessage(), e);
		}
	}

	/**
	 * In a unit of work of its own: the orders with a task on the machine starting in [from, to] whose status
	 * is one of fromStatuses (null: any) get the new status.
	 */
	public void updateOrderStatus(LocalDateTime from, LocalDateTime to, Tool tool, OrderStatus newStatus,
			OrderStatus[] fromStatuses) throws VelaException {
		// An empty array allows no status, so nothing changes; null allows any.
		if (fromStatuses != null && fromStatuses.length == 0)
			return;
		// A context of its own, committed or rolled back here, apart from any the caller has open.
		Context ctx = startTransaction();
		try {
			List<ProdOrder> orders = ctx.getEntityManager()
					.createQuery("SELECT DISTINCT p.order FROM ProdOrderPhaseNG p JOIN p.task t WHERE t.tool = :tool"
							+ " AND t.startDate >= :from AND t.startDate <= :to", ProdOrder.class)
					.setParameter("tool", tool).setParameter("from", from).setParameter("to", to).getResultList();
			List<OrderStatus> sts = fromStatuses != null ? Arrays.asList(fromStatuses) : null;
			for (ProdOrder order : orders)
				if (sts == null || sts.contains(order.getStatus()))
					order.setStatus(newStatus);
		} catch (RuntimeException e) {
			// Rolled back on failure before the error is passed on.
			endTransaction(ctx, true);
			throw new VDBException("Errore nell'aggiornamento dello stato degli ordini: " + e.getMessage(), e);
		}
		// Evicting ProdOrder lets later reads see the new statuses.
		endTransaction(ctx, false, ProdOrder.class);
	}
}
