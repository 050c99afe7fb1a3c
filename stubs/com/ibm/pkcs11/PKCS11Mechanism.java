// Stand-in for com.ibm.pkcs11.PKCS11Mechanism, the vendor's PKCS#11 wrapper, which is not served
// by any registry. It holds the mechanism numbers of the PKCS#11 standard that the provider's
// Config maps to services, named without the CKM_ prefix, as Config reads them by reflection.
package com.ibm.pkcs11;

import java.lang.reflect.Field;

public class PKCS11Mechanism {
    public static final Integer RSA_PKCS_KEY_PAIR_GEN = 0x0;
    public static final Integer RSA_PKCS = 0x1;
    public static final Integer RSA_X_509 = 0x3;
    public static final Integer MD2_RSA_PKCS = 0x4;
    public static final Integer MD5_RSA_PKCS = 0x5;
    public static final Integer SHA1_RSA_PKCS = 0x6;
    public static final Integer DSA_KEY_PAIR_GEN = 0x10;
    public static final Integer DSA = 0x11;
    public static final Integer DSA_SHA1 = 0x12;
    public static final Integer DH_PKCS_KEY_PAIR_GEN = 0x20;
    public static final Integer DH_PKCS_DERIVE = 0x21;
    public static final Integer SHA256_RSA_PKCS = 0x40;
    public static final Integer SHA384_RSA_PKCS = 0x41;
    public static final Integer SHA512_RSA_PKCS = 0x42;
    public static final Integer RC4_KEY_GEN = 0x110;
    public static final Integer RC4 = 0x111;
    public static final Integer DES_KEY_GEN = 0x120;
    public static final Integer DES_ECB = 0x121;
    public static final Integer DES_CBC = 0x122;
    public static final Integer DES_CBC_PAD = 0x125;
    public static final Integer DES3_KEY_GEN = 0x131;
    public static final Integer DES3_ECB = 0x132;
    public static final Integer DES3_CBC = 0x133;
    public static final Integer DES3_CBC_PAD = 0x136;
    public static final Integer MD2 = 0x200;
    public static final Integer MD5 = 0x210;
    public static final Integer MD5_HMAC = 0x211;
    public static final Integer SHA_1 = 0x220;
    public static final Integer SHA_1_HMAC = 0x221;
    public static final Integer SHA256 = 0x250;
    public static final Integer SHA256_HMAC = 0x251;
    public static final Integer SHA384 = 0x260;
    public static final Integer SHA384_HMAC = 0x261;
    public static final Integer SHA512 = 0x270;
    public static final Integer SHA512_HMAC = 0x271;
    public static final Integer GENERIC_SECRET_KEY_GEN = 0x350;
    public static final Integer SSL3_PRE_MASTER_KEY_GEN = 0x370;
    public static final Integer SSL3_MASTER_KEY_DERIVE = 0x371;
    public static final Integer SSL3_KEY_AND_MAC_DERIVE = 0x372;
    public static final Integer SSL3_MASTER_KEY_DERIVE_DH = 0x373;
    public static final Integer TLS_PRE_MASTER_KEY_GEN = 0x374;
    public static final Integer TLS_MASTER_KEY_DERIVE = 0x375;
    public static final Integer TLS_KEY_AND_MAC_DERIVE = 0x376;
    public static final Integer TLS_MASTER_KEY_DERIVE_DH = 0x377;
    public static final Integer TLS_PRF = 0x378;
    public static final Integer EC_KEY_PAIR_GEN = 0x1040;
    public static final Integer ECDSA = 0x1041;
    public static final Integer ECDSA_SHA1 = 0x1042;
    public static final Integer ECDH1_DERIVE = 0x1050;
    public static final Integer AES_KEY_GEN = 0x1080;
    public static final Integer AES_ECB = 0x1081;
    public static final Integer AES_CBC = 0x1082;
    public static final Integer AES_CBC_PAD = 0x1085;
    public static final Integer BLOWFISH_KEY_GEN = 0x1090;
    public static final Integer BLOWFISH_CBC = 0x1091;
    public static final Integer DH_PKCS_PARAMETER_GEN = 0x2001;

    /**
     * @return the CKM_ name of the mechanism, or null for a number this class does not hold
     */
    public static String typeToString(int mechanism) {
        try {
            for (Field field : PKCS11Mechanism.class.getFields()) {
                if (((Integer) field.get(null)).intValue() == mechanism) {
                    return "CKM_" + field.getName();
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
