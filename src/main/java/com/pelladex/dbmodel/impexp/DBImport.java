/*
 * Copies the ERP's exchange tables into the planning database through JPA, one import type at a
 * time. importData opens an ERP connection and a factory transaction for each type, dispatches to
 * importType, and commits or rolls back. postImportData then runs an empty transaction per type,
 * passing the entity classes that type writes. Rows are matched to existing entities by key
 * through upsert, and references go through get, which fails when the referenced element is
 * absent. Types that depend on others (articles on families and patterns, cycles on machines) must
 * therefore come later in the array. importData must run before postImportData, since it stores
 * the two factories in fields that postImportData reads.
 */
package com.pelladex.dbmodel.impexp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import com.pelladex.dbmodel.enums.ImportType;
import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.enums.SpanType;
import com.pelladex.dbmodel.enums.TaskStatus;
import com.pelladex.dbmodel.enums.TimeType;
import com.pelladex.dbmodel.impexp.Erp.Row;
import com.pelladex.dbmodel.managers.AFactory;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.DBParms;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.tables.ATaskInputNG;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.ArticleFamily;
import com.pelladex.dbmodel.tables.ArticlePatternNG;
import com.pelladex.dbmodel.tables.ArticlePatternPhaseNG;
import com.pelladex.dbmodel.tables.ArticleStock;
import com.pelladex.dbmodel.tables.BillOfMaterial;
import com.pelladex.dbmodel.tables.CyclePhaseNG;
import com.pelladex.dbmodel.tables.Material;
import com.pelladex.dbmodel.tables.PhaseNG;
import com.pelladex.dbmodel.tables.PhaseOrderAlternativeNG;
import com.pelladex.dbmodel.tables.PhaseOrderPrimaryNG;
import com.pelladex.dbmodel.tables.ProcessingCycle;
import com.pelladex.dbmodel.tables.ProdCalendar;
import com.pelladex.dbmodel.tables.ProdCalendarTool;
import com.pelladex.dbmodel.tables.ProdCalendarToolKey;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.ProdShift;
import com.pelladex.dbmodel.tables.ProductionPrint;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.dbmodel.tables.StandingCause;
import com.pelladex.dbmodel.tables.TaskConstraint;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.EntityManager;

/**
 * Reads the ERP's exchange tables (see stubs/erp.sql) into the planning database. Every element is keyed on
 * its ERP code or id, so that a second import updates what is there.
 */
public class DBImport {

	/**
	 * Each MINUTES column read from the ERP is multiplied by this to give the times stored on
	 * shifts, machine shift spans and standing causes; for example MINUTES 480 becomes 480 * 6000
	 * = 2,880,000.
	 */
	private static final long MINUTE = 6000;

	/**
	 * Both factories are null until importData sets them; factoryOf reads them, and postImportData
	 * returns at once while orderFactory is still null.
	 */
	private OrderFactory orderFactory;
	private TaskFactory taskFactory;

	/**
	 * Imports each type in its own unit of work.
	 */
	public void importData(DBParms parms, ImportType[] types) throws VelaException {
		orderFactory = parms.getOrderFactory();
		taskFactory = parms.getTaskFactory();
		for (ImportType type : types) {
			AFactory<?> f = factoryOf(type);
			Context ctx = null;
			// REBUILD_TIMESPAN works only on planning data, so no connection is opened and erp
			// stays null. Try-with-resources skips a null resource and closes a real one after
			// each type, whether the import failed or not.
			try (Connection erp = type == ImportType.REBUILD_TIMESPAN ? null : Erp.connect()) {
				ctx = f.startTransaction();
				importType(ctx, erp, parms, type);
				// ctx is cleared before the commit. If endTransaction(done, false) throws, the
				// catch block then receives null rather than ending the same context a second
				// time.
				Context done = ctx;
				ctx = null;
				f.endTransaction(done, false);
			} catch (Exception e) {
				// A failure while rolling back is attached as suppressed, so the import's own
				// exception stays the reported cause.
				try {
					f.endTransaction(ctx, true);
				} catch (VelaException | RuntimeException e1) {
					e.addSuppressed(e1);
				}
				// The message falls back to toString() for exceptions without a message, so the
				// wrapper always names at least the exception class.
				throw new VelaException("Errore nell'importazione \"" + type + "\": "
						+ (e.getMessage() != null ? e.getMessage() : e.toString()), e);
			}
		}
	}

