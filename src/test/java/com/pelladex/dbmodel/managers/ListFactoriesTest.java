/*
 * Seeds articles, pattern codes, production prints, standing causes, tool pools and tools once, in
 * one committed transaction, and checks that each list factory returns only what its filter asks
 * for, in code order. The seed creates rows out of code order, so the sorted lists the tests
 * expect show that the factories sort rather than keep insertion order. The tests only read the
 * seeded rows, which are shared through the static fields. Where a factory lists everything,
 * `mine` narrows the result to the QZ-prefixed codes and keeps the factory's order.
 */
package com.pelladex.dbmodel.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelladex.dbmodel.managers.filters.ArticleFilter;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.ArticlePatternNG;
import com.pelladex.dbmodel.tables.ProductionPrint;
import com.pelladex.dbmodel.tables.StandingCause;
import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;

import jakarta.persistence.EntityManager;

class ListFactoriesTest {

	/**
	 * Opens the seeding transaction and also answers the article and pattern queries in the tests.
	 */
	private static final ArticleFactory articles = new ArticleFactory();
	/**
	 * Kept so the pattern test can pass the very instance that was persisted.
	 */
	private static ArticlePatternNG patternB;

	@BeforeAll
	static void seed() throws Exception {
		Context ctx = articles.startTransaction();
		EntityManager em = ctx.getEntityManager();
		// QZFB is persisted before QZFA, so the sorted result expected at the pattern assertion
		// shows ordering by code.
		ArticlePatternNG fb = pattern(em, "QZFB"), fa = pattern(em, "QZFA");
		patternB = fb;
		Article p1 = article(em, "QZL100", "Vite testa piana", true, fa);
		article(em, "QZL200", "DADO M8", false, fb);
		Article p3 = article(em, "QZL300", "VITE LUNGA", true, fb);
		// Has no pattern and is not a product, and its code holds an underscore for the
		// literal-wildcard checks.
		article(em, "QZL4_1", "RONDELLA", false, null);
		// Print 7700001 is due in March, 7700002 in February and 7700003 in January, so no single
		// key gives the order expected in the production test.
		print(em, 7700001, p1, LocalDate.of(2030, 3, 1));
		print(em, 7700002, p3, LocalDate.of(2030, 2, 1));
		print(em, 7700003, p1, LocalDate.of(2030, 1, 1));
		// Persisted in reverse, so the sorted expectation in the causes test again shows ordering
		// by code.
		for (String c : new String[] { "QZS2", "QZS1" }) {
			StandingCause s = new StandingCause();
			s.setCode(c);
			em.persist(s);
		}
		// QZP2 is created first and QZT3 sits alone in it, while QZT2 is added to QZP1 before
		// QZT1.
		ToolPool pool2 = pool(em, "QZP2"), pool1 = pool(em, "QZP1");
		tool(em, "QZT3", pool2);
		tool(em, "QZT2", pool1);
		tool(em, "QZT1", pool1);
		// The second argument false ends with a commit, because every test later finds these rows.
		articles.endTransaction(ctx, false, ToolPool.class, Tool.class);
	}

	@Test
	void articlesByPartOfCodeOrDescriptionFormatAndType() throws Exception {
		// A null filter gives an empty list, not every article.
		assertTrue(articles.getElements(null).isEmpty());
		// The lower-case "qzl" still matches all four codes, so the code search ignores case.
		assertEquals(List.of("QZL100", "QZL200", "QZL300", "QZL4_1"), articles(filter("qzl", "", null, null)));
		// PRODUCT keeps QZL100 and QZL300, the only articles seeded with the product flag set.
		assertEquals(List.of("QZL100", "QZL300"), articles(filter("QZL", "", null, ArticleFilter.Type.PRODUCT)));
		// "vite" matches inside "Vite testa piana" and "VITE LUNGA", so the description is
		// searched by part and without case.
		assertEquals(List.of("QZL100", "QZL300"), articles(filter("", "vite", null, null)));
		// Only QZL200 and QZL300 were given pattern QZFB.
		assertEquals(List.of("QZL200", "QZL300"), articles(filter("QZL", "", patternB, null)));
		// "L4_" matches from the middle of QZL4_1, so the code is matched anywhere in it.
		assertEquals(List.of("QZL4_1"), articles(filter("L4_", "", null, null)));
		// Read as a one-character wildcard, the underscore would let "QZL_0" match QZL100, so the
		// empty result shows it is taken literally.
		assertEquals(List.of(), articles(filter("QZL_0", "", null, null)), "wildcards are literal");
		assertEquals(List.of("QZFA", "QZFB"), mine(articles.getPatterns(), o -> ((ArticlePatternNG) o).getCode(), "QZF"));
	}

