package com.pelladex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class FormatsTest {

	private final SpcTimeFormatter spc = AppDefaults.SPC_TIME_FORMATTER;

	@Test
	void spcTimeFormatAndParseRoundTrip() throws ParseException {
		assertEquals("8:00", spc.format(2880000L, false));
		assertEquals("24:00", spc.format(8640000L, false));
		assertEquals("0:00", spc.format(0L, false));
		assertEquals("1:30:15", spc.format(541500L, true));
		for (long cs : new long[] { 0, 2880000, 8640000, 541500, 123456789 })
			assertEquals(spc.format(cs, false), spc.format(spc.parse(spc.format(cs, false)), false));
		assertEquals(2880000L, spc.parse("8:00"));
		assertEquals(541500L, spc.parse("1:30:15"));
		assertEquals(2700000L, spc.parse("7,5"));
		assertEquals(2880000L, spc.parse(" 8 "));
		for (String bad : new String[] { "", "abc", "8:75", "8:", ":30", "1:2:3:4" })
			assertThrows(ParseException.class, () -> spc.parse(bad), bad);
	}

	@Test
	void emptyTextIsNoValueAndItalianNumbersParse() throws ParseException {
		FormatterUtil f = FormatterUtil.getDefault();
		assertEquals(0, BigDecimal.ZERO.compareTo(f.formatQuantity("")));
		assertEquals(0, BigDecimal.ZERO.compareTo(f.formatQuantity("-")));
		assertEquals(0, BigDecimal.ZERO.compareTo(f.formatFactor(" ")));
		assertEquals(0L, f.formatUnitTime(""));
		assertEquals(0d, f.formatNumOfPeople(""));
		assertEquals(0L, f.formatSpcTime(""));
		assertEquals(new BigDecimal("1234.5"), f.formatQuantity("1.234,5"));
		assertEquals(2880000L, f.formatSpcTime("8:00"));
		assertEquals("1.234,5", AppDefaults.QTY_FORMATTER.format(f.formatQuantity("1234,5")));
		assertThrows(ParseException.class, () -> f.formatQuantity("12x"));
	}
}
