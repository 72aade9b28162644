/*
 * Checks that an Rc4Random keyed with the bytes of "Key" returns the ten listed keystream bytes in
 * order, one per nextByte call.
 */
package com.dorvolio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Rc4RandomTest {
	@Test
	public void keystreamMatchesThePublishedVectorForKey() {
		int[] expected = { 0xEB, 0x9F, 0x77, 0x81, 0xB7, 0x34, 0xCA, 0x72, 0xA7, 0x19 };
		Rc4Random random = new Rc4Random("Key".getBytes());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], random.nextByte());
		}
	}
}
