/*
 * Reads a PKCS#11 token configuration from a file or reader and answers questions about it.
 * Parsing stores simple items (name, library, description, slot, token label, public-key-import
 * flag) and one enabled or disabled mechanism list in configMap. Attribute templates go into
 * attributesMap, keyed by a bitmask built from an (operation, key type, algorithm) triple. The
 * getters read these two maps after the constructor has parsed. getAttributes merges every
 * template whose key covers a requested triple. getSupportedServices filters the token's mechanism
 * codes by the configured list and maps the survivors, plus fixed extras, to provider service
 * entries. Static helpers pull the name or description straight from raw text without a full
 * parse.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This must be initialized with a configuration file for the PKCS#11 token.
 * It reads in all of the information and holds attributes, mechanisms as well
 * as other basic information.
 * 
 */

class Config {
    /**
     * Lowercase key names. parse matches them as prefixes of each lowercased line, and most also
     * serve as configMap keys. SLOT_LIST_INDEX is never stored under its own name, because
     * processSlot rewrites it to SLOT.
     */
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String LIBRARY = "library";
    private static final String SLOT = "slot";
    private static final String SLOT_LIST_INDEX = "slotlistindex";
    private static final String MECHANISMS = "mechanisms";
    private static final String ENABLED_MECHANISMS = "enabledmechanisms";
    private static final String DISABLED_MECHANISMS = "disabledmechanisms";
    private static final String ATTRIBUTES = "attributes";
    private static final String COMPATIBILITY = "compatibility";
    private static final String TOKENLABEL = "tokenlabel";
    private static final String PUBLICKEYIMPORTONLY = "publickeyimportonly";

    /**
     * Lookup tables turning the words of an attributes(...) header into bits. Operations use bits
     * 0-1, key types bits 2-4 and algorithms bit 5 upward, so OR-ing one value from each table
     * never mixes fields.
     */
    private static final HashMap<String, Integer> OPERATIONS = new HashMap<>();
    private static final HashMap<String, Integer> KEYTYPE = new HashMap<>();
    private static final HashMap<String, Integer> ALGORITHMS = new HashMap<>();

    /**
     * Key for the compatibility DES template: 0x3 (operation *) | 0x10 (SECRET_KEY) | 0x200 (DES)
     * = 0x213, so it matches either operation on DES secret keys.
     */
    private static final Integer des_secret_key = new Integer(0x213);
    private static final AttributesItem des_secret_class = new AttributesItem(
            des_secret_key);
    /**
     * 0x3 (operation *) | 0x10 (SECRET_KEY) | 0x400 (DES3) = 0x413.
     */
    private static final Integer des3_secret_key = new Integer(0x413);
    private static final AttributesItem des3_secret_class = new AttributesItem(
            des3_secret_key);
    /**
     * 0x3 (operation *) | 0x8 (PRIVATE_KEY) | 0x40 (DSA) = 0x4b.
     */
    private static final Integer dsa_private_key = new Integer(0x4b);
    private static final AttributesItem dsa_private_class = new AttributesItem(
            dsa_private_key);
    /**
     * 0x3 (operation *) | 0x4 (PUBLIC_KEY) | 0x40 (DSA) = 0x47.
     */
    private static final Integer dsa_public_key = new Integer(0x47);
    private static final AttributesItem dsa_public_class = new AttributesItem(
            dsa_public_key);
    /**
     * 0x3 (operation *) | 0x8 (PRIVATE_KEY) | 0x20 (RSA) = 0x2b.
     */
    private static final Integer rsa_private_key = new Integer(0x2b);
    private static final AttributesItem rsa_private_class = new AttributesItem(
            rsa_private_key);
    /**
     * 0x3 (operation *) | 0x4 (PUBLIC_KEY) | 0x20 (RSA) = 0x27.
     */
    private static final Integer rsa_public_key = new Integer(0x27);
    private static final AttributesItem rsa_public_class = new AttributesItem(
            rsa_public_key);

    /**
     * Every diagnostic print and trace in this class is guarded by a null check on this field, so
     * nothing is printed when no debug instance is returned.
     */
    private static Debug debug = Debug.getInstance("config");
    /**
     * Passed to debug entry, exit and text calls to tag trace output with this class.
     */
    private static String className = "com.ibm.crypto.pkcs11impl.provider.Config";

    /**
     * Fallback description. It is returned when there is no config source, or when the parsed
     * config has no description line.
     */
    private static String info = "IBMPKCS11Impl Provider implements the following:\n"
            + "Signature algorithms               : SHA1withDSA, SHA1withRSA, MD5withRSA, MD2withRSA \n"
            + "Cipher algorithms                  : AES, DES, TripleDES, RSA,\n"
            + "Key (pair) generator               : AES, DSA, RSA, DES, TripleDES\n"
            + "Message digest                     : MD2, MD5, SHA-1\n"
            + "Algorithm parameter generator      : DSA\n"
            + "Algorithm parameter                : AES, DSA, DES, TripleDES\n"
            + "Key factory                        : DSA, RSA\n"
            + "Secret key factory                 : AES, DES, TripleDES\n"
            + "Certificate                        : X.509\n"
            + "Secure random                      : PKCS11DeviceRNG (IBMSecureRandom)\n"
            + "Key store                          : PKCS11IMPLKS\n";

    static {
        // The wildcard 0x3 is GENERATE | IMPORT, so a stored "*" operation covers a request for
        // either one.
        OPERATIONS.put("GENERATE", new Integer(0x1));
        OPERATIONS.put("IMPORT", new Integer(0x2));
        OPERATIONS.put("*", new Integer(0x3));

        // Both the CKO_-prefixed and the bare spelling map to the same bit. The wildcard 0x1c is
        // 0x4 | 0x8 | 0x10, the OR of all three key types.
        KEYTYPE.put("CKO_PUBLIC_KEY", new Integer(0x4));
        KEYTYPE.put("PUBLIC_KEY", new Integer(0x4));
        KEYTYPE.put("CKO_PRIVATE_KEY", new Integer(0x8));
        KEYTYPE.put("PRIVATE_KEY", new Integer(0x8));
        KEYTYPE.put("CKO_SECRET_KEY", new Integer(0x10));
        KEYTYPE.put("SECRET_KEY", new Integer(0x10));
        KEYTYPE.put("*", new Integer(0x1c));

        // Prefixed and bare names share one bit. The header is uppercased first, so "rsa" and
        // "ckk_rsa" both land here.
        ALGORITHMS.put("CKK_RSA", new Integer(0x20));
        ALGORITHMS.put("RSA", new Integer(0x20));
        ALGORITHMS.put("CKK_DSA", new Integer(0x40));
        ALGORITHMS.put("DSA", new Integer(0x40));
        ALGORITHMS.put("CKK_DH", new Integer(0x80));
        ALGORITHMS.put("DH", new Integer(0x80));
        ALGORITHMS.put("CKK_AES", new Integer(0x100));
        ALGORITHMS.put("AES", new Integer(0x100));
        ALGORITHMS.put("CKK_DES", new Integer(0x200));
        ALGORITHMS.put("DES", new Integer(0x200));
        ALGORITHMS.put("CKK_DES3", new Integer(0x400));
        ALGORITHMS.put("DES3", new Integer(0x400));
        ALGORITHMS.put("CKK_RC4", new Integer(0x800));
        ALGORITHMS.put("RC4", new Integer(0x800));
        ALGORITHMS.put("CKK_BLOWFISH", new Integer(0x1000));
        ALGORITHMS.put("BLOWFISH", new Integer(0x1000));
        ALGORITHMS.put("CKK_GENERIC_SECRET", new Integer(0x2000));
        ALGORITHMS.put("GENERIC_SECRET", new Integer(0x2000));
        // MAC is another name for the generic-secret bit 0x2000. It gets no bit of its own.
        ALGORITHMS.put("MAC", new Integer(0x2000));
        // EC and ECDSA, with or without the CKK_ prefix, all share bit 0x4000, so templates for
        // them are interchangeable.
        ALGORITHMS.put("CKK_EC", new Integer(0x4000));  
        ALGORITHMS.put("EC", new Integer(0x4000)); 
        ALGORITHMS.put("CKK_ECDSA", new Integer(0x4000));  
        ALGORITHMS.put("ECDSA", new Integer(0x4000)); 
        // The wildcard sets every bit from 0x20 upward, covering every algorithm bit above and any
        // higher bit.
        ALGORITHMS.put("*", new Integer(0xffffffe0));

        // Attribute templates used when the config file says
        // "attributes = compatibility".
        des_secret_class.addItem(new Integer(0x1), Boolean.FALSE);
        des_secret_class.addItem(new Integer(0x103), Boolean.FALSE);
        des_secret_class.addItem(new Integer(0x104), Boolean.TRUE);
        des_secret_class.addItem(new Integer(0x105), Boolean.TRUE);
        des_secret_class.addItem(new Integer(0x106), Boolean.FALSE);
        des_secret_class.addItem(new Integer(0x107), Boolean.FALSE);

        // The DES3 template carries the same six entries as the DES one. The two templates differ
        // only in the key they are stored under.
        des3_secret_class.addItem(new Integer(0x1), Boolean.FALSE);
        des3_secret_class.addItem(new Integer(0x103), Boolean.FALSE);
        des3_secret_class.addItem(new Integer(0x104), Boolean.TRUE);
        des3_secret_class.addItem(new Integer(0x105), Boolean.TRUE);
        des3_secret_class.addItem(new Integer(0x106), Boolean.FALSE);
        des3_secret_class.addItem(new Integer(0x107), Boolean.FALSE);

        // The private-key templates and the public-key templates below are filled once here. The
        // same static objects are later put into every Config whose file says "attributes =
        // compatibility".
        dsa_private_class.addItem(new Integer(0x2), Boolean.TRUE);
        dsa_private_class.addItem(new Integer(0x1), Boolean.FALSE);
        dsa_private_class.addItem(new Integer(0x103), Boolean.FALSE);
        dsa_private_class.addItem(new Integer(0x108), Boolean.TRUE);

        dsa_public_class.addItem(new Integer(0x2), Boolean.FALSE);
        dsa_public_class.addItem(new Integer(0x1), Boolean.FALSE);
        dsa_public_class.addItem(new Integer(0x10a), Boolean.TRUE);

        rsa_private_class.addItem(new Integer(0x2), Boolean.TRUE);
        rsa_private_class.addItem(new Integer(0x1), Boolean.FALSE);
        rsa_private_class.addItem(new Integer(0x103), Boolean.FALSE);
        rsa_private_class.addItem(new Integer(0x105), Boolean.TRUE);
        rsa_private_class.addItem(new Integer(0x107), Boolean.TRUE);
        rsa_private_class.addItem(new Integer(0x108), Boolean.TRUE);

        rsa_public_class.addItem(new Integer(0x2), Boolean.FALSE);
        rsa_public_class.addItem(new Integer(0x1), Boolean.FALSE);
        rsa_public_class.addItem(new Integer(0x10a), Boolean.TRUE);
        rsa_public_class.addItem(new Integer(0x104), Boolean.TRUE);
        rsa_public_class.addItem(new Integer(0x106), Boolean.TRUE);
    }

