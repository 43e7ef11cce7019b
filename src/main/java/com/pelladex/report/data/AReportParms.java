package com.pelladex.report.data;

import java.util.List;

/**
 * The parameters of a report; each one computes its report from the factories it is given.
 */
public abstract class AReportParms {

	public abstract String getTitle();

	public abstract String[] getColumns();

	/**
	 * The rows of the report, one text per column.
	 */
	public abstract List<String[]> getRows() throws Exception;
}
