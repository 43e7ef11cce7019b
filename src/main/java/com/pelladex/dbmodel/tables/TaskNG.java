/*
 * Persists a task placed on a machine and links it into that machine's sequence as a doubly linked
 * chain through aboveTask and belowTask. Its source is an ATaskInputNG, either an order phase or
 * another input such as a stop. After the insert, a JPA callback announces the new id to
 * listeners. Before removal, another callback relinks the neighbours so the chain stays joined.
 */
package com.pelladex.dbmodel.tables;

import java.beans.PropertyChangeSupport;
import java.time.LocalDateTime;

import com.pelladex.dbmodel.enums.TaskColor;
import com.pelladex.dbmodel.enums.TaskStatus;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PostPersist;
import jakarta.persistence.PreRemove;
import jakarta.persistence.Transient;

/**
 * A task placed on a machine, in the machine's sequence of tasks (above = the one before, below = the one
 * after). A held task keeps its dates; a joined one follows its predecessor.
 */
@Entity
public class TaskNG implements IEditable {

	@Id
	@GeneratedValue
	private long taskId;
	@ManyToOne
	private Tool tool;
	@OneToOne
	private ATaskInputNG taskSource;
	@ManyToOne
	private TaskNG aboveTask;
	@ManyToOne
	private TaskNG belowTask;
	private LocalDateTime startDate;
	private LocalDateTime dueDate;
	private boolean hold;
	private boolean joined;
	@Enumerated(EnumType.STRING)
	private TaskColor taskColor = TaskColor.GREEN;
	@Enumerated(EnumType.STRING)
	private TaskStatus taskStatus = TaskStatus.PLACED;
	/**
	 * Transient, so listeners are never persisted. The support object is created lazily by
	 * getEvtSupport, including after a task is loaded.
	 */
	@Transient
	private PropertyChangeSupport evtSupport;

	public long getTaskId() {
		return taskId;
	}

	public Tool getTool() {
		return tool;
	}

	public void setTool(Tool tool) {
		this.tool = tool;
	}

	public ATaskInputNG getTaskSource() {
		return taskSource;
	}

	public void setTaskSource(ATaskInputNG taskSource) {
		this.taskSource = taskSource;
	}

	/**
	 * The order phase it executes, null for a stop.
	 */
	public ProdOrderPhaseNG getTaskSourcePhase() {
		// Null when the source is missing or is not an order phase, as for PauseTaskNG.
		return taskSource instanceof ProdOrderPhaseNG p ? p : null;
	}

	public TaskNG getAboveTask() {
		return aboveTask;
	}

	public void setAboveTask(TaskNG aboveTask) {
		this.aboveTask = aboveTask;
	}

	public TaskNG getBelowTask() {
		return belowTask;
	}

	public void setBelowTask(TaskNG belowTask) {
		this.belowTask = belowTask;
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	public LocalDateTime getDueDate() {
		return dueDate;
	}

	public void setDueDate(LocalDateTime dueDate) {
		this.dueDate = dueDate;
	}

	public boolean isHold() {
		return hold;
	}

	public void setHold(boolean hold) {
		this.hold = hold;
	}

	public boolean isJoined() {
		return joined;
	}

	public void setJoined(boolean joined) {
		this.joined = joined;
	}

	public TaskColor getTaskColor() {
		return taskColor;
	}

	public void updateColor(Context ctx, TaskColor color) throws VelaException {
		this.taskColor = color;
	}

	public TaskStatus getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(TaskStatus taskStatus) {
		this.taskStatus = taskStatus;
	}

	/**
	 * Tells "taskId" when the task gets its id.
	 */
	public PropertyChangeSupport getEvtSupport() {
		if (evtSupport == null)
			evtSupport = new PropertyChangeSupport(this);
		return evtSupport;
	}

	@PostPersist
	void idAssigned() {
		// Runs after the insert, once the generated id is set. The old value 0 differs from the
		// new id, so PropertyChangeSupport does notify listeners.
		getEvtSupport().firePropertyChange("taskId", 0L, taskId);
	}

	/**
	 * A removed task leaves its neighbours linked to each other.
	 */
	@PreRemove
	void relinkNeighbours() {
		// The upper neighbour is pointed down to the lower one only if it still points to this
		// task, so a link already redirected elsewhere is kept.
		if (aboveTask != null && this.equals(aboveTask.belowTask))
			aboveTask.belowTask = belowTask;
		// The lower neighbour takes this task's upper neighbour when it points back to this task
		// or has no upper link. For example, removing B from A-B-C sets A's below link to C and
		// C's above link to A.
		if (belowTask != null && (belowTask.aboveTask == null || this.equals(belowTask.aboveTask)))
			belowTask.aboveTask = aboveTask;
	}

	@Override
	public Object getPrimaryKey() {
		return taskId;
	}

	@Override
	public boolean equals(Object obj) {
		// A saved task equals any task with the same id; an unsaved one (id 0) equals only itself.
		return obj instanceof TaskNG t && (taskId != 0 ? taskId == t.taskId : this == t);
	}

	@Override
	public int hashCode() {
		return taskId != 0 ? Long.hashCode(taskId) : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		// Without a source it shows the id, as in "Task 7". Otherwise it shows the code and
		// description, plus the order in parentheses for an order phase that has one.
		return taskSource == null ? "Task " + taskId
				: taskSource.getCode() + " " + taskSource.getDescription()
						+ (taskSource instanceof ProdOrderPhaseNG p && p.getOrder() != null
								? " (" + p.getOrder() + ")"
								: "");
	}
}
