package com.ibm.crypto.pkcs11impl.provider;

/**
 * A service the provider offers for a token mechanism: its type, algorithm, implementing class
 * and aliases.
 */
class SupportedServices {
    private final String type;
    private final String algorithm;
    private final String className;
    private final String[] aliases;
    private final int mechanism;

    SupportedServices(String type, String algorithm, String className, String[] aliases,
            int mechanism) {
        this.type = type;
        this.algorithm = algorithm;
        this.className = className;
        this.aliases = aliases;
        this.mechanism = mechanism;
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

    String[] getAlaises() {
        return aliases;
    }
}
