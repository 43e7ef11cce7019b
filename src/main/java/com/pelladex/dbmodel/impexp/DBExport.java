/*
 * Copies planning data into the ERP's exchange tables over one JDBC connection whose writes are
 * committed together. exportData picks the work by ExportType: LOCK and UNLOCK set or clear the
 * single ERP_LOCK row under this process's HOLDER name, while the order and proposal exports read
 * the planning database in an OrderFactory transaction and write rows for each order or proposal.
 * The ERP commit comes first, then the planning transaction is ended. It is ended with true for
 * every type except PROD_ORDER_GENERATOR_ADD, and the failure path always passes true.
 */
package com.pelladex.dbmodel.impexp;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.pelladex.dbmodel.enums.ExportType;
import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.impexp.Erp.Row;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.DBParms;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.EntityManager;

/**
 * Writes the planned orders into the ERP's exchange tables (see stubs/erp.sql), under the ERP's lock.
 */
public class DBExport {

	/** A lock older than this is taken over: its holder stopped before its UNLOCK. */
	static final int LOCK_MINUTES = 30;

	/**
	 * Built from the user and the host, so a second export by the same user on the same host
	 * counts as the same holder and can take the lock again.
	 */
	static final String HOLDER = "Vela calendar " + System.getProperty("user.name") + "@" + host();

	public void exportData(DBParms parms, ExportType type) throws VelaException {
		OrderFactory orderFactory = parms.getOrderFactory();
		// Stays null for LOCK and UNLOCK, so the catch block hands null to endTransaction.
		Context ctx = null;
		try (Connection erp = Erp.connect()) {
			// Every DELETE and INSERT of one export waits for the single commit below, so a
			// failure before it skips the commit.
			erp.setAutoCommit(false);
			switch (type) {
			case LOCK -> lock(erp);
			// The row count is not checked: clearing a lock held by someone else matches no row
			// and passes without notice.
			case UNLOCK -> Erp.update(erp, "UPDATE ERP_LOCK SET HOLDER = NULL, LOCKED_AT = NULL WHERE HOLDER = ?",
					HOLDER);
			case PROD_ORDER, PROD_ORDER_GENERATOR -> {
				// One planning transaction covers all the selected orders.
				ctx = orderFactory.startTransaction();
				for (ProdOrder o : orders(ctx.getEntityManager(), parms))
					if (type == ExportType.PROD_ORDER)
						exportOrder(erp, o);
					else
						exportRequirements(erp, o);
			}
			case PROD_ORDER_GENERATOR_ADD -> {
				ctx = orderFactory.startTransaction();
				exportProposals(erp, ctx.getEntityManager());
			}
			}
			erp.commit();
			// ctx is cleared before endTransaction, so if that call throws, the catch block ends
			// nothing a second time.
			Context done = ctx;
			ctx = null;
			// only the proposals are changed here (their ERP id, syncNeed cleared)
			orderFactory.endTransaction(done, type != ExportType.PROD_ORDER_GENERATOR_ADD);
		} catch (Exception e) {
			try {
				// ctx is null here when the failure came before a transaction began or after the
				// hand-off above.
				orderFactory.endTransaction(ctx, true);
			} catch (VelaException | RuntimeException e1) {
				e.addSuppressed(e1);
			}
			// A LOCK failure that is already a VelaException (row missing, lock held) keeps its
			// own message; everything else is wrapped with the export's label.
			if (e instanceof VelaException ve && type == ExportType.LOCK)
				throw ve;
			throw new VelaException("Errore nell'esportazione \"" + label(type) + "\": "
					+ (e.getMessage() != null ? e.getMessage() : e.toString()), e);
		}
	}

	private static String label(ExportType type) {
		return switch (type) {
		case LOCK -> "blocco dell'ERP";
		case PROD_ORDER -> "ordini di produzione";
		case PROD_ORDER_GENERATOR -> "dati per il generatore ordini";
		case PROD_ORDER_GENERATOR_ADD -> "ordini proposti";
		case UNLOCK -> "sblocco dell'ERP";
		};
	}

