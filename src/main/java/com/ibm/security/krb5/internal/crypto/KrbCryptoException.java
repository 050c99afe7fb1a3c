/*
 * Exception type for failures in the crypto code, such as wrapped cipher or MAC errors and HMAC
 * results of the wrong length. Both constructors pass the className decoded once in the static
 * block as the first argument to KrbException, together with the message and either format
 * arguments or a flag.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {
	private static final String className;
	private static final long serialVersionUID = 2197903121180605165L;

	// decodes the class name in two xor passes
	static {
		char[] chars = "".toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 91;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 61;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		chars = new String(chars).intern().toCharArray();
		i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 72;
					break;
				case 1:
					key = 82;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 93;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		className = new String(chars).intern();
	}

	/**
	 * args fill in the message; hmacSha1 passes the actual and expected lengths this way.
	 */
	public KrbCryptoException(String errorString, Object[] args) {
		super(className, errorString, args);
	}

	/**
	 * Used where another exception's text is wrapped; the callers shown always pass true as the
	 * flag.
	 */
	public KrbCryptoException(String errorString, boolean flag) {

		super(className, errorString, flag);
	}
}
