/*
 * Places and sequences tasks through TaskFactory on machines TS*, in weeks of 2090 where the
 * default calendar has no rows. The seed gives TSA to TSH an 8-hour shift from 06:00, TSN one from
 * 22:00 and TSZ no shift with a non-working calendar row on every day from day -1 to day 369; it
 * also adds production shift TS-10 (10:00 for 2 hours), gives it to TSA on day 8 and makes day 9
 * non-working for TSA. The helpers build a pause source of a given length, create and commit a
 * task from a start date, and reload tasks to check their placing. Each test uses its own
 * machines, so placements don't interfere.
 */
package com.pelladex.dbmodel.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelladex.dbmodel.enums.SaveOperation;
import com.pelladex.dbmodel.enums.SpanType;
import com.pelladex.dbmodel.managers.events.ITaskListener;
import com.pelladex.dbmodel.managers.events.TaskEvent;
import com.pelladex.dbmodel.managers.events.TaskEventToken;
import com.pelladex.dbmodel.managers.events.TaskOngoingEventAdapter;
import com.pelladex.dbmodel.tables.*;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.EntityManager;

/**
 * Placing and sequencing tasks through the TaskFactory as the program calls it (machines TS*, weeks of 2090,
 * where the default calendar has no rows: Monday 2090-01-02 to Friday are working days).
 */
class TaskFactoryTest {

	static final TaskFactory tf = new TaskFactory();
	static final LocalDate MON = LocalDate.of(2090, 1, 2);
	/**
	 * One hour in hundredths of a second, 3600 × 100.
	 */
	static final long H = 360000L;

	@BeforeAll
	static void seed() throws Exception {
		Context ctx = tf.startTransaction();
		EntityManager em = ctx.getEntityManager();
		for (String code : new String[] { "TSA", "TSB", "TSC", "TSD", "TSE", "TSF", "TSG", "TSH" })
			tool(em, code, LocalTime.of(6, 0), 8);
		tool(em, "TSN", LocalTime.of(22, 0), 8);
		tool(em, "TSZ", null, 0);
		ProdShift ps = new ProdShift();
		ps.setShift("TS-10");
		ps.setStartTime(LocalTime.of(10, 0));
		ps.setShiftTime(2 * H);
		em.persist(ps);
		day(em, "TSA", MON.plusDays(8), ps);
		day(em, "TSA", MON.plusDays(9), null);
		for (int i = -1; i < 370; i++)
			day(em, "TSZ", MON.plusDays(i), null);
		tf.endTransaction(ctx, false);
	}

	static void tool(EntityManager em, String code, LocalTime start, long hours) {
		Tool t = new Tool();
		t.setCode(code);
		if (start != null)
			t.getShifts().add(shift(start, hours));
		em.persist(t);
	}

	static TimeSpan shift(LocalTime start, long hours) {
		TimeSpan s = new TimeSpan();
		s.setType(SpanType.SHIFT);
		s.setStartTime(start);
		s.setShiftTime(hours * H);
		return s;
	}

	static void day(EntityManager em, String tool, LocalDate date, ProdShift shift) {
		ProdCalendarTool d = new ProdCalendarTool();
		d.setKey(new ProdCalendarToolKey(tool, date));
		d.setShift1(shift);
		em.persist(d);
	}

	/**
	 * The given hour on the day that many days after Monday 2090-01-02.
	 */
	static LocalDateTime at(int day, int hour) {
		return MON.plusDays(day).atTime(hour, 0);
	}

	/**
	 * Builds a pause source of the given length on the machine; createTask or buildTasks places
	 * it.
	 */
	static PauseTaskNG input(Context ctx, String tool, long hours) {
		PauseTaskNG p = new PauseTaskNG();
		p.setTool(ctx.getEntityManager().find(Tool.class, tool));
		p.setToolTotalTime(hours * H);
		return p;
	}

	static TaskNG add(String tool, long hours, LocalDateTime from) throws VelaException {
		Context ctx = tf.startTransaction();
		TaskNG t = tf.createTask(ctx, input(ctx, tool, hours), from);
		tf.endTransaction(ctx, false);
		return t;
	}

	static TaskNG get(TaskNG t) {
		return tf.find(TaskNG.class, t.getTaskId());
	}

	static void assertPlaced(TaskNG t, LocalDateTime start, LocalDateTime due) {
		TaskNG f = get(t);
		assertEquals(start, f.getStartDate(), "start of " + f.getTaskId());
		assertEquals(due, f.getDueDate(), "due of " + f.getTaskId());
	}

