/*
 * Persists a production order: the product, the quantity, the due and last dates, the status, the
 * ERP identifiers and flags, and the phases and bill lines it owns. Phases are loaded sorted by
 * sequence and then subsequence. Both collections cascade every operation to their children. The
 * named query orderToRemove selects CLOSED orders whose due date is on or before the dueDate
 * parameter. Equality rests on the generated id once one is assigned, and on object identity
 * before that.
 */
package com.pelladex.dbmodel.tables;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import com.pelladex.dbmodel.enums.OrderStatus;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

/**
 * A production order: its cycle (phases) and its bill of materials. foreignKey is the order's key on the
 * ERP, tipord and numord its type and number there.
 */
@Entity
@NamedQuery(name = "orderToRemove", query = "SELECT o FROM ProdOrder o WHERE o.status = com.pelladex.dbmodel.enums.OrderStatus.CLOSED AND o.dueDate <= :dueDate")
public class ProdOrder implements IEditable {

	/**
	 * Generated by JPA and 0 until the order is persisted; equals and hashCode depend on that 0.
	 */
	@Id
	@GeneratedValue
	private long ordId;
	private String foreignKey;
	private String tipord;
	private BigDecimal numord;
	@ManyToOne
	private Article product;
	@Column(precision = 19, scale = 6)
	private BigDecimal quantity;
	private LocalDate dueDate;
	private LocalDate lastDate;
	@Enumerated(EnumType.STRING)
	private OrderStatus status;
	private String annotation;
	private boolean forcedBill;
	private boolean supplOrder;
	private boolean deleted;
	/**
	 * All operations cascade but there is no orphan removal, so taking a phase out of this list
	 * does not by itself delete it. This differs from the phases of ProcessingCycle.
	 */
	@OneToMany(mappedBy = "order", cascade = CascadeType.ALL)
	@OrderBy("sequence, subsequence")
	private List<ProdOrderPhaseNG> phases = new ArrayList<>();
	@OneToMany(mappedBy = "order", cascade = CascadeType.ALL)
	private List<ProdOrderMaterial> materials = new ArrayList<>();

	public long getOrdId() {
		return ordId;
	}

	public String getForeignKey() {
		return foreignKey;
	}

	public void setForeignKey(String foreignKey) {
		this.foreignKey = foreignKey;
	}

	public String getTipord() {
		return tipord;
	}

	public void setTipord(String tipord) {
		this.tipord = tipord;
	}

	public BigDecimal getNumord() {
		return numord;
	}

	public void setNumord(BigDecimal numord) {
		this.numord = numord;
	}

	public Article getProduct() {
		return product;
	}

	public void setProduct(Article product) {
		this.product = product;
	}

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

	public LocalDate getLastDate() {
		return lastDate;
	}

	public void setLastDate(LocalDate lastDate) {
		this.lastDate = lastDate;
	}

	public OrderStatus getStatus() {
		return status;
	}

	public void setStatus(OrderStatus status) {
		this.status = status;
	}

	/**
	 * Sets the status to PLACED, whatever it was before.
	 */
	public void setPlaced() {
		this.status = OrderStatus.PLACED;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public boolean isForcedBill() {
		return forcedBill;
	}

	public void setForcedBill(boolean forcedBill) {
		this.forcedBill = forcedBill;
	}

	public boolean isSupplOrder() {
		return supplOrder;
	}

	public void setSupplOrder(boolean supplOrder) {
		this.supplOrder = supplOrder;
	}

	/**
	 * Whether it is only the marker of an ERP order deleted here, kept so that the import does not bring it
	 * back (its phases, bill and tasks are gone; its status is CLOSED).
	 */
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public List<ProdOrderPhaseNG> getPhases() {
		return phases;
	}

	public List<ProdOrderMaterial> getMaterials() {
		return materials;
	}

	/**
	 * The semi-finished components of its bill.
	 */
	public ProdOrderMaterial[] getWips() {
		// Keeps only the lines whose material is set and is semi-finished according to
		// Material.isWip. Lines with no material are skipped rather than causing an exception.
		return materials.stream().filter(m -> m.getMaterial() != null && m.getMaterial().isWip())
				.toArray(ProdOrderMaterial[]::new);
	}

	@Override
	public Object getPrimaryKey() {
		return ordId;
	}

	@Override
	public boolean equals(Object obj) {
		// A persisted order equals any ProdOrder with the same id. An unsaved one (id 0) equals
		// only itself, so two new orders never compare equal.
		return obj instanceof ProdOrder o && (ordId != 0 ? ordId == o.ordId : this == o);
	}

	@Override
	public int hashCode() {
		// Mirrors equals: the hash uses the id once it is assigned and the identity hash before
		// that.
		return ordId != 0 ? Long.hashCode(ordId) : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		// Shows the ERP key when present, otherwise the id, followed by the product code. For
		// example, a null foreign key, id 42 and product ABC give "Ordine 42 ABC".
		return "Ordine " + (foreignKey != null ? foreignKey : Long.toString(ordId))
				+ (product != null ? " " + product.getCode() : "");
	}
}