	/**
	 * After all the imports: drops the cached elements of each type and tells the views.
	 */
	public void postImportData(ImportType[] types) throws VelaException {
		// With no factories stored, importData never ran and there is nothing to announce.
		if (orderFactory == null)
			return;
		for (ImportType type : types) {
			AFactory<?> f = factoryOf(type);
			// The switch expression has no default, so every ImportType constant needs a case
			// here. Each case lists the entity classes its import creates or changes, and
			// endTransaction receives that list with the otherwise empty transaction.
			f.endTransaction(f.startTransaction(), false, switch (type) {
			case CALENDAR -> new Class<?>[] { ProdShift.class, ProdCalendar.class };
			case TOOL_POOL, TOOL -> new Class<?>[] { ToolPool.class, Tool.class, TimeSpan.class };
			case CALENDAR_TOOL -> new Class<?>[] { ProdCalendarTool.class };
			case FAMILY -> new Class<?>[] { ArticleFamily.class };
			case ARTICLE_PATTERN, PATTERN_TIME -> new Class<?>[] { ArticlePatternNG.class, PhaseNG.class };
			case ARTICLE_MATERIAL, ARTICLE_PRODUCT -> new Class<?>[] { Article.class };
			case PRODUCT_DATA -> new Class<?>[] { ProductionPrint.class };
			case STANDING_CAUSE -> new Class<?>[] { StandingCause.class };
			case BILL_OF_MATERIALS -> new Class<?>[] { Article.class, BillOfMaterial.class, Material.class };
			case CYCLE -> new Class<?>[] { Article.class, ProcessingCycle.class, PhaseNG.class };
			case STOCKS -> new Class<?>[] { Article.class, ArticleStock.class };
			case PROPOSED_ORDERS -> new Class<?>[] { ProposedOrder.class };
			case SYSTEM_ORDERS, PRODUCTION_PROGRESS, REBUILD_TIMESPAN -> new Class<?>[] { ProdOrder.class,
					ProdOrderMaterial.class, Material.class, PhaseNG.class, ATaskInputNG.class, TaskNG.class,
					TimeSpan.class };
			});
		}
	}

	/**
	 * Calendars, machines, progress and the timespan rebuild run in taskFactory's transactions;
	 * every other type runs in orderFactory's. importData and postImportData both use this
	 * mapping, so a type is committed and announced through the same factory.
	 */
	private AFactory<?> factoryOf(ImportType type) {
		return switch (type) {
		case CALENDAR, TOOL_POOL, TOOL, CALENDAR_TOOL, PRODUCTION_PROGRESS, REBUILD_TIMESPAN -> taskFactory;
		default -> orderFactory;
		};
	}

