// Stand-in for com.ibm.pkcs11.PKCS11Object, the vendor's PKCS#11 wrapper, which is not served by
// any registry. It holds the object classes, key types and attributes of the PKCS#11 standard
// that the provider's Config uses, named without their CKO_, CKK_ and CKA_ prefixes, as Config
// reads attributes by reflection.
package com.ibm.pkcs11;

public class PKCS11Object {
    // object classes
    public static final Integer PUBLIC_KEY = 0x2;
    public static final Integer PRIVATE_KEY = 0x3;
    public static final Integer SECRET_KEY = 0x4;

    // key types
    public static final Integer RSA = 0x0;
    public static final Integer DSA = 0x1;
    public static final Integer DH = 0x2;
    public static final Integer EC = 0x3;
    public static final Integer GENERIC_SECRET = 0x10;
    public static final Integer RC4 = 0x12;
    public static final Integer DES = 0x13;
    public static final Integer DES3 = 0x15;
    public static final Integer AES = 0x1f;
    public static final Integer BLOWFISH = 0x20;

    // attributes
    public static final Integer TOKEN = 0x1;
    public static final Integer PRIVATE = 0x2;
    public static final Integer LABEL = 0x3;
    public static final Integer SENSITIVE = 0x103;
    public static final Integer ENCRYPT = 0x104;
    public static final Integer DECRYPT = 0x105;
    public static final Integer WRAP = 0x106;
    public static final Integer UNWRAP = 0x107;
    public static final Integer SIGN = 0x108;
    public static final Integer SIGN_RECOVER = 0x109;
    public static final Integer VERIFY = 0x10a;
    public static final Integer VERIFY_RECOVER = 0x10b;
    public static final Integer DERIVE = 0x10c;
    public static final Integer MODULUS_BITS = 0x121;
    public static final Integer VALUE_LEN = 0x161;
    public static final Integer EXTRACTABLE = 0x162;
    public static final Integer MODIFIABLE = 0x170;

    private static final String[] CLASSES = { "PUBLIC_KEY", "PRIVATE_KEY", "SECRET_KEY" };
    private static final String[] KEYS = { "RSA", "DSA", "DH", "EC", "GENERIC_SECRET", "RC4",
            "DES", "DES3", "AES", "BLOWFISH" };
    private static final String[] ATTRIBUTES = { "TOKEN", "PRIVATE", "LABEL", "SENSITIVE",
            "ENCRYPT", "DECRYPT", "WRAP", "UNWRAP", "SIGN", "SIGN_RECOVER", "VERIFY",
            "VERIFY_RECOVER", "DERIVE", "MODULUS_BITS", "VALUE_LEN", "EXTRACTABLE", "MODIFIABLE" };

    /**
     * @return the CKO_ name of the object class, or null for an unknown one
     */
    public static String classToString(Integer objectClass) {
        return toString("CKO_", CLASSES, objectClass.intValue());
    }

    /**
     * @return the CKK_ name of the key type, or null for an unknown one
     */
    public static String keyToString(Integer keyType) {
        return toString("CKK_", KEYS, keyType.intValue());
    }

    /**
     * @return the CKA_ name of the attribute, or null for an unknown one
     */
    public static String typeToString(int attribute) {
        return toString("CKA_", ATTRIBUTES, attribute);
    }

    private static String toString(String prefix, String[] names, int value) {
        try {
            for (String name : names) {
                if (((Integer) PKCS11Object.class.getField(name).get(null)).intValue() == value) {
                    return prefix + name;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
