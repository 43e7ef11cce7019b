/*
 * Maps a machine row keyed by its code, linked to one pool and owning its list of shift time
 * spans. Equality, hash code and primary key all rest only on the code.
 */
package com.pelladex.dbmodel.tables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

/**
 * A machine (or line) of a department, with its default shifts.
 */
@Entity
public class Tool implements IEditable {

	@Id
	private String code;
	private String description;
	@ManyToOne
	private ToolPool pool;
	/**
	 * The spans are stored through the TOOL_SHIFTS join table and belong to this tool. With
	 * cascade ALL, persisting or removing the tool does the same to its spans, and orphan removal
	 * deletes a span dropped from the list when the tool is saved.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable(name = "TOOL_SHIFTS")
	private List<TimeSpan> shifts = new ArrayList<>();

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

	public ToolPool getPool() {
		return pool;
	}

	public void setPool(ToolPool pool) {
		this.pool = pool;
	}

	public List<TimeSpan> getShifts() {
		return shifts;
	}

	public void setShifts(List<TimeSpan> shifts) {
		this.shifts = shifts;
	}

	@Override
	public Object getPrimaryKey() {
		return code;
	}

	@Override
	public boolean equals(Object obj) {
		// Two tools whose codes are both null count as equal.
		return obj instanceof Tool t && Objects.equals(code, t.code);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(code);
	}

	@Override
	public String toString() {
		// The machine column of the plan report prints this text. A null description appears as
		// "null".
		return code + " " + description;
	}
}
