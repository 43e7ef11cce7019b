package com.pelladex.dbmodel.tables;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

/**
 * A phase of the standard cycle of an article format.
 */
@Entity
public class ArticlePatternPhaseNG extends PhaseOrderPrimaryNG {

	@ManyToOne
	private ArticlePatternNG pattern;

	public ArticlePatternNG getPattern() {
		return pattern;
	}

	public void setPattern(ArticlePatternNG pattern) {
		this.pattern = pattern;
	}
}
