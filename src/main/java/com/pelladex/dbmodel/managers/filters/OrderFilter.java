package com.pelladex.dbmodel.managers.filters;

import java.math.BigDecimal;
import java.time.LocalDate;

import com.pelladex.dbmodel.enums.OrderStatus;
import com.pelladex.dbmodel.tables.ArticlePatternNG;
import com.pelladex.dbmodel.tables.Tool;

/**
 * The production orders due in a date range, in a range of statuses, by part of the article code or description, format, machine (of any phase, or of the first one only), ERP order number and type; null or empty values do not filter.
 */
public class OrderFilter {

	private LocalDate fromDate;
	private LocalDate toDate;
	private OrderStatus fromStatus;
	private OrderStatus toStatus;
	private String articleCode;
	private String articleDescription;
	private ArticlePatternNG articlePattern;
	private Tool tool;
	private boolean searchOnlyPf;
	private BigDecimal numord;
	private String tipord;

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

	public OrderStatus getFromStatus() {
		return fromStatus;
	}

	public void setFromStatus(OrderStatus fromStatus) {
		this.fromStatus = fromStatus;
	}

	public OrderStatus getToStatus() {
		return toStatus;
	}

	public void setToStatus(OrderStatus toStatus) {
		this.toStatus = toStatus;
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

	public Tool getTool() {
		return tool;
	}

	public void setTool(Tool tool) {
		this.tool = tool;
	}

	public boolean isSearchOnlyPf() {
		return searchOnlyPf;
	}

	public void setSearchOnlyPf(boolean searchOnlyPf) {
		this.searchOnlyPf = searchOnlyPf;
	}

	public BigDecimal getNumord() {
		return numord;
	}

	public void setNumord(BigDecimal numord) {
		this.numord = numord;
	}

	public String getTipord() {
		return tipord;
	}

	public void setTipord(String tipord) {
		this.tipord = tipord;
	}
}
