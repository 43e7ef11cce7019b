package com.pelladex.report.data;

import java.time.LocalDateTime;
import java.util.List;

import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.tables.ProdOrder;
import com.pelladex.dbmodel.tables.Tool;

/**
 * The machine plan when the ERP owns the production orders: an order is named by its ERP type and number.
 */
public class ToolPlanReportOwnParms extends ToolPlanReportParms {

	public ToolPlanReportOwnParms(List<Tool> tools, LocalDateTime start, LocalDateTime due, TaskFactory factory) {
		super(tools, start, due, factory);
	}

	@Override
	protected String orderNumber(ProdOrder o) {
		return o.getNumord() != null ? (o.getTipord() != null ? o.getTipord() + " " : "") + o.getNumord().toPlainString()
				: super.orderNumber(o);
	}
}
