package com.pelladex.dbmodel.managers.filters;

import com.pelladex.dbmodel.tables.ArticlePatternNG;

/**
 * Articles by part of the code or description, format (null for all) and kind (null for all).
 */
public class ArticleFilter {

	/**
	 * PRODUCT: finished products; PRODUCTION_PRINT: the ERP order lines of the articles.
	 */
	public enum Type {
		PRODUCT, PRODUCTION_PRINT
	}

	private String code;
	private String description;
	private ArticlePatternNG pattern;
	private Type type;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArticlePatternNG getPattern() {
		return pattern;
	}

	public void setPattern(ArticlePatternNG pattern) {
		this.pattern = pattern;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
}
