package com.ibm.crypto.pkcs11impl.provider;

/**
 * Thrown when the config file cannot be parsed.
 */
class ConfigParsingException extends Exception {
    /**
     * Checked, so every caller must catch or declare it.
     */
    ConfigParsingException(String message) {
        super(message);
    }
}
