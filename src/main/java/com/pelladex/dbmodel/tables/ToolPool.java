/*
 * Maps a department row keyed by its code, with identity resting only on the code. Its tools list
 * is the inverse side of Tool.pool and is read back ordered by tool code.
 */
package com.pelladex.dbmodel.tables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

/**
 * A department: a group of machines.
 */
@Entity
public class ToolPool implements IEditable {

	@Id
	private String code;
	private String description;
	/**
	 * The owning side is Tool.pool. Adding a tool to this list without setting that tool's pool
	 * stores nothing, because only the tool side is written.
	 */
	@OneToMany(mappedBy = "pool")
	@OrderBy("code")
	private List<Tool> tools = new ArrayList<>();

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

	public List<Tool> getTools() {
		return tools;
	}

	@Override
	public Object getPrimaryKey() {
		return code;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ToolPool p && Objects.equals(code, p.code);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(code);
	}

	@Override
	public String toString() {
		// Returns the description alone, so the result is null when the description is unset.
		return description;
	}
}
