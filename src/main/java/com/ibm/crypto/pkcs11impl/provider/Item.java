package com.ibm.crypto.pkcs11impl.provider;

/**
 * One entry read from the config file: a name and the value stored under it.
 */
abstract class Item {
    /**
     * Typed Object because AttributesItem names itself by an Integer and the others by a String.
     */
    private final Object name;

    Item(Object name) {
        this.name = name;
    }

    Object getName() {
        return name;
    }

    abstract Object getValue();
}
