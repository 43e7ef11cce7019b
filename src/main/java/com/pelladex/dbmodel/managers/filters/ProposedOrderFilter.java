/*
 * Criteria that ProposedOrderFactory turns into a query. Each date bound adds a due-date condition
 * only when it is not null. The three article fields go to OrderFactory.whereArticle, which builds
 * the article condition.
 */
package com.pelladex.dbmodel.managers.filters;

import java.time.LocalDate;

import com.pelladex.dbmodel.tables.ArticlePatternNG;

/**
 * The proposed orders due in a date range, by part of the article code or description and by format (null for all).
 */
public class ProposedOrderFilter {

	/**
	 * Inclusive lower bound on the proposal's due date, applied as p.dueDate >= fromDate; null
	 * leaves the range open below.
	 */
	private LocalDate fromDate;
	/**
	 * Inclusive upper bound. For example, fromDate on the 10th and toDate on the 5th selects
	 * nothing, because no date is both at least the 10th and at most the 5th.
	 */
	private LocalDate toDate;
	private String articleCode;
	private String articleDescription;
	private ArticlePatternNG articlePattern;

	public LocalDate getFromDate() {
		return fromDate;
	}

	public void setFromDate(LocalDate fromDate) {
		this.fromDate = fromDate;
	}

	public LocalDate getToDate() {
		return toDate;
	}

	public void setToDate(LocalDate toDate) {
		this.toDate = toDate;
	}

	public String getArticleCode() {
		return articleCode;
	}

	public void setArticleCode(String articleCode) {
		this.articleCode = articleCode;
	}

	public String getArticleDescription() {
		return articleDescription;
	}

	public void setArticleDescription(String articleDescription) {
		this.articleDescription = articleDescription;
	}

	public ArticlePatternNG getArticlePattern() {
		return articlePattern;
	}

	public void setArticlePattern(ArticlePatternNG articlePattern) {
		this.articlePattern = articlePattern;
	}
}
