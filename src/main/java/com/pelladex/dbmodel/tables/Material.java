/*
 * Models one line of a bill of materials. The bill field ties it to its owning BillOfMaterial, and
 * code points to the component Article. A line whose primary is set is an alternative of that
 * primary line, and the primary lists its alternatives through the inverse mapping.
 * BillOfMaterial.getWips combines primary and isWip to pick the semi-finished components.
 */
package com.pelladex.dbmodel.tables;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

/**
 * A component of a bill of materials: the component article and its factor per unit produced; an
 * alternative names the primary component it substitutes.
 */
@Entity
public class Material implements IEditable {

	@Id
	@GeneratedValue
	private long id;
	@ManyToOne
	private BillOfMaterial bill;
	@ManyToOne
	private Article code;
	@Column(precision = 19, scale = 6)
	private BigDecimal factor;
	@ManyToOne
	private Material primary;
	/**
	 * This is the inverse side of primary. The stored relation is written from each alternative's
	 * primary field, so adding to this list alone does not change it.
	 */
	@OneToMany(mappedBy = "primary")
	private List<Material> alternatives = new ArrayList<>();

	public BillOfMaterial getBill() {
		return bill;
	}

	public void setBill(BillOfMaterial bill) {
		this.bill = bill;
	}

	public Article getCode() {
		return code;
	}

	public void setCode(Article code) {
		this.code = code;
	}

	public BigDecimal getFactor() {
		return factor;
	}

	public void setFactor(BigDecimal factor) {
		this.factor = factor;
	}

	public Material getPrimary() {
		return primary;
	}

	public void setPrimary(Material primary) {
		this.primary = primary;
	}

	public List<Material> getAlternatives() {
		return alternatives;
	}

	/**
	 * A component counts as semi-finished only when its article is set and has a bill of its own.
	 * A null article gives false rather than an exception.
	 */
	public boolean isWip() {
		return code != null && code.getBillOfMaterial() != null;
	}

	@Override
	public Object getPrimaryKey() {
		return id;
	}
}
