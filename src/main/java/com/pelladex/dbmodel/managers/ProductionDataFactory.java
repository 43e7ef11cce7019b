package com.pelladex.dbmodel.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.pelladex.dbmodel.managers.filters.ArticleFilter;
import com.pelladex.dbmodel.tables.ProductionPrint;
import com.pelladex.exceptions.VelaException;

/**
 * The ERP order lines (production data) of the articles.
 */
public class ProductionDataFactory extends AFactory<ArticleFilter> {

	/**
	 * The order lines of the articles the filter selects (as ArticleFactory does), ordered by article and due
	 * date. None for a null filter.
	 */
	public List<?> getElements(ArticleFilter filter) throws VelaException {
		if (filter == null)
			return new ArrayList<>();
		Map<String, Object> parms = new TreeMap<>();
		return read(ProductionPrint.class, "SELECT p FROM ProductionPrint p JOIN p.article a"
				+ ArticleFactory.where(filter, "a", parms) + " ORDER BY a.code, p.poDueDate, p.id", parms);
	}
}
