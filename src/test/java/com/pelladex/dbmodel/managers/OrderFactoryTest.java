/*
 * Drives OrderFactory the way the editors and handlers call it, on seeded machines OFA to OFD and
 * articles OF-C1, OF-W, OF-P and OF-R. Each test opens a unit of work with startTransaction,
 * creates or changes orders through the factory, saves with saveOrder and closes with
 * endTransaction, then reads the rows back through find. Phase tasks are placed by the shared
 * TaskFactory, so one test also moves an order's task through it directly. A listener registered
 * in the static initializer appends to a shared list on phase-row updates and forced bill changes,
 * which a test clears before checking. The helpers committed, delete and task build, remove and
 * reload one-phase OF-R orders.
 */
package com.pelladex.dbmodel.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.enums.SaveOperation;
import com.pelladex.dbmodel.enums.SpanType;
import com.pelladex.dbmodel.enums.TimeType;
import com.pelladex.dbmodel.managers.events.OrderEvent;
import com.pelladex.dbmodel.managers.events.OrderOngoingEventAdapter;
import com.pelladex.dbmodel.managers.events.OrderPCEvent;
import com.pelladex.dbmodel.managers.filters.OrderFilter;
import com.pelladex.dbmodel.managers.support.OrderHints;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.BillOfMaterial;
import com.pelladex.dbmodel.tables.CyclePhaseNG;
import com.pelladex.dbmodel.tables.Material;
import com.pelladex.dbmodel.tables.PhaseOrderAlternativeNG;
import com.pelladex.dbmodel.tables.ProcessingCycle;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.dbmodel.tables.TaskConstraint;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.TimeSpan;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.EntityManager;

/**
 * Orders through the OrderFactory as the editors and handlers call it (machines OFA..OFD, articles OF-*).
 */
class OrderFactoryTest {

	/**
	 * The same TaskFactory is given to the OrderFactory, so phase tasks and direct task edits go
	 * through one instance.
	 */
	static TaskFactory tf = new TaskFactory();
	static OrderFactory of = new OrderFactory(tf);

	@BeforeAll
	static void seed() throws Exception {
		Context ctx = of.startTransaction();
		EntityManager em = ctx.getEntityManager();
		// Each machine gets a single shift from midnight of 8640000, which is 24 hours at 360000
		// per hour, so these machines work the whole day.
		for (String code : new String[] { "OFA", "OFB", "OFC", "OFD" }) {
			Tool t = new Tool();
			t.setCode(code);
			TimeSpan s = new TimeSpan();
			s.setType(SpanType.SHIFT);
			s.setStartTime(LocalTime.MIN);
			s.setShiftTime(8640000L);
			t.getShifts().add(s);
			em.persist(t);
		}
		// OF-C1 is a plain component, OF-W is made of OF-C1, and OF-P is made of OF-W and OF-C1.
		Article c1 = article(em, "OF-C1"), w = article(em, "OF-W"), p = article(em, "OF-P"), r = article(em, "OF-R");
		// OF-W needs 2 OF-C1 per piece.
		bill(em, w, c1, "2");
		bill(em, p, w, "1");
		// OF-P lists OF-W with factor 1, OF-W with factor 5 and OF-C1 with factor 3, and the
		// factor-5 row is linked to the OF-C1 row as its primary.
		bill(em, p, w, "5").setPrimary(bill(em, p, c1, "3"));
		ProcessingCycle pc = new ProcessingCycle();
		pc.setCode("OF-P");
		// Phase 10 runs 30 seconds per piece on OFA, and its alternative below runs 20 seconds per
		// piece on OFB.
		CyclePhaseNG first = phase(em, pc, 10, "OFA", 30, TimeType.SECONDS_PER_PIECE);
		PhaseOrderAlternativeNG alt = new PhaseOrderAlternativeNG();
		alt.setPrimary(first);
		alt.setTool(em.find(Tool.class, "OFB"));
		alt.setToolTime(20);
		alt.setToolTimeType(TimeType.SECONDS_PER_PIECE);
		first.getAlternatives().add(alt);
		// Phase 20 runs 60 seconds per piece on OFC.
		phase(em, pc, 20, "OFC", 60, TimeType.SECONDS_PER_PIECE);
		p.setProcessingCycle(pc);
		ProcessingCycle rc = new ProcessingCycle();
		rc.setCode("OF-R");
		// OF-R has one phase on OFD lasting a fixed minute, whatever the quantity.
		phase(em, rc, 10, "OFD", 1, TimeType.FIXED_MINUTES);
		r.setProcessingCycle(rc);
		// Phases are not persisted by phase(); the cycles are persisted here once all their phases
		// are added.
		em.persist(pc);
		em.persist(rc);
		of.endTransaction(ctx, false);
	}

