package com.pelladex.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tempi SPC: long in centesimi di secondo (24 ore = 8640000), mostrati come ore e minuti ("8:00", "125:30").
 */
public final class SpcTimeFormatter {

	private static final Pattern HMS = Pattern.compile("(\\d{1,9}):([0-5]?\\d)(?::([0-5]?\\d))?");
	private static final Pattern HOURS = Pattern.compile("\\d{1,9}(?:[.,]\\d*)?");

	/**
	 * @param centis tempo in centesimi di secondo
	 * @param seconds true aggiunge i secondi ("8:00:00"); false arrotonda al minuto
	 */
	public String format(long centis, boolean seconds) {
		String sign = centis < 0 ? "-" : "";
		long abs = Math.abs(centis);
		if (seconds) {
			long s = (abs + 50) / 100;
			return String.format("%s%d:%02d:%02d", sign, s / 3600, s / 60 % 60, s % 60);
		}
		long m = (abs + 3000) / 6000;
		return String.format("%s%d:%02d", sign, m / 60, m % 60);
	}

	/**
	 * Legge "H:MM", "H:MM:SS" o un numero di ore ("8", "7,5").
	 */
	public long parse(String text) throws ParseException {
		String t = text == null ? "" : text.trim();
		boolean neg = t.startsWith("-");
		if (neg)
			t = t.substring(1).trim();
		long cs;
		Matcher m = HMS.matcher(t);
		if (m.matches()) {
			long s = Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
					+ (m.group(3) != null ? Long.parseLong(m.group(3)) : 0);
			cs = s * 100;
		} else if (HOURS.matcher(t).matches()) {
			cs = new BigDecimal(t.replace(',', '.')).multiply(BigDecimal.valueOf(360000))
					.setScale(0, RoundingMode.HALF_UP).longValue();
		} else {
			throw new ParseException("Tempo non valido: " + text, 0);
		}
		return neg ? -cs : cs;
	}
}
