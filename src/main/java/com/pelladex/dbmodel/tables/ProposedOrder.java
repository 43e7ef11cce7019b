/*
 * Persists a proposed production order that a real order can be created from. As an IOrderable it
 * exposes the product, the quantity, its annotation as the order note and its own id as the
 * proposed id. foreignId points to the ERP generator's record, or is -1 when the proposal was made
 * here. syncNeed flags it for transfer to the ERP, and deleted hides it without removing the row.
 */
package com.pelladex.dbmodel.tables;

import java.math.BigDecimal;
import java.time.LocalDate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * A proposed production order, from the ERP's order generator (foreignId) or made here (foreignId -1);
 * syncNeed marks it to be sent to the ERP, deleted is a logical delete.
 */
@Entity
public class ProposedOrder implements IEditable, IOrderable {

	/**
	 * Generated on persist and 0 until then. Before persisting, getProposedId would therefore
	 * report the 0 that IOrderable reads as no proposed order.
	 */
	@Id
	@GeneratedValue
	private long id;
	@ManyToOne
	private Article product;
	@Column(precision = 19, scale = 6)
	private BigDecimal quantity;
	private LocalDate dueDate;
	private String annotation;
	private String externalOrderNo;
	private long foreignId;
	private boolean syncNeed;
	private boolean deleted;

	@Override
	public Article getProduct() {
		return product;
	}

	public void setProduct(Article product) {
		this.product = product;
	}

	@Override
	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public LocalDate getDueDate() {
		return dueDate;
	}

	public void setDueDate(LocalDate dueDate) {
		this.dueDate = dueDate;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getExternalOrderNo() {
		return externalOrderNo;
	}

	public void setExternalOrderNo(String externalOrderNo) {
		this.externalOrderNo = externalOrderNo;
	}

	public long getForeignId() {
		return foreignId;
	}

	public void setForeignId(long foreignId) {
		this.foreignId = foreignId;
	}

	public boolean isSyncNeed() {
		return syncNeed;
	}

	public void setSyncNeed(boolean syncNeed) {
		this.syncNeed = syncNeed;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Returns the annotation, so the order note and the annotation are always the same text.
	 */
	@Override
	public String getOrderNote() {
		return annotation;
	}

	@Override
	public long getProposedId() {
		return id;
	}

	@Override
	public Object getPrimaryKey() {
		return id;
	}
}
