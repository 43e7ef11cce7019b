/*
 * Names the kinds of import job the program can run, each with an Italian label for display; the
 * import and export settings themselves travel in DBParms.
 */
package com.pelladex.dbmodel.enums;

public enum ImportType {
	CALENDAR("Calendario aziendale"),
	TOOL_POOL("Reparti"),
	TOOL("Macchine e turni"),
	CALENDAR_TOOL("Calendario macchine"),
	FAMILY("Famiglie articoli"),
	ARTICLE_PATTERN("Formati"),
	PATTERN_TIME("Tempi dei formati"),
	ARTICLE_MATERIAL("Materiali"),
	ARTICLE_PRODUCT("Prodotti"),
	PRODUCT_DATA("Dati di produzione"),
	SYSTEM_ORDERS("Ordini di produzione ERP"),
	STANDING_CAUSE("Cause di fermo"),
	BILL_OF_MATERIALS("Distinte base"),
	CYCLE("Cicli di lavorazione"),
	PRODUCTION_PROGRESS("Avanzamento produzione"),
	STOCKS("Giacenze"),
	REBUILD_TIMESPAN("Ricalcolo intervalli dei task"),
	PROPOSED_ORDERS("Ordini proposti");

	private final String description;

	ImportType(String description) {
		this.description = description;
	}

	/**
	 * Gives the label, not the constant name, so code that needs a stable identifier must use
	 * name() instead.
	 */
	@Override
	public String toString() {
		return description;
	}
}
