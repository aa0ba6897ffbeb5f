/*
 * Checks that Map matches header names regardless of case and keeps the first spelling and the
 * insertion order, and that a null value removes an entry whether it comes through put or
 * setHeader.
 */
package oracle.cloudstorage.api.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

public class MapTest {

	@Test
	public void namesIgnoreCaseAndANullValueRemoves() {
		Map headers = new Map();
		headers.put("Content-Type", "text/plain");
		headers.put("CONTENT-TYPE", "application/json");
		headers.put(Header.envelopeKey1.provide("key"));
		// The upper-case put replaced the value but kept the first key's spelling.
		assertEquals(Arrays.asList("Content-Type", "X-Object-Meta-EnvelopeKey1"), new ArrayList<String>(headers.keySet()));
		assertEquals("application/json", Header.contentType.get(headers));
		assertEquals("key", headers.get("x-object-meta-envelopekey1"));

		// A null value removes the entry instead of storing null.
		headers.put(Header.provide("content-type", null));
		headers.setHeader(new Header("X-OBJECT-META-ENVELOPEKEY1").provide(null));
		assertTrue(headers.isEmpty());
	}
}