    /* Simple and list items read from the config file */
    private HashMap<String, Item> configMap = new HashMap<>();
    /* Maps to the attributes field in the config file */
    private Map<Integer, AttributesItem> attributesMap = new LinkedHashMap<>();

    /*
     * Constructor to read in the config file and parse it for information.
     * 
     * @param configName - name of the config file (might be null).
     */
    Config(String configName) {
        // This constructor prints a plain line where the reader constructor calls debug.entry and
        // debug.exit.
        if (debug != null) {
            System.out.println("new Config instance");
        }
        // These keys are present but mapped to null, so get() returns null just as for an absent
        // key. Because of that, the null checks in parse, processSlot, processTokenLabel and
        // processMechanism treat them as not yet set.
        configMap.put(NAME, null);
        configMap.put(LIBRARY, null);
        configMap.put(DESCRIPTION, null);
        configMap.put(SLOT, null);
        configMap.put(MECHANISMS, null);

        // A null name leaves an empty config. Nothing is read, the name/library check never runs,
        // and the getters return their defaults.
        if (configName != null) {
            try (BufferedReader in = new BufferedReader(new FileReader(configName))) {
                // parse closes the reader once it reaches end of input; leaving this block closes
                // it when parse fails first.
                parse(in);
            } catch (IOException io) {
                if (debug != null) {
                    System.out.println(io.getMessage());
                }
                // Failures to open or close the file, for example a missing path, surface as a
                // RuntimeException carrying only the message. Parse errors arrive already wrapped
                // by parse.
                throw new RuntimeException(io.getMessage());
            }
        }
    }

    /*
     * Constructor to read in the config from a reader and parse it for
     * information.
     * 
     * @param in - reader for the config (might be null)
     */
    Config(BufferedReader in) {
        // Traced through debug.entry and debug.exit, unlike the file-name constructor.
        if (debug != null) {
            debug.entry(16384L, className, "Config", in);
        }
        configMap.put(NAME, null);
        configMap.put(LIBRARY, null);
        configMap.put(DESCRIPTION, null);
        configMap.put(SLOT, null);
        configMap.put(MECHANISMS, null);

        // With a null reader nothing is parsed and the required name/library check is skipped.
        if (in != null) {
            parse(in);
        }
        if (debug != null) {
            debug.exit(16384L, className, "Config");
        }
    }

    /**
     * This is the parsing part of Config. It reads every line of the
     * configuration, stores the recognized items and fails on anything
     * unexpected or when the provider name or library is missing.
     * 
     * @param in - A BufferedReader from which to read the configuration from
     */
    private void parse(BufferedReader in) {
        // Trace entry for parse.
        if (debug != null) {
            debug.entry(16384L, className, "parse", in);
        }
        try {
            String str;
            int lineNum = 0;
            // Reads until end of input. Block handlers may consume further lines from the same
            // reader and hand back the updated line count.
            while ((str = in.readLine()) != null) {
                // The line is trimmed before the count is bumped. lineNum is therefore 1-based for
                // the line just read, and it is used only in error messages.
                str = str.trim();
                lineNum++;

                // Only whole lines whose first non-blank character is '#' are skipped. A '#' after
                // a value stays part of that value.
                if (str.startsWith("#") || str.length() <= 0) {
                    continue; // read next line
                }

                // Dispatch is by prefix of the lowercased line, and the first matching branch
                // wins. For example, "SlotListIndex = 1" starts with "slot" and reaches
                // processSlot, which tells the two forms apart itself. The original casing is kept
                // for the handler.
                if (str.toLowerCase().startsWith(LIBRARY)) {
                    processSimpleItem(str);
                }

                else if (str.toLowerCase().startsWith(NAME)) {
                    processSimpleItem(str);
                }

                else if (str.toLowerCase().startsWith(DESCRIPTION)) {
                    processSimpleItem(str);
                }

                else if (str.toLowerCase().startsWith(SLOT)) {
                    // Covers both "slot" and "slotlistindex", since the second begins with the
                    // first.
                    processSlot(str);
                }
                
                else if (str.toLowerCase().startsWith(PUBLICKEYIMPORTONLY)) {
                    processPublicKeyImportOnly(str);
                }
                
                else if (str.toLowerCase().startsWith(TOKENLABEL)) {
                    processTokenLabel(str);
                }

                else if (str.toLowerCase().startsWith(ENABLED_MECHANISMS)) {
                    // Block handlers return the line counter advanced past the lines they
                    // consumed, keeping later error messages accurate.
                    lineNum = processMechanism(ENABLED_MECHANISMS, str, in,
                            lineNum);
                }
                else if (str.toLowerCase().startsWith(DISABLED_MECHANISMS)) {
                    lineNum = processMechanism(DISABLED_MECHANISMS, str, in,
                            lineNum);
                }

                else if (str.toLowerCase().startsWith(ATTRIBUTES)) {
                    lineNum = processAttributes(str, in, lineNum);
                } else {
                    // Any non-blank, non-comment line that matches no known prefix stops parsing
                    // with the offending line number and text.
                    String msg = "Unexpected attribute found, please check your config file at line "
                            + lineNum + ": \"" + str.trim() + "\"";
                    if (debug != null) {
                        System.out.println(msg);
                    }
                    throw new ConfigParsingException(msg);
                }
            } // end of loop
            // Closes the caller's reader once end of input is reached. This only happens when no
            // error was thrown in the loop.
            in.close();
            // Both keys are pre-put as null, so a file lacking either line fails here. Keys are
            // stored from the text before '=', so a line such as "libraryfile = x" is stored as
            // "libraryfile" and does not satisfy this check.
            if ((configMap.get(NAME) == null)
                    || (configMap.get(LIBRARY) == null)) {
                String msg = "You must specify a provider name and library in your config file.";
                if (debug != null) {
                    System.out.println(msg);
                }
                throw new ConfigParsingException(msg);
            }
        } catch (IOException io) {
            if (debug != null) {
                System.out.println(io.getMessage());
            }
            // Read errors are rethrown as RuntimeException with the message only.
            throw new RuntimeException(io.getMessage());
        } catch (ConfigParsingException cpe) {
            if (debug != null) {
                System.out.println(cpe.getMessage());
            }
            // Format errors become a RuntimeException with the same message. Unchecked exceptions
            // raised inside handlers, such as an index error from split, are not caught here and
            // propagate unchanged.
            throw new RuntimeException(cpe.getMessage());
        }
    }