	static Article article(EntityManager em, String code) {
		Article a = new Article();
		a.setCode(code);
		em.persist(a);
		return a;
	}

	/**
	 * Creates the article's bill on its first material, coded like the article, then appends the
	 * material and returns it so the seed can link a primary.
	 */
	static Material bill(EntityManager em, Article a, Article component, String factor) {
		if (a.getBillOfMaterial() == null) {
			BillOfMaterial b = new BillOfMaterial();
			b.setCode(a.getCode());
			em.persist(b);
			a.setBillOfMaterial(b);
		}
		Material m = new Material();
		m.setBill(a.getBillOfMaterial());
		m.setCode(component);
		m.setFactor(new BigDecimal(factor));
		a.getBillOfMaterial().getMaterials().add(m);
		em.persist(m);
		return m;
	}

	static CyclePhaseNG phase(EntityManager em, ProcessingCycle pc, int seq, String tool, long time, TimeType type) {
		CyclePhaseNG ph = new CyclePhaseNG();
		ph.setCycle(pc);
		ph.setSequence(seq);
		ph.setOperation("OP" + seq);
		ph.setTool(em.find(Tool.class, tool));
		ph.setToolTime(time);
		ph.setToolTimeType(type);
		pc.getPhases().add(ph);
		return ph;
	}

	/**
	 * Filled by the listener below, with phase rows from updateOrderPCRow and the string "forced"
	 * from forcedBillMod.
	 */
	static List<Object> events = new ArrayList<>();
	static {
		of.addOngoingOrderListener(new OrderOngoingEventAdapter() {
			@Override
			public void updateOrderPCRow(OrderPCEvent e) {
				events.add(e.getSource());
			}

			@Override
			public void forcedBillMod(OrderEvent e) {
				events.add("forced");
			}
		});
	}

	/**
	 * Compares by compareTo, so equal values with different scales, such as 300 and 300.00, pass.
	 */
	static void eq(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
	}

	/**
	 * Finds an order's material row by the code of its component article, or null when there is
	 * none.
	 */
	static ProdOrderMaterial row(ProdOrder o, String code) {
		return o.getMaterials().stream().filter(m -> m.getMaterial().getCode().getCode().equals(code)).findFirst()
				.orElse(null);
	}

