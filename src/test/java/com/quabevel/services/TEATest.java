package com.quabevel.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.Arrays;

public class TEATest {

	@Test
	public void decryptGivesTheEncryptedTextBack() throws Exception {
		// 11 bytes are padded to two 8-byte blocks, 5 of them zeros
		String text = "PTT on TG 2";
		byte[] encrypted = TEA.encrypt(text);
		assertEquals(16, encrypted.length);
		assertNotEquals(text, new String(encrypted, 0, 11, "UTF-8"));
		assertEquals(text, new String(TEA.decrypt(encrypted), "UTF-8"));
		// a zero byte inside the last block is data, not padding
		assertEquals("PTT on TG\u00002", new String(TEA.decrypt(TEA.encrypt("PTT on TG\u00002")), "UTF-8"));
	}

	@Test
	public void thePasswordGivenToTheConstructorIsTheOneUsed() throws Exception {
		new TEA("first password 1");
		byte[] first = TEA.encrypt("PTT on TG 2");
		new TEA("other password 2");
		byte[] other = TEA.encrypt("PTT on TG 2");
		assertFalse(Arrays.equals(first, other));
		assertArrayEquals("PTT on TG 2".getBytes("UTF-8"), TEA.decrypt(other));
	}
}
