/*
 * Implements a triple-DES Kerberos encryption type whose keys are derived separately for each key
 * usage number. encrypt and decrypt with a usage each build a 5-byte constant from that number.
 * They call deriveKey twice, once for an encryption key and once for an integrity key, run
 * des3encrypt with an IV that defaults to eight zero bytes, and pair the ciphertext with a 20-byte
 * hmacSha1 tag. deriveKey and stringToKey share makeKey, which spreads 21 bytes of key material
 * into a 24-byte key. decrypt stores its result in the decrypted field, so decryptedData returns
 * it only after a decrypt has succeeded on the same instance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType {
	/**
	 * Key usage numbers that callers can pass as usage; encrypt and decrypt write the chosen value
	 * big-endian into the first four bytes of the derivation constant.
	 */
	public static final int KD_AS_REQ_PA_ENC_TS = 1;
	public static final int KD_KDC_REP_TICKET = 2;
	public static final int KD_AS_REP_ENCPART = 3;
	public static final int KD_TGS_REQ_AD_SESSKEY = 4;
	public static final int KD_TGS_REQ_AD_SUBKEY = 5;
	public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
	public static final int KD_TGS_REQ_AUTH = 7;
	public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
	public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
	public static final int KD_AP_REQ_AUTH_CKSUM = 10;
	public static final int KD_AP_REQ_AUTH = 11;
	public static final int KD_AP_REP_ENCPART = 12;
	public static final int KD_KRB_PRIV_ENCPART = 13;
	public static final int KD_KRB_CRED_ENCPART = 14;
	public static final int KD_KRB_SAFE_CKSUM = 15;
	public static final int KD_APP_DATA_ENCRYPT = 16;
	public static final int KD_APP_DATA_CKSUM = 17;
	public static final int KD_KRB_ERROR_CKSUM = 18;
	public static final int KD_AD_KDCISSUED_CKSUM = 19;
	public static final int KD_AD_MTE = 20;
	public static final int KD_AD_ITE = 21;
	public static final int KD_GSS_DES_WRAP = 22;
	public static final int KD_GSS_DES_MIC = 23;
	public static final int KD_GSS_DES_SEQ = 24;
	/**
	 * Fifth byte of the derivation constant, which selects the kind of key for a usage; for
	 * example, usage 2 with KD_ENCRYPTION gives the constant 00 00 00 02 aa.
	 */
	public static final byte KD_CHECKSUM = (byte) 0x99;
	public static final byte KD_ENCRYPTION = (byte) 0xaa;
	public static final byte KD_INTEGRITY = (byte) 0x55;
	/**
	 * A triple-DES key is 24 bytes, and the material fed to makeKey is 21 bytes (7 per DES key);
	 * blocks are 8 bytes and HMAC-SHA1 tags are 20 bytes.
	 */
	public static final int KEY_SIZE = 24;
	public static final int NFOLD_SIZE = 21;
	public static final int BLOCK_SIZE = 8;
	public static final int SHA1_DIGEST_SIZE = 20;

	private static final byte[] KERBEROS = {};
	/**
	 * IV used whenever a caller passes null.
	 */
	private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };

	private static String DES3;
	/**
	 * Plaintext from the last successful decrypt on this instance; concurrent decrypts on one
	 * instance overwrite each other's result.
	 */
	private byte[] decrypted = null;

	// decoded messages, algorithm names and debug text
	private static String[] strings;

	static {
		strings = new String[] {
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))),
				charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars("")))) };

		DES3 = charsToScrambledString(stringToCharsAlt(charsToStringAlt(scrambledToChars(""))));
	}

	@Override
	public int eType() {
		return 16;
	}

	@Override
	public final byte[] decryptedData(byte[] data) {
		return decrypted;
	}

	@Override
	public int confounderSize() {
		return 8;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int blockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * No standalone checksum is offered, so checksumSize and checksumType report -1; integrity
	 * tags are made inside encrypt and checked inside decrypt.
	 */
	@Override
	public byte[] calculateChecksum(byte[] data, int keyUsage) throws KrbCryptoException {
		return null;
	}

	@Override
	public int checksumSize() {
		return -1;
	}

	@Override
	public int checksumType() {
		return -1;
	}

	@Override
	public int keyType() {
		return 16;
	}

	@Override
	public int keySize() {
		return KEY_SIZE;
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
		// Overloads without a key usage are rejected because key derivation needs a usage number;
		// only the usage overloads do real work.
		I18NException.throwUnsupportedOperationException(strings[13]);

		return null;
	}

	@Override
	public final void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[13]);
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[13]);

		return null;
	}

	@Override
	public final void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(strings[13]);
	}

	@Override
	public final void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
		// A null IV is replaced with ZERO_IV further down.
		decrypt(data, key, null, usage);
	}

	@Override
	public final void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException {
		if (Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[3]);
			debug.out(7, DES3 + strings[19] + usage);
		}

		checkInputs(data, key, iv, usage);

		// Input is ciphertext followed by a 20-byte HMAC, so anything shorter than 20 bytes is
		// refused; for example, 52 bytes split at checksumIndex 32 into 32 bytes of ciphertext and
		// a 20-byte tag.
		if (data.length < SHA1_DIGEST_SIZE) {
			I18NException.throwIllegalArgumentException(strings[22]);
		}
		if (iv == null) {
			iv = ZERO_IV;
		}

		byte[] ke = null;
		byte[] ki = null;
		try {
			byte[] t = new byte[5];
			// Bytes 0-3 hold the usage big-endian, and byte 4 is set just before each deriveKey
			// call, so one array serves both derivations.
			intToBytesMSBF(usage, t);
			int checksumIndex = data.length - SHA1_DIGEST_SIZE;
			byte[] m = new byte[checksumIndex];
			System.arraycopy(data, 0, m, 0, m.length);
			t[4] = KD_ENCRYPTION;
			ke = deriveKey(key, t);
			byte[] plainTextData = des3encrypt(m, iv, ke, Cipher.DECRYPT_MODE);
			byte[] checksum = new byte[SHA1_DIGEST_SIZE];
			System.arraycopy(data, checksumIndex, checksum, 0, checksum.length);
			t[4] = KD_INTEGRITY;
			ki = deriveKey(key, t);
			// The tag covers the decrypted confounder, data and padding, which is what encrypt
			// hashed, so it can only be recomputed after decryption.
			byte[] cksum = hmacSha1(plainTextData, ki);
			if (!Arrays.equals(cksum, checksum)) {
				if (Krb5Debug.on(7)) {
					Krb5Debug debug = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[3]);
					debug.out(7, DES3 + strings[20]);
					debug.out(7, DES3 + strings[23] + new HexDumpEncoder().encodeBuffer(checksum));
				}

				throw new KrbApErrException(31);
			}
			// Plaintext shorter than the 8-byte confounder leaves nothing to strip.
			if (plainTextData.length < 8) {
				throw new KrbApErrException(31, strings[21], null);
			}
			// Only the confounder is removed; any zero padding that encrypt added stays at the end
			// of the result.
			byte[] plainText = new byte[plainTextData.length - 8];
			System.arraycopy(plainTextData, 8, plainText, 0, plainText.length);
			this.decrypted = plainText;

			if (Krb5Debug.on(7)) {
				Krb5Debug debug = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[3]);
				debug.out(7, DES3 + strings[24]);
			}
		}
		catch (KrbCryptoException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}
		finally {

			// The derived keys are wiped on every exit path, errors included.
			if (ke != null) {
				Arrays.fill(ke, (byte) 0);
			}
			if (ki != null) {
				Arrays.fill(ki, (byte) 0);
			}
		}
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
		return encrypt(data, key, null, usage);
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
		if (Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[3]);
			debug.out(7, DES3 + strings[26] + usage);
		}

		checkInputs(data, key, iv, usage);

		if (iv == null) {
			iv = ZERO_IV;
		}

		byte[] ke = null;
		byte[] ki = null;
		try {
			byte[] t = new byte[5];
			intToBytesMSBF(usage, t);
			t[4] = KD_ENCRYPTION;
			ke = deriveKey(key, t);
			t[4] = KD_INTEGRITY;
			ki = deriveKey(key, t);
			int l = data.length;
			// Pads the data to a multiple of 8: 13 bytes leaves trailBytes 5 and padSize 3, so m
			// is 8 + 13 + 3 = 24 bytes; a length that is already a multiple of 8 gets no padding.
			int trailBytes = l % BLOCK_SIZE;
			int padSize = 0;
			if (trailBytes != 0) {
				padSize = BLOCK_SIZE - trailBytes;
			}
			// A fresh random 8-byte confounder leads every message, so equal inputs give different
			// ciphertexts.
			byte[] confounder = RandomGenerator.randomBytes(8);
			byte[] m = new byte[confounder.length + data.length + padSize];
			System.arraycopy(confounder, 0, m, 0, confounder.length);
			System.arraycopy(data, 0, m, confounder.length, data.length);
			if (padSize != 0) {
				Arrays.fill(m, confounder.length + data.length, m.length, (byte) 0);
			}

			byte[] cipherText = des3encrypt(m, iv, ke, Cipher.ENCRYPT_MODE);
			// The HMAC is taken over the plaintext block m, not the ciphertext, which is why
			// decrypt checks it only after decrypting.
			byte[] messageDigest = hmacSha1(m, ki);

			// The output is the ciphertext followed by the 20-byte tag, the layout decrypt splits
			// at length - 20.
			byte[] encryptedData = new byte[cipherText.length + messageDigest.length];
			System.arraycopy(cipherText, 0, encryptedData, 0, cipherText.length);
			System.arraycopy(messageDigest, 0, encryptedData, cipherText.length, messageDigest.length);

			if (Krb5Debug.on(7)) {
				Krb5Debug debug = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[3]);
				debug.out(7, DES3 + strings[27]);
				debug.out(7, encryptedData);
			}

			return encryptedData;
		}
		catch (KrbCryptoException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new KrbCryptoException(ex.toString(), true);
		}
		finally {

			if (ke != null) {
				Arrays.fill(ke, (byte) 0);
			}
			if (ki != null) {
				Arrays.fill(ki, (byte) 0);
			}
		}
	}

	/**
	 * The key must be exactly 24 bytes, and the IV either null (later replaced by ZERO_IV) or
	 * exactly 8 bytes; empty data passes, and encrypt then outputs only the encrypted confounder
	 * plus its tag.
	 */
	private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage) {
		if (data == null) {
			I18NException.throwIllegalArgumentException(strings[10]);
		}
		if (key == null) {
			I18NException.throwIllegalArgumentException(strings[8]);
		}
		if (key.length != KEY_SIZE) {
			I18NException.throwIllegalArgumentException(strings[11], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
		}
		if (iv != null && iv.length != ZERO_IV.length) {
			I18NException.throwIllegalArgumentException(strings[9], new Integer[] { new Integer(ZERO_IV.length), new Integer(iv.length) });
		}
	}

	/**
	 * Runs the cipher named in the strings table in the given direction, with a key spec from the
	 * same table and a new SecureRandom per call; doFinal handles all input at once, and any
	 * failure becomes a KrbCryptoException.
	 */
	public static final byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int deOrEncryptMode) throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(strings[17]);
			SecretKeySpec keySpec = new SecretKeySpec(key, strings[16]);
			if (iv == null) {
				iv = ZERO_IV;
			}
			cipher.init(deOrEncryptMode, keySpec, new IvParameterSpec(iv), new SecureRandom());
			byte[] cipherText = cipher.doFinal(data);

			if (Krb5Debug.on(7)) {
				Krb5Debug debug = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[3]);
				debug.out(7, DES3 + strings[18]);
			}

			return cipherText;
		}
		catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * Computes an HMAC with the algorithm names from the strings table and insists on a 20-byte
	 * result, since encrypt appends and decrypt compares tags of exactly that size.
	 */
	static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
		byte[] hmacSha1 = null;
		try {
			Mac hmac = Mac.getInstance(strings[1]);
			SecretKeySpec keySpec = new SecretKeySpec(key, strings[4]);
			hmac.init(keySpec);
			hmac.update(data);
			hmacSha1 = hmac.doFinal();

		}
		catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

		if (hmacSha1.length != SHA1_DIGEST_SIZE) {
			throw new KrbCryptoException(strings[2], new Integer[] { new Integer(hmacSha1.length), new Integer(SHA1_DIGEST_SIZE) });
		}

		if (Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[3]);
			debug.out(7, DES3 + strings[5]);
			debug.out(7, hmacSha1);
		}

		return hmacSha1;
	}

	/**
	 * Writes n big-endian into b[0..3] and leaves later bytes untouched; for example, 258 gives 00
	 * 00 01 02.
	 */
	static final void intToBytesMSBF(int n, byte[] b) {
		b[0] = (byte) (n >>> 24);
		b[1] = (byte) (n >>> 16);
		b[2] = (byte) (n >>> 8);
		b[3] = (byte) n;
	}

	/**
	 * Returns a new 4-byte array, so deriveKey(int) passes a 4-byte constant that is then n-folded
	 * to 8 bytes.
	 */
	private static final byte[] intToBytesMSBF(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n >>> 24);
		b[1] = (byte) (n >>> 16);
		b[2] = (byte) (n >>> 8);
		b[3] = (byte) n;

		return b;
	}

	/**
	 * Folds the password to 21 bytes, expands it to a 24-byte key with makeKey, and then runs
	 * deriveKey on that key with the KERBEROS constant.
	 */
	public static final byte[] stringToKey(String password) throws KrbCryptoException {
		if (password == null) {
			I18NException.throwIllegalArgumentException(strings[12]);
		}

		NFoldHelper nfoldHelper = new NFoldHelper(password);
		byte[] nfoldedPw = nfoldHelper.nFold(NFOLD_SIZE);
		byte[] tmpKey = makeKey(nfoldedPw);
		return deriveKey(tmpKey, KERBEROS);
	}

	/**
	 * A non-null salt is appended to the password before folding; with a null salt the password is
	 * used alone.
	 */
	public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
		if (salt != null) {

			return stringToKey(password + salt);
		}

		return stringToKey(password);
	}

	/**
	 * Encodes the label with the charset named in the strings table and falls back to the platform
	 * default if that fails.
	 */
	public static final byte[] deriveKey(byte[] baseKey, String label) throws KrbCryptoException {
		if (label == null) {
			I18NException.throwIllegalArgumentException(strings[7]);
		}

		byte[] constant;
		try {
			constant = label.getBytes(strings[6]);
		}
		catch (Exception e) {
			constant = label.getBytes();
		}

		return deriveKey(baseKey, constant);
	}

	public static final byte[] deriveKey(byte[] baseKey, int n) throws KrbCryptoException {
		byte[] constant = intToBytesMSBF(n);

		return deriveKey(baseKey, constant);
	}

	public static final byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
		if (baseKey == null) {
			I18NException.throwIllegalArgumentException(strings[8]);
		}
		if (constant == null) {
			I18NException.throwIllegalArgumentException(strings[7]);
		}
		if (baseKey.length != KEY_SIZE) {
			I18NException.throwIllegalArgumentException(strings[11], new Integer[] { new Integer(KEY_SIZE), new Integer(baseKey.length) });
		}

		byte[] ki = null;
		byte[] derivedRandom = new byte[NFOLD_SIZE];
		byte[] inputBlock;

		// An 8-byte constant is used as the input block as it is; any other length, such as the
		// 5-byte usage constant, is n-folded to 8 bytes.
		if (constant.length == BLOCK_SIZE) {
			inputBlock = new byte[BLOCK_SIZE];
			System.arraycopy(constant, 0, inputBlock, 0, BLOCK_SIZE);
		}
		else {
			NFoldHelper nfoldHelper = new NFoldHelper(constant);
			inputBlock = nfoldHelper.nFold(BLOCK_SIZE);
		}

		// Encrypts the block repeatedly, feeding each output back as the next input: i = 0 and i =
		// 8 copy 8 bytes each, and at i = 16 only 5 more fit, giving 21 bytes after three
		// encryptions.
		for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
			ki = des3encrypt(inputBlock, null, baseKey, Cipher.ENCRYPT_MODE);
			if (i + BLOCK_SIZE >= NFOLD_SIZE) {
				System.arraycopy(ki, 0, derivedRandom, i, NFOLD_SIZE - i);
				break;
			}
			else {
				System.arraycopy(ki, 0, derivedRandom, i, BLOCK_SIZE);
			}
			System.arraycopy(ki, 0, inputBlock, 0, BLOCK_SIZE);
		}

		// Intermediate material is wiped before the 21 bytes are expanded into the final key.
		Arrays.fill(inputBlock, (byte) 0);
		Arrays.fill(ki, (byte) 0);

		byte[] derivedKey = makeKey(derivedRandom);

		if (Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[3]);
			debug.out(7, DES3 + strings[25]);
		}

		return derivedKey;
	}

	private static final byte[] makeKey(byte[] inputData) {
		if (inputData == null) {
			I18NException.throwIllegalArgumentException(strings[15]);
		}
		if (inputData.length != NFOLD_SIZE) {
			I18NException.throwIllegalArgumentException(strings[14], new Integer[] { new Integer(inputData.length), new Integer(NFOLD_SIZE) });
		}

		int keyLen = 3, sevenBits;
		byte[] key = new byte[KEY_SIZE];

		// Each of the three DES keys takes 7 input bytes starting at i*7 into key bytes i*8 to
		// i*8+6; for example, i = 2 reads input 14..20 into key 16..22. The eighth byte gathers
		// the low bit of each of those seven bytes into bits 1 to 7, and then
		// DesKeyParity.adjustParity is applied to that 8-byte group.
		for (int i = 0; i < keyLen; i++) {
			System.arraycopy(inputData, i * 7, key, i * 8, 7);

			sevenBits = ((key[i * 8] & 0xFF) & 0x01) << 1 | ((key[i * 8 + 1] & 0xFF) & 0x01) << 2 | ((key[i * 8 + 2] & 0xFF) & 0x01) << 3 | ((key[i * 8 + 3] & 0xFF) & 0x01) << 4 | ((key[i * 8 + 4] & 0xFF) & 0x01) << 5 | ((key[i * 8 + 5] & 0xFF) & 0x01) << 6 | ((key[i * 8 + 6] & 0xFF) & 0x01) << 7;
			key[i * 8 + 7] = (byte) sevenBits;

			DesKeyParity.adjustParity(key, i * 8);
		}

		return key;
	}

	// xors each character with a repeating five-value key
	private static String charsToScrambledString(char[] cs) {
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 72;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 49;
					break;
				default:
					key = 12;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
			i++;
		} while (i < cs.length);

		// Interned, so equal results share one String instance.
		return new String(cs).intern();
	}

	// a one-character string gets its only character xored; an empty string never returns
	private static char[] scrambledToChars(String string) {
		char[] cs = string.toCharArray();
		if (cs.length < 2) {
			while (cs.length == 0) {
				// spins
			}
			cs[0] ^= 0x4c;
		}

		return cs;
	}

	// a one-character string gets its only character xored; an empty string never returns
	private static char[] stringToCharsAlt(String string) {
		char[] cs = string.toCharArray();
		if (cs.length < 2) {
			while (cs.length == 0) {
				// spins
			}
			cs[0] ^= 0x0c;
		}

		return cs;
	}

	// xors each character with a repeating five-value key
	private static String charsToStringAlt(char[] cs) {
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 62;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 13;
					break;
				default:
					key = 76;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
			i++;
		} while (i < cs.length);

		return new String(cs).intern();
	}
}
