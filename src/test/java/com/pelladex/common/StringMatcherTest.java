/*
 * Checks that StringMatcher finds its pattern anywhere in the text. "*" matches any run of
 * characters, "?" exactly one, and "." is literal. The second argument true ignores case, and null
 * text never matches.
 */
package com.pelladex.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringMatcherTest {

	@Test
	void matchesPartOfTheTextIgnoringCaseWithWildcards() {
		StringMatcher m = new StringMatcher("gua*o", true, false);
		assertTrue(m.match("Fermo per GUASTO macchina"));
		assertFalse(m.match("Fermo per manutenzione"));
		assertFalse(m.match(null));
		assertTrue(new StringMatcher("a?c", true, false).match("xxABCxx"));
		// "a?c" fails on "ac" because "?" needs exactly one character between a and c.
		assertFalse(new StringMatcher("a?c", true, false).match("ac"));
		assertFalse(new StringMatcher("abc", false, false).match("ABC"));
		assertTrue(new StringMatcher("1.5", true, false).match("V1.5"));
		assertFalse(new StringMatcher("1.5", true, false).match("V125"));
	}
}