	@Test
	void placesOverCalendarAndShifts() throws Exception {
		TaskNG t = add("TSA", 12, at(4, 10));
		// 12 hours from Friday 10:00 gives 4 on Friday, none on the weekend and 8 on Monday.
		assertPlaced(t, at(4, 10), at(7, 14)); // Friday 10-14, weekend, Monday 06-14
		List<TimeSpan> spans = tf.getDynSpans(null, get(t));
		// The weekend splits the task into two working spans.
		assertEquals(2, spans.size());
		assertEquals(at(4, 14), spans.get(0).getDueDate());
		assertEquals(at(7, 6), spans.get(1).getStartDate());
		// Tuesday's own shift 10-12 within the task's 06-14, Wednesday not worked
		assertPlaced(add("TSA", 4, at(8, 0)), at(8, 10), at(10, 8));
		// a night shift: Thursday's ends on Friday, Friday's crosses into Saturday
		TaskNG n = add("TSN", 10, at(4, 0));
		// 10 hours from Friday 00:00 gives 6 on Thursday's shift, which runs to 06:00, and the
		// other 4 from Friday 22:00 to Saturday 02:00.
		assertPlaced(n, at(4, 0), at(5, 2));
		// A zero-length task starts and ends at its start.
		assertPlaced(add("TSN", 0, at(5, 12)), at(5, 12), at(5, 12));
		// no working time at all: placing ends with an error
		Context ctx = tf.startTransaction();
		// TSZ has no shift and no working day, so the task cannot be placed.
		assertThrows(VelaException.class, () -> tf.createTask(ctx, input(ctx, "TSZ", 1), at(0, 0)));
		tf.endTransaction(ctx, true);
	}

	@Test
	void pushesAndPullsFollowersHeldStaysJoinedFollows() throws Exception {
		// a and b fill Monday, j and h fill Wednesday, and e falls on Thursday 06-10.
		TaskNG a = add("TSB", 4, at(0, 6));
		TaskNG b = add("TSB", 4, a.getDueDate());
		TaskNG j = add("TSB", 4, at(2, 6));
		TaskNG h = add("TSB", 4, j.getDueDate());
		TaskNG e = add("TSB", 4, h.getDueDate());
		Context ctx = tf.startTransaction();
		TaskNG cj = (TaskNG) tf.edit(ctx, j), ch = (TaskNG) tf.edit(ctx, h);
		cj.setJoined(true);
		ch.setHold(true);
		tf.saveTask(ctx, cj, SaveOperation.UPD, null);
		tf.saveTask(ctx, ch, SaveOperation.UPD, null);
		tf.endTransaction(ctx, false);
		// Once joined, j is pulled up to follow b straight away, on Tuesday 06-10.
		assertPlaced(j, at(1, 6), at(1, 10)); // joined: right after its predecessor
		assertPlaced(h, at(2, 10), at(2, 14)); // held: stays
		// a grows to 8 hours, which pushes b and j on, then shrinks back to 4, which pulls them
		// back; the held h stays put throughout.
		for (long hours : new long[] { 8, 4 }) {
			ctx = tf.startTransaction();
			TaskNG ca = (TaskNG) tf.edit(ctx, a);
			ca.getTaskSource().setToolTotalTime(hours * H);
			tf.rebuildTask(ctx, ca);
			tf.endTransaction(ctx, false);
			if (hours == 8) {
				assertPlaced(a, at(0, 6), at(0, 14));
				assertPlaced(b, at(1, 6), at(1, 10));
				assertPlaced(j, at(1, 10), at(1, 14));
			}
		}
		assertPlaced(b, at(0, 10), at(0, 14));
		assertPlaced(j, at(1, 6), at(1, 10));
		assertPlaced(h, at(2, 10), at(2, 14));
		assertPlaced(e, at(3, 6), at(3, 10));
	}