	private void importType(Context ctx, Connection erp, DBParms parms, ImportType type)
			throws SQLException, VelaException {
		EntityManager em = ctx.getEntityManager();
		switch (type) {
		case CALENDAR -> {
			// Shifts are written before calendar days in the same transaction, so shift() below
			// finds shifts that were just created.
			for (Row r : Erp.query(erp, "SELECT * FROM ERP_SHIFT")) {
				ProdShift s = upsert(em, ProdShift.class, r.getString("CODE"), ProdShift::new, ProdShift::setShift);
				s.setStartTime(r.getTime("START_TIME"));
				s.setShiftTime(r.getLong("MINUTES") * MINUTE);
			}
			for (Row r : Erp.query(erp, "SELECT * FROM ERP_CALENDAR ORDER BY WORK_DAY")) {
				ProdCalendar d = upsert(em, ProdCalendar.class, r.getDate("WORK_DAY"), ProdCalendar::new,
						ProdCalendar::setDate);
				d.setEnabled(r.getBoolean("WORKING"));
				// A null SHIFT column leaves that slot empty; an unknown code aborts the whole
				// type through get.
				d.setShift1(shift(em, r.getString("SHIFT1")));
				d.setShift2(shift(em, r.getString("SHIFT2")));
				d.setShift3(shift(em, r.getString("SHIFT3")));
				d.setShift4(shift(em, r.getString("SHIFT4")));
			}
		}
		case TOOL_POOL -> {
			for (Row r : Erp.query(erp, "SELECT * FROM ERP_DEPARTMENT"))
				upsert(em, ToolPool.class, r.getString("CODE"), ToolPool::new, ToolPool::setCode)
						.setDescription(r.getString("DESCRIPTION"));
		}
		case TOOL -> importTools(em, erp);
		case CALENDAR_TOOL -> {
			for (Row r : Erp.query(erp, "SELECT * FROM ERP_MACHINE_CALENDAR ORDER BY MACHINE, WORK_DAY")) {
				get(em, Tool.class, r.getString("MACHINE"), "macchina");
				// Days are keyed by machine and date together, so each machine has at most one
				// calendar entry per day.
				ProdCalendarToolKey key = new ProdCalendarToolKey(r.getString("MACHINE"), r.getDate("WORK_DAY"));
				ProdCalendarTool d = upsert(em, ProdCalendarTool.class, key, ProdCalendarTool::new,
						ProdCalendarTool::setKey);
				d.setShift1(shift(em, r.getString("SHIFT1")));
				d.setShift2(shift(em, r.getString("SHIFT2")));
				d.setShift3(shift(em, r.getString("SHIFT3")));
				d.setShift4(shift(em, r.getString("SHIFT4")));
			}
		}
		case FAMILY -> {
			for (Row r : Erp.query(erp, "SELECT * FROM ERP_FAMILY"))
				upsert(em, ArticleFamily.class, r.getString("CODE"), ArticleFamily::new, ArticleFamily::setCode)
						.setDescription(r.getString("DESCRIPTION"));
		}
		case ARTICLE_PATTERN -> {
			for (Row r : Erp.query(erp, "SELECT * FROM ERP_PATTERN"))
				upsert(em, ArticlePatternNG.class, r.getString("CODE"), ArticlePatternNG::new, ArticlePatternNG::setCode)
						.setDescription(r.getString("DESCRIPTION"));
		}
		case PATTERN_TIME -> {
			// The ORDER BY puts each pattern's rows in sequence and then alternative order.
			// syncPhases relies on that order, since it takes the first row of each sequence as
			// the primary.
			for (var g : Erp.group(Erp.query(erp, "SELECT * FROM ERP_PATTERN_PHASE ORDER BY PATTERN, SEQ, ALT"),
					"PATTERN").entrySet()) {
				// The pattern must already exist from ARTICLE_PATTERN; the group key is turned
				// into the String code used as the pattern's id.
				ArticlePatternNG pattern = get(em, ArticlePatternNG.class, g.getKey().toString(), "formato");
				// The supplier is only called for a sequence the pattern does not have yet, and it
				// links the new phase back to its pattern.
				syncPhases(em, pattern.getPhases(), g.getValue(), () -> {
					ArticlePatternPhaseNG p = new ArticlePatternPhaseNG();
					p.setPattern(pattern);
					return p;
				});
			}
		}
		// In SQL a NULL KIND matches neither KIND <> 'P' nor KIND = 'P', so such rows are imported
		// by neither type.
		case ARTICLE_MATERIAL -> importArticles(em, erp, "KIND <> 'P'");
		case ARTICLE_PRODUCT -> importArticles(em, erp, "KIND = 'P'");
		case PRODUCT_DATA -> {
			Set<Long> ids = new HashSet<>();
			// The left join keeps order lines whose article has no ERP_STOCK row, and COALESCE
			// gives them a stock of 0.
			for (Row r : Erp.query(erp, "SELECT L.*, COALESCE(S.STOCK, 0) STOCK FROM ERP_ORDER_LINE L "
					+ "LEFT JOIN ERP_STOCK S ON S.ARTICLE = L.ARTICLE ORDER BY L.ID")) {
				ProductionPrint p = upsert(em, ProductionPrint.class, r.getLong("ID"), ProductionPrint::new,
						ProductionPrint::setId);
				p.setArticle(get(em, Article.class, r.getString("ARTICLE"), "articolo"));
				p.setPoType(r.getString("PO_TYPE"));
				p.setPoYear(r.getInt("PO_YEAR"));
				p.setPoNbr(r.getInt("PO_NBR"));
				p.setPoCustomer(r.getString("CUSTOMER"));
				p.setPoDueDate(r.getDate("DUE_DATE"));
				p.setStock(r.getBigDecimal("STOCK"));
				p.setOrdered(r.getBigDecimal("ORDERED"));
				p.setEngaged(r.getBigDecimal("ENGAGED"));
				// ids collects every line still present on the ERP; the pass below removes any
				// ProductionPrint not in it.
				ids.add(p.getId());
			}
			// the lines the ERP no longer has are done
			for (ProductionPrint p : em.createQuery("SELECT p FROM ProductionPrint p", ProductionPrint.class)
					.getResultList())
				if (!ids.contains(p.getId()))
					em.remove(p);
		}
		case SYSTEM_ORDERS -> importOrders(ctx, erp, parms);
		case STANDING_CAUSE -> {
			for (Row r : Erp.query(erp, "SELECT * FROM ERP_STOP_CAUSE")) {
				StandingCause c = upsert(em, StandingCause.class, r.getString("CODE"), StandingCause::new,
						StandingCause::setCode);
				c.setDescription(r.getString("DESCRIPTION"));
				c.setDefaultTime(r.getLong("MINUTES") * MINUTE);
				c.setAnnotation(r.getString("NOTE"));
			}
		}
		case BILL_OF_MATERIALS -> {
			// Rows arrive ordered by line and alternative, so within each article's group
			// syncMaterials sees a primary (ALT 0) before its alternatives.
			for (var g : Erp.group(Erp.query(erp, "SELECT * FROM ERP_BOM ORDER BY ARTICLE, LINE, ALT"), "ARTICLE")
					.entrySet()) {
				Article a = get(em, Article.class, g.getKey().toString(), "articolo");
				// Each article has one bill, keyed by the article's own code, so re-importing
				// updates the same bill.
				BillOfMaterial bill = upsert(em, BillOfMaterial.class, a.getCode(), BillOfMaterial::new,
						BillOfMaterial::setCode);
				syncMaterials(em, bill, g.getValue());
				a.setBillOfMaterial(bill);
			}
		}
		case CYCLE -> {
			for (var g : Erp.group(Erp.query(erp, "SELECT * FROM ERP_CYCLE ORDER BY ARTICLE, SEQ, ALT"), "ARTICLE")
					.entrySet()) {
				// Cycles are keyed by article code like bills; the article must already exist from
				// an article import.
				Article a = get(em, Article.class, g.getKey().toString(), "articolo");
				ProcessingCycle cycle = upsert(em, ProcessingCycle.class, a.getCode(), ProcessingCycle::new,
						ProcessingCycle::setCode);
				syncPhases(em, cycle.getPhases(), g.getValue(), () -> {
					CyclePhaseNG p = new CyclePhaseNG();
					p.setCycle(cycle);
					return p;
				});
				a.setProcessingCycle(cycle);
			}
		}
		case PRODUCTION_PROGRESS -> importProgress(ctx, erp, parms);
		case STOCKS -> {
			for (Row r : Erp.query(erp, "SELECT * FROM ERP_STOCK")) {
				// em.find is used instead of get, so stock for an unknown article is skipped
				// rather than failing the type.
				Article a = em.find(Article.class, r.getString("ARTICLE"));
				if (a == null)
					continue; // the ERP's stock covers articles not planned here
				ArticleStock s = upsert(em, ArticleStock.class, a.getCode(), ArticleStock::new, ArticleStock::setCode);
				s.setStock(r.getBigDecimal("STOCK"));
				s.setPesBreakDate(r.getDate("PES_BREAK_DATE"));
				s.setPesBreakQty(r.getBigDecimal("PES_BREAK_QTY"));
				s.setOptBreakDate(r.getDate("OPT_BREAK_DATE"));
				s.setOptBreakQty(r.getBigDecimal("OPT_BREAK_QTY"));
				s.setPesAvailability(r.getBigDecimal("PES_AVAILABILITY"));
				a.setStock(s);
			}
		}
		case REBUILD_TIMESPAN -> {
			// The timespan rebuild reads nothing from the ERP. It reschedules every machine's
			// tasks, in code order, starting from the factory's base date.
			TaskFactory tf = parms.getTaskFactory();
			LocalDateTime base = tf.getBaseDate();
			for (Tool t : em.createQuery("SELECT t FROM Tool t ORDER BY t.code", Tool.class).getResultList())
				tf.rescheduleTasks(ctx, t, base, base, null, null, new TaskConstraint(), false, false);
		}
		case PROPOSED_ORDERS -> importProposals(em, erp);
		}
	}