    /*
     * Handles either a line like: attributes = compatibility
     * or an attributes(operation, keytype, algorithm) = { ... } block.
     */
    private int processAttributes(String  str, BufferedReader in, int line) throws IOException, ConfigParsingException {

        // With no '(' the line must be the compatibility form. Everything after the first '=' is
        // taken as the value.
        if (str.indexOf('(') == -1) { // implies "attributes = compatibility"

            // Takes the text between the first and second '='. A line with no '=' makes index 1
            // throw ArrayIndexOutOfBoundsException.
            String value = (str.split("="))[1].trim();
            if (!(value.equalsIgnoreCase(COMPATIBILITY))) {
                String msg = "Unexpected attributes value found at line "
                        + line
                        + ": \""
                        + value
                        + "\".  Please see the PKCS#11 Specification for "
                        + "valid format.";
                if (debug != null) {
                    System.out.println(msg);
                }
                throw new ConfigParsingException(msg);
            }

            // Registers the six static templates under their bitmask keys. A later attributes
            // block with the same triple, for example (*, secret_key, des) = 0x213, replaces the
            // template at that key. LinkedHashMap keeps the entry's original position in the
            // iteration order when a key is put again.
            attributesMap.put(des_secret_key, des_secret_class);
            attributesMap.put(des3_secret_key, des3_secret_class);
            attributesMap.put(dsa_private_key, dsa_private_class);
            attributesMap.put(dsa_public_key, dsa_public_class);
            attributesMap.put(rsa_private_key, rsa_private_class);
            attributesMap.put(rsa_public_key, rsa_public_class);
        } else { // attributes look like:
            // attributes(operation, keytype, algorithm) =
            // { each att on its own line }

            /* Collect the whole block up to the closing brace */
            StringBuffer buf = new StringBuffer(str);
            // Gathers lines until one ends with "}". If the header line already ends with "}", the
            // whole block is on one line and nothing more is read.
            while (!str.endsWith("}")) {
                str = in.readLine();
                // End of input before a closing brace is a format error.
                if (str == null) {
                    throw new ConfigParsingException("Invalid attribute "
                            + buf);
                }
                str = str.trim();
                line++;
                // Blank and comment lines inside the block are skipped but still counted.
                if (str.startsWith("#") || str.length() <= 0) {
                    continue; // read next line
                }
               
                // The space keeps the last token of one line separate from the first token of the
                // next.
                buf.append(str);
                buf.append(' ');
            }
           
            // The header must contain both parentheses. Their relative order is not checked here.
            if (buf.indexOf("(") < 0 || buf.indexOf(")") < 0) {
                throw new ConfigParsingException("Missing \"(\" or \")\" in: "
                        + buf);
            }

            // The first '=' must lie after the first ')' and before the first '{'. If '{' is
            // missing, indexOf gives -1, so the second test is always true and the block fails
            // here with a "Missing =" message.
            if (buf.indexOf("=") <= buf.indexOf(")")
                    || buf.indexOf("=") >= buf.indexOf("{")) {
                throw new ConfigParsingException("Missing \"=\" in: " + buf);
            }

            // Text between the first '(' and the first ')', e.g. "generate, secret_key, aes".
            String key = buf.substring(buf.indexOf("(") + 1, buf.indexOf(")"));

            // Text between the first '{' and the first '}'. Anything after that brace is ignored.
            String value = buf.substring(buf.indexOf("{") + 1, buf.indexOf("}"))
                    .trim();

            // Exactly three comma-separated fields are required. "generate, secret_key" fails,
            // while a trailing comma as in "a,b,c," still passes, because split drops trailing
            // empty strings.
            String[] fields = key.split(",");
            if (fields.length != 3) {
                String msg = "Attributes have incorrect format, please check your config file: "
                        + buf;
                if (debug != null) {
                    System.out.println(msg);
                }
                throw new ConfigParsingException(msg);
            }

            // Uppercasing makes the table lookups case-insensitive. Unknown words are rejected in
            // getIntRepresentation.
            String operation = fields[0].trim().toUpperCase();
            String keytype = fields[1].trim().toUpperCase();
            String algorithm = fields[2].trim().toUpperCase();

            // The template is keyed by the combined bitmask, which also becomes its key in
            // attributesMap.
            AttributesItem ai = new AttributesItem(getIntRepresentation(
                    operation, keytype, algorithm));

            // '=' is a delimiter too, so "CKA_TOKEN = true" and "CKA_TOKEN=true" both yield the
            // two tokens CKA_TOKEN and true. An odd token count means a name without a value, or
            // the reverse, and fails before anything is added.
            StringTokenizer st = new StringTokenizer(value, " \t\n\r\f=");

            /*
             * Tokens come in name/value pairs, so their number ought to be
             * even.
             */
            if ((st.countTokens() % 2) != 0) {
                throw new ConfigParsingException("Wrong attributes format "
                        + buf);
            }

            // Tokens are consumed in name/value pairs. The even-count check guarantees the second
            // nextToken call has a token.
            while (st.hasMoreTokens()) {
                String name = st.nextToken();
                // The prefix test ignores case, but the later field lookup does not.
                if (!(name.toUpperCase().startsWith("CKA_"))) {
                    String msg = "Unexpected attribute name found: "
                            + name
                            + ". Names must be CKA_xxx constants from the PKCS#11 specification.";
                    if (debug != null) {
                        System.out.println(msg);
                    }
                    throw new ConfigParsingException(msg);
                }
                String val = st.nextToken();

                Object objVal = null;
                try {
                    // true and false in any case become Boolean, and "null" stores a null value.
                    // Anything else goes through Integer.decode, which accepts "16", "0x10" or
                    // "#10" as sixteen, and "020" as octal sixteen. Text such as "yes", or a
                    // number beyond int range, gives NumberFormatException, reported with the
                    // offending pair.
                    if ((val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))) {
                        objVal = new Boolean(val);
                    } else if (val.equalsIgnoreCase("null")) {
                        objVal = null;
                    } else {
                        objVal = Integer.decode(val);
                    }
                } catch (NumberFormatException e) {
                    String msg = "Unexpected format found : "
                            + name
                            + " = "
                            + val
                            + ".\nPlease comment out any empty attribute options and specify values as either boolean, integer in either decimal or hexadecimal form, or as the word null.";
                    if (debug != null) {
                        System.out.println(msg);
                    }
                    throw new ConfigParsingException(msg);
                }

                // Drops the four-character prefix, so "CKA_TOKEN" looks up a field named "TOKEN".
                // "cka_token" passes the prefix check but looks up "token", which succeeds only if
                // such a field exists.
                name = name.substring(4);
                try {
                    // Reflection reads a public static field of PKCS11Object by name. get(null)
                    // works only for static fields, and the cast requires an Integer.
                    Integer nameNum = (Integer) PKCS11Object.class.getField(
                            name).get(null);
                   
                    ai.addItem(nameNum, objVal);
                } catch (NoSuchFieldException e) {
                    String msg = "Unexpected attribute name found: "
                            + name
                            + ". Names must be CKA_xxx constants from the PKCS#11 specification.";
                    if(debug != null){
                    	System.out.println(msg);
                    }
                    throw new ConfigParsingException(msg);
                } catch (Exception e) {
                    throw new ConfigParsingException(e.getMessage());
                }
            }
            // Putting under the bitmask means a second block with the same triple replaces the
            // first one entirely rather than merging with it.
            attributesMap.put((Integer) ai.getName(), ai);
        }
        // Returned so parse can continue counting from the last line consumed here.
        return line;
    }

    /*
     * Returns an Integer that holds the OR'ed value of the combination of
     * the (operation, keytype, algorithm) keys from the attributes in the config
     * file. For example if attributes(generate, secret_key, aes) = {....} then
     * the value returned would be 0x1 (GENERATE)| 0x10 (SECRET_KEY) | 0x100
     * (AES) = 0x111.
     */
    private Integer getIntRepresentation(String operation, String keytype,
            String algorithm)throws ConfigParsingException {

        // Callers pass uppercased words. Each of the three lookups reports its own error message.
        Integer opValue = OPERATIONS.get(operation);
        if (opValue == null) {
            String msg = "Valid values for operation are generate, import or * to match keys created using either a generate or a create operation.";
            if (debug != null) {
                System.out.println(msg);
            }
            throw new ConfigParsingException(msg);
        }

        Integer keyValue = KEYTYPE.get(keytype);
        if (keyValue == null) {
            String msg = "Valid values for keytype are CKO_PUBLIC_KEY, CKO_PRIVATE_KEY, CKO_SECRET_KEY or * to match any type of key.";
            if (debug != null) {
                System.out.println(msg);
            }
            throw new ConfigParsingException(msg);
        }

        Integer algValue = ALGORITHMS.get(algorithm);
        if (algValue == null) {
            String msg = "Unexpected key algorithm found: " + algorithm
                    + ". Algorithms must be CKK_xxx constants "
                    + "from the PKCS#11 specification or a * "
                    + "to match any algorithm.";
            if (debug != null) {
                System.out.println(msg);
            }
            throw new ConfigParsingException(msg);
        }
        // With wildcards in every position, (*, *, *) gives 0x3 | 0x1c | 0xffffffe0 = 0xffffffff.
        // getAttributes matches that key for any request.
        return new Integer(opValue.intValue() | keyValue.intValue()
                | algValue.intValue());
    }

    /* 
     * These are simple items like library, name and description fields
     * All this does is take in a String like:
     * library =  libP7z22.so
     * and construct:
     * SimpleItem(library, libP7z22.so)
     * and puts it into the configMap collection.
     */
    private void processSimpleItem(String str) {
        // The value is only the text between the first and second '=', so "description = a=b"
        // keeps "a". "library =" with nothing after it leaves no index 1 and throws
        // ArrayIndexOutOfBoundsException.
        String[] fields = str.split("=");
        // The map key is the trimmed, lowercased text before '=', and the value keeps its case.
        // "Name = Token1" becomes key "name" with value "Token1". A repeated line replaces the
        // earlier value.
        SimpleItem si = new SimpleItem(fields[0].trim().toLowerCase(), fields[1].trim());

        configMap.put((String) si.getName(), si);
    }

    /**
     * A second slot or slotListIndex line also fails, because SLOT is already set by then.
     */
    private void processSlot(String str)throws ConfigParsingException {
        //slot, slotListIndex and tokenlabel are mutually exclusive.
        //Only accept this one if none of them has been set yet.
        if (configMap.get(SLOT) == null && configMap.get(TOKENLABEL) == null) {
            // "slotListIndex = 2" is rewritten as "slot= 2" and stored under "slot" as "2".
            // getSlotIndex cannot tell which form was used.
            if (str.toLowerCase().startsWith(SLOT_LIST_INDEX)) {
                //Do this so that Item.getName returns SLOT.
                StringBuffer strbuff = new StringBuffer(SLOT);
                strbuff.append('=');
                strbuff.append((str.split("="))[1]);
                str = strbuff.toString();
            }
            processSimpleItem(str);
        } else {
            String msg = "slot, slotListIndex and tokenlabel are mutually exclusive, only provide one at the same time.  Please check your config file.";
            if (debug != null) {
                System.out.println(msg);
            }
            throw new ConfigParsingException(msg);
        }
    }

    private void processPublicKeyImportOnly(String str) throws ConfigParsingException {

        // Same '=' splitting as processSimpleItem. A missing value throws an index error before
        // the check below.
        String[] fields = str.split("=");
        // Only true or false, in any case, is accepted. It is stored lowercased and read back by
        // getPublicKeyImportOnly.
        if (fields[1].trim().equalsIgnoreCase("true") || fields[1].trim().equalsIgnoreCase("false")) {
            SimpleItem si = new SimpleItem(fields[0].trim()
                    .toLowerCase(), fields[1].trim()
                    .toLowerCase());
            configMap.put((String) si.getName(), si);

        }
        else {
            String msg = "Unexpected format found : " + fields[0] + " = "
            + fields[1] + ".\nPlease specify values as boolean (true, false)";
            if (debug != null) {
                System.out.println(msg);
            }
            throw new ConfigParsingException(msg);
        }
    }
    
       
    /**
     * processSlot checks the token label as well, so the two are exclusive in whichever order they
     * appear.
     */
    private void processTokenLabel(String str) throws ConfigParsingException {
        //TokenLabel and Slot Capabilities are mutually exclusive.
        //Only accept the token label if no slot has been set yet.
        if (configMap.get(SLOT) == null) {
            // Stored under "tokenlabel" with its case kept. A repeated tokenlabel line simply
            // replaces the value.
            processSimpleItem(str);
        } else {
            String msg = "You cannot provide slot or slotListIndex at the same time with token label. Please check your config file.";
            if (debug != null) {
                System.out.println(msg);
            }
            throw new ConfigParsingException(msg);
        }
    }
    
    
    /*
     * Constructs a ListItem for the set of mechanisms indicated by the
     * passed in key.
     */
    private int processMechanism(String key, String str, BufferedReader in, int line) throws ConfigParsingException, IOException {

        // MECHANISMS starts out mapped to null. After any stored list, a second enabled or
        // disabled block fails here, including a second block of the same kind.
        if (configMap.get(MECHANISMS) != null) {
            String msg = "You cannot provide both enabled and disabled mechanisms at the same time.  Please check your config file.";
            if (debug != null) {
                System.out.println(msg);
            }
            throw new ConfigParsingException(msg);
        }

        // The header line starts the buffer. Continuation lines are appended after it, each
        // followed by a space.
        StringBuffer buf = new StringBuffer();
        buf.append(str);
        buf.append(" ");
        // Reads until a line ends with "}". A one-line block needs no extra reads.
        while (!str.endsWith("}")) {
            str = in.readLine();
            if (str == null) {
                break; // must be end of file (won't happen unless missing
                // "}" from config file).
            }
            str = str.trim();
            line++;
            if (str.startsWith("#") || str.length() <= 0) {
                continue; // read next line
            }
          
            buf.append(str);
            buf.append(" ");
        }

        // A null str means input ended before the closing brace.
        if (str == null) {
            String msg = "Cannot parse the config file in its current format."
                    + "Please check that mechanisms are declared with '{' and '}' arround the value.";
            if (debug != null) {
                System.out.println(msg);
            }
            throw new ConfigParsingException(msg);
        }

        // Only the presence of '=' is checked. Its position relative to the braces is not.
        if (buf.indexOf("=") < 0) {
            throw new ConfigParsingException("Missing \"=\" in: " + buf);
        }

        // Everything between the first '{' and the first '}'.
        String value = buf.substring(buf.indexOf("{") + 1, buf.indexOf("}"));

        // "{}" gives an empty string and stores nothing, so MECHANISMS stays null and a later
        // block is still allowed. "{ }" gives a single space, so a ListItem with no mechanisms is
        // stored. With an empty enabled list, getSupportedServices keeps no token mechanisms.
        if (value != null && value.length() > 0) {
            // The ListItem is named by the block kind, so getMechanisms and getSupportedServices
            // can tell enabled from disabled.
            ListItem li = new ListItem(key);

            // Tokens are split on whitespace only.
            StringTokenizer st = new StringTokenizer(value);
            while (st.hasMoreTokens()) {
                String name = st.nextToken();
                // Unlike the CKA_ check, this prefix test is case-sensitive, so "ckm_rsa_pkcs" is
                // rejected as an unexpected mechanism.
                if ((name.startsWith("CKM_"))) {
                    name = name.substring(4);
                    try {
                        // Reads the public static field of PKCS11Mechanism named by the text after
                        // "CKM_". Its Integer value is the mechanism code later compared against
                        // the token's codes.
                        Integer mechanism = (Integer) PKCS11Mechanism.class
                                .getField(name).get(null);
                        li.addItem(mechanism);
                    } catch (NoSuchFieldException nfe) {
                        String msg = "Unexpected mechanism found: "
                                + name
                                + ". "
                                + "Mechanisms must be CKM_xxx and "
                                + "be supported by both the IBMPKCS11Impl "
                                + "provider and PKCS#11 token.";
                        if (debug != null) {
                            System.out.println(msg);
                        }
                        throw new ConfigParsingException(msg);
                    } catch (Exception e) {
                        // Any other reflective failure is only traced, and that token is silently
                        // left out of the list.
                        if (debug != null) {
                            debug.text(16384L, className,
                                    "processMechanism", e.getMessage());
                        }
                    }
                } else {

                    String msg = "Unexpected mechanism found: "
                            + name
                            + ". "
                            + "Mechanisms must be CKM_xxx and "
                            + "be supported by both the IBMPKCS11Impl "
                            + "provider and PKCS#11 token.";
                    if (debug != null) {
                        System.out.println(msg);
                    }
                    throw new ConfigParsingException(msg);
                }
            }
            // Stored only when the block had content, and stored once every token has resolved or
            // been skipped.
            configMap.put(MECHANISMS, li);
        }
        // Line counter advanced past the block, for parse's later messages.
        return line;
    }

    /**
     * Reads the provider name from the given config file.
     * 
     * @return the provider name suffix
     */
    public static String getProviderNameSuffix(String configName) throws ProviderException {

        // Works from the raw text without running parse, so it needs no library line and does not
        // validate the file.
        String name = null;
        // The file is opened for this call alone and closed on leaving the block.
        try (BufferedReader in = new BufferedReader(new FileReader(configName))) {
            name = getProviderNameSuffix(in);

        } catch (Exception io) {
            // Any failure, including a missing file, is reported as a ProviderException that names
            // the file. The original exception is not attached.
            String msg = "Error reading config file: " + configName
                    + " while" + " trying to retrieve name.";
            if (debug != null) {
                System.out.println(msg);
            }
            throw new ProviderException(msg);
        }
        return name;
    }

    public static String getProviderNameSuffix(BufferedReader in) throws ProviderException {

        String name = null;
        try {
            // The mark lets reset rewind the reader, so the caller can then hand the same reader
            // to the Config constructor. If more than 2000 characters are read before the name
            // line is found, the mark may be invalid, and reset throws an IOException that becomes
            // a ProviderException.
            in.mark(2000);
            String str = null;
            // Takes the first trimmed line whose lowercase form starts with "name". Comment lines
            // begin with '#' and so never match.
            while ((str = in.readLine()) != null) {
                str = str.trim();

                if (str.toLowerCase().startsWith(NAME)) {
                    String[] fields = str.split("=");

                    name = fields[1].trim();
                    break;
                }
            }
            // Rewinds to the mark, even when no name line was found.
            in.reset();
        } catch (IOException io) {
            String msg = "Error reading config file: " + " while"
                    + " trying to retrieve name.";
            if (debug != null) {
                System.out.println(msg);
            }
            throw new ProviderException(msg);
        }
        // "name = Token1" gives "-Token1". Without a name line, name is still null and the result
        // is "-null".
        return "-" + name; // the name of the provider
    }

    /**
     * Reads the provider description from the given config file, or returns
     * the default description when no file is given.
     * 
     * @return a description of the provider.
     */
