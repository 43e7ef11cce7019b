/*
 * Groups the cycle phases of one article under the article's code, which is also the primary key.
 */
package com.pelladex.dbmodel.tables;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

/**
 * The processing cycle of an article (its code is the article's).
 */
@Entity
public class ProcessingCycle implements IEditable {

	@Id
	private String code;
	/**
	 * Phases are loaded sorted by sequence and are owned by the cycle. With all operations
	 * cascaded and orphan removal on, a phase dropped from this list is deleted from the database.
	 */
	@OneToMany(mappedBy = "cycle", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("sequence")
	private List<CyclePhaseNG> phases = new ArrayList<>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<CyclePhaseNG> getPhases() {
		return phases;
	}

	@Override
	public Object getPrimaryKey() {
		return code;
	}
}
