/*
 * Runs the ERP exchange through DBImport and DBExport against the database at
 * PgmParameters.ERP_URL. Before all tests, two orders T-1 and T-2 are merged into the ERP tables
 * and every import type runs once. The first test checks the imported entities, then changes the
 * ERP rows and imports again to prove that rows are updated in place; it also checks the error for
 * a missing dependency. The second test exports the plan under the ERP lock, sends a proposal and
 * reads proposals back, checks lock refusal and expiry, and runs ExportDBHandler with its dialogs
 * answered automatically. The static factories are shared by both tests, and sentId carries the id
 * of the sent proposal to the cleanup.
 */
package com.pelladex.dbmodel.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelladex.calendar.commands.ExportDBHandler;
import com.pelladex.dbmodel.PgmParameters;
import com.pelladex.dbmodel.enums.ExportType;
import com.pelladex.dbmodel.enums.ImportType;
import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.enums.TaskStatus;
import com.pelladex.dbmodel.enums.TimeType;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.DBParms;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.ProposedOrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.dbmodel.tables.*;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.EntityManager;

/**
 * The ERP exchange through DBImport and DBExport as File > Importa dati and Esporta ordini call them, on
 * the stand-in stubs/erp.sql (its codes, and the test orders T-*).
 */
public class DBImportExportTest {

	/**
	 * Types run in this order, each in its own call; a type whose referenced rows are not yet
	 * imported fails, as the CALENDAR_TOOL check below shows.
	 */
	static final ImportType[] IMPORTS = { ImportType.CALENDAR, ImportType.TOOL_POOL, ImportType.TOOL,
			ImportType.CALENDAR_TOOL, ImportType.FAMILY, ImportType.ARTICLE_PATTERN, ImportType.PATTERN_TIME,
			ImportType.ARTICLE_MATERIAL, ImportType.ARTICLE_PRODUCT, ImportType.PRODUCT_DATA, ImportType.SYSTEM_ORDERS,
			ImportType.STANDING_CAUSE, ImportType.BILL_OF_MATERIALS, ImportType.CYCLE, ImportType.PRODUCTION_PROGRESS,
			ImportType.STOCKS, ImportType.REBUILD_TIMESPAN };
	/**
	 * Entities whose row counts must not change when the same data is imported again.
	 */
	static final String[] ENTITIES = { "ProdShift", "ProdCalendar", "ToolPool", "Tool", "TimeSpan",
			"ProdCalendarTool", "ArticleFamily", "ArticlePatternNG", "PhaseNG", "Article", "ProductionPrint",
			"ProdOrder", "ATaskInputNG", "ProdOrderMaterial", "Material", "TaskNG", "StandingCause", "BillOfMaterial",
			"ProcessingCycle", "ArticleStock", "ProposedOrder" };

	static TaskFactory tf = new TaskFactory();
	static OrderFactory of = new OrderFactory(tf);
	static DBImport imp = new DBImport();
	static DBParms parms = new DBParms();
	/**
	 * Set by the export test and used by the cleanup to delete the proposal it sent.
	 */
	static long sentId;

	@BeforeAll
	static void importAll() throws Exception {
		// MERGE with KEY updates an existing row or inserts a new one, so a rerun does not fail on
		// duplicates; both orders start at 100 pieces.
		erp("MERGE INTO ERP_PROD_ORDER KEY (ORDER_KEY) VALUES ('T-1', 'T', 1, 'PF-COP05', 100, CURRENT_DATE, 'A', FALSE, "
				+ "NULL), ('T-2', 'T', 2, 'PF-COP05', 100, CURRENT_DATE, 'A', FALSE, NULL)");
		// Each order has one phase on ST03 at 14 seconds per piece.
		erp("MERGE INTO ERP_PROD_ORDER_PHASE KEY (ORDER_KEY, SEQ, ALT) VALUES ('T-1', 10, 0, 'STAMPAGGIO', 'ST03', 14, "
				+ "'SECONDS_PER_PIECE', 0, NULL, 1), ('T-2', 10, 0, 'STAMPAGGIO', 'ST03', 14, 'SECONDS_PER_PIECE', 0, NULL, 1)");
		parms.setOrderFactory(of);
		parms.setTaskFactory(tf);
		importAll(parms);
	}