public static String getDescription(String configName)throws ProviderException {

        String description = null;
        // No file means the built-in info text. A file without a description line yields null
        // instead.
        if (configName == null) {
            description = info;
        } else {
            try (BufferedReader in = new BufferedReader(new FileReader(configName))) {
                description = getDescription(in);
            } catch (Exception io) {
                String msg = "Error reading config file: "+ configName+ " while trying to retrieve description.";
                if (debug != null) {
                    System.out.println(msg);
                }
                throw new ProviderException(msg);
            }
        }
        return description;
    }
    
    public static String getDescription(BufferedReader in)throws ProviderException {

        String description = null;
        // A null reader returns info. The file-name overload never passes null, since it handles a
        // null name itself.
        if(in != null) {
            try {
                // Same mark/reset scheme and 2000-character limit as the name reader.
                in.mark(2000);
                String str = null;
                while ((str = in.readLine()) != null) {
                    str = str.trim();

                    // First line whose lowercase form starts with "description". Its value stops
                    // at the next '='.
                    if (str.toLowerCase().startsWith(DESCRIPTION)) {
                        String[] fields = str.split("=");
                        description = fields[1].trim();
                        break;
                    }
                }
                in.reset();
            }
            catch (IOException io) {
                String msg = "Error reading config file: " +" while trying to retrieve description.";
                if (debug != null) {
                    System.out.println(msg);
                }
                throw new ProviderException(msg);
            }
        } else {
            // Fallback for a null reader.
            description = info;
        }
        return description;
    }

    /*
     * @return - the name of the native PKCS#11 library file.
     */
    public String getLibraryName() {

        // Null when no library line was parsed. Only a config built without a source can reach the
        // getter that way.
        String value = null;
        Item item = configMap.get(LIBRARY);
        if (item != null) {
            value = (String) item.getValue();
        }
        return value;
    }

    /*
     * @return - the name of the provider
     */
    public String getProviderNameSuffix() {

        // Instance form of the suffix: null without a name item rather than "-null".
        String value = null;
        Item item = configMap.get(NAME);
        if (item != null) {
            value = "-" + item.getValue();
        }
        return value;
    }

    /*
     * @return - the description of the provider.
     */
    public String getDescription() {

        // Falls back to info when no description line was parsed, unlike the static reader, which
        // returns null in that case.
        String value = info;
        Item desc = configMap.get(DESCRIPTION);
        if (desc != null) {
            value = (String) desc.getValue();
        }
        return value;
    }

    /*
     * @return - the configured slot index, 0 if none
     */
    public int getSlotIndex() {

        // Defaults to 0. A non-numeric slot value is accepted while parsing and only fails here
        // with NumberFormatException.
        int value = 0;
        Item si = configMap.get(SLOT);
        if (si != null) {
            value = Integer.parseInt((String) si.getValue());
        }
        return value;
    }
    
    /**
     * Null unless a tokenlabel line was parsed.
     */
    public String getTokenLabel() {
        String value = null;
        Item si = configMap.get(TOKENLABEL);
        if (si != null) {
            value = (String) si.getValue();
        }
        return value;

    }
    
    /**
     * False unless the file set it. Stored values are lowercased true or false, so parseBoolean
     * reads them directly.
     */
    public boolean getPublicKeyImportOnly() {
        boolean value = false;
        Item si = configMap.get(PUBLICKEYIMPORTONLY);
        if (si != null) {
            value = Boolean.parseBoolean((String) si.getValue());
        }
        return value;
    }

    /**
     * Null when the config has a disabled list or no list at all.
     */
    public ArrayList<Integer> getEnabledMechanisms() {
        return getMechanisms(true);
    }

    /**
     * Null when the config has an enabled list or no list at all.
     */
    public ArrayList<Integer> getDisabledMechanisms() {
        return getMechanisms(false);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Integer> getMechanisms(boolean enabledMechanism) {

        // Returns the stored list only when its kind matches the request. Otherwise it returns
        // null, so at most one of the two public getters returns a list.
        ArrayList<Integer> value = null;
        Item li = configMap.get(MECHANISMS);
        if (li != null) {
            if ((li.getName().equals(ENABLED_MECHANISMS) && enabledMechanism)
                    || (li.getName().equals(DISABLED_MECHANISMS) && !enabledMechanism)) {
                value = (ArrayList<Integer>)li.getValue();
            }
        }
        return value;
    }

    /*
     * @return - the merged attributes of every configured attribute set that
     * matches the given (operation, keytype, algorithm); null arguments match
     * anything. Throws a RuntimeException if an argument is not recognized.
     */
    public HashMap<Integer, Object> getAttributes(String operation, Integer keytype,
            Integer algorithm) {

        // value collects the merged result. attrib just points at each matching template's map in
        // turn.
        HashMap<Integer, Object> attrib = new HashMap<>() ;
        HashMap<Integer, Object> value =new HashMap<>();
        Iterator it;
        Object o;

        // A null argument becomes the wildcard for its position. A null operation, for example,
        // becomes "*", which is 0x3.
        operation = (operation == null) ? "*" : operation.toUpperCase();
        // The key type and algorithm codes are turned into names. Those names must be keys of
        // KEYTYPE and ALGORITHMS, or the check below throws.
        String key = keytype == null ? "*" : PKCS11Object.classToString(keytype);
        String alg = algorithm == null ? "*" : PKCS11Object.keyToString(algorithm);

        Integer opVal = OPERATIONS.get(operation);
        Integer keyVal = KEYTYPE.get(key);
        Integer algVal = ALGORITHMS.get(alg);
        // An operation other than GENERATE, IMPORT or "*" is rejected here, as is any code whose
        // name is not in the tables.
        if (opVal == null || keyVal == null || algVal == null) {
            throw new RuntimeException("Invalid arguments: " + operation + ","
                    + key + "," + alg);
        }


        // The request as a bitmask, built the same way as the stored keys.
        int paramVal = (opVal.intValue() | keyVal.intValue() | algVal
                .intValue());

        // Goes through the templates in first-insertion order, so a later matching template
        // overrides earlier ones for the same attribute id.
        it = attributesMap.entrySet().iterator();
        Map.Entry entry;

        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            int hmKey = ((Integer) (entry.getKey())).intValue();
            // Matches when every requested bit is set in the stored key. A request of 0x111
            // matches a (*, *, *) key of 0xffffffff, but not the DES template 0x213: 0x111 & 0x213
            // = 0x011. A null argument requests all wildcard bits of its field, so only templates
            // stored with "*" in that position match it.
            if (paramVal == (paramVal & hmKey)) {

                // The cast requires the template's value to be a HashMap of attribute id to value.
                o = ((Item) (entry.getValue())).getValue();
                attrib = (HashMap<Integer, Object>) o;
                Iterator it2 = attrib.entrySet().iterator();
                while(it2.hasNext()) {
                    Map.Entry entry2 = (Map.Entry) it2.next();
                    
                    // Copies each entry into the result. A later match overwrites an attribute id
                    // set by an earlier one, and null values are copied as well.
                    value.put((Integer)entry2.getKey(), entry2.getValue());
                }
            }
        }
        // Empty when nothing matches.
        return value;
    }

    /**
     * This method returns the services supported by this provider based on
     * it's configuration file and the supported mechanisms given to it.
     * 
     * If there are enabled mechanisms in the config, the token mechanisms are
     * masked with the enabled mechanisms.
     * If there are disabled mechanisms in the config, those mechanisms are
     * removed from the token mechanisms.
     * 
     * After defining the set of mechanisms supported by the token, it maps every mechnism
     * to the appropriate service and then fill in the returned list.
     * 
     * @param mechanismList
     *            - the mechanisms supported by the token.
     * @return the list of services supported by that provider as an array of
     *         SupportedServices.
     */
    public SupportedServices[] getSupportedServices(int[] mechanismList) {

    	// Boxes the token's codes so they can be compared with the Integer codes from the config
    	// list.
    	ArrayList<Integer> tokenMechanisms = convertToArrayList(mechanismList);
    	Iterator<Integer> it;
        HashSet<SupportedServices> servicesList;
        // The cast relies on processMechanism storing a ListItem under MECHANISMS.
        ListItem li = (ListItem) configMap.get(MECHANISMS);
     
        if(li != null) {
        	ArrayList<Integer> configMechs = (ArrayList<Integer>)li.getValue(); 
        	// Enabled list: keeps the configured codes the token also reports, in config order.
        	// Token {0, 3, 5} with enabled {3, 7} gives {3}.
        	if(li.getName().equals(ENABLED_MECHANISMS)){
        		it = configMechs.iterator();
        		
        		while(it.hasNext()){
        			if(!tokenMechanisms.contains(it.next())){
        				it.remove();
        			}
        		}
        		// From here on the filtered config list stands in for the token list.
        		tokenMechanisms = configMechs;
        	} else {
        		// Disabled list: removes the configured codes from the token list, keeping token
        		// order. Token {0, 3, 5} with disabled {3} gives {0, 5}.
        		it = tokenMechanisms.iterator();
        		while(it.hasNext()){
        			if(configMechs.contains(it.next())){
        				it.remove();
        			}
        		}
        	}
        }
        /*
         * Now that we have the mechanisms supported
         * by the Token, let's map those mechanisms to the 
         * services...
         */
        servicesList = getSupportedServicesList(tokenMechanisms);
        // Converted from a HashSet, so the order of the returned array is not defined.
        return servicesList.toArray(new SupportedServices[0]);
        
    }
    
    private HashSet<SupportedServices> getSupportedServicesList(ArrayList<Integer> tokenMechanisms){
        
        // A HashSet, so any removal of repeated entries rests on how SupportedServices defines
        // equality.
        HashSet<SupportedServices> servicesList = new HashSet<>();
        
    	// These flags record whether raw signing, digest and combined signature codes were seen.
    	// After the loop they decide which fallback signatures to add.
    	boolean dsa = false, rsapkcs = false, md2 = false, 
		md5 = false, sha = false, dsasha = false, rsamd2 = false, 
		rsamd5 = false, rsasha = false;              
    	String[] aliases = null;
    	
    	// Each code selects a case of the switch that adds one or more service entries, each
    	// tagged with that code. Codes with no case hit default and add nothing.
    	for (Integer i : tokenMechanisms) {
    		if (debug != null) {
                debug.text(16384L, className, "Init", "Mechanism: "+
                		i.toString());
            }

    		// The following comments indicate which provider class is returned.
    		switch (i.intValue()) {
    		
    		/* Start RSA mechanisms */ 
    		// IBMPKCS11Impl:RSAPKCS11KeyPairGenerator
    		case 0: 
    			aliases = new String[2];
    			// RSA OID
    			aliases[0] = "OID.1.2.5.8.1.1"; 
    			aliases[1] = "1.2.5.8.1.1";
    			servicesList.add(new SupportedServices("KeyPairGenerator",
        				       "RSA",
        				       "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyPairGenerator",
        				        aliases,i.intValue()));

    			// IBMPKCS11Impl:RSAPKCS11KeyFactory
    			aliases = new String[4];
    			//RSA OID
                aliases[0] = "OID.1.2.5.8.1.1"; 
                aliases[1] = "1.2.5.8.1.1"; 
                //PKCS1 RSA OID
                aliases[2] = "OID.1.2.840.113549.1.1.1";  
                aliases[3] = "1.2.840.113549.1.1.1"; 
                servicesList.add(new SupportedServices("KeyFactory",
        				       "RSA",
        				       "com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyFactory",
        				        aliases,i.intValue()));
    		    break;
    		// Besides its own service, this code sets rsapkcs, which enables the RSA fallback
    		// signatures added after the loop.
    		case 1:
    			rsapkcs = true; 
    		    //IBMPKCS11Impl:PKCS11SSLHashingwithRSA
    		    servicesList.add(new SupportedServices("Signature",
			       "RSAforSSL",
			       "com.ibm.crypto.pkcs11impl.provider.PKCS11SSLHashingwithRSA",
			        null,i.intValue()));
    		    break;
    		case 3:
	            //IBMPKCS11Impl:RSACipher
    		    aliases = new String[2];
    		    aliases[0] = "RSAforSSL";
	            aliases[1] = "RSA/SSL/PKCS1Padding";
    		    servicesList.add(new SupportedServices("Cipher",
			       "RSA",
			       "com.ibm.crypto.pkcs11impl.provider.RSACipher",
			        aliases, i.intValue()));
    		    break;
    		// Setting rsamd2 suppresses the MD2withRSA fallback below.
    		case 4: rsamd2 = true;
                   //IBMPKCS11Impl:GeneralSignature (MD2withRSA)
		            aliases = new String[6];
		            aliases[0] = "PKCS11MD2withRSA";
		            aliases[1] = "MD2/RSA";
		            aliases[2] = "OID.1.2.840.113549.1.1.2";
		            aliases[3] = "1.2.840.113549.1.1.2";
		            aliases[4] = "OID.1.3.14.3.2.24";
		            aliases[5] = "1.3.14.3.2.24";
                    servicesList.add(new SupportedServices("Signature",
    				       "MD2withRSA",
    				       "com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
    				        aliases,i.intValue()));
       			    break;
    		case 5: rsamd5 = true;
                    //IBMPKCS11Impl:GeneralSignature (MD5withRSA)
	                aliases = new String[6];
	                aliases[0] = "PKCS11MD5withRSA";
	                aliases[1] = "MD5/RSA";
	                aliases[2] = "OID.1.2.840.113549.1.1.4";
	                aliases[3] = "1.2.840.113549.1.1.4";
	                aliases[4] = "OID.1.3.14.3.2.25";
	                aliases[5] = "1.3.14.3.2.25";
                    servicesList.add(new SupportedServices("Signature",
    				       "MD5withRSA",
    				       "com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
    				        aliases,i.intValue()));
                    break;
    		// rsasha is set by this case and by cases 64, 65 and 66. Any of the four suppresses
    		// the SHA1withRSA fallback.
    		case 6: rsasha = true;
    		         //IBMPKCS11Impl:GeneralSignature (SHA1withRSA)
                  aliases = new String[11];
	              aliases[0] = "PKCS11SHA1withRSA";
                  aliases[1] = "SHA-1withRSA";
                  aliases[2] = "SHA-1/RSA";
                  aliases[3] = "SHA1/RSA";
                  aliases[4] = "SHA/RSA";
                  aliases[5] = "SHAwithRSA"; 
                  aliases[6] = "RSA";
                                    
                  aliases[7] = "OID.1.3.14.3.2.26"; // sha1 only OID
                  aliases[8] = "1.3.14.3.2.26"; // sha1 only OID
                  aliases[9] = "OID.1.2.840.113549.1.1.5"; // sha1
                  aliases[10] = "1.2.840.113549.1.1.5"; // sha1 
                  servicesList.add(new SupportedServices("Signature",
                         "SHA1withRSA",
                         "com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
                          aliases,i.intValue()));
    		         break;
    		case 64: rsasha = true;
    		          //IBMPKCS11Impl:GeneralSignature (SHA256withRSA)
    		            aliases = new String[7];
	 		              
    		            aliases[0] = "SHA256withRSA";
    		            aliases[1] = "SHA2withRSA";
    		            aliases[2] = "SHA-256withRSA";
    		            aliases[3] = "SHA-256/RSA";
    		            aliases[4] = "SHA256/RSA";
	                    
    		            aliases[5] = "OID.1.2.840.113549.1.1.11";
    		            aliases[6] = "1.2.840.113549.1.1.11";
    					servicesList.add(new SupportedServices("Signature",
      				       "SHA256withRSA",
      				       "com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
      				        aliases,i.intValue()));
      		            break;
    		case 65: rsasha = true;
    		          //IBMPKCS11Impl:GeneralSignature (SHA384withRSA)
    		            aliases = new String[7];
	 		            aliases[0] = "SHA384withRSA";
	 		            aliases[1] = "SHA3withRSA";
	 		            aliases[2] = "SHA-384withRSA";
	 		            aliases[3] = "SHA-384/RSA";
	 		            aliases[4] = "SHA384/RSA";
	                    
	 		            aliases[5] = "OID.1.2.840.113549.1.1.12";
	 		            aliases[6] = "1.2.840.113549.1.1.12";
     					servicesList.add(new SupportedServices("Signature",
        				       "SHA384withRSA",
        				       "com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
        				       aliases,i.intValue()));
    		            break;
    		case 66: rsasha = true;
    		          //IBMPKCS11Impl:GeneralSignature (SHA512withRSA)
    		            aliases = new String[7];
	 		              
	 		            aliases[0] = "SHA5withRSA";
	 		            aliases[1] = "SHA512withRSA";
	 		            aliases[2] = "SHA-512withRSA";
	 		            aliases[3] = "SHA-512/RSA";
	 		            aliases[4] = "SHA512/RSA";
	                    
	 		            aliases[5] = "OID.1.2.840.113549.1.1.13";
	 		            aliases[6] = "1.2.840.113549.1.1.13";
     					servicesList.add(new SupportedServices("Signature",
        				       "SHA512withRSA",
        				       "com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
        				        aliases,i.intValue()));
        				break;
        				
    		   
        	/* Start DH mechanisms */		        	
    		case 32:
    			servicesList.add(new SupportedServices("KeyPairGenerator",
    				       												"DH",
    				       "com.ibm.crypto.pkcs11impl.provider.DHPKCS11KeyPairGenerator",
    				        null,i.intValue()));
    			break;
    		case 33:  	
    			//	IBMPKCS11Impl:DHPKCS11KeyAgreement
	    			aliases = new String[2];
	    			aliases[0] = "OID.1.2.840.113549.1.3.1"; // OID of PKCS#3 DH
	    			aliases[1] = "1.2.840.113549.1.3.1"; 
	    			servicesList.add(new SupportedServices("KeyAgreement",
	    				       												"DH",
	    				       												"com.ibm.crypto.pkcs11impl.provider.DHPKCS11KeyAgreement",
	    				        											aliases,i.intValue()));
	    			
	    			servicesList.add(new SupportedServices("KeyFactory",
	    					"DH",
	    					"com.ibm.crypto.pkcs11impl.provider.DHPKCS11KeyFactory",
	    					null,i.intValue()));
	    			
    			break;
    		// Adds DH parameter generation and parameter services. These are separate from the DH
    		// key pair and key agreement cases 32 and 33.
    		case 8193:
    			// IBMPKCS11Impl:DHPKCS11ParameterGenerator
    			servicesList.add(new SupportedServices("AlgorithmParameterGenerator",
    					"DH",
    					"com.ibm.crypto.pkcs11impl.provider.DHPKCS11ParameterGenerator",
    					null,i.intValue()));
    			// IBMPKCS11Impl:DHPKCS11Parameters
    			servicesList.add(new SupportedServices("AlgorithmParameters",
    					"DH",
    					"com.ibm.crypto.pkcs11impl.provider.DHPKCS11Parameters",
    					null,i.intValue()));
    			break;
	    		
	    	/* Start ECDH mechanisms */		        	
	    	case 4176:  	
	    			servicesList.add(new SupportedServices("KeyAgreement",
	    					"ECDH",
	    					"com.ibm.crypto.pkcs11impl.provider.ECDHPKCS11KeyAgreement",
	    					null,i.intValue()));
	    			
	    			aliases = new String[1];
	    			// ECC OID
	    			aliases[0] = "1.2.840.10045.2.1"; 
	    			servicesList.add(new SupportedServices("AlgorithmParameters",
	    					"EC",
	    					"com.ibm.security.ec.ECParameters",
	    					aliases,
	    					i.intValue()));
	    			// IBMPKCS11Impl:DHPKCS11KeyFactory
	    	        servicesList.add(
	    	                new SupportedServices("KeyFactory",
	    	                        "ECDH",
	    	                        "com.ibm.crypto.pkcs11impl.provider.DHPKCS11KeyFactory",
	    	                        null,i.intValue()));
	    			
	    		break;	
		        	
	    		
	    		
        	/* Start Hashing mechanisms */
        	case 512: md2 = true;
            	//IBMPKCS11Impl:MD2
      			servicesList.add(
      					new SupportedServices("MessageDigest",
      							"MD2",
      							"com.ibm.crypto.pkcs11impl.provider.GeneralHashing",
      							null,i.intValue()));
      			break;        			
        	// md5 gates the MD5withRSA fallback. md2, set by case 512 above, gates the MD2withRSA
        	// one.
        	case 528: md5 = true;
            	//	IBMPKCS11Impl:MD5
      			servicesList.add(
      					new SupportedServices("MessageDigest",
      							"MD5",
      							"com.ibm.crypto.pkcs11impl.provider.GeneralHashing",
      							null,i.intValue()));
      			break;      			
        	case 529:
     			// IBMPKCS11Impl:HmacMD5          		
     			servicesList.add(
     					new SupportedServices("Mac", "HmacMD5",
     							"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac",
     							null,i.intValue()));
        		break;
        	// sha is set by this digest case and by cases 592, 608 and 624. Any one of them counts
        	// for the SHA1withRSA and SHA1withDSA fallbacks.
        	case 544: sha = true;
        		//IBMPKCS11Impl:SHA-1,
        		//IBMPKCS11Impl:SHA1
                aliases = new String[2];
    			aliases[0] = "SHA-1";
    			aliases[1] = "SHA1";
    			servicesList.add(
    					new SupportedServices("MessageDigest",
    							"SHA",
    							"com.ibm.crypto.pkcs11impl.provider.GeneralHashing",
    							aliases,i.intValue()));
    			break;        			
        	case 545:     			
            	// IBMPKCS11Impl:HmacSHA-1,
                aliases = new String[1];
                aliases[0] = "HmacSHA-1";
    			servicesList.add(
    					new SupportedServices("Mac", "HmacSHA1",
    							"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac",
    							aliases,i.intValue()));
    			break;        			
    		case 592: sha = true;
    			//IBMPKCS11Impl:SHA-256,
    			//IBMPKCS11Impl:SHA-2,
    			//IBMPKCS11Impl:SHA256
                aliases = new String[3];
    			aliases[0] = "SHA-2";
    			aliases[1] = "SHA-256";
    			aliases[2] = "SHA256";
    			servicesList.add(
    					new SupportedServices("MessageDigest",
    							"SHA-256",
    							"com.ibm.crypto.pkcs11impl.provider.GeneralHashing",
    							aliases,i.intValue()));			
    			break;     			
    		case 593:     			
    			// IBMPKCS11Impl:HmacSHA256                		
    			servicesList.add(
    					new SupportedServices("Mac", "HmacSHA256",
    							"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac",
    							null,i.intValue()));
    			break;        			
    		case 608: sha = true;
    			//	IBMPKCS11Impl:SHA-384,
        		// IBMPKCS11Impl:SHA-3,	
        		// IBMPKCS11Impl:SHA384
                aliases = new String[3];
    			aliases[0] = "SHA-3";
    			aliases[1] = "SHA-384";
    			aliases[2] = "SHA384";
    			servicesList.add(
    					new SupportedServices("MessageDigest",
    							"SHA-384",
    							"com.ibm.crypto.pkcs11impl.provider.GeneralHashing",
    							aliases,i.intValue()));			
    			break;    			
    		case 609:     			
    			// IBMPKCS11Impl:HmacSHA384    			        		
    			servicesList.add(
    					new SupportedServices("Mac", "HmacSHA384",
    							"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac",
    							null,i.intValue()));
    			break;         			
    		case 624: sha = true;  
    			//IBMPKCS11Impl:SHA-512,
    			//IBMPKCS11Impl:SHA-5,
    			//IBMPKCS11Impl:SHA512    			
    			
                aliases = new String[3];
    			aliases[0] = "SHA-5";
    			aliases[1] = "SHA-512";
    			aliases[2] = "SHA512";
    			servicesList.add(
    					new SupportedServices("MessageDigest",
    							"SHA-512",
    							"com.ibm.crypto.pkcs11impl.provider.GeneralHashing",
    							aliases,i.intValue()));			
    			break; 
    		case 625:     			
    			// IBMPKCS11Impl:HmacSHA512                		
    			servicesList.add(
    					new SupportedServices("Mac", "HmacSHA512",
    							"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Hmac",
    							null,i.intValue()));
    			break; 

    		/* Start DSA mechanisms */		        
    		case 16: 
    			//IBMPKCS11Impl:DSAPKCS11KeyPairGenerator
    			aliases = new String[4];
    			aliases[0] = "OID.1.2.840.10040.4.1";
    			aliases[1] = "1.2.840.10040.4.1";
    			aliases[2] = "OID.1.3.14.3.2.12";
    			aliases[3] = "1.3.14.3.2.12";
    			servicesList.add(new SupportedServices("KeyPairGenerator",
    				       													"DSA",
    				       "com.ibm.crypto.pkcs11impl.provider.DSAPKCS11KeyPairGenerator",
    				        aliases,i.intValue()));
    			
    			//IBMPKCS11Impl:DSAParameterGenerator              
    			servicesList.add(new SupportedServices("AlgorithmParameterGenerator",
    					"DSA","com.ibm.crypto.pkcs11impl.provider.DSAParameterGenerator",
    					null,i.intValue()));
    				    			
    			//IBMPKCS11Impl:DSAParameters   
    			aliases = new String[2];
    			aliases[0] = "1.3.14.3.2.12";
    			aliases[1] = "1.2.840.10040.4.1";
    			servicesList.add(new SupportedServices("AlgorithmParameters",
    					"DSA","com.ibm.crypto.pkcs11impl.provider.DSAParameters",
    					aliases,i.intValue()));
    			    			    						
    			//IBMPKCS11Impl:DSAPKCS11KeyFactory  
    			aliases = new String[4];
    			aliases[0] = "OID.1.3.14.3.2.12";
    			aliases[1] = "1.3.14.3.2.12";
    			aliases[2] = "OID.1.2.840.10040.4.1";
    			aliases[3] = "1.2.840.10040.4.1";
    			
    			servicesList.add(new SupportedServices("KeyFactory",
    					"DSA","com.ibm.crypto.pkcs11impl.provider.DSAPKCS11KeyFactory",
    					aliases,i.intValue()));   
    			break;                   

        	// dsa records the raw DSA signing code used by the SHA1withDSA fallback.
        	case 17: dsa = true;
        		// IBMPKCS11Impl:PKCS11SSLHashingwithDSA
                servicesList.add(
                		new SupportedServices("Signature",
                				"DSAforSSL",
                				"com.ibm.crypto.pkcs11impl.provider.PKCS11SSLHashingwithDSA",
                				null,i.intValue()));
    			break;          
        	
        	// dsasha suppresses the SHA1withDSA fallback below.
        	case 18: dsasha = true;
        		// IBMPKCS11Impl:GeneralSignature (SHA1withDSA)
                aliases = new String[15];
                aliases[0] = "PKCS11SHA1withDSA";
    			aliases[1] = "SHA-1withDSA";
    			aliases[2] = "SHA-1/DSA";
    			aliases[3] = "SHA1/DSA";
    			aliases[4] = "SHA/DSA";
    			aliases[5] = "SHAwithDSA";
    			aliases[6] = "DSAwithSHA1";
                aliases[7] = "DSA";
                aliases[8] = "DSS";
                aliases[9] = "OID.1.3.14.3.2.13";
                aliases[10] = "1.3.14.3.2.13";
                aliases[11] = "OID.1.2.840.10040.4.3";
                aliases[12] = "1.2.840.10040.4.3";
                aliases[13] = "OID.1.3.14.3.2.27";
                aliases[14] = "1.3.14.3.2.27";
	            
    			servicesList.add(
    					new SupportedServices("Signature",
    							"SHA1withDSA",
    							"com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
    							aliases,i.intValue()));
    			
        		break; 

        	/* Start 3DES mechanisms */    			
        	case 305: 
    			
    			// IBMPKCS11Impl:GeneralPKCS11KeyGenerator
        		aliases = new String[3];
        		aliases[0] = "TripleDES";
        		aliases[1] = "DESede/CBC/NoPadding";
        		aliases[2] = "3DES";

    			// Code 305 adds three services that share this one alias array.
    			servicesList.add(new SupportedServices("KeyGenerator",
        					"DESede",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator",
        					aliases,i.intValue()));
    			
    			//IBMPKCS11Impl:GeneralPKCS11Parameters
    			servicesList.add(new SupportedServices("AlgorithmParameters",
        					"DESede",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters",
        					aliases,i.intValue()));
    							  
    			//IBMPKCS11Impl:GeneralPKCS11KeyFactory
    			servicesList.add(new SupportedServices("SecretKeyFactory",
        					"DESede",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
        					aliases,i.intValue()));
    			break;       	

        	// Any of the three codes adds the same DESede Cipher entry, tagged with the code that
        	// triggered it.
        	case 306:
        	case 307:
        	case 310: 
    			
    			// IBMPKCS11Impl:GeneralPKCS11Cipher (DESede)
        		aliases = new String[3];
        		aliases[0] = "TripleDES";
        		aliases[1] = "DESede/CBC/NoPadding";
        		aliases[2] = "3DES";
        		servicesList.add(new SupportedServices("Cipher",
        					"DESede",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher",
        					aliases,i.intValue()));
    			break;       	
        	
        	/* Start DES mechanisms */    			
        	case 288:

        		//IBMPKCS11Impl:GeneralPKCS11KeyGenerator
        		servicesList.add(new SupportedServices("KeyGenerator",
        					"DES",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator",
        					null,i.intValue()));
    			
    			//IBMPKCS11Impl:GeneralPKCS11Parameters
    			servicesList.add(new SupportedServices("AlgorithmParameters",
        					"DES",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters",
        					null,i.intValue()));
    							  
    			//IBMPKCS11Impl:GeneralPKCS11KeyFactory
    			servicesList.add(new SupportedServices("SecretKeyFactory",
        					"DES",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
        					null,i.intValue()));
    			break;       	

        	// Any of these codes adds a DES Cipher entry tagged with its own code.
        	case 289:
        	case 290: 
        	case 293:
    			// IBMPKCS11Impl:GeneralPKCS11Cipher
	    		servicesList.add(new SupportedServices("Cipher",
	    			   "DES",
	    			   "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher",
	    			    null,i.intValue()));
		    	break;

		    /* Start RC4 mechanisms */    		    	
			case 272:
				aliases = new String[1];
				aliases[0] = "ARCFOUR";
	    		
	    		//IBMPKCS11Impl:GeneralPKCS11KeyGenerator
        		servicesList.add(new SupportedServices("KeyGenerator",
        					"RC4",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator",
        					aliases,i.intValue()));
    			
    			//IBMPKCS11Impl:GeneralPKCS11KeyFactory
    			servicesList.add(new SupportedServices("SecretKeyFactory",
        					"RC4",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
        					aliases,i.intValue()));
    			break;         
    		    	
			case 273: 
				aliases = new String[1];
				aliases[0] = "ARCFOUR";
	    		
	    		//IBMPKCS11Impl:GeneralPKCS11Cipher
	    		servicesList.add(new SupportedServices("Cipher",
	    			   "RC4",
	    			   "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher",
	    			   aliases,i.intValue()));
		    	break;		    	
		    	
		    	
			/* Start Blowfish mechanisms */    		    	
			case 4240: 
	    		
	    		//IBMPKCS11Impl:GeneralPKCS11KeyGenerator
        		servicesList.add(new SupportedServices("KeyGenerator",
        					"Blowfish",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator",
        					null,i.intValue()));
    			
    			//IBMPKCS11Impl:GeneralPKCS11Parameters
    			servicesList.add(new SupportedServices("AlgorithmParameters",
        					"Blowfish",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters",
        					null,i.intValue()));
    							  
    			//IBMPKCS11Impl:GeneralPKCS11KeyFactory
    			servicesList.add(new SupportedServices("SecretKeyFactory",
        					"Blowfish",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
        					null,i.intValue()));
    			break;         
    		    	
			case 4241: 
							    			
	    		//IBMPKCS11Impl:GeneralPKCS11Cipher
	    		servicesList.add(new SupportedServices("Cipher",
	    			   "Blowfish",
	    			   "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher",
	    			    null,i.intValue()));
		    	break;
			    	
		    /* Start AES mechanisms */    		    	
			case 4224:
	    		
	    		//IBMPKCS11Impl:GeneralPKCS11KeyGenerator
        		servicesList.add(new SupportedServices("KeyGenerator",
        					"AES",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator",
        					null,i.intValue()));
    			
    			//IBMPKCS11Impl:GeneralPKCS11Parameters
    			servicesList.add(new SupportedServices("AlgorithmParameters",
        					"AES",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Parameters",
        					null,i.intValue()));
    							  
    			//IBMPKCS11Impl:GeneralPKCS11KeyFactory
    			servicesList.add(new SupportedServices("SecretKeyFactory",
        					"AES",
        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
        					null,i.intValue()));
    			break;         
    		    	
			// Any of these codes adds an AES Cipher entry tagged with its own code.
			case 4225:
			case 4226: 
			case 4229: 
						    			
	    		//IBMPKCS11Impl:GeneralPKCS11Cipher
	    		servicesList.add(new SupportedServices("Cipher",
	    			   "AES",
	    			   "com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11Cipher",
	    			    null,i.intValue()));
		    	break;

			/* Start generic secret mechanisms */
			case 848:
	    		//IBMPKCS11Impl:GeneralPKCS11KeyGenerator
	    		servicesList.add(new SupportedServices("KeyGenerator",
	    					"Generic",
	    					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyGenerator",
	    					null,i.intValue()));

	    		//IBMPKCS11Impl:GeneralPKCS11KeyFactory
	    		servicesList.add(new SupportedServices("SecretKeyFactory",
	    					"Generic",
	    					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
	    					null,i.intValue()));
	    		// Besides "Generic", the same key factory class is also registered under the
	    		// algorithm name "Mac".
	    		servicesList.add(new SupportedServices("SecretKeyFactory",
	    					"Mac",
	    					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
	    					null,i.intValue()));
	    		break;
    			
			/* Start SSL/TLS mechanisms */ 
			case 888:
	    		servicesList.add(new SupportedServices("KeyGenerator",
	     					"IBMTlsPrf",
	     					"com.ibm.crypto.pkcs11impl.provider.PKCS11TlsPrfGenerator",
	     					null,i.intValue()));
    			break;
			// Four codes lead to the same master-secret generator and key factory pair.
			case 881:
			case 883:
			case 885:
			case 887:
	    		servicesList.add(new SupportedServices("KeyGenerator",
	     					"IBMTlsMasterSecret",
	     					"com.ibm.crypto.pkcs11impl.provider.PKCS11TlsMasterSecretGenerator",
	     					null,i.intValue()));
	    			
                // IBMPKCS11Impl:GeneralPKCS11KeyFactory
	    		servicesList.add(new SupportedServices("SecretKeyFactory",
	        					"TlsMasterSecret",
	        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
	        					null,i.intValue()));
    			break;
			case 882:    			
			case 886:    			
	    		servicesList.add(new SupportedServices("KeyGenerator",
	     					"IBMTlsKeyMaterial",
	     					"com.ibm.crypto.pkcs11impl.provider.PKCS11TlsKeyMaterialGenerator",
	     					null,i.intValue()));
	    			
                // IBMPKCS11Impl:GeneralPKCS11KeyFactory
	    		servicesList.add(new SupportedServices("SecretKeyFactory",
	        					"MAC",
	        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
	        					null,i.intValue()));
    			break;
			case 880:    			
			case 884:    			
	    		servicesList.add(new SupportedServices("KeyGenerator",
	     					"IBMTlsRsaPremasterSecret",
	     					"com.ibm.crypto.pkcs11impl.provider.PKCS11TlsRsaPremasterSecretGenerator",
	     					null,i.intValue()));
	    			
	    		
                // IBMPKCS11Impl:GeneralPKCS11KeyFactory
	    		servicesList.add(new SupportedServices("SecretKeyFactory",
	        					"TlsRsaPremasterSecret",
	        					"com.ibm.crypto.pkcs11impl.provider.GeneralPKCS11KeyFactory",
	        					null,i.intValue()));
	    		break; 

			/* Start EC mechanisms */
			case 4160: 
			{
				// The alias array goes to the parameters entry only. The key pair generator is
				// registered without aliases.
				aliases = new String[1];
				aliases[0] = "1.2.840.10045.2.1" ; // ECC OID
				// IBMPKCS11Impl:ECPKCS11KeyPairGenerator
				servicesList.add(new SupportedServices("KeyPairGenerator",
						"EC",
						"com.ibm.crypto.pkcs11impl.provider.ECPKCS11KeyPairGenerator",
						null,i.intValue()));
				// IBMPKCS11Impl:ECParameters
				servicesList.add(new SupportedServices("AlgorithmParameters",
						"EC",
						"com.ibm.security.ec.ECParameters",
						aliases,i.intValue()));
				break;
			}
			// One code registers EC parameters, the key factory and five ECDSA signature variants.
			// Only SHA1withECDSA carries the "ECDSA" alias.
			case 4161:
			{
			    
				// IBMPKCS11Impl:ECParameters
				aliases = new String[1];
				aliases[0] = "1.2.840.10045.2.1" ; // ECC OID
				servicesList.add(new SupportedServices("AlgorithmParameters",
						"EC",
						"com.ibm.security.ec.ECParameters",
						aliases,i.intValue()));

				//IBMPKCS11Impl:PKCS11ECKeyFactory
				servicesList.add(new SupportedServices("KeyFactory",
						"EC",
						"com.ibm.crypto.pkcs11impl.provider.PKCS11ECKeyFactory",
						null,i.intValue()));
				
				// IBMPKCS11Impl:GeneralSignature (NONEwithECDSA)
				servicesList.add(new SupportedServices("Signature",
						"NONEwithECDSA",
						"com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
						null,i.intValue()));
				
				
                // IBMPKCS11Impl:GeneralSignature (SHA1withECDSA)
                aliases = new String[1];
                aliases[0] = "ECDSA";
				servicesList.add(new SupportedServices("Signature",
						"SHA1withECDSA",
						"com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
						aliases,i.intValue()));

                // IBMPKCS11Impl:GeneralSignature (SHA256withECDSA)
				servicesList.add(new SupportedServices("Signature",
						"SHA256withECDSA",
						"com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
						null,i.intValue()));

                // IBMPKCS11Impl:GeneralSignature (SHA384withECDSA)
				servicesList.add(new SupportedServices("Signature",
						"SHA384withECDSA",
						"com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
						null,i.intValue()));

                // IBMPKCS11Impl:GeneralSignature (SHA512withECDSA)
				servicesList.add(new SupportedServices("Signature",
						"SHA512withECDSA",
						"com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
						null,i.intValue()));

				break;
				
			}
			// Adds SHA1withECDSA tagged with 4162. Case 4161 adds a service of the same type and
			// name, tagged with 4161.
			case 4162:
			{
				// IBMPKCS11Impl:GeneralSignature
				aliases = new String[1];
				aliases[0] = "ECDSA";
				servicesList.add(new SupportedServices("Signature",
						"SHA1withECDSA",
						"com.ibm.crypto.pkcs11impl.provider.GeneralSignature",
						aliases,i.intValue()));
				break;
			}
			// Codes without a case are ignored, so the token may report mechanisms that yield no
			// service.
			default:
				break;
			}
		}
    	
    	// When the token has the raw algorithm and the digest but not the
    	// combined signature mechanism, offer the signature through the
    	// single-part implementations.
		if(!rsamd2 && rsapkcs && md2){
            //IBMPKCS11Impl:GeneralSignatureSingleRSA (MD2withRSA)
		            aliases = new String[6];
		            // MD2withRSA through the single-part class is added only when raw RSA (case 1)
		            // and MD2 (case 512) are present without case 4. It is tagged with 4, the code
		            // the combined case would carry.
		            aliases[0] = "PKCS11MD2withRSA";
		            aliases[1] = "MD2/RSA";
		            aliases[2] = "OID.1.2.840.113549.1.1.2";
		            aliases[3] = "1.2.840.113549.1.1.2";
		            aliases[4] = "OID.1.3.14.3.2.24";
		            aliases[5] = "1.3.14.3.2.24";
                   servicesList.add(
    		            new SupportedServices("Signature",
    				       "MD2withRSA",
    				       "com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA",
    				        aliases,4));
			
		}
		//simulation of MD5withRSA
		if(!rsamd5 && rsapkcs && md5){
            //IBMPKCS11Impl:GeneralSignatureSingleRSA (MD5withRSA)
		            aliases = new String[6];
		            // Same rule for MD5withRSA: case 1 and 528 present, case 5 absent, tagged with
		            // 5.
		            aliases[0] = "PKCS11MD5withRSA";
		            aliases[1] = "MD5/RSA";
		            aliases[2] = "OID.1.2.840.113549.1.1.4";
		            aliases[3] = "1.2.840.113549.1.1.4";
		            aliases[4] = "OID.1.3.14.3.2.25";
		            aliases[5] = "1.3.14.3.2.25";
                   servicesList.add(
    		            new SupportedServices("Signature",
    				       "MD5withRSA",
    				       "com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA",
    				        aliases,5));
		}
		//simulation of SHA1withRSA
		if(!rsasha && rsapkcs && sha) {
            //IBMPKCS11Impl:GeneralSignatureSingleRSA (SHA1withRSA)
            aliases = new String[11];
	  		 // Added when case 1 and any of the SHA digest cases are present, but none of cases 6,
	  		 // 64, 65 or 66. Token codes {1, 592} therefore produce a SHA1withRSA service tagged
	  		 // with 6.
	  		 aliases[0] = "PKCS11SHA1withRSA";
            aliases[1] = "SHA-1withRSA";
            aliases[2] = "SHA-1/RSA";
            aliases[3] = "SHA1/RSA";
            aliases[4] = "SHA/RSA";
            aliases[5] = "SHAwithRSA"; 
            aliases[6] = "RSA";
                            
            aliases[7] = "OID.1.3.14.3.2.26"; // sha1 only OID
            aliases[8] = "1.3.14.3.2.26"; // sha1 only OID
            aliases[9] = "OID.1.2.840.113549.1.1.5"; // sha1
            aliases[10] = "1.2.840.113549.1.1.5"; // sha1 
            servicesList.add(new SupportedServices("Signature",
                                     "SHA1withRSA",
                                     "com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA",
                                      aliases,6));
		}

		//simulation of PKCS11SHA1withDSASingle 
		if(!dsasha && dsa && sha){
            //IBMPKCS11Impl:PKCS11SHA1withDSASingle (SHA1withDSA)
	            aliases = new String[15];
	            // Needs raw DSA (case 17) and any SHA digest, with no case 18. It is tagged with
	            // 17, the raw DSA code, not with 18.
	            aliases[0] = "PKCS11SHA1withDSA";
    			aliases[1] = "SHA-1withDSA";
    			aliases[2] = "SHA-1/DSA";
    			aliases[3] = "SHA1/DSA";
    			aliases[4] = "SHA/DSA";
    			aliases[5] = "SHAwithDSA";
    			aliases[6] = "DSAwithSHA1";
                aliases[7] = "DSA";
                aliases[8] = "DSS";
                aliases[9] = "OID.1.3.14.3.2.13";
                aliases[10] = "1.3.14.3.2.13";
                aliases[11] = "OID.1.2.840.10040.4.3";
                aliases[12] = "1.2.840.10040.4.3";
                aliases[13] = "OID.1.3.14.3.2.27";
                aliases[14] = "1.3.14.3.2.27";
                
                servicesList.add(
            		new SupportedServices("Signature",
    				"SHA1withDSA",
    				"com.ibm.crypto.pkcs11impl.provider.PKCS11SHA1withDSASingle",
    				aliases,17));
	          		    	      
		}

		// Services that are always offered
		aliases = new String[1];
		// The random source, certificate factory and key store are added whatever the token
		// reports, tagged -1 because no mechanism code backs them.
		aliases[0] = "PKCS11DeviceRNG";
		servicesList.add(new SupportedServices("SecureRandom",
			       "IBMSecureRandom",
			       "com.ibm.crypto.pkcs11impl.provider.SecureRandom",
			       aliases,-1));

		//IBMPKCS11Impl:CertificateFactory.
		aliases = new String[1];    			
		// "X.509" is registered as an alias of the algorithm name "X509".
		aliases[0] = "X.509";
		servicesList.add(new SupportedServices("CertificateFactory",
			       "X509","com.ibm.crypto.pkcs11impl.provider.X509Factory",
			      aliases,-1));
		
		//PKCS11IMPLKS service 
		servicesList.add(new SupportedServices("KeyStore",
			       "PKCS11IMPLKS",
			       "com.ibm.crypto.pkcs11impl.provider.PKCS11KeyStore",
			       null,-1));
		
		// Returned to getSupportedServices, which turns it into an array.
		return servicesList;
    }
  
    /**
     * Boxes each int in order. A null array throws NullPointerException at list.length.
     */
    private ArrayList<Integer> convertToArrayList(int[] list){
    	int len = list.length;
    	ArrayList<Integer> arrayList = new ArrayList<>(len);
    	for(int i=0;i<len;i++){
    		arrayList.add(new Integer(list[i]));
    	}
    	return arrayList;
    }
    /**
     * Command-line exerciser that takes a config path as args[0] and prints what each query
     * returns.
     */
    public static void main(String args[]) {

        try {

            // The static readers scan the raw file, before any full parse has checked it.
            String name = getProviderNameSuffix(args[0]);
            String desc = getDescription(args[0]);

            System.out.println("Testing the static methods");
            System.out.println(name + " " + desc);
            System.out.println("****************************");

            System.out.println("Testing the object methods");
            // A full parse. A bad file throws a RuntimeException, which the catch below prints.
            Config config = new Config(args[0]);

            System.out.println("library = " + config.getLibraryName());
            System.out.println("name = " + config.getProviderNameSuffix());
            System.out.println("description = " + config.getDescription());
            System.out.println("tokenlabel = " + config.getTokenLabel());
            System.out.println("slot = " + config.getSlotIndex());

            String s;
            ArrayList<Integer> al = config.getDisabledMechanisms();
            if (al != null) {
                System.out.print("disabledMechanisms = ");
                for (int i = 0; i < al.size(); i++) {
                    s = PKCS11Mechanism.typeToString(al.get(i).intValue());
                    System.out.print(s + ", ");
                }
                System.out.println("");
            }

            al = config.getEnabledMechanisms();
            if (al != null) {
                System.out.print("enabledMechanisms = ");
                for (int i = 0; i < al.size(); i++) {
                    s = PKCS11Mechanism.typeToString(al.get(i).intValue());
                    System.out.print(s + ", ");
                }
                System.out.println("");
            }
            // GENERATE, SECRET_KEY and AES form the request 0x111. It matches templates stored as
            // (*, *, *), (generate, secret_key, aes) or (*, secret_key, *): 0xfffffff3 & 0x111 =
            // 0x111. The compatibility DES templates do not match.
            HashMap<Integer, Object> hm = config.getAttributes("GENERATE",
                    PKCS11Object.SECRET_KEY, PKCS11Object.AES);

            System.out.print("Attributes = ");
            Iterator i = hm.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                String key = PKCS11Object.typeToString(((Integer) (entry.getKey()))
                        .intValue());
                System.out.print(key + " = " + entry.getValue() + ", ");
            }
            System.out.println();
            
            
            System.out.println();
            System.out.println("Testing SupportedServices:");
            
    		// Traced through the switch, and before any config filtering: 0 adds an RSA key pair
    		// generator and key factory, 3 an RSA cipher, and 5 MD5withRSA. 307 and 306 each add a
    		// DESede cipher, 305 a DESede key generator, parameters and key factory, and 528 an
    		// MD5 digest. Case 1 is absent, so no fallback signature is added, and the three fixed
    		// services are appended.
    		int[] tokenMechanisms = { 0, 3, 5, 307, 306, 305, 528 };
    		SupportedServices[] services =  config.getSupportedServices(tokenMechanisms);
    		for(int i1=0;i1<services.length;i1++){
    			System.out.println("Service[" + i1 +"]:");
    			System.out.println("Type:" + services[i1].getType());
    			System.out.println("Algorithm:" + services[i1].getAlgorithm());
    			System.out.println("ClassName:" + services[i1].getClassName());
    			System.out.println("Alaises:");
    			// Aliases may be null, as for the key store, so the loop is guarded.
    			String[] myAlaises = services[i1].getAlaises();
        		if(myAlaises != null){
        			for(int ii=0; ii<myAlaises.length;ii++){
        				System.out.println(myAlaises[ii]);
        			}
        			System.out.println("\n\n");
        		}
        		System.out.println();
    		}
    		System.out.println("\n. . . done");
    	} catch (Exception e) {
            // Any failure, including a missing args[0] or a parse error, is printed as a stack
            // trace.
            e.printStackTrace();
        }
    }
}
