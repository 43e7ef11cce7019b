package com.pelladex.dbmodel.managers;

import java.time.LocalDateTime;
import java.util.List;

import com.pelladex.dbmodel.tables.ToolPool;

/**
 * The parameters of an import from or an export to the ERP.
 */
public class DBParms {

	private List<ToolPool> pools;
	private LocalDateTime startDate;
	private LocalDateTime dueDate;
	private boolean billUpdate;
	private OrderFactory orderFactory;
	private TaskFactory taskFactory;

	/**
	 * The departments to export, null for all.
	 */
	public List<ToolPool> getPools() {
		return pools;
	}

	public void setPools(List<ToolPool> pools) {
		this.pools = pools;
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	/**
	 * For the production progress: the instant from which the remaining work is re-placed, null for none.
	 */
	public LocalDateTime getDueDate() {
		return dueDate;
	}

	public void setDueDate(LocalDateTime dueDate) {
		this.dueDate = dueDate;
	}

	public boolean isBillUpdate() {
		return billUpdate;
	}

	public void setBillUpdate(boolean billUpdate) {
		this.billUpdate = billUpdate;
	}

	public OrderFactory getOrderFactory() {
		return orderFactory;
	}

	public void setOrderFactory(OrderFactory orderFactory) {
		this.orderFactory = orderFactory;
	}

	public TaskFactory getTaskFactory() {
		return taskFactory;
	}

	public void setTaskFactory(TaskFactory taskFactory) {
		this.taskFactory = taskFactory;
	}
}