	private void importTools(EntityManager em, Connection erp) throws SQLException, VelaException {
		// All machine shifts are fetched in one joined query and grouped by machine, then looked
		// up per machine in the loop below.
		Map<Object, List<Row>> shifts = Erp.group(Erp.query(erp, "SELECT M.MACHINE, S.START_TIME, S.MINUTES "
				+ "FROM ERP_MACHINE_SHIFT M JOIN ERP_SHIFT S ON S.CODE = M.SHIFT ORDER BY M.MACHINE, S.START_TIME"),
				"MACHINE");
		for (Row r : Erp.query(erp, "SELECT * FROM ERP_MACHINE ORDER BY CODE")) {
			Tool t = upsert(em, Tool.class, r.getString("CODE"), Tool::new, Tool::setCode);
			t.setDescription(r.getString("DESCRIPTION"));
			ToolPool pool = get(em, ToolPool.class, r.getString("DEPARTMENT"), "reparto");
			// When the department changes, the tool is removed from the old pool's list so both
			// sides of the relation agree.
			if (t.getPool() != null && !t.getPool().equals(pool))
				t.getPool().getTools().remove(t);
			t.setPool(pool);
			// The contains check keeps the pool's list free of duplicates when the same tool is
			// imported again.
			if (!pool.getTools().contains(t))
				pool.getTools().add(t);
			// The ERP shifts are built as fresh spans and only replace the tool's list when
			// shiftKeys differ. An unchanged machine therefore keeps its existing TimeSpan
			// entities.
			List<TimeSpan> spans = new ArrayList<>();
			for (Row s : shifts.getOrDefault(t.getCode(), List.of())) {
				TimeSpan span = new TimeSpan();
				span.setType(SpanType.SHIFT);
				span.setStartTime(s.getTime("START_TIME"));
				span.setShiftTime(s.getLong("MINUTES") * MINUTE);
				spans.add(span);
			}
			if (!shiftKeys(spans).equals(shiftKeys(t.getShifts()))) {
				t.getShifts().clear();
				t.getShifts().addAll(spans);
			}
		}
	}

	/**
	 * The comparison covers type, start time and shift time in list order; the same shifts in a
	 * different order count as a change.
	 */
	private static List<String> shiftKeys(List<TimeSpan> spans) {
		return spans.stream().map(s -> s.getType() + " " + s.getStartTime() + " " + s.getShiftTime()).toList();
	}

