/*
 * Builds the semi-finished list by reusing the order-list query, so the same due-date range, all
 * statuses and the same order apply. Each semi-finished material of each order becomes one row,
 * repeating the order's number, product and due date. An order with no such materials contributes
 * no rows.
 */
package com.pelladex.report.data;

import static com.pelladex.report.data.OrderListReportParms.date;
import static com.pelladex.report.data.OrderListReportParms.orderNumber;
import static com.pelladex.report.data.OrderListReportParms.qty;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderMaterial;

/**
 * "Lista semilavorati": the semi-finished components of the production orders due in a date range.
 */
public class WipListReportParms extends AReportParms {

	private final LocalDate fromDue;
	private final LocalDate toDue;
	private final OrderFactory factory;

	public WipListReportParms(LocalDate fromDue, LocalDate toDue, OrderFactory factory) {
		this.fromDue = fromDue;
		this.toDue = toDue;
		this.factory = factory;
	}

	@Override
	public String getTitle() {
		return "Lista semilavorati dal " + AppDefaults.DATE_FORMATTER.format(fromDue) + " al "
				+ AppDefaults.DATE_FORMATTER.format(toDue);
	}

	@Override
	public String[] getColumns() {
		return new String[] { "Ordine", "Articolo", "Semilavorato", "Descrizione", "Quantit\u00e0", "Scadenza" };
	}

	@Override
	public List<String[]> getRows() throws Exception {
		List<String[]> rows = new ArrayList<>();
		for (ProdOrder o : OrderListReportParms.orders(factory, fromDue, toDue)) {
			for (ProdOrderMaterial m : o.getWips()) {
				// getMaterial().getCode() yields the Article itself. Its own code and description
				// fill the semi-finished columns.
				Article wip = m.getMaterial().getCode();
				rows.add(new String[] { orderNumber(o), o.getProduct().getCode(), wip.getCode(), wip.getDescription(),
						qty(m.getQuantity()), date(o.getDueDate()) });
			}
		}
		return rows;
	}
}
