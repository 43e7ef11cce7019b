/*
 * An article format keyed by code that owns its standard cycle phases. Equality and hash follow
 * the code alone, as in Article.
 */
package com.pelladex.dbmodel.tables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

/**
 * An article format, with its standard cycle.
 */
@Entity
public class ArticlePatternNG implements IEditable {

	@Id
	private String code;
	private String description;
	/**
	 * The phase's pattern field owns this link, so a phase added here is saved with its link only
	 * if its pattern is set too. Removing a phase from the list deletes it, and the list is loaded
	 * sorted by sequence.
	 */
	@OneToMany(mappedBy = "pattern", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("sequence")
	private List<ArticlePatternPhaseNG> phases = new ArrayList<>();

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

	/**
	 * Returns the live list and there is no setter, so phases are changed in place through this
	 * list.
	 */
	public List<ArticlePatternPhaseNG> getPhases() {
		return phases;
	}

	@Override
	public Object getPrimaryKey() {
		return code;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArticlePatternNG p && Objects.equals(code, p.code);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(code);
	}
}
