package com.pelladex.dbmodel.tables;

import java.time.LocalDateTime;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * A setting of the plan kept in the planning database, by code (e.g. the plan's base date).
 */
@Entity
public class PlanParameter implements IEditable {

	@Id
	private String code;
	private LocalDateTime dateValue;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public LocalDateTime getDateValue() {
		return dateValue;
	}

	public void setDateValue(LocalDateTime dateValue) {
		this.dateValue = dateValue;
	}

	@Override
	public Object getPrimaryKey() {
		return code;
	}
}
