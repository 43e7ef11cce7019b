/*
 * Holds one persisted stock row per article code: the quantity on hand, the first dates and
 * quantities at which stock goes negative under the pessimistic and the optimistic view, and the
 * pessimistic availability. The code is also the primary key returned through IEditable, so there
 * is one row per code.
 */
package com.pelladex.dbmodel.tables;

import java.math.BigDecimal;
import java.time.LocalDate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * The stock position of an article: stock on hand, first pessimistic and optimistic negative date and
 * quantity, pessimistic availability.
 */
@Entity
public class ArticleStock implements IEditable {

	@Id
	private String code;
	/**
	 * Quantities are stored with six decimal places within nineteen digits, so 12.5 is kept as
	 * 12.500000. The same column precision applies to every BigDecimal field here.
	 */
	@Column(precision = 19, scale = 6)
	private BigDecimal stock;
	private LocalDate pesBreakDate;
	@Column(precision = 19, scale = 6)
	private BigDecimal pesBreakQty;
	private LocalDate optBreakDate;
	@Column(precision = 19, scale = 6)
	private BigDecimal optBreakQty;
	@Column(precision = 19, scale = 6)
	private BigDecimal pesAvailability;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public BigDecimal getStock() {
		return stock;
	}

	public void setStock(BigDecimal stock) {
		this.stock = stock;
	}

	public LocalDate getPesBreakDate() {
		return pesBreakDate;
	}

	public void setPesBreakDate(LocalDate pesBreakDate) {
		this.pesBreakDate = pesBreakDate;
	}

	public BigDecimal getPesBreakQty() {
		return pesBreakQty;
	}

	public void setPesBreakQty(BigDecimal pesBreakQty) {
		this.pesBreakQty = pesBreakQty;
	}

	public LocalDate getOptBreakDate() {
		return optBreakDate;
	}

	public void setOptBreakDate(LocalDate optBreakDate) {
		this.optBreakDate = optBreakDate;
	}

	public BigDecimal getOptBreakQty() {
		return optBreakQty;
	}

	public void setOptBreakQty(BigDecimal optBreakQty) {
		this.optBreakQty = optBreakQty;
	}

	public BigDecimal getPesAvailability() {
		return pesAvailability;
	}

	public void setPesAvailability(BigDecimal pesAvailability) {
		this.pesAvailability = pesAvailability;
	}

	/**
	 * Returns the same value as getCode, so a lookup by key and a lookup by code agree.
	 */
	@Override
	public Object getPrimaryKey() {
		return code;
	}
}
