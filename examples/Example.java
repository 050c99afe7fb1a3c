/*
 * Prints a message from the RuntimeMessages bundle with a class name put into it. It then prints
 * the message of a KrbCryptoException built from a pattern and two arguments.
 */
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Run after the build with: java -cp target/classes examples/Example.java
 */
public class Example {
    public static void main(String[] args) {
        ResourceBundle messages = ResourceBundle.getBundle("com.ibm.xtq.xslt.runtime.res.RuntimeMessages");
        System.out.println(MessageFormat.format(messages.getString("CLASS_NOT_FOUND_ERR"), "org.example.Translet"));

        KrbCryptoException e = new KrbCryptoException("Integrity check on {0} failed after {1} bytes",
                new Object[] { "des3-cbc-sha1", 24 });
        System.out.println(e.getMessage());
    }
}
