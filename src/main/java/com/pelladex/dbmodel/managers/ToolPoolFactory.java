package com.pelladex.dbmodel.managers;

import java.util.List;
import java.util.Map;

import com.pelladex.dbmodel.tables.Tool;
import com.pelladex.dbmodel.tables.ToolPool;
import com.pelladex.exceptions.VDBException;
import com.pelladex.exceptions.VelaException;

/**
 * The departments and their machines.
 */
public class ToolPoolFactory extends AFactory<Object> {

	/**
	 * Every department, ordered by code, with its machines.
	 */
	public List<?> getElements(Object filter) throws VelaException {
		return read(ToolPool.class, "SELECT p FROM ToolPool p ORDER BY p.code", Map.of());
	}

	/**
	 * Every machine, ordered by department and code.
	 */
	public List<Tool> getTools() throws VDBException {
		return read(Tool.class, "SELECT t FROM Tool t LEFT JOIN t.pool p ORDER BY p.code, t.code",
				Map.of());
	}
}