	@Test
	void newOrderFromAProposalOnTheAlternativeMachineConsumesTheProposal() throws Exception {
		Context ctx = of.startTransaction();
		ProposedOrder prop = new ProposedOrder();
		prop.setProduct(of.find(Article.class, "OF-P"));
		prop.setQuantity(new BigDecimal("100"));
		prop.setDueDate(LocalDate.of(2031, 5, 4));
		ctx.getEntityManager().persist(prop);
		of.endTransaction(ctx, false);

		ctx = of.startTransaction();
		OrderHints hints = new OrderHints();
		hints.setToolHint(of.find(Tool.class, "OFB"));
		// The tool hint sends phase 10 to its OFB alternative instead of the primary OFA.
		ProdOrder o = of.createOrder(ctx, of.find(ProposedOrder.class, prop.getProposedId()), hints);
		List<ProdOrderPhaseNG> ph = o.getPhases();
		assertEquals(2, ph.size());
		assertEquals("OFB", ph.get(0).getTool().getCode());
		// 20 seconds per piece × 100 pieces × 100 gives 200000 in hundredths of a second.
		assertEquals(20 * 100 * 100, ph.get(0).getToolTotalTime());
		assertEquals("OFC", ph.get(1).getTool().getCode());
		// Phase 20 starts no earlier than phase 10 ends.
		assertFalse(ph.get(1).getTask().getStartDate().isBefore(ph.get(0).getTask().getDueDate()));
		// The factor-5 OF-W row is left out, leaving OF-W and OF-C1, and OF-C1 is 3 × 100 = 300.
		assertEquals(2, o.getMaterials().size(), "primary components only");
		eq("300", row(o, "OF-C1").getQuantity());
		assertEquals(OrderStatus.PLACED, o.getStatus());
		// The proposal is taken into this unit of work so the save can mark it as consumed.
		ProposedOrder managed = (ProposedOrder) of.edit(ctx, of.find(ProposedOrder.class, prop.getProposedId()));
		of.saveOrder(ctx, o, managed, SaveOperation.ADD, true, true, false);
		of.endTransaction(ctx, false, ProdOrder.class, TaskNG.class, TimeSpan.class);

		ProdOrder saved = of.find(ProdOrder.class, o.getOrdId());
		// The saved order takes its due date from the proposal.
		assertEquals(LocalDate.of(2031, 5, 4), saved.getDueDate());
		assertNotNull(saved.getPhases().get(1).getTask());
		ProposedOrder consumed = of.find(ProposedOrder.class, prop.getProposedId());
		// The consumed proposal stays in the table, marked deleted and flagged for sync.
		assertTrue(consumed.isDeleted() && consumed.isSyncNeed());

		// dragged on the board back to the primary's machine, the phase takes the primary's times
		ctx = tf.startTransaction();
		TaskNG t = (TaskNG) tf.edit(ctx, saved.getPhases().get(0).getTask());
		TaskConstraint tc = new TaskConstraint();
		tc.setTool(of.find(Tool.class, "OFA"));
		tc.setHintDate(tf.getBaseDate());
		tf.saveTask(ctx, t, SaveOperation.UPD, tc);
		// Moved to OFA, the phase is recomputed at 30 × 100 × 100 = 300000.
		assertEquals(30 * 100 * 100, t.getTaskSource().getToolTotalTime());
		tf.endTransaction(ctx, true);
	}

	/** A one-phase order on OFD, placed from the hint (on a working day, whatever today is). */
	static ProdOrder committed(String foreignKey, int hours) throws Exception {
		Context ctx = of.startTransaction();
		OrderHints hints = new OrderHints();
		// Each call starts at the next Monday after the base date plus its own hours, so orders
		// made at 0, 1 and 2 hours queue on OFD in that order.
		hints.setBaseDateHint(tf.getBaseDate().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusHours(hours));
		Article r = of.find(Article.class, "OF-R");
		ProdOrder o = of.createOrder(ctx, r, hints);
		o.setForeignKey(foreignKey);
		// Because OFD's phase time is fixed, the quantity of ten does not change the task's
		// length.
		of.updateQuantity(ctx, o, BigDecimal.TEN);
		of.saveOrder(ctx, o, null, SaveOperation.ADD, true, true, false);
		of.endTransaction(ctx, false);
		return o;
	}

	static void delete(ProdOrder o, boolean removeDef) throws Exception {
		Context ctx = of.startTransaction();
		// The order is edited into this context before the DEL save, and removeDef is passed
		// through from the caller.
		of.saveOrder(ctx, (ProdOrder) of.edit(ctx, o), null, SaveOperation.DEL, false, true, removeDef);
		of.endTransaction(ctx, false);
	}

	/**
	 * Reloads the order and returns the task of its only phase.
	 */
	static TaskNG task(ProdOrder o) {
		return of.find(ProdOrder.class, o.getOrdId()).getPhases().get(0).getTask();
	}