	@Test
	void movesBetweenTasksAndRemovesStops() throws Exception {
		TaskNG x = add("TSC", 4, at(0, 6));
		TaskNG y = add("TSC", 4, x.getDueDate());
		TaskNG z = add("TSC", 4, y.getDueDate());
		TaskNG p = add("TSD", 8, at(0, 6));
		TaskNG q = add("TSD", 4, p.getDueDate());
		Context ctx = tf.startTransaction();
		// Moves x to TSD below p, from the base date, with the hint spread to the tasks that
		// follow.
		TaskConstraint c = new TaskConstraint();
		c.setTool(tf.find(Tool.class, "TSD"));
		c.setAbove(get(p));
		c.setHintDate(tf.getBaseDate());
		c.setSpreadHintDate(true);
		tf.saveTask(ctx, (TaskNG) tf.edit(ctx, x), SaveOperation.UPD, c);
		tf.endTransaction(ctx, false);
		// p fills Monday, so x takes Tuesday 06-10 and pushes q to 10-14.
		assertPlaced(x, at(1, 6), at(1, 10));
		assertPlaced(q, at(1, 10), at(1, 14));
		assertEquals("TSD", get(x).getTaskSource().getTool().getCode());
		assertEquals(get(x), get(p).getBelowTask());
		assertEquals(get(q), get(x).getBelowTask());
		assertPlaced(y, at(0, 6), at(0, 10)); // the gap on TSC closed
		assertPlaced(z, at(0, 10), at(0, 14));
		assertNull(get(y).getAboveTask());

		// A 2-hour task at Monday 06:00 pushes y and z on by 2 hours, with z's last 2 hours
		// falling on Tuesday.
		TaskNG s = add("TSC", 2, at(0, 6));
		assertPlaced(y, at(0, 8), at(0, 12));
		assertPlaced(z, at(0, 12), at(1, 8));
		ctx = tf.startTransaction();
		// Deleting the task also removes its pause source and pulls y and z back.
		tf.saveTask(ctx, (TaskNG) tf.refresh(ctx, s), SaveOperation.DEL, null);
		tf.endTransaction(ctx, false);
		assertNull(get(s));
		assertNull(tf.find(PauseTaskNG.class, s.getTaskSource().getId()));
		assertPlaced(y, at(0, 6), at(0, 10));
		assertPlaced(z, at(0, 10), at(0, 14));

		ctx = tf.startTransaction();
		PauseTaskNG stop = input(ctx, "TSE", 2);
		tf.buildTasks(ctx, stop);
		tf.endTransaction(ctx, false);
		// With no start given, the stop is placed no earlier than the base date.
		assertFalse(get(stop.getTask()).getStartDate().isBefore(tf.getBaseDate()));
	}

	@Test
	void reschedulesWithNewShiftsForcedSaturdayAndForce() throws Exception {
		// t1 spans Friday and Monday, t2 follows it, and t3 starts the next Tuesday.
		TaskNG t1 = add("TSF", 12, at(4, 6));
		TaskNG t2 = add("TSF", 4, t1.getDueDate());
		TaskNG t3 = add("TSF", 4, at(8, 6));
		for (boolean force : new boolean[] { false, true }) {
			Context ctx = tf.startTransaction();
			TaskConstraint c = new TaskConstraint();
			c.setForceSat(true);
			// The first pass gives the new 10-hour shift with forced Saturday; the second forces
			// with no new shifts.
			tf.rescheduleTasks(ctx, tf.find(Tool.class, "TSF"), at(4, 0), at(4, 6),
					force ? null : List.of(shift(LocalTime.of(6, 0), 10)), force ? null : at(10, 0), c, force, false);
			tf.endTransaction(ctx, false);
			// The 10-hour shift and the forced Saturday put t1's 12 hours as 10 on Friday and 2 on
			// Saturday.
			assertPlaced(t1, at(4, 6), at(5, 8)); // Friday 06-16, Saturday 06-08
			assertPlaced(t2, at(5, 8), at(5, 12));
			// Only with force is t3 pulled forward onto Saturday 12-16.
			assertPlaced(t3, force ? at(5, 12) : at(8, 6), force ? at(5, 16) : at(8, 10));
		}
		ProdCalendarTool sat = tf.find(ProdCalendarTool.class, new ProdCalendarToolKey("TSF", MON.plusDays(5)));
		assertEquals(LocalTime.of(6, 0), sat.getShift1().getStartTime());
		assertEquals(10 * H, sat.getShift1().getShiftTime());
		// Saturday gets a calendar row with the new shift, and Sunday gets none.
		assertNull(tf.find(ProdCalendarTool.class, new ProdCalendarToolKey("TSF", MON.plusDays(6))));
		// The new shift length is also written to the machine and to t3's source.
		assertEquals(10 * H, tf.find(Tool.class, "TSF").getShifts().get(0).getShiftTime());
		assertEquals(10 * H, get(t3).getTaskSource().getShifts().get(0).getShiftTime());
	}

