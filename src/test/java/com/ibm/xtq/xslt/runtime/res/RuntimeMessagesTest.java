/*
 * Checks that the bundle found under RuntimeMessages' own class name gives a pattern that
 * MessageFormat fills with two type names. It also checks that an unknown key throws
 * MissingResourceException.
 */
package com.ibm.xtq.xslt.runtime.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class RuntimeMessagesTest {

    @Test
    void looksUpAndFormatsAMessageByKey() {
        ResourceBundle bundle = ResourceBundle.getBundle(RuntimeMessages.class.getName());

        assertEquals("[ERR 0345] Conversion from type 'string' to type 'int' is not supported.",
                MessageFormat.format(bundle.getString("CONVERSION_FAILED"), "string", "int"));
        assertThrows(MissingResourceException.class, () -> bundle.getString("NO_SUCH_KEY"));
    }
}