	private void importArticles(EntityManager em, Connection erp, String kind) throws SQLException, VelaException {
		// kind is spliced into the SQL text; both callers pass fixed conditions.
		for (Row r : Erp.query(erp, "SELECT * FROM ERP_ARTICLE WHERE " + kind + " ORDER BY CODE")) {
			Article a = upsert(em, Article.class, r.getString("CODE"), Article::new, Article::setCode);
			a.setDescription(r.getString("DESCRIPTION"));
			// The product flag follows each row's KIND, independent of which condition selected
			// the row.
			a.setProduct("P".equals(r.getString("KIND")));
			a.setSupplOrders(r.getBoolean("SUPPLIED"));
			// A missing pallet size is stored as zero rather than null.
			a.setPalletPcs(r.getBigDecimal("PALLET_PCS") != null ? r.getBigDecimal("PALLET_PCS") : BigDecimal.ZERO);
			// A null FAMILY or PATTERN clears the reference; a non-null one must already exist.
			a.setFamily(r.getString("FAMILY") != null ? get(em, ArticleFamily.class, r.getString("FAMILY"), "famiglia") : null);
			a.setPattern(r.getString("PATTERN") != null ? get(em, ArticlePatternNG.class, r.getString("PATTERN"), "formato") : null);
		}
	}

	/**
	 * The ERP's production orders: new ones with their own cycle (a task per phase, placed one after the
	 * other at the end of each machine's sequence) and bill; those already here are updated; those closed on
	 * the ERP are closed here. An order closed here is left alone.
	 */
	private void importOrders(Context ctx, Connection erp, DBParms parms) throws SQLException, VelaException {
		EntityManager em = ctx.getEntityManager();
		// Phase and material rows for all orders are loaded once and grouped by ORDER_KEY for
		// lookup inside the loop.
		Map<Object, List<Row>> phases = Erp.group(
				Erp.query(erp, "SELECT * FROM ERP_PROD_ORDER_PHASE ORDER BY ORDER_KEY, SEQ, ALT"), "ORDER_KEY");
		Map<Object, List<Row>> materials = Erp.group(
				Erp.query(erp, "SELECT * FROM ERP_PROD_ORDER_MATERIAL ORDER BY ORDER_KEY, LINE"), "ORDER_KEY");
		// Only orders with a foreign key are matched; orders created here without one are never
		// touched by this import.
		Map<String, ProdOrder> here = new HashMap<>();
		for (ProdOrder o : em.createQuery("SELECT o FROM ProdOrder o WHERE o.foreignKey IS NOT NULL", ProdOrder.class)
				.getResultList())
			here.put(o.getForeignKey(), o);
		// Orders are processed by due date, so new orders are appended to the machines' sequences
		// in due-date order.
		for (Row r : Erp.query(erp, "SELECT * FROM ERP_PROD_ORDER ORDER BY DUE_DATE, ORDER_KEY")) {
			String key = r.getString("ORDER_KEY");
			boolean closed = "C".equals(r.getString("STATUS"));
			ProdOrder o = here.get(key);
			// An order the ERP has already closed is never created here.
			if (o == null) {
				if (closed)
					continue;
				o = new ProdOrder();
				o.setForeignKey(key);
				o.setProduct(get(em, Article.class, r.getString("ARTICLE"), "articolo"));
				o.setQuantity(r.getBigDecimal("QUANTITY"));
				o.setAnnotation(r.getString("NOTE"));
				// Materials are attached before persist, so they go in with the new order.
				o.setStatus(OrderStatus.SCHEDULE_WAIT);
				for (Row m : materials.getOrDefault(key, List.of()))
					addMaterial(em, o, m);
				em.persist(o);
			} else if (o.getStatus() == OrderStatus.CLOSED)
				continue;
			else if (r.getBigDecimal("QUANTITY").compareTo(o.getQuantity()) != 0)
				parms.getOrderFactory().updateQuantity(ctx, o, r.getBigDecimal("QUANTITY"));
			// Reached for new orders and for open existing ones. A changed quantity on an existing
			// order goes through updateQuantity rather than a plain setter.
			o.setTipord(r.getString("TIPORD"));
			o.setNumord(r.getBigDecimal("NUMORD"));
			o.setDueDate(r.getDate("DUE_DATE"));
			o.setSupplOrder(r.getBoolean("SUPPLIED"));
			// Closing marks each phase's task CLOSED; the phases and tasks themselves stay.
			if (closed) {
				o.setStatus(OrderStatus.CLOSED);
				for (ProdOrderPhaseNG p : o.getPhases())
					if (p.getTask() != null)
						p.getTask().setTaskStatus(TaskStatus.CLOSED);
			} else if (o.getPhases().isEmpty() && phases.containsKey(key)) {
				// A cycle is built only when the order has no phases and the ERP has phase rows
				// for it. An existing order whose phases appear on the ERP later gets its cycle on
				// a later import.
				buildCycle(ctx, parms.getTaskFactory(), o, phases.get(key));
				o.setPlaced();
			}
		}
	}

