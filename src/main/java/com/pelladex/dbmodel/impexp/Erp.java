/*
 * Opens a JDBC connection to the ERP's H2 database and runs parameterized statements on it. Each
 * result row becomes a Row keyed by upper-case column label. query and update bind their arguments
 * through prepare and close their own statements, but the connection is left open for the caller.
 * group buckets rows by a column's value, in first-seen order.
 */
package com.pelladex.dbmodel.impexp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pelladex.dbmodel.PgmParameters;
import com.pelladex.exceptions.VelaException;

/**
 * The JDBC access to the ERP's exchange tables.
 */
final class Erp {

	private Erp() {
	}

	static Connection connect() throws VelaException {
		try {
			// Loads the H2 driver so DriverManager can find it; a missing driver and a failed
			// connection both become a VelaException that keeps the cause.
			Class.forName("org.h2.Driver");
			return DriverManager.getConnection(PgmParameters.ERP_URL);
		} catch (ClassNotFoundException | SQLException e) {
			throw new VelaException("Impossibile collegarsi all'ERP: " + e.getMessage(), e);
		}
	}

	static List<Row> query(Connection erp, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(erp, sql, args); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<Row> rows = new ArrayList<>();
			while (rs.next()) {
				Row row = new Row();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.values.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				rows.add(row);
			}
			return rows;
		}
	}

	static int update(Connection erp, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(erp, sql, args)) {
			return ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection erp, String sql, Object... args) throws SQLException {
		PreparedStatement ps = erp.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}

	/**
	 * The rows grouped by the value of a column, in their order.
	 */
	static Map<Object, List<Row>> group(List<Row> rows, String column) {
		Map<Object, List<Row>> groups = new LinkedHashMap<>();
		for (Row r : rows)
			groups.computeIfAbsent(r.values.get(column), k -> new ArrayList<>()).add(r);
		return groups;
	}

	/**
	 * A row read from the ERP, by upper-case column name.
	 */
	static final class Row {

		private final Map<String, Object> values = new HashMap<>();

		String getString(String column) {
			Object v = values.get(column);
			return v == null ? null : v.toString().trim();
		}

		int getInt(String column) {
			Object v = values.get(column);
			// A null value reads as 0, not null; a non-numeric value throws ClassCastException.
			return v == null ? 0 : ((Number) v).intValue();
		}

		long getLong(String column) {
			Object v = values.get(column);
			return v == null ? 0 : ((Number) v).longValue();
		}

		double getDouble(String column) {
			Object v = values.get(column);
			return v == null ? 0 : ((Number) v).doubleValue();
		}

		BigDecimal getBigDecimal(String column) {
			Object v = values.get(column);
			// Other types are converted through their string form, so Integer 12 gives 12.
			return v == null ? null : v instanceof BigDecimal b ? b : new BigDecimal(v.toString());
		}

		boolean getBoolean(String column) {
			// Only Boolean TRUE counts; null, FALSE or a numeric 1 give false.
			return Boolean.TRUE.equals(values.get(column));
		}

		LocalDate getDate(String column) {
			Object v = values.get(column);
			return v instanceof java.sql.Date d ? d.toLocalDate() : (LocalDate) v;
		}

		LocalTime getTime(String column) {
			Object v = values.get(column);
			return v instanceof Time t ? t.toLocalTime() : (LocalTime) v;
		}

		LocalDateTime getTimestamp(String column) {
			Object v = values.get(column);
			return v instanceof Timestamp t ? t.toLocalDateTime() : (LocalDateTime) v;
		}
	}
}