	@Test
	void deleteRelinksTheNeighboursAndKeepsAMarkerOfAnErpOrder() throws Exception {
		// Only y and z carry a foreign key.
		ProdOrder x = committed(null, 0), y = committed("ERP-Y", 1), z = committed("ERP-Z", 2);
		assertEquals(task(y), task(x).getBelowTask());
		delete(y, false);
		ProdOrder marker = of.find(ProdOrder.class, y.getOrdId());
		// Deleted without removeDef, the order with a foreign key is kept as a closed, deleted
		// marker with no phases or materials.
		assertTrue(marker.isDeleted() && marker.getPhases().isEmpty() && marker.getMaterials().isEmpty());
		assertEquals(OrderStatus.CLOSED, marker.getStatus());
		// The gap left by y is closed, linking x and z in both directions.
		assertEquals(task(z), task(x).getBelowTask());
		assertEquals(task(x), task(z).getAboveTask());
		OrderFilter f = new OrderFilter();
		f.setArticleCode("of-r");
		// The marker is left out of the order list.
		assertFalse(of.getElements(f).contains(marker));
		// With removeDef set, even an order with a foreign key is removed outright.
		delete(z, true);
		assertNull(of.find(ProdOrder.class, z.getOrdId()), "for re-import: removed");
		assertNull(task(x).getBelowTask());
		delete(x, false);
		// Without a foreign key the order is removed even though removeDef is false.
		assertNull(of.find(ProdOrder.class, x.getOrdId()), "not from the ERP: removed");
	}

	@Test
	void quantityBillAndSplitChangesPropagateAndADiscardLeavesNothing() throws Exception {
		Context ctx = of.startTransaction();
		ProdOrder o = of.createOrder(ctx, of.find(Article.class, "OF-P"), new OrderHints());
		ProdOrderPhaseNG p20 = o.getPhases().get(1);
		// Cleared so that only this test's changes are checked.
		events.clear();
		of.updateQuantity(ctx, o, new BigDecimal("200"));
		assertTrue(events.contains(p20));
		// 60 × 200 × 100 = 1200000, and OF-C1 becomes 3 × 200 = 600.
		assertEquals(60 * 200 * 100, p20.getToolTotalTime());
		eq("600", row(o, "OF-C1").getQuantity());

		of.billExplode(ctx, row(o, "OF-W"));
		// After exploding the OF-W row, OF-C1 holds 400, which is OF-W's own factor 2 times the
		// 200 ordered.
		eq("400", row(o, "OF-C1").getQuantity());
		assertTrue(o.isForcedBill() && events.contains("forced"));
		// OF-C1 has no bill, so it cannot be exploded.
		assertThrows(VelaException.class, () -> of.billExplode(ctx, row(o, "OF-C1")), "no bill of its own");
		BigDecimal before = row(o, "OF-C1").getQuantity();
		of.updateQuantity(ctx, o, new BigDecimal("300"));
		// Once the bill is forced, a quantity change leaves the material rows as they are.
		assertEquals(before, row(o, "OF-C1").getQuantity(), "forced bill kept");

		// Splitting phase 20 halves its 300 pieces into 150 and 150 and places the new part's task
		// right below it.
		of.managePCSplit(ctx, p20, true);
		ProdOrderPhaseNG added = o.getPhases().get(2);
		assertEquals(2, added.getSubsequence());
		eq("150", added.getQuantity());
		eq("150", p20.getQuantity());
		assertEquals(p20.getTask().getBelowTask(), added.getTask());
		// At 400 the added part keeps its 150 and phase 20 takes the remaining 250.
		of.updateQuantity(ctx, o, new BigDecimal("400"));
		eq("250", p20.getQuantity());
		// The split cannot be undone from the original phase, only from the added part, which
		// gives its 150 back and loses its task.
		assertThrows(VelaException.class, () -> of.managePCSplit(ctx, p20, false));
		of.managePCSplit(ctx, added, false);
		assertEquals(2, o.getPhases().size());
		eq("400", p20.getQuantity());
		assertNull(added.getTask());

		TaskNG t20 = p20.getTask();
		// An excluded phase keeps its task but with no length.
		of.updatePCExcluded(ctx, p20, true);
		assertEquals(t20, p20.getTask(), "an excluded phase keeps its task");
		assertEquals(t20.getStartDate(), t20.getDueDate(), "with no time");
		of.updatePCExcluded(ctx, p20, false);
		// Included again, the task lasts 60 × 400 = 24000 seconds, that is 2400000 hundredths,
		// which is the milliseconds divided by 10.
		assertEquals(60 * 400 * 100, Duration.between(t20.getStartDate(), t20.getDueDate()).toMillis() / 10);
		assertFalse(t20.getStartDate().isBefore(o.getPhases().get(0).getTask().getDueDate()));
		// Switches phase 10 to its first alternative, which moves its task to OFB.
		of.updatePCPhase(ctx, o.getPhases().get(0), o.getPhases().get(0).getPhase().getAlternatives().get(0));
		assertEquals("OFB", o.getPhases().get(0).getTask().getTool().getCode());

		long id = o.getOrdId();
		// The discarded order is never committed, so the lookup by its id finds nothing.
		of.discardOrder(ctx, o);
		of.endTransaction(ctx, false); // a discarded unit of work is not committed
		assertNull(of.find(ProdOrder.class, id));
	}