	/**
	 * Each order line gets its own Material, not one from the article's bill. A missing QUANTITY
	 * becomes factor times order quantity; for example 2.5 × 40 = 100.
	 */
	private static void addMaterial(EntityManager em, ProdOrder o, Row r) throws VelaException {
		Material m = new Material();
		m.setCode(get(em, Article.class, r.getString("COMPONENT"), "articolo"));
		m.setFactor(r.getBigDecimal("FACTOR"));
		ProdOrderMaterial pm = new ProdOrderMaterial();
		pm.setOrder(o);
		pm.setMaterial(m);
		pm.setQuantity(r.getBigDecimal("QUANTITY") != null ? r.getBigDecimal("QUANTITY") : m.getFactor().multiply(o.getQuantity()));
		o.getMaterials().add(pm);
	}

	/**
	 * syncPhases on an empty list creates a new primary for every sequence, with its alternatives,
	 * sorted by sequence.
	 */
	private static void buildCycle(Context ctx, TaskFactory tf, ProdOrder o, List<Row> rows)
			throws VelaException {
		EntityManager em = ctx.getEntityManager();
		List<PhaseOrderPrimaryNG> cycle = new ArrayList<>();
		syncPhases(em, cycle, rows, PhaseOrderPrimaryNG::new);
		LocalDateTime from = null;
		for (PhaseOrderPrimaryNG ph : cycle) {
			// The phase is persisted before the order phase refers to it.
			em.persist(ph);
			ProdOrderPhaseNG p = new ProdOrderPhaseNG();
			p.setOrder(o);
			p.setPhase(ph);
			p.setSequence(ph.getSequence());
			p.setSubsequence(1);
			p.setOperation(ph.getOperation());
			p.setQuantity(o.getQuantity());
			p.setWorkableQuantity(o.getQuantity());
			OrderFactory.applyPhase(p, ph);
			o.getPhases().add(p);
			em.persist(p);
			// at the end of the machine's sequence, after the previous phase
			LocalDateTime last = tf.getSequenceEnd(ctx, p.getTool());
			// The task starts at the later of the previous phase's end and the machine's sequence
			// end. For example, previous phase ending 10:00 with the machine free at 12:00 gives
			// 12:00; with the machine free at 08:00 it gives 10:00. When both are null, the base
			// date is used.
			if (from == null || last != null && last.isAfter(from))
				from = last;
			// The new task's due date becomes the earliest start for the next phase.
			from = tf.createTask(ctx, p, from != null ? from : tf.getBaseDate()).getDueDate();
		}
	}

	private static long total(TimeType type, long unitTime, BigDecimal quantity) {
		// A phase with no time type contributes no time.
		return type == null ? 0 : type.getTotalTime(unitTime, quantity);
	}

	/**
	 * The worked quantities declared on the ERP for the order phases with declarations since the start
	 * date; with a due date, the remaining work of the tasks in progress is placed again from it.
	 */
	private void importProgress(Context ctx, Connection erp, DBParms parms) throws SQLException, VelaException {
		EntityManager em = ctx.getEntityManager();
		// Without a start date, 1900-01-01 is used, so every declaration counts.
		LocalDateTime since = parms.getStartDate() != null ? parms.getStartDate() : LocalDateTime.of(1900, 1, 1, 0, 0);
		// WORKED sums all declarations of an order and sequence, older ones included; the EXISTS
		// only selects the pairs with at least one declaration since `since`. CLOSED is 1 when any
		// declaration closed the phase.
		for (Row r : Erp.query(erp, "SELECT ORDER_KEY, SEQ, SUM(QUANTITY) WORKED, "
				+ "MAX(CASE WHEN CLOSED THEN 1 ELSE 0 END) CLOSED FROM ERP_PROGRESS P WHERE EXISTS (SELECT 1 "
				+ "FROM ERP_PROGRESS N WHERE N.ORDER_KEY = P.ORDER_KEY AND N.SEQ = P.SEQ AND N.DECL_TIME >= ?) "
				+ "GROUP BY ORDER_KEY, SEQ ORDER BY ORDER_KEY, SEQ", since)) {
			ProdOrder o = em.createQuery("SELECT o FROM ProdOrder o WHERE o.foreignKey = :key", ProdOrder.class)
					.setParameter("key", r.getString("ORDER_KEY")).getResultStream().findFirst().orElse(null);
			// Unknown orders and orders already closed here are skipped.
			if (o == null || o.getStatus() == OrderStatus.CLOSED)
				continue;
			boolean closed = r.getInt("CLOSED") == 1;
			BigDecimal worked = r.getBigDecimal("WORKED");
			// Every order phase sharing the declared sequence receives part of the worked
			// quantity.
			List<ProdOrderPhaseNG> phases = o.getPhases().stream().filter(p -> p.getSequence() == r.getInt("SEQ")).toList();
			if (phases.isEmpty())
				continue;
			for (ProdOrderPhaseNG p : phases) {
				BigDecimal qty = p.getQuantity() != null ? p.getQuantity() : BigDecimal.ZERO;
				// Worked quantity is handed out in list order, each phase taking up to its own
				// quantity. For example, 150 worked over phases of 100 and 80 gives done 100
				// (workable 0), then done 50 (workable 30). A negative total clamps to 0.
				BigDecimal done = worked.min(qty).max(BigDecimal.ZERO);
				worked = worked.subtract(done);
				p.setWorkableQuantity(closed ? BigDecimal.ZERO : qty.subtract(done));
				// A task changes status only when the phase was closed or something was done. It
				// becomes CLOSED when nothing is left to work, otherwise STARTED.
				if (p.getTask() != null && (closed || done.signum() > 0))
					p.getTask().setTaskStatus(p.getWorkableQuantity().signum() == 0 ? TaskStatus.CLOSED
							: TaskStatus.STARTED);
			}
			// The order becomes CLOSED when every phase is excluded, has no task, or has a closed
			// task; otherwise it becomes STARTED, even if no task changed.
			o.setStatus(o.getPhases().stream().allMatch(p -> p.isExcluded() || p.getTask() == null
					|| p.getTask().getTaskStatus() == TaskStatus.CLOSED) ? OrderStatus.CLOSED : OrderStatus.STARTED);
		}
		if (parms.getDueDate() == null)
			return;
		// For each machine, this keeps the earliest start among its STARTED tasks.
		Map<Tool, LocalDateTime> from = new HashMap<>();
		for (TaskNG t : em.createQuery("SELECT t FROM TaskNG t WHERE t.taskStatus = :status", TaskNG.class)
				.setParameter("status", TaskStatus.STARTED).getResultList()) {
			ATaskInputNG in = t.getTaskSource();
			// A started task is replanned on its remaining workable quantity only, with no setup
			// time.
			in.setToolTotalTime(total(in.getToolTimeType(), in.getToolTime(), in.getWorkableQuantity()));
			in.setSetupTotalTime(0);
			from.merge(t.getTool(), t.getStartDate(), (a, b) -> a.isBefore(b) ? a : b);
		}
		for (var e : from.entrySet()) {
			// Rescheduling starts at the earlier of that earliest start and the due date.
			LocalDateTime start = e.getValue().isBefore(parms.getDueDate()) ? e.getValue() : parms.getDueDate();
			parms.getTaskFactory().rescheduleTasks(ctx, e.getKey(), start, parms.getDueDate(), null, null,
					new TaskConstraint(), false, false);
		}
	}

