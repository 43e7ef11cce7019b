/*
 * Tests jobs that work on the persistence layer directly rather than through an editor. One shared
 * OrderFactory is used; the order helper builds a one-phase order with a task, optionally linked
 * below a given task, and one material row, persisting only the order. The purge test repeats a
 * handler's removal loop over the "orderToRemove" named query. The rebuild test runs
 * RebuildDbHandler with its dialogs answered and counts commit events. The refresh test changes a
 * row over plain JDBC before evicting the cache, and the last test opens two separate factories on
 * one H2 file.
 */
package com.pelladex.dbmodel.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.persistence.jpa.PersistenceProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.pelladex.calendar.commands.RebuildDbHandler;
import com.pelladex.dbmodel.PgmParameters;
import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.enums.SaveOperation;
import com.pelladex.dbmodel.enums.TimeType;
import com.pelladex.dbmodel.impexp.DBImportExportTest;
import com.pelladex.dbmodel.managers.support.OrderHints;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.CyclePhaseNG;
import com.pelladex.dbmodel.tables.ProcessingCycle;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.StandingCause;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

/**
 * The jobs that run on the persistence itself: purge of the closed orders, rebuild of the database, refresh
 * from the database, and what one start writes being there at the next.
 */
class PersistenceJobsTest {

	static final OrderFactory of = new OrderFactory(new TaskFactory());

	/** An order of one phase whose task follows the given one on the machine. */
	static ProdOrder order(EntityManager em, Tool tool, OrderStatus status, LocalDate due, TaskNG above) {
		ProdOrder o = new ProdOrder();
		o.setStatus(status);
		o.setDueDate(due);
		ProdOrderPhaseNG p = new ProdOrderPhaseNG();
		p.setOrder(o);
		p.setTool(tool);
		o.getPhases().add(p);
		TaskNG t = new TaskNG();
		t.setTool(tool);
		t.setTaskSource(p);
		p.setTask(t);
		// Start and due are both the start of the due day, so the task has no length.
		t.setStartDate(due.atStartOfDay());
		t.setDueDate(due.atStartOfDay());
		// Linked in both directions, so the chain reads the same from either neighbour.
		if (above != null) {
			above.setBelowTask(t);
			t.setAboveTask(above);
		}
		ProdOrderMaterial m = new ProdOrderMaterial();
		m.setOrder(o);
		o.getMaterials().add(m);
		em.persist(o);
		return o;
	}

	@Test
	void purgeRemovesOnlyTheClosedOrdersDueUpToTheDateAndRelinksTheirNeighbours() throws Exception {
		LocalDate limit = LocalDate.of(2091, 3, 1);
		Context ctx = of.startTransaction();
		EntityManager em = ctx.getEntityManager();
		Tool tool = new Tool();
		tool.setCode("PJ1");
		em.persist(tool);
		// The open order is due nine days before the limit, the closed one is placed from eight
		// days before, and the later one is due a day after, so only the closed order falls in the
		// purge.
		ProdOrder open = order(em, tool, OrderStatus.PLACED, limit.minusDays(9), null);
		ProcessingCycle pc = new ProcessingCycle();
		pc.setCode("PJ-A");
		CyclePhaseNG ph = new CyclePhaseNG();
		ph.setCycle(pc);
		ph.setTool(tool);
		ph.setToolTime(1);
		ph.setToolTimeType(TimeType.FIXED_MINUTES);
		pc.getPhases().add(ph);
		Article a = new Article();
		a.setCode("PJ-A");
		a.setProcessingCycle(pc);
		em.persist(pc);
		em.persist(a);
		of.endTransaction(ctx, false);

		// closed in the order editor with its phase excluded
		ctx = of.startTransaction();
		OrderHints hints = new OrderHints();
		hints.setBaseDateHint(limit.minusDays(8).atStartOfDay());
		ProdOrder closed = of.createOrder(ctx, a, hints);
		of.updateQuantity(ctx, closed, BigDecimal.ONE);
		// The phase is excluded before the order is closed, as in the order editor.
		of.updatePCExcluded(ctx, closed.getPhases().get(0), true);
		of.updateStatus(ctx, closed, OrderStatus.CLOSED);
		of.saveOrder(ctx, closed, null, SaveOperation.ADD, true, true, false);
		// Linked below the closed order's task, so after the purge the open and later orders must
		// be joined.
		ProdOrder later = order(ctx.getEntityManager(), tool, OrderStatus.CLOSED, limit.plusDays(1),
				closed.getPhases().get(0).getTask());
		of.endTransaction(ctx, false);

		// what PurgeOrdersHandler does
		ctx = of.startTransaction();
		em = ctx.getEntityManager();
		// Removes the materials first, then each phase after clearing the above link of the task
		// below it, and finally the order.
		for (ProdOrder order : em.createNamedQuery("orderToRemove", ProdOrder.class).setParameter("dueDate", limit)
				.getResultList()) {
			for (Iterator<ProdOrderMaterial> it = order.getMaterials().iterator(); it.hasNext();) {
				em.remove(it.next());
				it.remove();
			}
			for (Iterator<ProdOrderPhaseNG> it = order.getPhases().iterator(); it.hasNext();) {
				ProdOrderPhaseNG pop = it.next();
				TaskNG t = pop.getTask().getBelowTask();
				if (t != null)
					t.setAboveTask(null);
				em.remove(pop);
				it.remove();
			}
			em.remove(order);
		}
		of.endTransaction(ctx, false, ProdOrder.class, TaskNG.class);

		assertNull(of.find(ProdOrder.class, closed.getOrdId()));
		assertNull(of.find(TaskNG.class, closed.getPhases().get(0).getTask().getTaskId()));
		TaskNG first = of.find(ProdOrder.class, open.getOrdId()).getPhases().get(0).getTask();
		TaskNG last = of.find(ProdOrder.class, later.getOrdId()).getPhases().get(0).getTask();
		// The purge leaves the open and later orders' tasks linked to each other in both
		// directions.
		assertEquals(last, first.getBelowTask());
		assertEquals(first, last.getAboveTask());
		ctx = of.startTransaction();
		// Deletes both with removeDef set, so no marker rows are left behind.
		of.saveOrder(ctx, open, null, SaveOperation.DEL, false, true, true);
		of.saveOrder(ctx, later, null, SaveOperation.DEL, false, true, true);
		of.endTransaction(ctx, false);
	}

