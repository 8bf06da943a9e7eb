/*
 * Checks that HUBIdent.parse fills name, version and model in that order from semicolon-separated
 * fields. Missing or empty fields give null, and null input is refused with
 * IllegalArgumentException.
 */
package com.mirivo.api.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HUBIdentTest {
	@Test
	public void parseFillsFieldsInOrderAndLeavesMissingOnesNull() {
		HUBIdent ident = HUBIdent.parse("A;B".getBytes());
		assertEquals("A", ident.getName());
		assertEquals("B", ident.getVersion());
		assertNull(ident.getModel());

		// An empty field between separators gives null, not an empty string.
		ident = HUBIdent.parse("A;;".getBytes());
		assertEquals("A", ident.getName());
		assertNull(ident.getVersion());
		assertNull(ident.getModel());

		try {
			HUBIdent.parse(null);
			throw new AssertionError("null input accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("The parameter 'input' can not be null", e.getMessage());
		}
	}
}
