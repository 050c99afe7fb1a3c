package com.ibm.security.krb5;

import java.text.MessageFormat;

public class KrbException extends Exception {

	// the message is errorString with args put into its {0}, {1}... places
	public KrbException(String className, String errorString, Object[] args) {
		// MessageFormat treats a single quote as quoting, so a lone ' in errorString drops out of
		// the message.
		super(MessageFormat.format(errorString, args));
	}

	// the message is errorString as given
	public KrbException(String className, String errorString, boolean flag) {
		super(errorString);
	}
}
