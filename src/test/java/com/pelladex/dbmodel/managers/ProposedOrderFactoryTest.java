/*
 * Keeps proposals through ProposedOrderFactory as the dialogs and handlers do, on articles PO-A1
 * (with pattern PO-PAT) and PO-B1. The add helper commits a ten-piece proposal with the given ISO
 * due date, and ids lists the proposal ids a filter returns, in the factory's order. The test
 * checks the fields of a locally added proposal, filtering by article code, pattern and end date,
 * rescheduling, and that a proposal marked deleted through OrderFactory.update leaves the list.
 */
package com.pelladex.dbmodel.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.pelladex.dbmodel.managers.filters.ProposedOrderFilter;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.ArticlePatternNG;
import com.pelladex.dbmodel.tables.IEditable;
import com.pelladex.dbmodel.tables.ProposedOrder;

/** Proposals as the dialogs and handlers keep them (articles PO-*). */
class ProposedOrderFactoryTest {

	static ProposedOrderFactory pf = new ProposedOrderFactory();

	static ProposedOrder add(Article product, String due) throws Exception {
		Context ctx = pf.startTransaction();
		ProposedOrder p = new ProposedOrder();
		p.setProduct(product);
		p.setQuantity(BigDecimal.TEN);
		p.setDueDate(LocalDate.parse(due));
		pf.add(ctx, p);
		pf.endTransaction(ctx, false);
		return p;
	}

	@Test
	void localProposalsAreListedByFilterRescheduledAndDeleted() throws Exception {
		Context ctx = pf.startTransaction();
		ArticlePatternNG pat = new ArticlePatternNG();
		pat.setCode("PO-PAT");
		ctx.getEntityManager().persist(pat);
		for (String code : new String[] { "PO-A1", "PO-B1" }) {
			Article a = new Article();
			a.setCode(code);
			a.setPattern(code.startsWith("PO-A") ? pat : null);
			ctx.getEntityManager().persist(a);
		}
		pf.endTransaction(ctx, false);
		ProposedOrder a1 = add(pf.find(Article.class, "PO-A1"), "2031-03-02");
		ProposedOrder b1 = add(pf.find(Article.class, "PO-B1"), "2031-03-20");
		ProposedOrder saved = pf.find(ProposedOrder.class, a1.getProposedId());
		// A proposal added locally gets foreign id -1 and is flagged for sync.
		assertEquals(-1L, saved.getForeignId());
		assertTrue(saved.isSyncNeed());

		// A null filter gives an empty list.
		assertTrue(pf.getElements(null).isEmpty());
		ProposedOrderFilter f = new ProposedOrderFilter();
		// The lower-case "po-" matches both articles.
		f.setArticleCode("po-");
		assertEquals(List.of(a1.getProposedId(), b1.getProposedId()), ids(f));
		f.setArticlePattern(pat);
		assertEquals(List.of(a1.getProposedId()), ids(f));
		f.setArticlePattern(null);
		// The end date of 2031-03-10 keeps a1, due on 2031-03-02, and drops b1, due on 2031-03-20.
		f.setToDate(LocalDate.parse("2031-03-10"));
		assertEquals(List.of(a1.getProposedId()), ids(f));

		ctx = pf.startTransaction();
		pf.rescheduleProps(ctx, LocalDate.parse("2031-04-01"), new ProposedOrder[] { a1 });
		pf.endTransaction(ctx, false);
		assertEquals(LocalDate.parse("2031-04-01"), pf.find(ProposedOrder.class, a1.getProposedId()).getDueDate());
		f.setToDate(null);
		// Moved to 2031-04-01, a1 now comes after b1, so the list is ordered by due date.
		assertEquals(List.of(b1.getProposedId(), a1.getProposedId()), ids(f));

		OrderFactory of = new OrderFactory(new TaskFactory());
		ctx = of.startTransaction();
		ProposedOrder del = (ProposedOrder) of.edit(ctx, b1);
		del.setDeleted(true);
		// Marked deleted and saved through the OrderFactory, b1 drops out of the list.
		of.update(ctx, new IEditable[] { del });
		of.endTransaction(ctx, false);
		assertEquals(List.of(a1.getProposedId()), ids(f));
	}

	static List<Long> ids(ProposedOrderFilter f) throws Exception {
		return pf.getElements(f).stream().map(p -> ((ProposedOrder) p).getProposedId()).toList();
	}
}
