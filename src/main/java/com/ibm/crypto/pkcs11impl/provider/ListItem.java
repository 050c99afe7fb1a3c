package com.ibm.crypto.pkcs11impl.provider;

import java.util.ArrayList;

/**
 * A mechanism list of the config file; the value is the list itself, not a copy.
 */
class ListItem extends Item {
    private final ArrayList<Integer> items = new ArrayList<>();

    ListItem(String name) {
        super(name);
    }

    /**
     * Order and duplicates are kept as read.
     */
    void addItem(Integer item) {
        items.add(item);
    }

    Object getValue() {
        return items;
    }
}