	/**
	 * The ERP's proposals, keyed by their id; one changed here and not yet exported is kept as it is, one
	 * the ERP no longer has is deleted.
	 */
	private void importProposals(EntityManager em, Connection erp) throws SQLException, VelaException {
		Map<Long, ProposedOrder> here = new HashMap<>();
		// here holds only proposals that came from the ERP (foreignId > 0), keyed by that id.
		for (ProposedOrder p : em.createQuery("SELECT p FROM ProposedOrder p WHERE p.foreignId > 0",
				ProposedOrder.class).getResultList())
			here.put(p.getForeignId(), p);
		Set<Long> ids = new HashSet<>();
		for (Row r : Erp.query(erp, "SELECT * FROM ERP_PROPOSAL WHERE NOT DELETED ORDER BY ID")) {
			ids.add(r.getLong("ID"));
			ProposedOrder p = here.get(r.getLong("ID"));
			// A proposal with pending local changes or flagged deleted is left as it is. Its id is
			// still in ids, so the final pass leaves it too.
			if (p != null && (p.isSyncNeed() || p.isDeleted()))
				continue;
			boolean added = p == null;
			if (added) {
				p = new ProposedOrder();
				p.setForeignId(r.getLong("ID"));
			}
			p.setProduct(get(em, Article.class, r.getString("ARTICLE"), "articolo"));
			p.setQuantity(r.getBigDecimal("QUANTITY"));
			p.setDueDate(r.getDate("DUE_DATE"));
			p.setExternalOrderNo(r.getString("EXT_ORDER"));
			// A missing note is stored as an empty string.
			p.setAnnotation(r.getString("NOTE") != null ? r.getString("NOTE") : "");
			if (added)
				em.persist(p);
		}
		// Proposals the ERP no longer lists are only flagged deleted, never removed, unless they
		// have pending local changes.
		for (ProposedOrder p : here.values())
			if (!ids.contains(p.getForeignId()) && !p.isSyncNeed())
				p.setDeleted(true);
	}

