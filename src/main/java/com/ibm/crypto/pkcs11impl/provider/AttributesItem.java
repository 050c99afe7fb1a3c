package com.ibm.crypto.pkcs11impl.provider;

import java.util.HashMap;

/**
 * An attribute set of the config file, named by its (operation, keytype, algorithm) bits. A later
 * value for the same attribute replaces the earlier one; a null value is kept.
 */
class AttributesItem extends Item {
    private final HashMap<Integer, Object> attributes = new HashMap<>();

    AttributesItem(Integer name) {
        super(name);
    }

    /**
     * HashMap.put replaces an earlier value for the same attribute, so the last one in the set
     * wins.
     */
    void addItem(Integer attribute, Object value) {
        attributes.put(attribute, value);
    }

    /**
     * Returns the live map, so a caller's changes show in this item.
     */
    Object getValue() {
        return attributes;
    }
}
