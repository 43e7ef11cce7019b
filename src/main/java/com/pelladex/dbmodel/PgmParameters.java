package com.pelladex.dbmodel;

/**
 * The program's settings, read once from system properties with plain defaults.
 */
public class PgmParameters {

	/**
	 * JDBC URL of the planning database (vela.db.url).
	 */
	public static final String DB_URL = System.getProperty("vela.db.url", "jdbc:h2:./workspace/planning");

	/**
	 * JDBC URL of the ERP exchange database (vela.erp.url).
	 */
	public static final String ERP_URL = System.getProperty("vela.erp.url",
			"jdbc:h2:./workspace/erp;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/erp.sql'");

	/**
	 * Whether the ERP owns the production orders (vela.erp.ownOrders).
	 */
	public static boolean ERP_OWN_ORDERS = Boolean.getBoolean("vela.erp.ownOrders");

	private PgmParameters() {
	}
}
