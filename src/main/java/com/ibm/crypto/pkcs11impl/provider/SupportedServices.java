package com.ibm.crypto.pkcs11impl.provider;

/**
 * A service the provider offers for a token mechanism: its type, algorithm, implementing class
 * and aliases. The mechanism is given by Config but read by no caller, so it is not kept.
 */
class SupportedServices {
    private final String type;
    private final String algorithm;
    private final String className;
    private final String[] aliases;

    SupportedServices(String type, String algorithm, String className, String[] aliases,
            int mechanism) {
        this.type = type;
        this.algorithm = algorithm;
        this.className = className;
        this.aliases = aliases;
    }

    String getType() {
        return type;
    }

    String getAlgorithm() {
        return algorithm;
    }

    String getClassName() {
        return className;
    }

    /**
     * Returns the array passed to the constructor, so changing its elements changes this service's
     * aliases.
     */
    String[] getAlaises() {
        return aliases;
    }
}
