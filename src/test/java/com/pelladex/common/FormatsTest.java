/*
 * Checks the Italian text formats. A time of "8:00" corresponds to 2880000, so one hour is 360000
 * units, and "7,5" as decimal hours gives 2700000. A minute value of 75 is rejected and empty time
 * text is 0. Quantities use a dot to group thousands and a comma for decimals; empty text parses
 * to zero and trailing letters throw ParseException.
 */
package com.pelladex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class FormatsTest {

	private final SpcTimeFormatter spc = AppDefaults.SPC_TIME_FORMATTER;

	@Test
	void spcTimeFormatAndParse() throws ParseException {
		FormatterUtil f = FormatterUtil.getDefault();
		assertEquals("8:00", spc.format(2880000L, false));
		assertEquals(2880000L, f.parseSpcTime("8:00"));
		assertEquals(2700000L, spc.parse("7,5"));
		assertEquals(0L, f.parseSpcTime(""));
		assertThrows(ParseException.class, () -> spc.parse("8:75"));
	}

	@Test
	void emptyTextIsNoValueAndItalianNumbersParse() throws ParseException {
		FormatterUtil f = FormatterUtil.getDefault();
		// The zero is checked with compareTo so that its scale does not matter.
		assertEquals(0, BigDecimal.ZERO.compareTo(f.parseQuantity("")));
		assertEquals(new BigDecimal("1234.5"), f.parseQuantity("1.234,5"));
		assertEquals("1.234,5", AppDefaults.QTY_FORMATTER.format(new BigDecimal("1234.5")));
		assertThrows(ParseException.class, () -> f.parseQuantity("12x"));
	}
}
