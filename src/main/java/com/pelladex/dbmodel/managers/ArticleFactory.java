package com.pelladex.dbmodel.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.pelladex.dbmodel.managers.filters.ArticleFilter;
import com.pelladex.dbmodel.tables.Article;
import com.pelladex.dbmodel.tables.ArticlePatternNG;
import com.pelladex.exceptions.VelaException;

/**
 * The articles and their formats.
 */
public class ArticleFactory extends AFactory<ArticleFilter> {

	/**
	 * The articles whose code and description contain the filter's texts (ignoring case), of its format and,
	 * for the PRODUCT type, finished products only; ordered by code. None for a null filter.
	 */
	public List<?> getElements(ArticleFilter filter) throws VelaException {
		// A null filter gives an empty list, not every article.
		if (filter == null)
			return new ArrayList<>();
		Map<String, Object> parms = new TreeMap<>();
		// The parameters are filled in by where while the query text is built.
		List<Article> found = read(Article.class, "SELECT a FROM Article a" + where(filter, "a", parms) + " ORDER BY a.code",
				parms);
		// in Java: with ESCAPE, EclipseLink writes a boolean as 1, which H2 2 refuses
		return filter.getType() == ArticleFilter.Type.PRODUCT ? found.stream().filter(Article::isProduct).toList()
				: found;
	}

	/**
	 * Every article format, ordered by code.
	 */
	public List<?> getPatterns() throws VelaException {
		return read(ArticlePatternNG.class, "SELECT p FROM ArticlePatternNG p ORDER BY p.code", Map.of());
	}

	/**
	 * The WHERE clause of the filter's code, description and format on the article alias, adding its parameters.
	 */
	static String where(ArticleFilter filter, String alias, Map<String, Object> parms) {
		List<String> conditions = new ArrayList<>();
		if (filter.getCode() != null && !filter.getCode().isBlank()) {
			// ESCAPE '!' matches the escaping done by likePart.
			conditions.add("UPPER(" + alias + ".code) LIKE :code ESCAPE '!'");
			parms.put("code", likePart(filter.getCode()));
		}
		if (filter.getDescription() != null && !filter.getDescription().isBlank()) {
			conditions.add("UPPER(" + alias + ".description) LIKE :description ESCAPE '!'");
			parms.put("description", likePart(filter.getDescription()));
		}
		if (filter.getPattern() != null) {
			// Compared by the format's code, not by the entity.
			conditions.add(alias + ".pattern.code = :pattern");
			parms.put("pattern", filter.getPattern().getCode());
		}
		return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
	}

	/**
	 * The LIKE pattern of a text found anywhere, upper case, its wildcards taken literally.
	 */
	private static String likePart(String text) {
		// The "!" is doubled first, else the escapes added for "%" and "_" would be doubled too.
		// E.g. " 10%_a! " gives "%10!%!_A!!%".
		return "%" + text.trim().toUpperCase().replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
	}
}
