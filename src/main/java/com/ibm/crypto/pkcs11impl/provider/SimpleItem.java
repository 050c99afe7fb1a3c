package com.ibm.crypto.pkcs11impl.provider;

/**
 * A "key = value" line of the config file, such as the library or the name.
 */
class SimpleItem extends Item {
    private final String value;

    /**
     * Named by a String, unlike AttributesItem, which uses an Integer.
     */
    SimpleItem(String name, String value) {
        super(name);
        this.value = value;
    }

    Object getValue() {
        return value;
    }
}
