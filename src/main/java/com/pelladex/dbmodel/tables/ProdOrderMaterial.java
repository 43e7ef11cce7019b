/*
 * One bill-of-materials line of a ProdOrder, linking the order to a Material and holding the total
 * quantity for the order.
 */
package com.pelladex.dbmodel.tables;

import java.math.BigDecimal;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * A line of a production order's bill of materials: the component and its total quantity.
 */
@Entity
public class ProdOrderMaterial implements IEditable {

	@Id
	@GeneratedValue
	private long id;
	@ManyToOne
	private ProdOrder order;
	/**
	 * Persisting this line also persists a new Material it points to. Other operations do not
	 * cascade to the material.
	 */
	@ManyToOne(cascade = CascadeType.PERSIST)
	private Material material;
	/**
	 * A total for the whole order, not a quantity per unit, kept to six decimal places.
	 */
	@Column(precision = 19, scale = 6)
	private BigDecimal quantity;

	public ProdOrder getOrder() {
		return order;
	}

	public void setOrder(ProdOrder order) {
		this.order = order;
	}

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	@Override
	public Object getPrimaryKey() {
		return id;
	}
}
