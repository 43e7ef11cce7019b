/*
 * A family that groups articles, keyed by its code. It does not override equals, so two loaded
 * copies of the same family are different objects in sets.
 */
package com.pelladex.dbmodel.tables;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

@Entity
public class ArticleFamily implements IEditable {

	@Id
	private String code;
	private String description;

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

	@Override
	public Object getPrimaryKey() {
		return code;
	}
}
