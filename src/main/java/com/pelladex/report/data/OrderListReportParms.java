/*
 * Builds the order-list report from a fixed title pattern and six column headers. getRows turns
 * each order returned by the static orders query into one text row. The static helpers orders,
 * orderNumber, qty and date are shared with the machine-plan and semi-finished reports, so all
 * three select, name and format orders the same way.
 */
package com.pelladex.report.data;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.filters.OrderFilter;
import com.pelladex.dbmodel.tables.ProdOrder;

/**
 * "Lista ordini": the production orders due in a date range, of every status, by due date.
 */
public class OrderListReportParms extends AReportParms {

	private final LocalDate fromDue;
	private final LocalDate toDue;
	private final OrderFactory factory;

	public OrderListReportParms(LocalDate fromDue, LocalDate toDue, OrderFactory factory) {
		this.fromDue = fromDue;
		this.toDue = toDue;
		this.factory = factory;
	}

	@Override
	public String getTitle() {
		return "Lista ordini dal " + AppDefaults.DATE_FORMATTER.format(fromDue) + " al "
				+ AppDefaults.DATE_FORMATTER.format(toDue);
	}

	@Override
	public String[] getColumns() {
		return new String[] { "Ordine", "Articolo", "Descrizione", "Quantit\u00e0", "Stato", "Scadenza" };
	}

	@Override
	public List<String[]> getRows() throws Exception {
		List<String[]> rows = new ArrayList<>();
		// Writes one row per order, in the order returned by the orders query.
		for (ProdOrder o : orders(factory, fromDue, toDue))
			rows.add(new String[] { orderNumber(o), o.getProduct().getCode(), o.getProduct().getDescription(),
					qty(o.getQuantity()), String.valueOf(o.getStatus()), date(o.getDueDate()) });
		return rows;
	}

	/**
	 * The orders due in the range, of every status, by due date and number.
	 */
	static List<ProdOrder> orders(OrderFactory factory, LocalDate fromDue, LocalDate toDue) throws Exception {
		// The filter runs from the first to the last declared OrderStatus constant, so every
		// status passes. A constant added at either end of the enum widens the range with no
		// change here.
		OrderStatus[] statuses = OrderStatus.values();
		OrderFilter filter = new OrderFilter();
		filter.setFromDate(fromDue);
		filter.setToDate(toDue);
		filter.setFromStatus(statuses[0]);
		filter.setToStatus(statuses[statuses.length - 1]);
		List<ProdOrder> orders = new ArrayList<>();
		// getElements returns untyped objects, and each one is cast to ProdOrder.
		for (Object o : factory.getElements(filter))
			orders.add((ProdOrder) o);
		// Orders without a due date come last. Equal dates fall back to the internal id: two
		// orders due the same day with ids 12 and 7 list 7 first.
		orders.sort(Comparator.comparing(ProdOrder::getDueDate, Comparator.nullsLast(Comparator.naturalOrder()))
				.thenComparingLong(ProdOrder::getOrdId));
		return orders;
	}

	/**
	 * The order's key on the ERP, else its number here.
	 */
	static String orderNumber(ProdOrder o) {
		// Uses the ERP key whenever it is non-null. Otherwise it uses the internal id, so id 42
		// gives "42".
		return o.getForeignKey() != null ? o.getForeignKey() : Long.toString(o.getOrdId());
	}

	static String qty(BigDecimal q) {
		// A null quantity gives an empty cell; date below does the same for a null date.
		return q != null ? AppDefaults.QTY_FORMATTER.format(q) : "";
	}

	static String date(LocalDate d) {
		return d != null ? AppDefaults.DATE_FORMATTER.format(d) : "";
	}
}