	@Test
	void tellsListenersOnCommitWithinTheirWindow() throws Exception {
		List<String> seen = new ArrayList<>();
		ITaskListener l = new ITaskListener() {
			public TaskEventToken getToken() {
				TaskEventToken k = new TaskEventToken();
				k.setStartDate(at(0, 0));
				k.setDueDate(at(2, 0));
				k.setTools(new Tool[] { tf.find(Tool.class, "TSG") });
				return k;
			}

			public void addTask(TaskEvent e) {
				seen.add("add " + e.getSource().getTaskId());
			}

			public void updateTask(TaskEvent e) {
				seen.add("upd " + e.getSource().getTaskId());
			}

			public void deleteTask(TaskEvent e) {
				seen.add("del " + e.getSource().getTaskId());
			}
		};
		// The task list it returns is of those already in the listener's window: none at first,
		// then t.
		assertTrue(tf.addTaskListener(l).isEmpty());
		Context ctx = tf.startTransaction();
		TaskNG t = tf.createTask(ctx, input(ctx, "TSG", 4), at(0, 6));
		tf.createTask(ctx, input(ctx, "TSH", 4), at(0, 6));
		// Events wait for the commit, and the TSH task is outside the listener's machines.
		assertTrue(seen.isEmpty());
		tf.endTransaction(ctx, false);
		assertEquals(List.of("add " + t.getTaskId()), seen);
		assertEquals(List.of(t), tf.addTaskListener(l));

		ctx = tf.startTransaction();
		tf.createTask(ctx, input(ctx, "TSG", 4), at(0, 6));
		// A creation that is ended with true is never reported.
		tf.endTransaction(ctx, true);
		ctx = tf.startTransaction();
		tf.moveTask(ctx, t, tf.find(Tool.class, "TSG"), at(7, 6));
		tf.endTransaction(ctx, false);
		// Moving t from the window to day 7 is still reported as an update.
		assertEquals(List.of("add " + t.getTaskId(), "upd " + t.getTaskId()), seen);

		TaskNG[] heard = new TaskNG[1];
		TaskOngoingEventAdapter ongoing = new TaskOngoingEventAdapter() {
			public void modStartDate(TaskEvent e) {
				heard[0] = e.getSource();
			}
		};
		tf.addOngoingTaskListener(ongoing);
		ctx = tf.startTransaction();
		TaskNG edited = (TaskNG) tf.edit(ctx, t);
		tf.updateStartDate(ctx, edited, at(8, 6));
		// The ongoing listener is told at once, during the call, with the edited instance itself.
		assertSame(edited, heard[0]);
		tf.endTransaction(ctx, true);
		tf.removeOngoingTaskListener(ongoing);
		tf.removeTaskListener(l);
		add("TSG", 1, at(0, 6));
		// After removal, a new TSG task is not reported.
		assertEquals(2, seen.size());
	}

	@Test
	void keepsBaseDateAndMachineCalendars() throws Exception {
		LocalDateTime base = LocalDate.now().atStartOfDay();
		tf.setBaseDate(base);
		// A new TaskFactory reads the same base date, and the due date is four weeks later at the
		// end of the day.
		assertEquals(base, new TaskFactory().getBaseDate());
		assertEquals(base.toLocalDate().plusWeeks(4).atTime(LocalTime.MAX), tf.getDueDate());
		// Saturday is not a working day in the default calendar, but Monday is.
		assertFalse(tf.getCalendarDay(MON.plusDays(5)).isEnabled());
		assertTrue(tf.getCalendarDay(MON).isEnabled());

		CalendarFactory cf = new CalendarFactory();
		assertEquals(7, cf.getDftCalendar(MON, MON.plusDays(6)).size());
		ProdShift ps = cf.getProdShifts().stream().filter(s -> s.getShift().equals("TS-10")).findFirst().get();
		Tool tool = tf.find(Tool.class, "TSH");
		Map<LocalDate, ProdCalendarTool> days = new java.util.HashMap<>();
		days.put(MON.plusDays(20), null);
		// Forces TS-10 as the first shift of TSH on day 20 and leaves the other three empty, so
		// days 19 to 21 hold that one row.
		cf.forceShifts(tool, days, new ProdShift[] { ps, null, null, null });
		List<ProdCalendarTool> rows = cf.getToolCalendar(tool, MON.plusDays(19), MON.plusDays(21));
		assertEquals(1, rows.size());
		assertEquals(ps, rows.get(0).getShift1());

		// new shifts of a line reschedule are written as the master shift with that start and length
		Context ctx = tf.startTransaction();
		tf.rescheduleTasks(ctx, tool, MON.plusDays(21).atStartOfDay(), null, List.of(shift(LocalTime.of(10, 0), 2)),
				MON.plusDays(21).atStartOfDay(), null, false, false);
		tf.endTransaction(ctx, false);
		// The new 10:00 shift of 2 hours on day 21 is stored as TS-10, the production shift with
		// that start and length.
		assertEquals(ps, tf.find(ProdCalendarTool.class, new ProdCalendarToolKey("TSH", MON.plusDays(21))).getShift1());
	}
}