	@Test
	void aProductOrderIsDueWhenItsLastTaskEndsAndListFiltersStatusRangeAndFirstPhaseMachine() throws Exception {
		// A null filter gives an empty list.
		assertTrue(of.getElements(null).isEmpty());
		Context ctx = of.startTransaction();
		ProdOrder o = of.createOrder(ctx, of.find(Article.class, "OF-P"), new OrderHints());
		// A new order has no due date until it is saved.
		assertNull(o.getDueDate());
		of.updateQuantity(ctx, o, new BigDecimal("2000"));
		o.setTipord("Z");
		of.saveOrder(ctx, o, null, SaveOperation.ADD, true, true, false);
		// The due date is the day the last phase's task ends.
		assertEquals(o.getPhases().get(1).getTask().getDueDate().toLocalDate(), o.getDueDate());
		of.endTransaction(ctx, false);
		OrderFilter f = new OrderFilter();
		// Article code and order type match regardless of case, and OFC, the machine of the second
		// phase, matches until the search is limited to the first phase.
		f.setArticleCode("of-p");
		f.setTipord("z");
		f.setTool(of.find(Tool.class, "OFC"));
		assertEquals(List.of(o), of.getElements(f));
		f.setSearchOnlyPf(true);
		assertTrue(of.getElements(f).isEmpty());
		f.setTool(of.find(Tool.class, "OFA"));
		// A status range from SCHEDULE_WAIT to PLACED still includes this PLACED order.
		f.setFromStatus(OrderStatus.SCHEDULE_WAIT);
		f.setToStatus(OrderStatus.PLACED);
		assertEquals(List.of(o), of.getElements(f));

		ctx = of.startTransaction();
		((ProdOrder) of.edit(ctx, o)).getMaterials().forEach(m -> m.setQuantity(BigDecimal.ZERO));
		of.refreshBills(ctx, tf.getBaseDate().toLocalDate(), null);
		of.endTransaction(ctx, false);
		eq("6000", row(of.find(ProdOrder.class, o.getOrdId()), "OF-C1").getQuantity());

		TaskNG t = task(o);
		// Changes PLACED orders to CONFIRMED over the window at the task's start on its machine,
		// which takes this order out of the filter's status range.
		of.updateOrderStatus(t.getStartDate(), t.getStartDate(), t.getTool(), OrderStatus.CONFIRMED,
				new OrderStatus[] { OrderStatus.PLACED });
		assertTrue(of.getElements(f).isEmpty(), "now CONFIRMED");
	}
}
