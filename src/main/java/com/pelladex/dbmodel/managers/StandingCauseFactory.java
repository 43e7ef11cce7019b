package com.pelladex.dbmodel.managers;

import java.util.List;
import java.util.Map;

import com.pelladex.dbmodel.tables.StandingCause;
import com.pelladex.exceptions.VelaException;

/**
 * The causes of machine stops.
 */
public class StandingCauseFactory extends AFactory<Object> {

	/**
	 * Every stop cause, ordered by code; they are filtered by the view.
	 */
	public List<?> getElements(Object filter) throws VelaException {
		return read(StandingCause.class, "SELECT c FROM StandingCause c ORDER BY c.code", Map.of());
	}
}
