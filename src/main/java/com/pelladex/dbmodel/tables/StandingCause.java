/*
 * Master record of a machine-stop cause, keyed by its code, with a description, a default stop
 * length in centiseconds and a note. PauseTaskNG takes its code and description from it.
 */
package com.pelladex.dbmodel.tables;

import java.util.Objects;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * A cause of machine stop, with its default length (centiseconds) and note.
 */
@Entity
public class StandingCause implements IEditable {

	@Id
	private String code;
	private String description;
	/**
	 * In centiseconds: a 15-minute stop is 15 × 60 × 100 = 90,000.
	 */
	private long defaultTime;
	private String annotation;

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

	public long getDefaultTime() {
		return defaultTime;
	}

	public void setDefaultTime(long defaultTime) {
		this.defaultTime = defaultTime;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	@Override
	public Object getPrimaryKey() {
		return code;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the code, so causes compare by key whatever their other
		// fields hold.
		return obj instanceof StandingCause c && Objects.equals(code, c.code);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(code);
	}
}
