/*
 * Seeds the database once with two articles, a tool, a standing cause, three orders and three
 * tasks, then builds each report's parameter object over May 2031 and compares its rows as
 * strings. The static tool and closedId are set in seed and read by the tests, so @BeforeAll must
 * run first. The order-list and WIP tests keep only rows whose product column is QZR1, so other
 * data in the database does not disturb them.
 */
package com.pelladex.report.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.tables.ATaskInputNG;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.BillOfMaterial;
import com.pelladex.dbmodel.tables.Material;
import com.pelladex.dbmodel.tables.PauseTaskNG;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.StandingCause;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;

import jakarta.persistence.EntityManager;

class ReportParmsTest {

	/**
	 * One TaskFactory is shared: the OrderFactory is built on it and the tool plan reports read
	 * through it.
	 */
	private static final TaskFactory tasks = new TaskFactory();
	private static final OrderFactory orders = new OrderFactory(tasks);
	/**
	 * May 2031: the July order and the June phase lie outside and must not appear.
	 */
	private static final LocalDate FROM = LocalDate.of(2031, 5, 1), TO = LocalDate.of(2031, 5, 31);
	private static Tool tool;
	/**
	 * The closed order has no foreign key, and the order list is expected to show its id in the
	 * first column instead.
	 */
	private static long closedId;

	/**
	 * Orders of QZR1 due in May (one with a semi-finished component, one closed) and in July, and on tool QZRT
	 * a phase and an earlier stop in May and a phase in June.
	 */
	@BeforeAll
	static void seed() throws Exception {
		Context ctx = orders.startTransaction();
		EntityManager em = ctx.getEntityManager();
		Article wip = article(em, "QZW1", "SEMILAVORATO");
		BillOfMaterial bill = new BillOfMaterial();
		bill.setCode("QZW1");
		em.persist(bill);
		wip.setBillOfMaterial(bill);
		Article product = article(em, "QZR1", "PRODOTTO");
		ToolPool pool = new ToolPool();
		pool.setCode("QZRP");
		em.persist(pool);
		tool = new Tool();
		tool.setCode("QZRT");
		tool.setDescription("PRESSA");
		tool.setPool(pool);
		pool.getTools().add(tool);
		em.persist(tool);
		StandingCause cause = new StandingCause();
		cause.setCode("QZRC");
		cause.setDescription("MANUTENZIONE");
		em.persist(cause);
		// Only this order gets a foreign key, tipord and numord: the reports show QZ-1, while
		// ToolPlanReportOwnParms shows "P 123".
		ProdOrder open = order(em, product, LocalDate.of(2031, 5, 10), OrderStatus.PLACED, wip);
		open.setForeignKey("QZ-1");
		open.setTipord("P");
		open.setNumord(new BigDecimal(123));
		ProdOrder closed = order(em, product, LocalDate.of(2031, 5, 20), OrderStatus.CLOSED, null);
		ProdOrder later = order(em, product, LocalDate.of(2031, 7, 1), OrderStatus.PLACED, wip);
		// 720000 becomes 7200 seconds in task(), so 08:00 to 10:00, shown as 2:00.
		task(em, phase(open), LocalDateTime.of(2031, 5, 10, 8, 0), 720000);
		PauseTaskNG stop = new PauseTaskNG();
		stop.setCause(cause);
		// Persisted after the phase but starting earlier, at 06:00, so it is expected first;
		// 360000 gives one hour.
		task(em, stop, LocalDateTime.of(2031, 5, 10, 6, 0), 360000);
		task(em, phase(later), LocalDateTime.of(2031, 6, 10, 8, 0), 360000);
		orders.endTransaction(ctx, false);
		closedId = closed.getOrdId();
	}

	@Test
	void orderListHasTheOrdersDueInTheRangeOfEveryStatus() throws Exception {
		assertEquals(List.of(List.of("QZ-1", "QZR1", "PRODOTTO", "10", "Pianificato", "10/05/2031"),
				List.of(Long.toString(closedId), "QZR1", "PRODOTTO", "10", "Chiuso", "20/05/2031")),
				mine(new OrderListReportParms(FROM, TO, orders).getRows(), 1, "QZR1"));
	}

	@Test
	void wipListHasTheSemiFinishedComponentsOfTheOrdersDueInTheRange() throws Exception {
		assertEquals(List.of(List.of("QZ-1", "QZR1", "QZW1", "SEMILAVORATO", "20", "10/05/2031")),
				mine(new WipListReportParms(FROM, TO, orders).getRows(), 1, "QZR1"));
	}

	@Test
	void toolPlanHasTheTasksStartingInTheRangeInSequence() throws Exception {
		// The due time is the last nanosecond of 31 May, so the whole last day is inside.
		LocalDateTime start = FROM.atStartOfDay(), due = TO.atTime(23, 59, 59, 999999999);
		List<String[]> rows = new ToolPlanReportParms(List.of(tool), start, due, tasks).getRows();
		assertEquals(List.of(
				List.of("QZRT PRESSA", "10/05/2031 06:00", "10/05/2031 07:00", "Fermo", "QZRC", "MANUTENZIONE", "", "1:00"),
				List.of("QZRT PRESSA", "10/05/2031 08:00", "10/05/2031 10:00", "QZ-1", "QZR1", "PRODOTTO", "10", "2:00")),
				rows.stream().map(List::of).toList());
		assertEquals("P 123", new ToolPlanReportOwnParms(List.of(tool), start, due, tasks).getRows().get(1)[3]);
	}

	/**
	 * Turns each String[] into a List because arrays compare by identity in assertEquals, while
	 * lists compare by content.
	 */
	private static List<List<String>> mine(List<String[]> rows, int column, String value) {
		return rows.stream().filter(r -> r[column].equals(value)).map(List::of).toList();
	}

	private static Article article(EntityManager em, String code, String descr) {
		Article a = new Article();
		a.setCode(code);
		a.setDescription(descr);
		em.persist(a);
		return a;
	}

	/**
	 * Every order has quantity 10; with wip, one material row of quantity 20 pointing at that
	 * article is added, and only the order itself is persisted here.
	 */
	private static ProdOrder order(EntityManager em, Article a, LocalDate due, OrderStatus status, Article wip) {
		ProdOrder o = new ProdOrder();
		o.setProduct(a);
		o.setQuantity(BigDecimal.TEN);
		o.setDueDate(due);
		o.setStatus(status);
		if (wip != null) {
			Material m = new Material();
			m.setCode(wip);
			ProdOrderMaterial pm = new ProdOrderMaterial();
			pm.setOrder(o);
			pm.setMaterial(m);
			pm.setQuantity(new BigDecimal(20));
			o.getMaterials().add(pm);
		}
		em.persist(o);
		return o;
	}

	private static ProdOrderPhaseNG phase(ProdOrder o) {
		ProdOrderPhaseNG p = new ProdOrderPhaseNG();
		p.setOrder(o);
		p.setQuantity(o.getQuantity());
		o.getPhases().add(p);
		return p;
	}

	/**
	 * time is in hundredths of a second: the task ends time / 100 seconds after start (360000
	 * gives 3600 s); only the input is persisted, with its task linked both ways.
	 */
	private static void task(EntityManager em, ATaskInputNG in, LocalDateTime start, long time) {
		in.setTool(tool);
		in.setToolTotalTime(time);
		TaskNG t = new TaskNG();
		t.setTool(tool);
		t.setTaskSource(in);
		t.setStartDate(start);
		t.setDueDate(start.plusSeconds(time / 100));
		in.setTask(t);
		em.persist(in);
	}
}
