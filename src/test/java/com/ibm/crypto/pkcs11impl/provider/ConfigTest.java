/*
 * Tests the config parser. Text is fed in through an in-memory reader, or the shipped sample file
 * is read by path, and the values are then read back through the getters. Mechanism and attribute
 * numbers come from the PKCS11Mechanism and PKCS11Object constants, so services() can show what a
 * token reporting a given set of mechanisms is offered. Each parse failure is expected as a
 * RuntimeException whose message contains the reason, which assertParseError checks.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pkcs11.PKCS11Mechanism;
import com.ibm.pkcs11.PKCS11Object;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class ConfigTest {
    /**
     * Relative path, read by readsTheShippedSample and by the static-reader test.
     */
    private static final String SAMPLE = "examples/pkcs11.cfg";

    private static BufferedReader reader(String text) {
        return new BufferedReader(new StringReader(text));
    }

    /**
     * The constructor parses at once, so a bad config throws from here; assertParseError relies on
     * that.
     */
    private static Config config(String text) {
        return new Config(reader(text));
    }

    /** Each service as "type algorithm class", sorted. */
    private static Set<String> services(Config config, int... tokenMechanisms) {
        Set<String> names = new TreeSet<>();
        // Each service is flattened to "type algorithm class" in a sorted set, so whole results
        // compare with one assertEquals whatever order they come in.
        for (SupportedServices s : config.getSupportedServices(tokenMechanisms)) {
            names.add(s.getType() + " " + s.getAlgorithm() + " " + s.getClassName());
        }
        return names;
    }

    /**
     * Every expected service set is built through this, because these three services appear in
     * each test below, even when the token reports only one or two mechanisms.
     */
    private static Set<String> withAlwaysOffered(String... names) {
        Set<String> all = new TreeSet<>(Arrays.asList(names));
        all.add("SecureRandom IBMSecureRandom com.ibm.crypto.pkcs11impl.provider.SecureRandom");
        all.add("CertificateFactory X509 com.ibm.crypto.pkcs11impl.provider.X509Factory");
        all.add("KeyStore PKCS11IMPLKS com.ibm.crypto.pkcs11impl.provider.PKCS11KeyStore");
        return all;
    }

    @Test
    void readsAFullConfigBackThroughItsGetters() {
        // Leading spaces before a key are skipped, as are comment lines and blank lines inside a
        // braced list. The list spans several lines and closes on the line of its last item.
        Config config = config("# a token\n"
                + "  name = Token1\n"
                + "library = /opt/lib/p11.so\n"
                + "description = My token\n"
                + "tokenlabel = Label A\n"
                + "publickeyimportonly = TRUE\n"
                + "disabledmechanisms = {\n"
                + "  CKM_MD5\n"
                + "\n"
                + "  # a comment inside the list\n"
                + "  CKM_SHA_1 }\n");

        assertEquals("/opt/lib/p11.so", config.getLibraryName());
        // The suffix is the name with a leading dash, so Token1 gives -Token1.
        assertEquals("-Token1", config.getProviderNameSuffix());
        assertEquals("My token", config.getDescription());
        assertEquals("Label A", config.getTokenLabel());
        // Neither slot nor slotlistindex is given, so the index falls back to 0.
        assertEquals(0, config.getSlotIndex());
        assertTrue(config.getPublicKeyImportOnly());
        assertEquals(List.of(PKCS11Mechanism.MD5, PKCS11Mechanism.SHA_1),
                config.getDisabledMechanisms());
        // Only a disabled list was given, so the enabled list stays null rather than empty.
        assertNull(config.getEnabledMechanisms());

        // Only the two required keys plus slotlistindex are given. The index becomes 3, and the
        // other optional keys fall back to false, null, null and the default description.
        Config slotListIndex = config("name = T\nlibrary = l\nslotlistindex = 3\n");
        assertEquals(3, slotListIndex.getSlotIndex());
        assertFalse(slotListIndex.getPublicKeyImportOnly());
        assertNull(slotListIndex.getTokenLabel());
        assertNull(slotListIndex.getDisabledMechanisms());
        assertTrue(slotListIndex.getDescription().startsWith("IBMPKCS11Impl Provider"));
    }

    @Test
    void readsTheShippedSample() {
        Config config = new Config(SAMPLE);

        assertEquals("-Sample", config.getProviderNameSuffix());
        assertEquals(0, config.getSlotIndex());
        assertEquals(List.of(PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN, PKCS11Mechanism.RSA_X_509,
                PKCS11Mechanism.MD5_RSA_PKCS, PKCS11Mechanism.DES3_KEY_GEN,
                PKCS11Mechanism.DES3_CBC), config.getEnabledMechanisms());
        // The operation is matched without regard to case: this test passes GENERATE while others
        // pass generate or IMPORT.
        assertEquals(Boolean.TRUE, config.getAttributes("GENERATE", PKCS11Object.SECRET_KEY,
                PKCS11Object.AES).get(PKCS11Object.SENSITIVE));
    }

    @Test
    void staticReadersReadNameAndDescriptionAndLeaveTheReaderForParsing() throws Exception {
        // The static readers take either a path or a reader. A null path or a null reader gives
        // the default description, and a missing file gives ProviderException.
        assertEquals("-Sample", Config.getProviderNameSuffix(SAMPLE));
        assertEquals("Sample token configuration", Config.getDescription(SAMPLE));
        assertTrue(Config.getDescription((String) null).startsWith("IBMPKCS11Impl Provider"));
        assertTrue(Config.getDescription((BufferedReader) null).startsWith("IBMPKCS11Impl Provider"));
        assertThrows(ProviderException.class, () -> Config.getProviderNameSuffix("no/such.cfg"));
        assertThrows(ProviderException.class, () -> Config.getDescription("no/such.cfg"));

        // Both static readers run on the same reader before Config parses it, and the library line
        // still comes through. So these calls leave the reader readable again from its start.
        BufferedReader in = reader("library = l\ndescription = D\nname = N\n");
        assertEquals("-N", Config.getProviderNameSuffix(in));
        assertEquals("D", Config.getDescription(in));
        assertEquals("l", new Config(in).getLibraryName());

        BufferedReader bare = reader("library = l\n");
        // With no name line, the static suffix is a dash followed by null. With no description
        // line, the static description is null, unlike the instance getter in the first test,
        // which falls back to a default.
        assertEquals("-null", Config.getProviderNameSuffix(bare));
        assertNull(Config.getDescription(bare));
    }

    @Test
    void getAttributesMergesEveryMatchingSetInOrder() {
        // Matching sets merge in file order, and a later value replaces an earlier one: in the DES
        // set, CKA_ENCRYPT = 0 is followed by FALSE, so FALSE stays. Keytype and algorithm are
        // accepted with or without their CKO_ or CKK_ prefix, in either case.
        Config config = config("name = T\nlibrary = l\n"
                + "attributes = compatibility\n"
                + "attributes(*, *, *) = {\n"
                + "  CKA_TOKEN = true\n"
                + "  CKA_LABEL = null\n"
                + "}\n"
                + "attributes(generate, CKO_SECRET_KEY, CKK_DES) = { CKA_SENSITIVE=true CKA_ENCRYPT = 0 CKA_ENCRYPT = FALSE }\n"
                + "attributes(import, secret_key, aes) = {\n"
                + "  CKA_VALUE_LEN = 0x20\n"
                + "}\n");

        // This lookup matches the *,*,* set and the generate, secret key, DES set. DECRYPT, WRAP
        // and UNWRAP are in neither of those sets, yet they are still expected.
        HashMap<Integer, Object> des = config.getAttributes("generate", PKCS11Object.SECRET_KEY,
                PKCS11Object.DES);
        HashMap<Integer, Object> expected = new HashMap<>();
        expected.put(PKCS11Object.TOKEN, Boolean.TRUE);
        // A null value is kept under its key. HashMap.equals tells a missing key from one mapped
        // to null, so LABEL must be present.
        expected.put(PKCS11Object.LABEL, null);
        expected.put(PKCS11Object.SENSITIVE, Boolean.TRUE);
        expected.put(PKCS11Object.ENCRYPT, Boolean.FALSE);
        expected.put(PKCS11Object.DECRYPT, Boolean.TRUE);
        expected.put(PKCS11Object.WRAP, Boolean.FALSE);
        expected.put(PKCS11Object.UNWRAP, Boolean.FALSE);
        assertEquals(expected, des);

        HashMap<Integer, Object> rsaPublic = config.getAttributes("IMPORT",
                PKCS11Object.PUBLIC_KEY, PKCS11Object.RSA);
        assertEquals(Boolean.TRUE, rsaPublic.get(PKCS11Object.VERIFY));
        assertEquals(Boolean.TRUE, rsaPublic.get(PKCS11Object.TOKEN));
        // The AES import set is tied to a secret key of type AES, so it does not reach an RSA
        // public key.
        assertFalse(rsaPublic.containsKey(PKCS11Object.VALUE_LEN));

        // 0x20 is read as hex, so VALUE_LEN is 32.
        assertEquals(32, config.getAttributes("import", PKCS11Object.SECRET_KEY,
                PKCS11Object.AES).get(PKCS11Object.VALUE_LEN));
        HashMap<Integer, Object> any = new HashMap<>();
        any.put(PKCS11Object.TOKEN, Boolean.TRUE);
        any.put(PKCS11Object.LABEL, null);
        // With a null operation, keytype and algorithm, only the *,*,* set applies, which leaves
        // just TOKEN and LABEL.
        assertEquals(any, config.getAttributes(null, null, null));

        // An unknown operation, or an object class number that is not a key class, fails at lookup
        // with a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> config.getAttributes("DELETE", PKCS11Object.SECRET_KEY, PKCS11Object.DES));
        assertThrows(RuntimeException.class,
                () -> config.getAttributes("GENERATE", 99, PKCS11Object.DES));
    }

    @Test
    void getSupportedServicesMasksTheTokenWithTheEnabledList() {
        Config config = config("name = T\nlibrary = l\n"
                + "enabledmechanisms = { CKM_RSA_PKCS_KEY_PAIR_GEN CKM_DES_KEY_GEN CKM_SHA_1 }\n");

        // Worked example: the token reports 0, 544 and 4224 (RSA key-pair generation, SHA-1, AES
        // key generation), while the config enables RSA key-pair generation, DES key generation
        // and SHA-1. Only RSA key-pair generation and SHA-1 are in both lists. They give the RSA
        // key-pair generator, the RSA key factory and the SHA digest. The call also narrows the
        // config's own enabled list, which is why that list is read after it.
        assertEquals(withAlwaysOffered(
                "KeyPairGenerator RSA com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyPairGenerator",
                "KeyFactory RSA com.ibm.crypto.pkcs11impl.provider.RSAPKCS11KeyFactory",
                "MessageDigest SHA com.ibm.crypto.pkcs11impl.provider.GeneralHashing"),
                services(config, 0, 544, 4224));
        // the config's own list is reduced to what the token has
        assertEquals(List.of(PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN, PKCS11Mechanism.SHA_1),
                config.getEnabledMechanisms());
    }

    @Test
    void getSupportedServicesDropsTheDisabledMechanisms() {
        Config config = config("name = T\nlibrary = l\ndisabledmechanisms = { CKM_MD5 }\n");

        // The token reports 528 (MD5) and 1 (raw RSA PKCS). MD5 is disabled, so it yields no
        // digest and no simulated MD5withRSA, which leaves only the RSAforSSL signature.
        assertEquals(withAlwaysOffered(
                "Signature RSAforSSL com.ibm.crypto.pkcs11impl.provider.PKCS11SSLHashingwithRSA"),
                services(config, 528, 1));
    }

    @Test
    void getSupportedServicesSimulatesSignaturesFromRawAndDigestMechanisms() {
        Config config = config("name = T\nlibrary = l\n");

        // 1, 17, 512, 528 and 544 are raw RSA, raw DSA, MD2, MD5 and SHA-1. A raw signing
        // mechanism plus a digest is enough for a simulated signature: MD5 with raw RSA gives
        // MD5withRSA through GeneralSignatureSingleRSA.
        Set<String> simulated = services(config, 1, 17, 512, 528, 544);
        assertTrue(simulated.contains(
                "Signature MD2withRSA com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA"));
        assertTrue(simulated.contains(
                "Signature MD5withRSA com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA"));
        assertTrue(simulated.contains(
                "Signature SHA1withRSA com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA"));
        assertTrue(simulated.contains(
                "Signature SHA1withDSA com.ibm.crypto.pkcs11impl.provider.PKCS11SHA1withDSASingle"));

        // the token's own combined mechanism is used instead of a simulation
        Set<String> combined = services(config, 1, 5, 528);
        // 5 is the combined MD5_RSA_PKCS mechanism, so MD5withRSA maps to GeneralSignature and the
        // simulated class is absent.
        assertTrue(combined.contains(
                "Signature MD5withRSA com.ibm.crypto.pkcs11impl.provider.GeneralSignature"));
        assertFalse(combined.contains(
                "Signature MD5withRSA com.ibm.crypto.pkcs11impl.provider.GeneralSignatureSingleRSA"));
        // Digests alone, with no raw RSA or DSA, give no Signature service at all.
        assertFalse(services(config, 512, 528, 544).stream().anyMatch(s -> s.startsWith("Signature")));
    }

    private static void assertParseError(String text, String expected) {
        RuntimeException e = assertThrows(RuntimeException.class, () -> config(text));
        // The reason is checked with contains, so an expected text may be a fragment; the full
        // message becomes the failure text.
        assertTrue(e.getMessage().contains(expected), e.getMessage());
    }

    @Test
    void parsingErrorsEndInARuntimeExceptionWithTheReason() {
        String base = "name = T\nlibrary = l\n";
        assertParseError(base + "\nfoo = bar\n",
                "Unexpected attribute found, please check your config file at line 4: \"foo = bar\"");
        assertParseError("name = T\n", "You must specify a provider name and library");
        assertParseError("library = l\n", "You must specify a provider name and library");
        // The order of the two keys picks the message: tokenlabel then slot gives the
        // mutually-exclusive wording, and slot then tokenlabel gives a different one.
        assertParseError(base + "tokenlabel = x\nslot = 1\n", "mutually exclusive");
        assertParseError(base + "slot = 1\ntokenlabel = x\n",
                "You cannot provide slot or slotListIndex at the same time with token label");
        assertParseError(base + "publickeyimportonly = maybe\n", "Please specify values as boolean");
        assertParseError(base + "enabledmechanisms = { CKM_MD5 }\ndisabledmechanisms = { CKM_SHA_1 }\n",
                "You cannot provide both enabled and disabled mechanisms");
        // Mechanism names need the CKM_ prefix. The error shows the name without the prefix, or as
        // written when it had none.
        assertParseError(base + "enabledmechanisms = { CKM_NOSUCH }\n", "Unexpected mechanism found: NOSUCH");
        assertParseError(base + "enabledmechanisms = { MD5 }\n", "Unexpected mechanism found: MD5");
        // An unclosed brace runs on to the end of input.
        assertParseError(base + "enabledmechanisms = { CKM_MD5\n", "Cannot parse the config file");
        assertParseError(base + "enabledmechanisms { CKM_MD5 }\n", "Missing \"=\"");
        assertParseError(base + "attributes = everything\n", "Unexpected attributes value");
        // Attribute names likewise need CKA_. A value must be in a recognized form (yes is not),
        // every name needs an equals sign and a value, and a block needs its closing brace.
        assertParseError(base + "attributes(*, *, *) = { CKA_NOSUCH = true }\n",
                "Unexpected attribute name found: NOSUCH");
        assertParseError(base + "attributes(*, *, *) = { TOKEN = true }\n",
                "Unexpected attribute name found: TOKEN");
        assertParseError(base + "attributes(*, *, *) = { CKA_TOKEN = yes }\n", "Unexpected format found");
        assertParseError(base + "attributes(*, *, *) = { CKA_TOKEN = true CKA_SIGN }\n",
                "Wrong attributes format");
        assertParseError(base + "attributes(*, *, *) = {\nCKA_TOKEN = true\n", "Invalid attribute");
        assertParseError(base + "attributes(*, *, *) { CKA_TOKEN = true }\n", "Missing \"=\"");
        // The tuple needs three parts, each checked against its own set of valid values. The
        // algorithm is shown upper-cased in the error.
        assertParseError(base + "attributes(*, *) = { CKA_TOKEN = true }\n", "incorrect format");
        assertParseError(base + "attributes(delete, *, *) = { CKA_TOKEN = true }\n",
                "Valid values for operation");
        assertParseError(base + "attributes(*, any_key, *) = { CKA_TOKEN = true }\n",
                "Valid values for keytype");
        assertParseError(base + "attributes(*, *, idea) = { CKA_TOKEN = true }\n",
                "Unexpected key algorithm found: IDEA");
    }
}