	@Test
	void productionDataOfTheChosenArticlesByArticleAndDueDate() throws Exception {
		ProductionDataFactory data = new ProductionDataFactory();
		assertTrue(data.getElements(null).isEmpty());
		// The code and description select QZL100 and QZL300. Their prints come by article and then
		// by due date: 7700003 (January) and 7700001 (March) for QZL100, then 7700002 for QZL300.
		List<?> rows = data.getElements(filter("qzl", "VITE", null, ArticleFilter.Type.PRODUCTION_PRINT));
		assertEquals(List.of(7700003L, 7700001L, 7700002L), rows.stream().map(r -> ((ProductionPrint) r).getId()).toList());
	}

	@Test
	void causesPoolsAndToolsByCode() throws Exception {
		assertEquals(List.of("QZS1", "QZS2"),
				mine(new StandingCauseFactory().getElements(null), o -> ((StandingCause) o).getCode(), "QZS"));
		ToolPoolFactory pools = new ToolPoolFactory();
		List<?> all = pools.getElements(null);
		assertEquals(List.of("QZP1", "QZP2"), mine(all, o -> ((ToolPool) o).getCode(), "QZP"));
		// Picks QZP1 out of the full pool list by its code.
		ToolPool first = all.stream().map(ToolPool.class::cast).filter(p -> p.getCode().equals("QZP1")).findFirst().get();
		// QZT2 was persisted before QZT1, yet the pool lists QZT1 first, so a pool's tools are
		// sorted by code.
		assertEquals(List.of("QZT1", "QZT2"), first.getTools().stream().map(Tool::getCode).toList());
		List<Tool> tools = pools.getTools();
		assertEquals(List.of("QZT1", "QZT2", "QZT3"), mine(tools, o -> ((Tool) o).getCode(), "QZT"));
		// A tool reached through getTools leads back to its pool, and that pool holds both QZT1
		// and QZT2.
		assertEquals(2, tools.stream().filter(t -> t.getCode().equals("QZT1")).findFirst().get().getPool().getTools().size());
	}

	private static List<String> articles(ArticleFilter f) throws Exception {
		return articles.getElements(f).stream().map(a -> ((Article) a).getCode()).toList();
	}

	/**
	 * Maps each element to its code with the given function and keeps the codes that start with
	 * the prefix, without re-sorting, so order assertions still test the factory.
	 */
	private static List<String> mine(List<?> all, Function<Object, String> code, String prefix) {
		return all.stream().map(code).filter(c -> c.startsWith(prefix)).toList();
	}

	/**
	 * The tests pass empty strings for the text criteria they don't use and null for an unused
	 * pattern or type.
	 */
	private static ArticleFilter filter(String code, String description, ArticlePatternNG p, ArticleFilter.Type t) {
		ArticleFilter f = new ArticleFilter();
		f.setCode(code);
		f.setDescription(description);
		f.setPattern(p);
		f.setType(t);
		return f;
	}

	private static ArticlePatternNG pattern(EntityManager em, String code) {
		ArticlePatternNG p = new ArticlePatternNG();
		p.setCode(code);
		em.persist(p);
		return p;
	}

	private static Article article(EntityManager em, String code, String descr, boolean product, ArticlePatternNG p) {
		Article a = new Article();
		a.setCode(code);
		a.setDescription(descr);
		a.setProduct(product);
		a.setPattern(p);
		em.persist(a);
		return a;
	}

	private static void print(EntityManager em, long id, Article a, LocalDate due) {
		ProductionPrint p = new ProductionPrint();
		p.setId(id);
		p.setArticle(a);
		p.setPoDueDate(due);
		em.persist(p);
	}

	private static ToolPool pool(EntityManager em, String code) {
		ToolPool p = new ToolPool();
		p.setCode(code);
		em.persist(p);
		return p;
	}

	private static void tool(EntityManager em, String code, ToolPool p) {
		Tool t = new Tool();
		t.setCode(code);
		t.setPool(p);
		em.persist(t);
	}
}
