package com.pelladex.dbmodel.managers;

import static com.pelladex.dbmodel.managers.OrderFactory.where;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pelladex.dbmodel.managers.filters.ProposedOrderFilter;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.ProposedOrder;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.EntityManager;

/**
 * The proposed production orders.
 */
public class ProposedOrderFactory extends AFactory<ProposedOrderFilter> {

	/**
	 * The proposals (not the deleted ones) selected by the filter, by due date; none for a null filter.
	 */
	public List<?> getElements(ProposedOrderFilter filter) throws VelaException {
		if (filter == null)
			return new ArrayList<>();
		StringBuilder q = new StringBuilder("SELECT p FROM ProposedOrder p JOIN p.product a WHERE p.deleted = :no");
		Map<String, Object> parms = new HashMap<>(Map.of("no", false));
		if (filter.getFromDate() != null)
			where(q, parms, "p.dueDate >= :fromDate", "fromDate", filter.getFromDate());
		if (filter.getToDate() != null)
			where(q, parms, "p.dueDate <= :toDate", "toDate", filter.getToDate());
		OrderFactory.whereArticle(q, parms, filter.getArticleCode(), filter.getArticleDescription(),
				filter.getArticlePattern());
		q.append(" ORDER BY p.dueDate, p.id");
		return read(ProposedOrder.class, q.toString(), parms);
	}

	/**
	 * A new proposal made here: not from the ERP (foreignId -1) and to be sent to it.
	 */
	public void add(Context ctx, ProposedOrder proposal) throws VelaException {
		EntityManager em = ctx.getEntityManager();
		Article product = proposal.getProduct() == null ? null
				: em.find(Article.class, proposal.getProduct().getCode());
		if (product == null)
			throw new VelaException("Articolo della proposta non trovato");
		proposal.setProduct(product);
		proposal.setForeignId(-1L);
		proposal.setSyncNeed(true);
		em.persist(proposal);
	}

	/**
	 * The proposals get the new due date and are to be sent to the ERP.
	 */
	public void rescheduleProps(Context ctx, LocalDate newDate, ProposedOrder[] proposals) throws VelaException {
		for (ProposedOrder p : proposals) {
			ProposedOrder managed = (ProposedOrder) edit(ctx, p);
			managed.setDueDate(newDate);
			managed.setSyncNeed(true);
		}
	}
}