	@AfterAll
	static void leaveTheStandInAsItWas() throws Exception {
		erp("DELETE FROM ERP_PROD_ORDER_PHASE WHERE ORDER_KEY LIKE 'T-%'");
		erp("DELETE FROM ERP_PROD_ORDER WHERE ORDER_KEY LIKE 'T-%'");
		erp("DELETE FROM ERP_PROPOSAL WHERE ID = " + sentId);
		erp("UPDATE ERP_PROPOSAL SET DELETED = FALSE WHERE ID = 1002");
	}

	/**
	 * postImportData runs in reverse order, because each done type is put first; for example,
	 * REBUILD_TIMESPAN is post-processed first and CALENDAR last.
	 */
	static void importAll(DBParms parms) throws Exception {
		List<ImportType> done = new ArrayList<>();
		for (ImportType t : IMPORTS) {
			// The progress import needs a window, from the start of yesterday to the base date
			// plus 8 hours. The window stays in parms for later types and later calls, and the
			// first test compares the restarted task with this due date.
			if (t == ImportType.PRODUCTION_PROGRESS) {
				parms.setStartDate(LocalDate.now().minusDays(1).atStartOfDay());
				parms.setDueDate(tf.getBaseDate().plusHours(8));
			}
			imp.importData(parms, new ImportType[] { t });
			done.add(0, t);
		}
		for (ImportType t : done)
			imp.postImportData(new ImportType[] { t });
	}

