package com.pelladex.common;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Formati di visualizzazione comuni (locale italiano).
 */
public final class AppDefaults {

	private static final Locale LOCALE = Locale.ITALY;

	/** Quantità (BigDecimal); parse restituisce BigDecimal */
	public static final NumberFormat QTY_FORMATTER = decimal("#,##0.###");
	/** Numero persone (double) */
	public static final NumberFormat NUM_OF_PEOPLE_FORMATTER = decimal("#,##0.##");
	/** Tempi unitari (long, nell'unità del loro TimeType) */
	public static final NumberFormat UNIT_TIME_FORMATTER = decimal("#,##0");
	/** Coefficienti unitari dei materiali (BigDecimal) */
	public static final NumberFormat FACTOR_FORMATTER = decimal("#,##0.######");

	public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy", LOCALE);
	public static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", LOCALE);
	public static final DateTimeFormatter LONG_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss", LOCALE);

	/** Tempi SPC (centesimi di secondo) come ore e minuti, es. "8:00" */
	public static final SpcTimeFormatter SPC_TIME_FORMATTER = new SpcTimeFormatter();

	private AppDefaults() {
	}

	private static NumberFormat decimal(String pattern) {
		DecimalFormat f = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(LOCALE));
		f.setParseBigDecimal(true);
		f.setRoundingMode(RoundingMode.HALF_UP);
		return f;
	}
}