	/**
	 * Takes the lock row: free, already ours, or left by a holder for longer than LOCK_MINUTES.
	 */
	private static void lock(Connection erp) throws SQLException, VelaException {
		// Nanoseconds are dropped so the stored LOCKED_AT and the expiry comparison use whole
		// seconds.
		LocalDateTime now = LocalDateTime.now().withNano(0);
		// A single conditional UPDATE both tests and takes the lock. For example, LOCKED_AT 09:00
		// and now 09:31 gives a limit of 09:01; since 09:00 is earlier, the lock is taken over.
		if (Erp.update(erp, "UPDATE ERP_LOCK SET HOLDER = ?, LOCKED_AT = ? WHERE ID = 1 "
				+ "AND (HOLDER IS NULL OR HOLDER = ? OR LOCKED_AT < ?)", HOLDER, now, HOLDER,
				now.minusMinutes(LOCK_MINUTES)) > 0)
			return;
		// Read only after the UPDATE touched no row, to tell a missing row from a lock held by
		// someone else.
		List<Row> rows = Erp.query(erp, "SELECT HOLDER, LOCKED_AT FROM ERP_LOCK WHERE ID = 1");
		if (rows.isEmpty())
			throw new VelaException("Manca la riga di blocco delle tabelle di scambio dell'ERP (ERP_LOCK)");
		throw new VelaException("Le tabelle di scambio dell'ERP sono in uso da " + rows.get(0).getString("HOLDER")
				+ " dal " + rows.get(0).getTimestamp("LOCKED_AT") + ": riprovare più tardi (il blocco scade dopo "
				+ LOCK_MINUTES + " minuti)");
	}

	/**
	 * The planned orders whose production ends from the start date, with a phase in the chosen departments
	 * (null = all).
	 */
	private static List<ProdOrder> orders(EntityManager em, DBParms parms) {
		// DISTINCT because the join yields one row per matching phase. The pool filter then runs
		// in memory and accepts an order if any of its phases, including ones before the start
		// date, uses a tool in a chosen pool.
		return em.createQuery("SELECT DISTINCT o FROM ProdOrder o JOIN o.phases p WHERE p.task.dueDate >= :from "
				+ "AND o.status <> :closed ORDER BY o.ordId", ProdOrder.class)
				.setParameter("from", parms.getStartDate()).setParameter("closed", OrderStatus.CLOSED)
				.getResultStream()
				.filter(o -> parms.getPools() == null || o.getPhases().stream()
						.anyMatch(p -> p.getTool() != null && p.getTool().getPool() != null
								&& parms.getPools().contains(p.getTool().getPool())))
				.toList();
	}

	/**
	 * The earliest task start among the phases, or null if no phase has a task with a start.
	 */
	private static LocalDateTime start(ProdOrder o) {
		return o.getPhases().stream().map(ProdOrderPhaseNG::getTask).filter(Objects::nonNull)
				.map(TaskNG::getStartDate).filter(Objects::nonNull).min(LocalDateTime::compareTo).orElse(null);
	}

	/**
	 * The latest task due date among the phases, or null if none has one.
	 */
	private static LocalDateTime end(ProdOrder o) {
		return o.getPhases().stream().map(ProdOrderPhaseNG::getTask).filter(Objects::nonNull)
				.map(TaskNG::getDueDate).filter(Objects::nonNull).max(LocalDateTime::compareTo).orElse(null);
	}

	/**
	 * The order's header, its phases with machine and dates, its bill lines; they replace what an earlier
	 * export wrote for it.
	 */
	private static void exportOrder(Connection erp, ProdOrder o) throws SQLException {
		long id = o.getOrdId();
		// The phase and material rows are deleted before the order row.
		for (String table : new String[] { "ERP_PLAN_PHASE", "ERP_PLAN_MATERIAL", "ERP_PLAN_ORDER" })
			Erp.update(erp, "DELETE FROM " + table + " WHERE ORD_ID = ?", id);
		Erp.update(erp, "INSERT INTO ERP_PLAN_ORDER (ORD_ID, ORDER_KEY, TIPORD, NUMORD, ARTICLE, QUANTITY, DUE_DATE, "
				+ "START_DATE, END_DATE, STATUS, EXPORTED_AT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id,
				o.getForeignKey(), o.getTipord(), o.getNumord(), o.getProduct().getCode(), o.getQuantity(),
				o.getDueDate(), start(o), end(o), o.getStatus() != null ? o.getStatus().name() : null,
				LocalDateTime.now().withNano(0));
		for (ProdOrderPhaseNG p : o.getPhases())
			if (!p.isExcluded() && p.getTask() != null)
				Erp.update(erp, "INSERT INTO ERP_PLAN_PHASE (ORD_ID, SEQ, SUBSEQ, OPERATION, MACHINE, DEPARTMENT, "
						+ "QUANTITY, START_DATE, END_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, p.getSequence(),
						p.getSubsequence(), p.getOperation(), p.getTool().getCode(),
						p.getTool().getPool() != null ? p.getTool().getPool().getCode() : null, p.getQuantity(),
						p.getTask().getStartDate(), p.getTask().getDueDate());
		// LINE numbers the bill lines from 1, in the order getMaterials returns them.
		int line = 0;
		for (ProdOrderMaterial m : o.getMaterials())
			Erp.update(erp, "INSERT INTO ERP_PLAN_MATERIAL (ORD_ID, LINE, COMPONENT, FACTOR, QUANTITY) "
					+ "VALUES (?, ?, ?, ?, ?)", id, ++line, m.getMaterial().getCode().getCode(),
					m.getMaterial().getFactor(), m.getQuantity());
	}