	@Test
	void importsEveryTypeThenUpdatesWithoutDoubling() throws Exception {
		Context ctx = of.startTransaction();
		EntityManager em = ctx.getEntityManager();
		Tool st01 = em.find(Tool.class, "ST01");
		assertEquals("STA", st01.getPool().getCode());
		assertEquals(3, st01.getShifts().size());
		assertTrue(st01.getPool().getTools().contains(st01));
		// Monday of next week; the Saturday after it, plusDays(5), is expected to be disabled.
		LocalDate monday = LocalDate.now().plusWeeks(1).with(java.time.DayOfWeek.MONDAY);
		assertEquals("MAT", em.find(ProdCalendar.class, monday).getShift1().getShift());
		assertFalse(em.find(ProdCalendar.class, monday.plusDays(5)).isEnabled());
		// A machine day is keyed by tool code and date.
		assertEquals("NOT", em.find(ProdCalendarTool.class, new ProdCalendarToolKey("ST01", monday)).getShift3().getShift());
		Article sec = em.find(Article.class, "PF-SEC01");
		assertTrue(sec.isProduct());
		assertEquals("A1", sec.getPattern().getCode());
		assertEquals(3, sec.getPattern().getPhases().size());
		assertEquals(5, sec.getBillOfMaterial().getMaterials().size());
		assertEquals("SL-MAN01", sec.getBillOfMaterial().getWips()[0].getCode().getCode());
		assertEquals("ST02", sec.getProcessingCycle().getPhases().get(0).getAlternatives().get(0).getTool().getCode());
		assertEquals(0, new BigDecimal(1200).compareTo(sec.getStock().getStock()));
		assertEquals(1200, em.find(ProductionPrint.class, 1L).getStock().intValue());
		// 240 times 6000 units, that is 6000 per minute.
		assertEquals(240 * 6000, em.find(StandingCause.class, "MAN").getDefaultTime());

		// P00090 must not be imported at all.
		assertNull(order(em, "P00090"));
		assertEquals(OrderStatus.SCHEDULE_WAIT, order(em, "P00105").getStatus());
		ProdOrder o = order(em, "P00101");
		assertEquals(OrderStatus.PLACED, o.getStatus());
		assertEquals(4, o.getMaterials().size());
		assertEquals(List.of("ST01", "AS01", "IM01"), o.getPhases().stream().map(p -> p.getTool().getCode()).toList());
		// phase after phase (the progress import below pushed phase 10 on ST01 since)
		assertFalse(o.getPhases().get(2).getTask().getStartDate().isBefore(o.getPhases().get(1).getTask().getDueDate()));
		assertEquals("ST02", o.getPhases().get(0).getPhase().getAlternatives().get(0).getTool().getCode());
		// in progress: 3200 of 8000 worked, the rest placed again from the progress instant
		ProdOrderPhaseNG started = order(em, "P00103").getPhases().get(0);
		assertEquals(OrderStatus.STARTED, started.getOrder().getStatus());
		assertEquals(TaskStatus.STARTED, started.getTask().getTaskStatus());
		// Workable quantity is 8000 - 3200 = 4800; tool time is 8 seconds per piece for those 4800
		// pieces, with no setup left.
		assertEquals(0, new BigDecimal(4800).compareTo(started.getWorkableQuantity()));
		assertEquals(TimeType.SECONDS_PER_PIECE.getTotalTime(8, new BigDecimal(4800)), started.getToolTotalTime());
		assertEquals(0, started.getSetupTotalTime());
		// The remaining work is placed no earlier than the end of the progress window.
		assertFalse(started.getTask().getStartDate().isBefore(parms.getDueDate()));
		// The first phase of P00101 has as its above task the started task of P00103.
		assertEquals(started.getTask(), o.getPhases().get(0).getTask().getAboveTask());
		// Counts are taken in this read-only transaction and compared after the second import.
		Map<String, Long> counts = counts(em);
		of.endTransaction(ctx, true);

		// Closes T-1 and raises T-2 to 150 pieces on the ERP side, then imports everything again.
		erp("UPDATE ERP_PROD_ORDER SET STATUS = 'C' WHERE ORDER_KEY = 'T-1'");
		erp("UPDATE ERP_PROD_ORDER SET QUANTITY = 150 WHERE ORDER_KEY = 'T-2'");
		importAll(parms);
		ctx = of.startTransaction();
		em = ctx.getEntityManager();
		// Equal counts and equal maximum ids show that rows were updated, not added or replaced.
		assertEquals(counts, counts(em));
		assertEquals(OrderStatus.CLOSED, order(em, "T-1").getStatus());
		assertEquals(TaskStatus.CLOSED, order(em, "T-1").getPhases().get(0).getTask().getTaskStatus());
		ProdOrderPhaseNG t2 = order(em, "T-2").getPhases().get(0);
		assertEquals(0, new BigDecimal(150).compareTo(t2.getQuantity()));
		// Tool time is recomputed for 150 pieces at 14 seconds each.
		assertEquals(TimeType.SECONDS_PER_PIECE.getTotalTime(14, new BigDecimal(150)), t2.getToolTotalTime());
		of.endTransaction(ctx, true);

		// a missing dependency fails the type, named in the message
		erp("MERGE INTO ERP_MACHINE_CALENDAR (MACHINE, WORK_DAY) KEY (MACHINE, WORK_DAY) VALUES ('T-NONE', CURRENT_DATE)");
		// The bad row is removed in finally, so later imports of this type do not fail on it.
		try {
			VelaException e = assertThrows(VelaException.class,
					() -> imp.importData(parms, new ImportType[] { ImportType.CALENDAR_TOOL }));
			// The message names the import type and the missing machine code.
			assertTrue(e.getMessage().contains("Calendario macchine") && e.getMessage().contains("T-NONE"), e.getMessage());
		} finally {
			erp("DELETE FROM ERP_MACHINE_CALENDAR WHERE MACHINE = 'T-NONE'");
		}
	}

