/*
 * An article, which may be a finished product, a semi-finished item or a material. It also serves
 * as an IOrderable that stands for itself: its product is itself, with no quantity, no note and
 * proposed id 0. Equality and hash follow the code alone.
 */
package com.pelladex.dbmodel.tables;

import java.math.BigDecimal;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;

/**
 * An article: a finished product, a semi-finished item or a material.
 */
@Entity
public class Article implements IEditable, IOrderable {

	/**
	 * The primary key and the only input to equals and hashCode; two unsaved articles whose code
	 * is null compare equal.
	 */
	@Id
	private String code;
	private String description;
	private boolean product;
	private boolean supplOrders;
	/**
	 * Pieces per pallet, stored with six decimal places.
	 */
	@Column(precision = 19, scale = 6)
	private BigDecimal palletPcs;
	@ManyToOne
	private ArticleFamily family;
	@ManyToOne
	private ArticlePatternNG pattern;
	/**
	 * The owning side, so the stock's key is kept in this article's row.
	 */
	@OneToOne
	private ArticleStock stock;
	@OneToOne
	private BillOfMaterial billOfMaterial;
	@OneToOne
	private ProcessingCycle processingCycle;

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
	 * Whether it is a finished product.
	 */
	public boolean isProduct() {
		return product;
	}

	public void setProduct(boolean product) {
		this.product = product;
	}

	/**
	 * Whether it is procured from outside, so that its orders need no bill of materials.
	 */
	public boolean isSupplOrders() {
		return supplOrders;
	}

	public void setSupplOrders(boolean supplOrders) {
		this.supplOrders = supplOrders;
	}

	public BigDecimal getPalletPcs() {
		return palletPcs;
	}

	public void setPalletPcs(BigDecimal palletPcs) {
		this.palletPcs = palletPcs;
	}

	public ArticleFamily getFamily() {
		return family;
	}

	public void setFamily(ArticleFamily family) {
		this.family = family;
	}

	public ArticlePatternNG getPattern() {
		return pattern;
	}

	public void setPattern(ArticlePatternNG pattern) {
		this.pattern = pattern;
	}

	public ArticleStock getStock() {
		return stock;
	}

	public void setStock(ArticleStock stock) {
		this.stock = stock;
	}

	public BillOfMaterial getBillOfMaterial() {
		return billOfMaterial;
	}

	public void setBillOfMaterial(BillOfMaterial billOfMaterial) {
		this.billOfMaterial = billOfMaterial;
	}

	public ProcessingCycle getProcessingCycle() {
		return processingCycle;
	}

	public void setProcessingCycle(ProcessingCycle processingCycle) {
		this.processingCycle = processingCycle;
	}

	/**
	 * Returns this article, so code written for IOrderable can handle a bare article as its own
	 * product.
	 */
	@Override
	public Article getProduct() {
		return this;
	}

	/**
	 * Returns null for every article, so IOrderable callers must allow a missing quantity.
	 */
	@Override
	public BigDecimal getQuantity() {
		return null;
	}

	@Override
	public String getOrderNote() {
		return null;
	}

	@Override
	public long getProposedId() {
		// Returns 0 for every article.
		return 0;
	}

	@Override
	public Object getPrimaryKey() {
		return code;
	}

	/**
	 * Compares codes only, matching hashCode, so copies of one article loaded in different entity
	 * managers act as one key in sets and maps.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Article a && Objects.equals(code, a.code);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(code);
	}
}