	/**
	 * Brings a cycle's primary phases (keyed by sequence) and their alternatives (keyed by machine) to the
	 * rows, ordered by sequence and alternative (ALT 0 = the primary).
	 */
	private static <P extends PhaseOrderPrimaryNG> void syncPhases(EntityManager em, List<P> phases, List<Row> rows,
			Supplier<P> create) throws VelaException {
		// Sequences no longer present in the rows are dropped, along with their alternatives.
		Map<Object, List<Row>> bySeq = Erp.group(rows, "SEQ");
		phases.removeIf(p -> !bySeq.containsKey(p.getSequence()));
		for (List<Row> seq : bySeq.values()) {
			// The first row of each sequence group is used as the primary by position, whatever
			// its ALT value.
			int sequence = seq.get(0).getInt("SEQ");
			P p = phases.stream().filter(x -> x.getSequence() == sequence).findFirst().orElse(null);
			if (p == null) {
				p = create.get();
				phases.add(p);
			}
			setPhase(em, p, seq.get(0));
			// The remaining rows are alternatives, matched to existing ones by machine code.
			// Alternatives whose machine is gone are removed first.
			List<Row> alts = seq.subList(1, seq.size());
			p.getAlternatives()
					.removeIf(a -> alts.stream().noneMatch(r -> r.getString("MACHINE").equals(a.getTool().getCode())));
			for (Row r : alts) {
				PhaseOrderAlternativeNG a = p.getAlternatives().stream()
						.filter(x -> r.getString("MACHINE").equals(x.getTool().getCode())).findFirst().orElse(null);
				if (a == null) {
					a = new PhaseOrderAlternativeNG();
					a.setPrimary(p);
					p.getAlternatives().add(a);
				}
				setPhase(em, a, r);
			}
		}
		// New phases were appended at the end, so the list is re-sorted by sequence.
		phases.sort((a, b) -> Integer.compare(a.getSequence(), b.getSequence()));
	}

	private static void setPhase(EntityManager em, PhaseNG p, Row r) throws VelaException {
		p.setSequence(r.getInt("SEQ"));
		p.setOperation(r.getString("OPERATION"));
		p.setTool(get(em, Tool.class, r.getString("MACHINE"), "macchina"));
		p.setToolTime(r.getLong("TOOL_TIME"));
		// TimeType.valueOf throws IllegalArgumentException for a name that is not a constant,
		// which fails the whole type.
		p.setToolTimeType(r.getString("TOOL_TIME_TYPE") != null ? TimeType.valueOf(r.getString("TOOL_TIME_TYPE")) : null);
		p.setSetupTime(r.getLong("SETUP_TIME"));
		p.setSetupTimeType(r.getString("SETUP_TIME_TYPE") != null ? TimeType.valueOf(r.getString("SETUP_TIME_TYPE")) : null);
		p.setMenNumber(r.getDouble("MEN"));
	}

	/**
	 * Brings a bill's components (keyed by article) and their alternatives (keyed by article and primary) to
	 * the rows, ordered by line and alternative (ALT 0 = the primary).
	 */
	private static void syncMaterials(EntityManager em, BillOfMaterial bill, List<Row> rows) throws VelaException {
		// kept records every material matched or created from the rows. primary holds the latest
		// ALT 0 material, the one later alternatives attach to.
		List<Material> kept = new ArrayList<>();
		Material primary = null;
		for (Row r : rows) {
			Article c = get(em, Article.class, r.getString("COMPONENT"), "articolo");
			// A group whose first row has ALT other than 0 has no primary yet, so that row is
			// treated as a primary.
			Material prim = r.getInt("ALT") == 0 ? null : primary;
			Material m = bill.getMaterials().stream()
					.filter(x -> c.equals(x.getCode()) && x.getPrimary() == prim).findFirst().orElse(null);
			if (m == null) {
				m = new Material();
				m.setBill(bill);
				m.setCode(c);
				m.setPrimary(prim);
				bill.getMaterials().add(m);
				// A new alternative is also added to its primary's list, so both sides of the
				// relation agree.
				if (prim != null)
					prim.getAlternatives().add(m);
			}
			m.setFactor(r.getBigDecimal("FACTOR"));
			if (prim == null)
				primary = m;
			kept.add(m);
		}
		// The loop walks a copy, because it removes from bill.getMaterials() while iterating;
		// alternatives are also unlinked from their primary.
		for (Material m : new ArrayList<>(bill.getMaterials()))
			if (!kept.contains(m)) {
				bill.getMaterials().remove(m);
				if (m.getPrimary() != null)
					m.getPrimary().getAlternatives().remove(m);
			}
	}

	private static ProdShift shift(EntityManager em, String code) throws VelaException {
		return code == null ? null : get(em, ProdShift.class, code, "turno");
	}

	/**
	 * The element with the key, made and persisted if missing.
	 */
	private static <T, K> T upsert(EntityManager em, Class<T> cls, K key, Supplier<T> create,
			BiConsumer<T, K> setKey) {
		// An element created here is persisted at once, so later em.find calls in the same
		// transaction find it instead of creating a duplicate.
		T e = em.find(cls, key);
		if (e == null) {
			e = create.get();
			setKey.accept(e, key);
			em.persist(e);
		}
		return e;
	}

	/**
	 * The element with the key, which must be there.
	 */
	private static <T> T get(EntityManager em, Class<T> cls, Object key, String what) throws VelaException {
		// A null key fails the same way as a missing element; the message names the kind and key
		// and asks for the dependent data to be imported first.
		T e = key == null ? null : em.find(cls, key);
		if (e == null)
			throw new VelaException("Manca " + what + " " + key + ": importare prima i dati da cui dipende");
		return e;
	}
}