	@Test
	void exportsThePlanUnderTheLockAndReadsTheProposalsBack() throws Exception {
		DBExport exp = new DBExport();
		// The plan table is emptied, so all counts below come from this test.
		erp("DELETE FROM ERP_PLAN_ORDER");
		DBParms p = new DBParms();
		p.setOrderFactory(of);
		p.setTaskFactory(tf);
		p.setStartDate(tf.getBaseDate());
		// Limited to pool ASS, the export writes P00101 but not P00104.
		p.setPools(List.of(tf.find(ToolPool.class, "ASS")));
		exp.exportData(p, ExportType.PROD_ORDER);
		long sec = id("P00101"), man = id("P00104");
		assertEquals(1, count("ERP_PLAN_ORDER WHERE ORD_ID = " + sec + " AND ARTICLE = 'PF-SEC01'"));
		assertEquals(0, count("ERP_PLAN_ORDER WHERE ORD_ID = " + man));

		ProposedOrderFactory pf = new ProposedOrderFactory();
		Context ctx = pf.startTransaction();
		ProposedOrder mine = new ProposedOrder();
		mine.setProduct(ctx.getEntityManager().find(Article.class, "PF-COP01"));
		mine.setQuantity(new BigDecimal(777));
		mine.setDueDate(LocalDate.now().plusDays(30));
		// A local proposal of 777 pieces, to be sent to the ERP by the generator export.
		pf.add(ctx, mine);
		pf.endTransaction(ctx, false);

		// With no pools set, all orders are exported, so P00104 is written now.
		p.setPools(null);
		exp.exportData(p, ExportType.LOCK);
		// A second LOCK by the same holder must not fail.
		exp.exportData(p, ExportType.LOCK);
		exp.exportData(p, ExportType.PROD_ORDER);
		exp.exportData(p, ExportType.PROD_ORDER_GENERATOR);
		exp.exportData(p, ExportType.PROD_ORDER_GENERATOR_ADD);
		// Proposals are read back before UNLOCK, while the lock is still held.
		imp.importData(p, new ImportType[] { ImportType.PROPOSED_ORDERS });
		exp.exportData(p, ExportType.UNLOCK);
		assertEquals(1, count("ERP_PLAN_ORDER WHERE ORD_ID = " + man));
		// Three phases with a start date, one for each phase of P00101.
		assertEquals(3, count("ERP_PLAN_PHASE WHERE ORD_ID = " + sec + " AND START_DATE IS NOT NULL"));
		assertEquals(4, count("ERP_PLAN_MATERIAL WHERE ORD_ID = " + sec));
		assertEquals(1, count("ERP_GEN_INPUT WHERE ORD_ID = " + sec + " AND KIND = 'P' AND ARTICLE = 'PF-SEC01'"));
		assertEquals(1, count("ERP_GEN_INPUT WHERE ORD_ID = " + sec + " AND KIND = 'R' AND ARTICLE = 'MP-PP01'"));
		// Once sent, the proposal holds its ERP id and syncNeed is cleared; reading back must not
		// create a second local row with that id.
		ProposedOrder sent = tf.find(ProposedOrder.class, mine.getProposedId());
		sentId = sent.getForeignId();
		assertFalse(sent.isSyncNeed());
		assertEquals(1, count("ERP_PROPOSAL WHERE ID = " + sent.getForeignId() + " AND QUANTITY = 777"));
		ctx = pf.startTransaction();
		assertEquals(1, ctx.getEntityManager().createQuery("SELECT p FROM ProposedOrder p WHERE p.foreignId = :id")
				.setParameter("id", sent.getForeignId()).getResultList().size());
		// The three proposals already on the ERP are imported and are not deleted.
		assertEquals(3, ctx.getEntityManager().createQuery("SELECT p FROM ProposedOrder p WHERE p.foreignId IN "
				+ "(1001, 1002, 1003) AND p.deleted = FALSE").getResultList().size());
		pf.endTransaction(ctx, true);
		// deleted here as DeleteProposedOrderHandler does it (syncNeed untouched): deleted on the ERP too
		ctx = pf.startTransaction();
		ctx.getEntityManager().createQuery("SELECT p FROM ProposedOrder p WHERE p.foreignId = 1002", ProposedOrder.class)
				.getSingleResult().setDeleted(true);
		pf.endTransaction(ctx, false);
		// This export carries the local deletion to the ERP row.
		exp.exportData(p, ExportType.PROD_ORDER_GENERATOR_ADD);
		assertEquals(1, count("ERP_PROPOSAL WHERE ID = 1002 AND DELETED"));

		// another holder's lock is refused until it expires
		erp("UPDATE ERP_LOCK SET HOLDER = 'ALTRO', LOCKED_AT = LOCALTIMESTAMP");
		try {
			VelaException e = assertThrows(VelaException.class, () -> exp.exportData(p, ExportType.LOCK));
			assertTrue(e.getMessage().contains("ALTRO"), e.getMessage());
			// Moving LOCKED_AT back by LOCK_MINUTES + 1 minutes makes the other holder's lock
			// expired, so LOCK takes it over.
			erp("UPDATE ERP_LOCK SET LOCKED_AT = DATEADD(MINUTE, -" + (DBExport.LOCK_MINUTES + 1) + ", LOCALTIMESTAMP)");
			exp.exportData(p, ExportType.LOCK);
			exp.exportData(p, ExportType.UNLOCK);
			assertEquals(0, count("ERP_LOCK WHERE HOLDER IS NOT NULL"));
		} finally {
			// Frees the lock whether the block above passed or failed.
			erp("UPDATE ERP_LOCK SET HOLDER = NULL, LOCKED_AT = NULL");
		}

		// Esporta ordini from its menu: the ERP proposes an article not imported yet, the read-back fails,
		// the user is told and the ERP is unlocked
		erp("INSERT INTO ERP_PROPOSAL (ID, ARTICLE, QUANTITY) VALUES (9001, 'T-NUOVO', 1)");
		Shell shell = new Shell(Display.getDefault());
		try {
			List<String> seen = answeringDialogs(shell, () -> new ExportDBHandler().execute(shell, of, tf,
					new ToolPoolFactory(), exp, imp));
			// Two dialogs were answered, the second naming the missing article; the lock is
			// released afterwards all the same.
			assertEquals(2, seen.size(), seen.toString());
			assertTrue(seen.get(1).contains("Manca articolo T-NUOVO"), seen.toString());
			assertEquals(0, count("ERP_LOCK WHERE HOLDER IS NOT NULL"));
		} finally {
			shell.dispose();
			erp("DELETE FROM ERP_PROPOSAL WHERE ID = 9001");
			erp("UPDATE ERP_LOCK SET HOLDER = NULL, LOCKED_AT = NULL");
		}
	}

