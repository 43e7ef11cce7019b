/*
 * Checks that adaptArraySelection copies only the elements of the requested type, in order, into
 * an array of exactly that type (Number keeps both Integer and Long), and gives an empty typed
 * array for null.
 */
package com.pelladex.videosupport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class APartTest {

	private final APart part = new APart() {
	};

	@Test
	void adaptArraySelectionKeepsOnlyTheTypeInATypedArray() {
		Object[] sel = { "a", 1, "b", 2L };
		String[] s = part.adaptArraySelection(String.class, sel);
		assertArrayEquals(new String[] { "a", "b" }, s);
		Number[] n = part.adaptArraySelection(Number.class, sel);
		assertEquals(Number[].class, n.getClass());
		assertArrayEquals(new Number[] { 1, 2L }, n);
		assertEquals(0, part.adaptArraySelection(String.class, null).length);
		assertEquals(String[].class, part.adaptArraySelection(String.class, null).getClass());
	}
}
