package com.pelladex.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Converte il testo dei campi (già normalizzato con i formati di {@link AppDefaults}) nei valori del modello.
 * Un testo vuoto (o il solo segno, mentre si digita) non è un errore: vale zero.
 */
public final class FormatterUtil {

	private static final FormatterUtil DEFAULT = new FormatterUtil();

	public static FormatterUtil getDefault() {
		return DEFAULT;
	}

	private FormatterUtil() {
	}

	public BigDecimal parseQuantity(String text) throws ParseException {
		return parse(text, AppDefaults.QTY_FORMATTER);
	}

	public BigDecimal parseFactor(String text) throws ParseException {
		return parse(text, AppDefaults.FACTOR_FORMATTER);
	}

	public long parseUnitTime(String text) throws ParseException {
		// Rounded half up to a whole number: 2.5 gives 3, -2.5 gives -3.
		return parse(text, AppDefaults.UNIT_TIME_FORMATTER).setScale(0, RoundingMode.HALF_UP).longValue();
	}

	public double parseNumOfPeople(String text) throws ParseException {
		return parse(text, AppDefaults.NUM_OF_PEOPLE_FORMATTER).doubleValue();
	}

	/** centesimi di secondo */
	public long parseSpcTime(String text) throws ParseException {
		if (text == null || text.isBlank())
			return 0;
		// This one does not go through parse(): the result is whatever SPC_TIME_FORMATTER.parse
		// gives.
		return AppDefaults.SPC_TIME_FORMATTER.parse(text);
	}

	private static BigDecimal parse(String text, NumberFormat format) throws ParseException {
		String t = text == null ? "" : text.trim();
		if (t.isEmpty() || t.equals("-"))
			return BigDecimal.ZERO;
		ParsePosition pos = new ParsePosition(0);
		Number n = format.parse(t, pos);
		// The whole trimmed text must be read: "12abc" stops at index 2 and is rejected instead of
		// giving 12. The error offset is the larger of the error index (-1 if unset) and the stop
		// index.
		if (n == null || pos.getIndex() != t.length())
			throw new ParseException("Valore numerico non valido: " + text, Math.max(pos.getErrorIndex(), pos.getIndex()));
		// Other Number types go through their string form, so a Double 0.1 becomes 0.1, not its
		// binary expansion.
		return n instanceof BigDecimal b ? b : new BigDecimal(n.toString());
	}
}