	/**
	 * The order generator's input for the order: its components needed on its first day of production and
	 * its product made on its last.
	 */
	private static void exportRequirements(Connection erp, ProdOrder o) throws SQLException {
		Erp.update(erp, "DELETE FROM ERP_GEN_INPUT WHERE ORD_ID = ?", o.getOrdId());
		String sql = "INSERT INTO ERP_GEN_INPUT (ORD_ID, ARTICLE, KIND, NEED_DATE, QUANTITY) VALUES (?, ?, ?, ?, ?)";
		// Kind "P" is the product, needed on the date of the order's last due date.
		Erp.update(erp, sql, o.getOrdId(), o.getProduct().getCode(), "P", end(o).toLocalDate(), o.getQuantity());
		// Quantities for the same component code are summed, in first-seen order, and lines with a
		// null quantity are skipped. For example, component lines of 2 and 3 for one code give a
		// single "R" row of 5.
		Map<String, BigDecimal> needs = new LinkedHashMap<>();
		for (ProdOrderMaterial m : o.getMaterials())
			if (m.getQuantity() != null)
				needs.merge(m.getMaterial().getCode().getCode(), m.getQuantity(), BigDecimal::add);
		for (var e : needs.entrySet())
			Erp.update(erp, sql, o.getOrdId(), e.getKey(), "R", start(o).toLocalDate(), e.getValue());
	}

	/**
	 * The proposals made or changed here: new ones get their ERP id, deleted ones are deleted on the ERP.
	 */
	private static void exportProposals(Connection erp, EntityManager em) throws SQLException {
		// AND binds tighter than OR: the query returns every proposal needing sync, plus deleted
		// ones that already have an ERP id.
		for (ProposedOrder p : em.createQuery("SELECT p FROM ProposedOrder p WHERE p.syncNeed = TRUE "
				+ "OR p.deleted = TRUE AND p.foreignId > 0", ProposedOrder.class).getResultList()) {
			if (p.isDeleted()) {
				if (p.getForeignId() > 0)
					Erp.update(erp, "UPDATE ERP_PROPOSAL SET DELETED = TRUE WHERE ID = ?", p.getForeignId());
			} else {
				// The value order matches both the UPDATE and the INSERT column lists, with the id
				// in slot 5.
				Object[] values = { p.getProduct().getCode(), p.getQuantity(), p.getDueDate(), p.getExternalOrderNo(),
						p.getAnnotation(), 0L };
				if (p.getForeignId() > 0) {
					values[5] = p.getForeignId();
					// When no ERP row has that id, execution falls through to the INSERT below,
					// which recreates the row under the same id.
					if (Erp.update(erp, "UPDATE ERP_PROPOSAL SET ARTICLE = ?, QUANTITY = ?, DUE_DATE = ?, "
							+ "EXT_ORDER = ?, NOTE = ?, DELETED = FALSE WHERE ID = ?", values) > 0) {
						p.setSyncNeed(false);
						continue;
					}
				} else
					values[5] = Erp.query(erp, "SELECT NEXT VALUE FOR ERP_PROPOSAL_SEQ ID").get(0).getLong("ID");
				Erp.update(erp, "INSERT INTO ERP_PROPOSAL (ARTICLE, QUANTITY, DUE_DATE, EXT_ORDER, NOTE, ID) "
						+ "VALUES (?, ?, ?, ?, ?, ?)", values);
				p.setForeignId((Long) values[5]);
			}
			// Also reached for deleted proposals, so they are not sent again.
			p.setSyncNeed(false);
		}
	}

	private static String host() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}
}