	/** Runs the job as a user who takes the default button of each dialog; the texts of the dialogs seen */
	public static List<String> answeringDialogs(Shell shell, Runnable job) {
		List<String> seen = new ArrayList<>();
		Display d = shell.getDisplay();
		// The timer runs on the UI thread each 100 ms while the job's dialogs spin the event loop.
		// For each visible shell other than the test's own that has a default button, it records
		// the title and label texts, presses the button and re-arms itself.
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				for (Shell s : d.getShells())
					if (s != shell && !s.isDisposed() && s.isVisible() && s.getDefaultButton() != null) {
						seen.add(texts(s, new StringBuilder(s.getText())).toString());
						s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					}
				d.timerExec(100, this);
			}
		};
		d.timerExec(100, answer);
		try {
			job.run();
		} finally {
			// A delay of -1 cancels the pending run, so the timer stops once the job has finished.
			d.timerExec(-1, answer);
		}
		return seen;
	}

	/**
	 * Collects label texts depth-first, each prefixed with " | ", descending into nested
	 * composites.
	 */
	static StringBuilder texts(Composite c, StringBuilder b) {
		for (Control k : c.getChildren())
			if (k instanceof Label l)
				b.append(" | ").append(l.getText());
			else if (k instanceof Composite m)
				texts(m, b);
		return b;
	}

	/**
	 * Returns null when no order has that foreign key.
	 */
	static ProdOrder order(EntityManager em, String key) {
		return em.createQuery("SELECT o FROM ProdOrder o WHERE o.foreignKey = :k", ProdOrder.class).setParameter("k", key)
				.getResultStream().findFirst().orElse(null);
	}

	/**
	 * Reads the internal id of an order in a short transaction of its own.
	 */
	static long id(String key) throws Exception {
		Context ctx = of.startTransaction();
		long id = order(ctx.getEntityManager(), key).getOrdId();
		of.endTransaction(ctx, true);
		return id;
	}

	static Map<String, Long> counts(EntityManager em) {
		Map<String, Long> counts = new TreeMap<>();
		// Counts rows per entity, then adds the highest id of three entities; replacing rows would
		// raise that maximum even when the counts stay equal.
		for (String e : ENTITIES)
			counts.put(e, em.createQuery("SELECT COUNT(x) FROM " + e + " x", Long.class).getSingleResult());
		// updated in place, not replaced
		for (String e : new String[] { "Material", "PhaseNG", "TimeSpan" })
			counts.put("max " + e, em.createQuery("SELECT MAX(x.id) FROM " + e + " x", Long.class).getSingleResult());
		return counts;
	}

	/**
	 * Each statement opens its own JDBC connection, which auto-commits by default, so the change
	 * is visible to the next read at once.
	 */
	static void erp(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(PgmParameters.ERP_URL)) {
			c.createStatement().executeUpdate(sql);
		}
	}

	/**
	 * The argument is appended after SELECT COUNT(*) FROM, so callers pass a table name and an
	 * optional WHERE clause.
	 */
	static long count(String from) throws Exception {
		try (Connection c = DriverManager.getConnection(PgmParameters.ERP_URL);
				var rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + from)) {
			rs.next();
			return rs.getLong(1);
		}
	}
}
