/*
 * Checks that the message is the pattern with its arguments filled in. With the boolean
 * constructor, the string is kept unformatted, braces included.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KrbCryptoExceptionTest {

	@Test
	void messageIsThePatternWithItsArgumentsOrTheStringAsGiven() {
		assertEquals("Checksum of 16 bytes failed for des3",
				new KrbCryptoException("Checksum of {0} bytes failed for {1}",
						new Object[] { 16, "des3" }).getMessage());
		assertEquals("Bad key {0}", new KrbCryptoException("Bad key {0}", true).getMessage());
	}
}
