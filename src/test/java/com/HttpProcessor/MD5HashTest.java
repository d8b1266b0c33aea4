package com.HttpProcessor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The hash convention that the server shares: upper-case hex of the MD5 of the UTF-8 bytes. */
public class MD5HashTest {

	@Test
	public void upperCaseHexOfUtf8() {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", new MD5Hash().getMD5ofStr("abc"));
		assertEquals("2EEE292F36319B1BD17ACA73F6A9EFA8", new MD5Hash().getMD5ofStr("收款"));
	}
}
