/*
 * Maps one ERP order line to a JPA entity that can also be turned into a production order through
 * IOrderable. The product is the line's article, the quantity is its ordered quantity, the note
 * names the ERP order, and no proposed order lies behind it. The long id serves as both the JPA
 * key and the IEditable primary key.
 */
package com.pelladex.dbmodel.tables;

import java.math.BigDecimal;
import java.time.LocalDate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * A line of an ERP order (type, year and number, customer or supplier) for an article, with the article's
 * stock, ordered and committed quantities.
 */
@Entity
public class ProductionPrint implements IEditable, IOrderable {

	@Id
	private long id;
	@ManyToOne
	private Article article;
	private String poType;
	private int poYear;
	private int poNbr;
	private String poCustomer;
	private LocalDate poDueDate;
	/**
	 * Precision 19 and scale 6 allow up to 13 integer digits and 6 decimals for the stock, ordered
	 * and committed quantities.
	 */
	@Column(precision = 19, scale = 6)
	private BigDecimal stock;
	@Column(precision = 19, scale = 6)
	private BigDecimal ordered;
	@Column(name = "ENGADGED", precision = 19, scale = 6)
	private BigDecimal engaged;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Article getArticle() {
		return article;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public String getPoType() {
		return poType;
	}

	public void setPoType(String poType) {
		this.poType = poType;
	}

	public int getPoYear() {
		return poYear;
	}

	public void setPoYear(int poYear) {
		this.poYear = poYear;
	}

	public int getPoNbr() {
		return poNbr;
	}

	public void setPoNbr(int poNbr) {
		this.poNbr = poNbr;
	}

	public String getPoCustomer() {
		return poCustomer;
	}

	public void setPoCustomer(String poCustomer) {
		this.poCustomer = poCustomer;
	}

	public LocalDate getPoDueDate() {
		return poDueDate;
	}

	public void setPoDueDate(LocalDate poDueDate) {
		this.poDueDate = poDueDate;
	}

	public BigDecimal getStock() {
		return stock;
	}

	public void setStock(BigDecimal stock) {
		this.stock = stock;
	}

	public BigDecimal getOrdered() {
		return ordered;
	}

	public void setOrdered(BigDecimal ordered) {
		this.ordered = ordered;
	}

	public BigDecimal getEngaged() {
		return engaged;
	}

	public void setEngaged(BigDecimal engaged) {
		this.engaged = engaged;
	}

	@Override
	public Article getProduct() {
		return article;
	}

	/**
	 * An order made from this line takes the ordered quantity, not the stock or the committed
	 * quantity.
	 */
	@Override
	public BigDecimal getQuantity() {
		return ordered;
	}

	/**
	 * Example: type X, year 24, number 7 and customer C give "Ordine X 24/7 C"; with a null
	 * customer the text ends after the number.
	 */
	@Override
	public String getOrderNote() {
		return "Ordine " + poType + " " + poYear + "/" + poNbr + (poCustomer != null ? " " + poCustomer : "");
	}

	/**
	 * Zero is the interface's value for "no proposed order", so an order made from an ERP line
	 * never links back to a proposal.
	 */
	@Override
	public long getProposedId() {
		return 0;
	}

	@Override
	public Object getPrimaryKey() {
		return id;
	}
}
