/*
 * Abstract base of every kind of cycle phase, stored in a single table whose KIND discriminator
 * column tells the subclasses apart. Each phase carries its position in the cycle, the operation
 * and the machine (tool). It also holds a tool time and a setup time, each paired with a TimeType
 * for how the number is read, plus the number of men.
 */
package com.pelladex.dbmodel.tables;

import com.pelladex.dbmodel.enums.TimeType;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;

/**
 * A phase of a processing cycle: its operation on a machine, with unit times.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "KIND")
public abstract class PhaseNG implements IEditable {

	@Id
	@GeneratedValue
	private long id;
	/**
	 * Position of the phase within its cycle. ProcessingCycle loads its phases sorted by this
	 * value, and ProdOrder sorts by it first.
	 */
	private int sequence;
	private String operation;
	@ManyToOne
	private Tool tool;
	private long toolTime;
	/**
	 * Stored by enum name rather than by ordinal, so reordering the TimeType constants does not
	 * change the meaning of saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private TimeType toolTimeType;
	private long setupTime;
	@Enumerated(EnumType.STRING)
	private TimeType setupTimeType;
	/**
	 * A double, so fractional values such as 0.5 can be stored.
	 */
	private double menNumber;

	public long getId() {
		return id;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Tool getTool() {
		return tool;
	}

	public void setTool(Tool tool) {
		this.tool = tool;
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

	public double getMenNumber() {
		return menNumber;
	}

	public void setMenNumber(double menNumber) {
		this.menNumber = menNumber;
	}

	@Override
	public Object getPrimaryKey() {
		return id;
	}
}
