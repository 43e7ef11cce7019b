/*
 * Builds the machine-plan report. getRows queries tasks once per chosen tool, sorts them by start
 * and emits one row per task, grouped by tool in the order of the given list. Tasks from a
 * production-order phase name their order through the overridable orderNumber. Any other task
 * source shows "Fermo". Quantity formatting is borrowed from the order-list report.
 */
package com.pelladex.report.data;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.pelladex.common.AppDefaults;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.filters.TaskFilter;
import com.pelladex.dbmodel.tables.ATaskInputNG;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.ProdOrderPhaseNG;
import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;

/**
 * "Piano macchina": for each chosen machine, its tasks that start in a range, in their sequence; a stop
 * shows its cause in place of the article.
 */
public class ToolPlanReportParms extends AReportParms {

	private final List<Tool> tools;
	private final LocalDateTime start;
	private final LocalDateTime due;
	private final TaskFactory factory;

	public ToolPlanReportParms(List<Tool> tools, LocalDateTime start, LocalDateTime due, TaskFactory factory) {
		this.tools = tools;
		this.start = start;
		this.due = due;
		this.factory = factory;
	}

	@Override
	public String getTitle() {
		return "Piano macchina dal " + AppDefaults.DATE_FORMATTER.format(start) + " al "
				+ AppDefaults.DATE_FORMATTER.format(due);
	}

	@Override
	public String[] getColumns() {
		return new String[] { "Macchina", "Inizio", "Fine", "Ordine", "Articolo", "Descrizione", "Quantit\u00e0",
				"Ore" };
	}

	@Override
	public List<String[]> getRows() throws Exception {
		List<String[]> rows = new ArrayList<>();
		for (Tool tool : tools) {
			// Creates a new filter for each tool, and every filter shares the same start and due
			// bounds.
			TaskFilter filter = new TaskFilter();
			filter.setFromDate(start);
			filter.setToDate(due);
			filter.setTool(tool);
			List<TaskNG> tasks = new ArrayList<>();
			for (Object t : factory.getElements(filter))
				tasks.add((TaskNG) t);
			// Tasks with equal start times keep the order getElements gave them, because List.sort
			// is stable.
			tasks.sort(Comparator.comparing(TaskNG::getStartDate));
			for (TaskNG t : tasks) {
				ATaskInputNG in = t.getTaskSource();
				// The last column formats the sum of the source's tool time and setup time, so 2.5
				// and 0.5 are shown as 3.
				rows.add(new String[] { tool.toString(), AppDefaults.TIMESTAMP_FORMATTER.format(t.getStartDate()),
						AppDefaults.TIMESTAMP_FORMATTER.format(t.getDueDate()),
						in instanceof ProdOrderPhaseNG p ? orderNumber(p.getOrder()) : "Fermo", in.getCode(),
						in.getDescription(), OrderListReportParms.qty(in.getQuantity()),
						AppDefaults.SPC_TIME_FORMATTER.format(in.getToolTotalTime() + in.getSetupTotalTime(), false) });
			}
		}
		return rows;
	}

	/**
	 * How the report names an order.
	 */
	protected String orderNumber(ProdOrder o) {
		// The default naming uses the ERP key, else the internal id. ToolPlanReportOwnParms
		// overrides this to show the ERP type and number.
		return OrderListReportParms.orderNumber(o);
	}
}
