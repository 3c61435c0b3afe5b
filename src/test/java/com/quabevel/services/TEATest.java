package com.quabevel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TEATest {

	@Test
	public void decryptGivesTheEncryptedTextBack() throws Exception {
		// 11 bytes are padded to two 8-byte blocks, 5 of them zeros
		String text = "PTT on TG 2";
		byte[] encrypted = TEA.encrypt(text);
		assertEquals(16, encrypted.length);
		assertNotEquals(text, new String(encrypted, 0, 11, "UTF-8"));
		assertEquals(text, new String(TEA.decrypt(encrypted), "UTF-8"));
	}
}