	@Test
	void rebuildDbEndsTheUnitOfWorkItStarts() throws Exception {
		List<String> commits = new ArrayList<>();
		// Records every commit notice sent while the handler runs.
		PropertyChangeListener l = e -> commits.add(e.getPropertyName());
		of.getEvtSupport().addPropertyChangeListener("commit", l);
		Shell shell = new Shell(Display.getDefault());
		try {
			// The helper runs the handler while answering its dialogs and returns their texts; the
			// second must report that the deletion ended correctly.
			List<String> seen = DBImportExportTest.answeringDialogs(shell,
					() -> new RebuildDbHandler().execute(shell, of, new TaskFactory()));
			assertEquals(2, seen.size(), seen.toString());
			assertTrue(seen.get(1).contains("Eliminazione terminata correttamente"), seen.toString());
			// Exactly one commit notice means the handler closed the unit of work it opened.
			assertEquals(List.of("commit"), commits);
		} finally {
			shell.dispose();
			// Removed in finally so the listener does not outlive this test.
			of.getEvtSupport().removePropertyChangeListener("commit", l);
		}
	}

	@Test
	void afterARefreshAChangeMadeInTheDatabaseIsSeen() throws Exception {
		Context ctx = of.startTransaction();
		StandingCause c = new StandingCause();
		c.setCode("PJ-C");
		c.setDescription("prima");
		ctx.getEntityManager().persist(c);
		of.endTransaction(ctx, false);
		assertEquals("prima", of.find(StandingCause.class, "PJ-C").getDescription());
		try (Connection con = DriverManager.getConnection(PgmParameters.DB_URL)) {
			// Changes the row over JDBC, outside the factory's cache.
			con.createStatement().executeUpdate("UPDATE STANDINGCAUSE SET DESCRIPTION = 'dopo' WHERE CODE = 'PJ-C'");
		}
		// After the eviction, find reads the row again and sees "dopo".
		of.evictCache();
		assertEquals("dopo", of.find(StandingCause.class, "PJ-C").getDescription());
	}

	@Test
	void whatOneStartWritesIsThereAtTheNext() throws Exception {
		Path dir = Files.createTempDirectory("vela");
		// Points the "vela" persistence unit at an H2 file in a new temporary directory,
		// overriding its JDBC settings.
		Map<String, Object> props = Map.of("jakarta.persistence.jdbc.url", "jdbc:h2:" + dir.resolve("planning"),
				"jakarta.persistence.jdbc.driver", "org.h2.Driver");
		// Each pass builds a new factory on the same file: the first commits a tool and the second
		// must find it.
		for (int start = 0; start < 2; start++) {
			EntityManagerFactory emf = new PersistenceProvider().createEntityManagerFactory("vela", props);
			EntityManager em = emf.createEntityManager();
			if (start == 0) {
				em.getTransaction().begin();
				Tool t = new Tool();
				t.setCode("PJ-KEPT");
				em.persist(t);
				em.getTransaction().commit();
			} else
				assertNotNull(em.find(Tool.class, "PJ-KEPT"));
			// Both are closed before the next pass opens the same file.
			em.close();
			emf.close();
		}
	}
}
