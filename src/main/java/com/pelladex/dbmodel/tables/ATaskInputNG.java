/*
 * Base entity for the work a task runs on a machine, such as an order phase or a machine stop.
 * Subclasses supply the code, description and pattern. This class stores the machine, the
 * quantities, the unit and total times with their time types, the crew size, a note, the allowed
 * shifts and the linked task. With single-table inheritance every subclass shares one table, told
 * apart by the KIND column, so subclass columns must accept nulls. The transient changed flag lets
 * editing code mark that the task needs rebuilding without storing that mark.
 */
package com.pelladex.dbmodel.tables;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.pelladex.dbmodel.enums.TimeType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

/**
 * What a task executes on a machine: an order phase or a machine stop. Unit times per their type, total
 * times in centiseconds, the shifts it may work in.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "KIND")
public abstract class ATaskInputNG implements IEditable {

	/**
	 * Generated when the entity is persisted; until then it is 0, and getPrimaryKey returns that
	 * 0.
	 */
	@Id
	@GeneratedValue
	private long id;
	@ManyToOne
	private Tool tool;
	/**
	 * Stored with six decimal places, so fractional quantities survive.
	 */
	@Column(precision = 19, scale = 6)
	private BigDecimal quantity;
	@Column(precision = 19, scale = 6)
	private BigDecimal workableQuantity;
	/**
	 * A unit time read according to toolTimeType; the same number means seconds per piece, minutes
	 * per hundred pieces, pieces per hour or fixed minutes.
	 */
	private long toolTime;
	@Enumerated(EnumType.STRING)
	private TimeType toolTimeType;
	/**
	 * Kept in centiseconds, the unit TimeType.getTotalTime returns; for example, SECONDS_PER_PIECE
	 * with toolTime 12 on 50 pieces gives 12 × 50 × 100 = 60000, or ten minutes.
	 */
	private long toolTotalTime;
	private long setupTime;
	@Enumerated(EnumType.STRING)
	private TimeType setupTimeType;
	/**
	 * Also in centiseconds; for example, FIXED_MINUTES with setupTime 15 gives 15 × 6000 = 90000
	 * whatever the quantity.
	 */
	private long setupTotalTime;
	private double menNumber;
	private String annotation;
	/**
	 * Owned through the TASK_INPUT_SHIFTS join table; removing a span from this list deletes it.
	 * The list starts empty, so it is null only after setShifts(null).
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable(name = "TASK_INPUT_SHIFTS")
	private List<TimeSpan> shifts = new ArrayList<>();
	/**
	 * The inverse side, since TaskNG.taskSource holds the link, so setTask alone writes nothing;
	 * cascade ALL saves and deletes the task together with this input.
	 */
	@OneToOne(mappedBy = "taskSource", cascade = CascadeType.ALL)
	private TaskNG task;
	/**
	 * Not persisted, so every instance loaded from the database starts with false.
	 */
	@Transient
	private boolean changed;

	public long getId() {
		return id;
	}

	public abstract String getCode();

	public abstract String getDescription();

	public abstract String getPattern();

	public Tool getTool() {
		return tool;
	}

	public void setTool(Tool tool) {
		this.tool = tool;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public BigDecimal getWorkableQuantity() {
		return workableQuantity;
	}

	public void setWorkableQuantity(BigDecimal workableQuantity) {
		this.workableQuantity = workableQuantity;
	}

	public long getToolTime() {
		return toolTime;
	}

	public void setToolTime(long toolTime) {
		this.toolTime = toolTime;
	}

	public TimeType getToolTimeType() {
		return toolTimeType;
	}

	public void setToolTimeType(TimeType toolTimeType) {
		this.toolTimeType = toolTimeType;
	}

	public long getToolTotalTime() {
		return toolTotalTime;
	}

	public void setToolTotalTime(long toolTotalTime) {
		this.toolTotalTime = toolTotalTime;
	}

	public long getSetupTime() {
		return setupTime;
	}

	public void setSetupTime(long setupTime) {
		this.setupTime = setupTime;
	}

	public TimeType getSetupTimeType() {
		return setupTimeType;
	}

	public void setSetupTimeType(TimeType setupTimeType) {
		this.setupTimeType = setupTimeType;
	}

	public long getSetupTotalTime() {
		return setupTotalTime;
	}

	public void setSetupTotalTime(long setupTotalTime) {
		this.setupTotalTime = setupTotalTime;
	}

	public double getMenNumber() {
		return menNumber;
	}

	public void setMenNumber(double menNumber) {
		this.menNumber = menNumber;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public List<TimeSpan> getShifts() {
		return shifts;
	}

	public void setShifts(List<TimeSpan> shifts) {
		this.shifts = shifts;
	}

	public TaskNG getTask() {
		return task;
	}

	public void setTask(TaskNG task) {
		this.task = task;
	}

	/**
	 * Whether it was changed so that its task must be rebuilt.
	 */
	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public Object getPrimaryKey() {
		return id;
	}
}
