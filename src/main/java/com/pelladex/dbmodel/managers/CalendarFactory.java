package com.pelladex.dbmodel.managers;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.pelladex.dbmodel.tables.ProdCalendar;
import com.pelladex.dbmodel.tables.ProdCalendarTool;
import com.pelladex.dbmodel.tables.ProdCalendarToolKey;
import com.pelladex.dbmodel.tables.ProdShift;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.exceptions.VDBException;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.EntityManager;

/**
 * The default factory calendar, the machines' calendars and the shifts. A date with no default calendar
 * row is a working day from Monday to Friday, without shifts of its own.
 */
public class CalendarFactory extends AFactory<Object> {

	/**
	 * One day per date from the default calendar: the stored one, else a transient default day.
	 */
	public List<ProdCalendar> getDftCalendar(LocalDate from, LocalDate to) {
		EntityManager em = getEntityManagerFactory().createEntityManager();
		try {
			Map<LocalDate, ProdCalendar> stored = dftDays(em, from, to);
			List<ProdCalendar> days = new ArrayList<>();
			for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1))
				days.add(stored.containsKey(d) ? stored.get(d) : defaultDay(d));
			return days;
		} finally {
			em.close();
		}
	}

	/**
	 * The stored days of the machine's calendar (at most one per date).
	 */
	public List<ProdCalendarTool> getToolCalendar(Tool tool, LocalDate from, LocalDate to) {
		EntityManager em = getEntityManagerFactory().createEntityManager();
		try {
			return new ArrayList<>(toolDays(em, tool, from, to).values());
		} finally {
			em.close();
		}
	}

	/**
	 * The shifts of the master data, by code.
	 */
	public List<ProdShift> getProdShifts() {
		EntityManager em = getEntityManagerFactory().createEntityManager();
		try {
			return em.createQuery("SELECT s FROM ProdShift s ORDER BY s.shift", ProdShift.class).getResultList();
		} finally {
			em.close();
		}
	}

	/**
	 * Gives the machine's days (a null value: the day has no row yet) the four shifts (null: none), in a
	 * unit of work of its own.
	 */
	public void forceShifts(Tool tool, Map<LocalDate, ProdCalendarTool> days, ProdShift[] shifts) throws VelaException {
		Context ctx = startTransaction();
		try {
			EntityManager em = ctx.getEntityManager();
			ProdShift[] managed = new ProdShift[4];
			for (int i = 0; i < 4 && i < shifts.length; i++)
				managed[i] = shifts[i] == null ? null : em.find(ProdShift.class, shifts[i].getShift());
			for (LocalDate date : days.keySet()) {
				ProdCalendarToolKey key = new ProdCalendarToolKey(tool.getCode(), date);
				ProdCalendarTool day = em.find(ProdCalendarTool.class, key);
				if (day == null) {
					day = new ProdCalendarTool();
					day.setKey(key);
					em.persist(day);
				}
				day.setShift1(managed[0]);
				day.setShift2(managed[1]);
				day.setShift3(managed[2]);
				day.setShift4(managed[3]);
			}
		} catch (RuntimeException e) {
			endTransaction(ctx, true);
			throw new VDBException("Errore nell'impostazione dei turni: " + e.getMessage(), e);
		}
		endTransaction(ctx, false, ProdCalendarTool.class);
	}

	/**
	 * A default day for a date with no stored row: working from Monday to Friday, without shifts.
	 */
	static ProdCalendar defaultDay(LocalDate date) {
		ProdCalendar day = new ProdCalendar();
		day.setDate(date);
		day.setEnabled(date.getDayOfWeek() != DayOfWeek.SATURDAY && date.getDayOfWeek() != DayOfWeek.SUNDAY);
		return day;
	}

	static Map<LocalDate, ProdCalendar> dftDays(EntityManager em, LocalDate from, LocalDate to) {
		return em.createQuery("SELECT c FROM ProdCalendar c WHERE c.date BETWEEN :f AND :t", ProdCalendar.class)
				.setParameter("f", from).setParameter("t", to).getResultList().stream()
				.collect(Collectors.toMap(ProdCalendar::getDate, Function.identity(), (a, b) -> a, TreeMap::new));
	}

	static Map<LocalDate, ProdCalendarTool> toolDays(EntityManager em, Tool tool, LocalDate from, LocalDate to) {
		return em.createQuery("SELECT c FROM ProdCalendarTool c WHERE c.key.tool = :tool AND c.key.date BETWEEN :f AND :t",
				ProdCalendarTool.class).setParameter("tool", tool.getCode()).setParameter("f", from).setParameter("t", to)
				.getResultList().stream()
				.collect(Collectors.toMap(c -> c.getKey().getDate(), Function.identity(), (a, b) -> a, TreeMap::new));
	}
}
