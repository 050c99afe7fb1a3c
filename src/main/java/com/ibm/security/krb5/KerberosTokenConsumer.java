/*
 * Accepts a Kerberos AP-REQ, either bare or wrapped in a GSS-API initial-context token and
 * supplied as raw bytes or Base64. From it, the code recovers the session key, the optional
 * sub-session key, the service key and any delegation data. init must run first to read the token
 * and login settings from an argument map. invoke then optionally logs in through JAAS, finds the
 * service credentials, decrypts the ticket and authenticator, checks client names, times and
 * replays, and writes the results into a caller-supplied context map. Instance fields carry state
 * from init into invoke and on to putContextEntries, while a static replay cache is shared by all
 * instances.
 */
package com.ibm.security.krb5;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Every stringTable entry is built at class load by the static helpers near the end. The entries
 * then serve as argument and context map keys, as log and exception messages, and as the mechanism
 * identifier text.
 */
public class KerberosTokenConsumer {
	static private final String stringTableSeed =
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars(""))));
	/**
	 * Entries are looked up by index throughout: 35 to 45 (except 38) are argument keys in init,
	 * 52 to 66 are context keys, 67 is the mechanism OID text, and the rest are messages, so
	 * reordering entries changes what each index means.
	 */
	static private String[]     stringTable     = new String[] {
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [0] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [1] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [2] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [3] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [4] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [5] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [6] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [7] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [8] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [9] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [10] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [11] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [12] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [13] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [14] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [15] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [16] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [17] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [18] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [19] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [20] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [21] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [22] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [23] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [24] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [25] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [26] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [27] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [28] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [29] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [30] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [31] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [32] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [33] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [34] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [35] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [36] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [37] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [38] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [39] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [40] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [41] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [42] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [43] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [44] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [45] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [46] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [47] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [48] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [49] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [50] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [51] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [52] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [53] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [54] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [55] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [56] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [57] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [58] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [59] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [60] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [61] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [62] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [63] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [64] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [65] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [66] 
	        charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))), // [67] 
	        };

	/**
	 * Set to true only when the GSS header path is taken; putContextEntries reports it as 1 or 0.
	 */
	private boolean				gssWrapped				= false;

	private String				credentialCachePath;
	private String				serverName;
	private String				realm;
	private String				charsetName;

	private Subject				subject;
	/**
	 * When true, invoke tries the subject's keys and ticket before any credential cache lookup.
	 */
	private boolean				useSubjectCreds;

	/**
	 * Byte copies of the keys, filled at the end of a successful invoke; subSessionKeyBytes stays
	 * null when the authenticator carries no sub-key.
	 */
	private byte[]				subSessionKeyBytes;
	private byte[]				sessionKeyBytes;
	private byte[]				extensionData;
	/**
	 * Taken from the decrypted ticket, or from the service credentials when the AP-REQ requests
	 * use-session-key.
	 */
	private EncryptionKey		sessionKey;
	private EncryptionKey		subSessionKey;
	/**
	 * Chosen from the service credentials by the encryption type of the ticket's encrypted part;
	 * buildServiceKey wraps it for the context.
	 */
	private EncryptionKey		serviceKey;
	private Authenticator		authenticator			= null;
	private Credentials			serviceCreds			= null;
	/**
	 * Two-byte token id that must come before the AP-REQ inside a GSS-wrapped token.
	 */
	private static final byte[]	tokenIdPrefix			= { (byte) 0x01, (byte) 0x00 };
	/**
	 * Key usage number for decrypting the ticket's encrypted part with the service key.
	 */
	private static final int	TICKET_KEY_USAGE		= 2;
	// authenticators already accepted, kept while they stay within the clock skew
	private static final Map<String, KerberosTime> replayCache = new HashMap<String, KerberosTime>();
	private Debug				debug					= new Debug();

	// available arguments
	private String				base64Token;
	private String				principalName;
	private String				password;
	/**
	 * principalName and principalInstance are joined into a login name only when both are present,
	 * and the password is used only together with loginConfigName and no supplied subject.
	 */
	private String				principalInstance;
	private String				loginConfigName;
	// available argument value bytes
	private byte[]				base64TokenBytes;
	/**
	 * Only one token source is used per invoke; init leaves this null whenever Base64 bytes are
	 * present.
	 */
	private byte[]				rawTokenBytes;

	/**
	 * Tries token sources in the order Base64 bytes, raw bytes, Base64 string, and throws a
	 * RuntimeException when none is present. A raw-bytes entry is ignored whenever Base64 bytes
	 * exist. The Base64 string is still read in that case, but invoke prefers the bytes. Each
	 * value must already have the cast type, or a ClassCastException follows.
	 */
	public void init(Map arguments) throws Exception {
		credentialCachePath = (String) arguments.get(stringTable[44]);
		subject = (Subject) arguments.get(stringTable[43]);
		charsetName = (String) arguments.get(stringTable[42]);
		base64TokenBytes = (byte[]) arguments.get(stringTable[41]);
		// Resetting these fields stops a repeated init from keeping a token taken from an earlier
		// argument map.
		rawTokenBytes = null;
		if (null == base64TokenBytes) {
			rawTokenBytes = (byte[]) arguments.get(stringTable[40]);
		}
		base64Token = null;
		if ((null == rawTokenBytes)) {
			base64Token = (String) arguments.get(stringTable[39]);
		}
		if (null == base64TokenBytes && null == rawTokenBytes && null == base64Token) {
			throw new RuntimeException(stringTable[38]);
		}
		principalName = (String) arguments.get(stringTable[37]);
		password = (String) arguments.get(stringTable[36]);
		principalInstance = (String) arguments.get(stringTable[35]);
		loginConfigName = (String) arguments.get(stringTable[45]);
	}

	/**
	 * A null context fails before any login is tried. Every failure during token processing is
	 * rethrown as a RuntimeException, so the context is written only after the whole token has
	 * been processed.
	 */
	public void invoke(Map<String, Object> context) throws Exception {
		/************************************************************************************************
		 * LOGIN TO KERBEROS with principal name and password OR OVERRIDE
		 * CREDENTIALS USING USER DEFINED SUBJECT
		 ***********************************************************************************************/
		if (null == context) throw new RuntimeException(stringTable[12]);
		String kerberosLoginName = null;
		if (null != principalName && null != principalInstance) {
			kerberosLoginName = principalName + "" + principalInstance;
		}
		// JAAS login runs only with no caller-supplied subject and with a config name, both name
		// parts and a password. A failed login is logged and swallowed, leaving useSubjectCreds
		// false so the credential cache is used instead. With neither a subject nor login data,
		// useSubjectCreds keeps whatever value it already had.
		if (null == subject && null != loginConfigName && null != kerberosLoginName && null != password) {
			debug.out(5, stringTable[23] + kerberosLoginName);
			try {
				LoginContext lc = new LoginContext(loginConfigName, new LoginCallbackHandler(this, kerberosLoginName, password.toCharArray()));
				lc.login();
				// Use this subject, instead of a new subject.
				subject = lc.getSubject();
				// Set the flag to load the service credentials from the subject
				// first; if that fails the credential cache is used.
				setUseSubjectCreds(true);
			} catch (Exception e) {
				debug.out(5, stringTable[2] + kerberosLoginName);
				setUseSubjectCreds(false);
			}
		} else if (subject != null) {
			debug.out(5, stringTable[8]);
			setUseSubjectCreds(true);
		}
		/***********************************************************************************************
		 * init - Processing input token
		 **********************************************************************************************/
		try {
			// ------------ Handle 3 possible token formats --------------------------
			byte[] aptMsgBytes = null;
			// Base64 bytes are first turned into text using the given charset, or the charset
			// named by stringTable[20] when none is given, and only then decoded.
			if (null != base64TokenBytes) {
				debug.out(5, stringTable[15]);
				BASE64Decoder decoder = new BASE64Decoder();
				String base64TokenStr = null;
				if (null != charsetName) {
					base64TokenStr = new String(base64TokenBytes, charsetName);
				} else {
					base64TokenStr = new String(base64TokenBytes, stringTable[20]);
				}
				aptMsgBytes = decoder.decodeBuffer(base64TokenStr);
			} else {
				if (null != rawTokenBytes) {
					debug.out(5, stringTable[26]);
					aptMsgBytes = rawTokenBytes;
				} else if (null != base64Token) {
					debug.out(5, stringTable[5]);
					BASE64Decoder decoder = new BASE64Decoder();
					aptMsgBytes = decoder.decodeBuffer(base64Token);
				}
			}

			// An empty decoded token fails at the first-byte test below with an index exception,
			// which the outer catch wraps.
			debug.out(5, stringTable[11] + new HexDumpEncoder().encodeBuffer(aptMsgBytes));
			APReq aprequest = null;
			// 0x6e is the DER tag of a Kerberos AP-REQ ([APPLICATION 14]), and 0x60 is the
			// [APPLICATION 0] tag that opens a GSS-API initial-context token; any other first byte
			// is rejected.
			if (aptMsgBytes[0] == 0x6e) {
				// -------------Handle APREQ Input ------------------------
				debug.out(5, stringTable[17]);
				aprequest = new APReq(aptMsgBytes);
			} else {
				if (aptMsgBytes[0] == 0x60) {
					// --------- Handle GSSTOKEN Input ---------------------
					debug.out(5, stringTable[22]);
					gssWrapped = true;
					ByteArrayInputStream bin = new ByteArrayInputStream(aptMsgBytes);
					TokenHeader header = new TokenHeader(bin);
					Oid mechOid = header.getMechanism();
					debug.out(5, stringTable[1] + mechOid.toString());
					// The mechanism named in the GSS header must equal MECH_TYPE_KRB5, otherwise
					// BAD_MECH is reported with both OIDs.
					if (!mechOid.equals(MECH_TYPE_KRB5)) {
						I18NException.throwGSSException(GSSException.BAD_MECH, 0, stringTable[7], new String[] { mechOid.toString(), MECH_TYPE_KRB5.toString() });
					}
					// Lengths under two bytes cannot hold the token id, and readFully rejects
					// lengths larger than what remains after the header. Example: a 300-byte inner
					// token yields the two-byte id and a 298-byte AP-REQ.
					int mechTokenLength = header.getMechTokenLen();
					if (mechTokenLength < tokenIdPrefix.length) {
						throw new RuntimeException(stringTable[14]);
					}
					byte[] bytesWithPadding = readFully(bin, mechTokenLength);
					byte[] bytes = new byte[mechTokenLength];
					System.arraycopy(bytesWithPadding, 0, bytes, 0, mechTokenLength);
					byte[] mechapreqTokenIdPrefix = new byte[tokenIdPrefix.length];
					// split off the two-byte token id prefix in front of the AP-REQ
					System.arraycopy(bytes, 0, mechapreqTokenIdPrefix, 0, tokenIdPrefix.length);
					int apreqByteLen= bytes.length - tokenIdPrefix.length;
					byte[] aprequestBytes = new byte[apreqByteLen];
					System.arraycopy(bytes, tokenIdPrefix.length, aprequestBytes, 0, apreqByteLen);
					// The id is compared only after splitting; a wrong id fails with the same
					// message as a token that is too short.
					if (!Arrays.equals(mechapreqTokenIdPrefix, tokenIdPrefix))
						throw new RuntimeException(stringTable[14]);
					aprequest = new APReq(aprequestBytes);
				} else {
					throw new RuntimeException(stringTable[19]);
				} // end if byte[0] == 0x60
			} // end if byte[0] == 0x6e
			// ------ Compute Auth and Session Key --------------------
			EncryptedData authdata;
			// The server name and realm from the ticket are joined to name the service whose
			// credentials are needed.
			Ticket ticket = aprequest.getTicket();
			APOptions apOptions = aprequest.getOptions();
			EncryptedData ed = ticket.getEncryptedPart();
			realm = ticket.getRealm().toString();
			debug.out(5, stringTable[25] + realm);
			serverName = ticket.getServer().getNameString();
			debug.out(5, stringTable[4] + serverName);
			String serverPrincipal = serverName + "" + realm;
			// key usage Number '2' service key
			// authenticator key usage Number =11
			// *********************** Load JAAS Creds ***********************
			// will load EncryptionKey and Credentials used internally.
			try {
				// Subject credentials come first when enabled. Any failure there, including
				// NO_CRED from loadCredentials, is printed and falls through to the file cache at
				// credentialCachePath, or to the lookup with a null file when no path is set.
				if (shouldUseSubjectCreds()) {
					serviceCreds = loadCredentials(serverPrincipal);
					if (null != serviceCreds) {
						debug.out(5, stringTable[10] + serverPrincipal);
					}
				}
			} catch (Exception p) {
				p.printStackTrace();
				debug.out(5, stringTable[16]);
				serviceCreds = null;
			}
			if (null == serviceCreds && credentialCachePath != null) {
				debug.out(5, stringTable[21]);
				serviceCreds = Credentials.getServiceCreds(serverPrincipal, new File(credentialCachePath));
			} else if (null == serviceCreds) {
				debug.out(5, stringTable[0]);
				serviceCreds = Credentials.getServiceCreds(serverPrincipal, null);
			}
			serviceKey = serviceCreds.getServiceKey(ed.getEType());
			byte[] ktBytes = null;

			// For DES and both AES types, the decrypted ticket passes through reset before
			// parsing. Any other type is decrypted with key usage 2 and, if that throws
			// KrbException, retried with key usage 8.
			if (ed.isDesEncType()) {
				ktBytes = ed.reset(ed.decrypt(serviceKey, TICKET_KEY_USAGE), true);
			} else {
				if (ed.isAES128EncType()) {
					ktBytes = ed.reset(ed.decrypt(serviceKey, TICKET_KEY_USAGE), true);
				} else {
					if (ed.isAES256EncType()) {
						ktBytes = ed.reset(ed.decrypt(serviceKey, TICKET_KEY_USAGE), true);
					} else {
						try {
							ktBytes = ed.decrypt(serviceKey, TICKET_KEY_USAGE);
						} catch (KrbException ke) {
							ktBytes = ed.decrypt(serviceKey, KEY_USAGE_EIGHT);
						}
					}
				}
			}
			// Key should be obtained encTicketPart.key
			EncTicketPart encTicketPart = new EncTicketPart(ktBytes);
			// When AP option bit 1 (use-session-key) is set, the session key of the service
			// credentials replaces the one from the ticket.
			sessionKey = encTicketPart.getEncryptionKey();
			if (apOptions.get(1)) {
				sessionKey = serviceCreds.getSessionKey();
			}
			debug.out(5, stringTable[6]);
			// The authenticator is decrypted under the session key with key usage 11, with the
			// same reset step for DES and AES types as the ticket.
			authdata = aprequest.getEncryptedAuthenticator();
			byte[] authdataBytes;
			subSessionKey = null;
			if (EncryptedData.isDesEncType(sessionKey.getEType())) {
				authdataBytes = authdata.reset(authdata.decrypt(sessionKey, AUTHENTICATOR_KEY_USAGE), true);
			} else {
				if (EncryptedData.isAES128EncType(sessionKey.getEType())) {
					authdataBytes = authdata.reset(authdata.decrypt(sessionKey, AUTHENTICATOR_KEY_USAGE), true);
				} else {
					if (EncryptedData.isAES256EncType(sessionKey.getEType())) {
						authdataBytes = authdata.reset(authdata.decrypt(sessionKey, AUTHENTICATOR_KEY_USAGE), true);
					} else {
						authdataBytes = authdata.decrypt(sessionKey, AUTHENTICATOR_KEY_USAGE);
					}
				}
			}
			authenticator = new Authenticator(authdataBytes);
			// May be null; the sub-key bytes and its context entries then stay absent.
			subSessionKey = authenticator.getSubKey();
			// validate authenticator and Ticket at the same time, clockskew.
			validateAuthenticator(authenticator, encTicketPart);
			// EXTENSION DATA
			extension: if (authenticator.getChecksum() != null) {
				try {
					// Parsed as the GSS Kerberos checksum: a four-byte little-endian length that
					// must be 16, then 16 channel-binding bytes, then four flag bytes, 24 bytes in
					// all. These may be followed by two option bytes, a two-byte little-endian
					// length and the delegation data.
					byte[] checksumBytes = authenticator.getChecksum().getBytes();
					int lengthOf = littleEndianToInt(checksumBytes);
					if (lengthOf != CB_SIZE) {
						throw new RuntimeException(stringTable[13] + lengthOf + stringTable[18] + CB_SIZE);
					}
					byte[] bnd = new byte[lengthOf];
					int idx = 4;
					System.arraycopy(checksumBytes, idx, bnd, 0, bnd.length);
					idx += lengthOf;
					byte[] flags = new byte[4];
					System.arraycopy(checksumBytes, idx, flags, 0, flags.length);
					idx += 4;
					// Exactly 24 bytes means no delegation data and leaves extensionData unset;
					// lengths 25 to 27 are too short for the option and length fields and are
					// rejected.
					if (checksumBytes.length == CKSUM_SIZE_MIN) {
						break extension; // no delegation data
					} else {
						if (checksumBytes.length < 28) {
							throw new RuntimeException(stringTable[24]);
						}
					}
					// Skips the option bytes at offsets 24 and 25, then reads the length at
					// offsets 26 and 27, leaving idx at 28 where the data starts. Example: a
					// 128-byte checksum must declare 100, and extensionData receives bytes 28 to
					// 127.
					idx += 2;
					byte[] dlglthBytes = new byte[2];
					System.arraycopy(checksumBytes, idx, dlglthBytes, 0, dlglthBytes.length);
					int dlglth = littleEndianToIntN(dlglthBytes, 2);
					idx += 2;
					// defensive check length per spec should be length
					// checksumBytes.length - 24 - 4 in bytes
					if (dlglth != checksumBytes.length - CKSUM_SIZE_MIN - 4) {
						throw new RuntimeException(stringTable[3]);
					}
					extensionData = new byte[dlglth];
					System.arraycopy(checksumBytes, idx, extensionData, 0, extensionData.length);
				} catch (Exception e) {
					throw e;
				}
			}
			// Reached only when decryption and validation succeeded, so the session key is
			// non-null here.
			sessionKeyBytes = sessionKey.getBytes();
			subSessionKeyBytes = null;
			if (null != subSessionKey) {
				subSessionKeyBytes = subSessionKey.getBytes();
				debug.out(5, stringTable[9]);
			}
		} catch (Exception e) {
			// Any exception, including a GSSException from validation, is printed and rethrown as
			// the cause of a RuntimeException, and putContextEntries is then skipped.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		/***********************************************************************************************
		 * output of the results and overrides that Kerberos applied
		 **********************************************************************************************/
		putContextEntries(context);
	}

	/**
	 * Most values are written with a companion entry holding the value's class name, but the
	 * extension data has none. Entries appear only for non-null values, except the GSS-wrapped
	 * flag, which is written as 1 or 0 in both branches.
	 */
	private void putContextEntries(Map<String, Object> context) {
		if (isGssWrapped()) {
			Integer value = new Integer(1);
			context.put(stringTable[64], value);
			context.put(stringTable[62], value.getClass().getName());
		} else {
			Integer value = new Integer(0);
			context.put(stringTable[64], value);
			context.put(stringTable[62], value.getClass().getName());
		}
		if (null != sessionKeyBytes) {
			context.put(stringTable[61], sessionKeyBytes);
			context.put(stringTable[60], sessionKeyBytes.getClass().getName());
		}
		if (null != subSessionKeyBytes) {
			context.put(stringTable[59], subSessionKeyBytes);
			context.put(stringTable[58], subSessionKeyBytes.getClass().getName());
		}
		if (null != extensionData) {
			context.put(stringTable[57], extensionData);
		}
		// A null result, from a missing service key or a failure while building it, leaves out
		// both service key entries.
		KerberosKey kk = buildServiceKey();
		if (null != kk) {
			context.put(stringTable[56], kk);
			context.put(stringTable[55], kk.getClass().getName());
		}
		if (null != sessionKey) {
			Integer value = new Integer(getSessionEType());
			context.put(stringTable[54], value);
			context.put(stringTable[53], value.getClass().getName());
		}
		if (null != subSessionKey) {
			Integer value = new Integer(getSubKeyEType());
			context.put(stringTable[52], value);
			context.put(stringTable[66], value.getClass().getName());
		}
		if (null != subject) {
			context.put(stringTable[65], subject);
			context.put(stringTable[63], subject.getClass().getName());
		}
	}

	/**
	 * Public, but invoke overwrites it in both of its login branches.
	 */
	public void setUseSubjectCreds(boolean useSubjectCreds) {
		this.useSubjectCreds = useSubjectCreds;
	}

	private boolean shouldUseSubjectCreds() {
		return useSubjectCreds;
	}

	private boolean isGssWrapped() {
		return gssWrapped;
	}

	/**
	 * Reads the first four bytes with index 3 as the most significant. Example: 10 00 00 00 gives
	 * 16. Arrays shorter than four bytes throw ArrayIndexOutOfBoundsException.
	 */
	static int littleEndianToInt(byte[] littleEndianBytes) {
		int val = 0;
		for (int i = 4; --i >= 0;) {
			val = (val << 8) | (littleEndianBytes[i] & 0xff);
		}
		return val;
	}

	/**
	 * Works like littleEndianToInt over the first n bytes: n above 4 is capped at 4, and a
	 * negative n or an n of 0 yields 0. Example: 64 00 with n of 2 gives 100.
	 */
	static int littleEndianToIntN(byte[] b, int n) {
		int errval = 0;
		int num = n;
		if (num > 4) {
			num = 4;
		} else if (num < 0) {
			return errval;
		}
		int val = 0;
		for (int i = num; --i >= 0;) {
			val = (val << 8) | (b[i] & 0xff);
		}
		return val;
	}

	/**
	 * Wraps the service key as a JAAS KerberosKey for the server principal; a missing key version
	 * becomes 0, and any exception is printed and yields null.
	 */
	private KerberosKey buildServiceKey() {
		KerberosKey ret = null;
		try {
			if (null != serviceKey) {
				Integer kvno = serviceKey.getKeyVersionNumber();
				ret = new KerberosKey(new KerberosPrincipal(serverName + "" + realm), serviceKey.getBytes(), serviceKey.getEType(), (kvno != null ? kvno.intValue() : 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns 0 when no session key is set; putContextEntries calls it only after checking.
	 */
	private int getSessionEType() {
		int ret = 0;
		if (null != sessionKey) {
			ret = sessionKey.getEType();
		}
		return ret;
	}

	/**
	 * Returns 0 when the authenticator carried no sub-key.
	 */
	private int getSubKeyEType() {
		int ret = 0;
		if (null != subSessionKey) {
			ret = subSessionKey.getEType();
		}

		return ret;
	}

	/**
	 * Checks, in order, that the authenticator and ticket name the same client and that the
	 * authenticator time is within clock skew of now. It then checks that the ticket has started
	 * and not expired, allowing for skew, and that ticket flag 7 (invalid) is clear. The replay
	 * check comes last, so an authenticator that fails any earlier check is never recorded.
	 * Failures are reported through I18NException.throwGSSException.
	 */
	private void validateAuthenticator(Authenticator authenticator, EncTicketPart encTicketPart) throws GSSException {
		KerberosTime ct = authenticator.getTime();
		PrincipalName authClient = authenticator.getClient();
		PrincipalName tktClient = encTicketPart.getClient();
		try {
			// Microseconds are merged into the time before comparing, and missing client realms
			// are filled in so the equality test compares fully qualified names.
			ct.setMicroSeconds(authenticator.getMicroSeconds());
		    if (authClient.getRealm() == null)
		        authClient.setRealm(authenticator.getRealm());
		    if (tktClient.getRealm() == null)
		        tktClient.setRealm(encTicketPart.getClientRealm());
		} catch (KrbException ke) {
			I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), stringTable[28], new String[] { ke.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, stringTable[32], new String[] { e.toString() });
		}
		if (!authClient.equals(tktClient)) {
		  String tktClientStr = null;
		  if (tktClient != null)
		  	tktClientStr = tktClient.toString();
		  if (tktClientStr != null)
			  I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 36, stringTable[29], new String[] { authClient.toString(), tktClientStr });
		  else
			  I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 36, stringTable[33], new String[] { authClient.toString() });
		}
		// Also needed by the replay cache: any authenticator kept there lies within the skew.
		if (!ct.inClockSkew()) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 37, stringTable[30], new Date[] { ct.toDate() });
		}

		// A ticket without a start time is treated as starting at its auth time.
		KerberosTime tktStartTime = encTicketPart.getStartTime();
		if (tktStartTime == null)
		    tktStartTime = encTicketPart.getAuthTime();

		KerberosTime currentTime = new KerberosTime(true);
		if (tktStartTime.greaterThanWRTClockSkew(currentTime)) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 33, stringTable[34], new Date[] { tktStartTime.toDate(), currentTime.toDate() });
		}
		if (currentTime.greaterThanWRTClockSkew(encTicketPart.getEndTime())) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 32, stringTable[31], new Date[] { currentTime.toDate(), encTicketPart.getEndTime().toDate() });
		}
		TicketFlags tktFlags = encTicketPart.getTicketFlags();
		if ((null != tktFlags) && tktFlags.get(7)) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 33, stringTable[27]);
		}
		// Stale entries are purged first. This cannot admit a replay, because an authenticator
		// outside the skew was already rejected above. The key joins client, server name,
		// millisecond time and microseconds, and a non-null result from put means the same
		// authenticator was seen before.
		synchronized (replayCache) {
			replayCache.values().removeIf(t -> !t.inClockSkew());
			if (replayCache.put(authClient + "/" + serverName + "/" + ct.toDate().getTime() + "/" + authenticator.getMicroSeconds(), ct) != null) {
				throw new GSSException(GSSException.DUPLICATE_TOKEN);
			}
		}
	}

	/**
	 * Requires the stream to hold at least totalLength bytes and takes them in a single read. A
	 * negative length, a short stream or a short read each report DEFECTIVE_TOKEN. Invoke passes a
	 * ByteArrayInputStream, whose read fills the buffer from the available bytes.
	 */
	private byte[] readFully(InputStream in, int totalLength) throws GSSException {
		int available = 0;
		try {
			available = in.available();
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, stringTable[47], new String[] { e.toString() });
		}
		if (totalLength < 0 || totalLength > available) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, stringTable[46], new Integer[] { new Integer(totalLength), new Integer(available) });
		}
		byte[] buffer = new byte[totalLength];
		int bytesRead = 0;
		try {
			bytesRead = in.read(buffer, 0, buffer.length);
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, stringTable[47], new String[] { e.toString() });
		}
		if (bytesRead != totalLength) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, stringTable[46], new Integer[] { new Integer(totalLength), new Integer(bytesRead) });
		}
		return buffer;
	}

	/**
	 * Fetches the service's keys and ticket through two privileged actions, casting any failure
	 * cause back to GSSException. With a ticket, credentials are built from it and the converted
	 * keys are attached. Without a ticket, credentials are built from the keys alone, named after
	 * the first key's principal. When neither path yields credentials, NO_CRED is reported for the
	 * service.
	 */
	private Credentials loadCredentials(final String service) throws GSSException {
		Credentials serviceCreds = null;
		KerberosKey[] serviceKeys = null;
		KerberosTicket kerberosTicket = null;
		EncryptionKey[] keys = null;

		// get the service keys
		try {
			serviceKeys = (KerberosKey[]) AccessController.doPrivileged(new ServiceKeysPrivilegedAction(this, service));
		} catch (PrivilegedActionException paE) {
			throw (GSSException) paE.getException();
		}
		// get the ticket
		try {
			kerberosTicket = (KerberosTicket) AccessController.doPrivileged(new TicketPrivilegedAction(this, service));
		} catch (PrivilegedActionException paE) {
			throw (GSSException) paE.getException();
		}
		if (null != kerberosTicket) {
			if (null != serviceKeys) {
				keys = new EncryptionKey[serviceKeys.length];
				for (int i = 0; i < serviceKeys.length; i++) {
					// Each JAAS key becomes an EncryptionKey with the same key bytes, type and
					// version number.
					keys[i] = new EncryptionKey(serviceKeys[i].getEncoded(), serviceKeys[i].getKeyType(), new Integer(serviceKeys[i].getVersionNumber()));
				}
			}
			try {
				serviceCreds = new Credentials(kerberosTicket.getEncoded(), kerberosTicket.getClient().getName(), kerberosTicket.getServer().getName(), kerberosTicket.getSessionKey().getEncoded(), kerberosTicket.getSessionKeyType(), kerberosTicket.getFlags(), kerberosTicket.getAuthTime(), kerberosTicket.getStartTime(), kerberosTicket.getEndTime(), kerberosTicket.getRenewTill(), kerberosTicket.getClientAddresses());
			} catch (KrbException ke) {
				I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[49], new String[] { ke.toString() });
			} catch (Exception e) {
				I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[48], new String[] { e.toString() });
			}
			if (null != serviceCreds && null != keys) {
				try {
					serviceCreds.setServiceKeys(keys);
				} catch (Exception e) {
					I18NException.throwGSSException(GSSException.FAILURE, 0, stringTable[51], new String[] { e.toString() });
				}
			}
		} else {
			if (null != serviceKeys) {
				keys = new EncryptionKey[serviceKeys.length];
				for (int i = 0; i < serviceKeys.length; i++) {
					keys[i] = new EncryptionKey(serviceKeys[i].getEncoded(), serviceKeys[i].getKeyType(), new Integer(serviceKeys[i].getVersionNumber()));
				}
				try {
					serviceCreds = new Credentials(serviceKeys[0].getPrincipal().getName(), keys);
				} catch (KrbException ke) {
					I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[49], new String[] { ke.toString() });
				}
			}
		}
		if (null == serviceCreds) {
			I18NException.throwGSSException(GSSException.NO_CRED, 0, stringTable[50], new String[] { service });
		}
		return serviceCreds;
	}

	/**
	 * Package-level static accessors read or set this instance's private subject, flag and logger;
	 * setSubjectOf also returns the subject it stored.
	 */
	static Subject accessSubject(KerberosTokenConsumer object) {
		return object.subject;
	}

    static boolean accessUseSubjectCreds(KerberosTokenConsumer object) {
		return object.useSubjectCreds;
	}

	static Subject setSubjectOf(KerberosTokenConsumer object, Subject subject) {
		return object.subject = subject;
	}

	static Debug accessDebug(KerberosTokenConsumer object) {
		return object.debug;
	}

	/**
	 * Returns the string's characters, XOR-ing the first one with a fixed mask when the string is
	 * shorter than two characters.
	 */
	private static final char[] stringToCharsAlt(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= '{';
		}
		return chars;
	}

	/**
	 * XORs each character with one of five masks picked by index modulo 5, so index 7 uses the
	 * case 2 mask, and returns the interned result. Applying it twice restores the input, since
	 * XOR undoes itself.
	 */
	private static final String charsToStringAlt(char[] chars) {
		int limit = chars.length;
		int mask = 0;
		for (int i = 0; i < limit; ++i) {
			switch (i % 5) {
			case 0:
				mask = ';';
				break;
			case 1:
				mask = ']';
				break;
			case 2:
				mask = '\005';
				break;
			case 3:
				mask = 'y';
				break;
			default:
				mask = '{';
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Same scheme as stringToCharsAlt with a different mask; every stringTable entry passes
	 * through this pair first and the Alt pair second.
	 */
	private static final char[] stringToChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= '3';
		}
		return chars;
	}

	/**
	 * Same five-step cycle as charsToStringAlt, using its own masks.
	 */
	private static final String charsToString(char[] chars) {
		int limit = chars.length;
		int mask = 0;
		for (int i = 0; i < limit; ++i) {
			switch (i % 5) {
			case 0:
				mask = '-';
				break;
			case 1:
				mask = '\021';
				break;
			case 2:
				mask = 'U';
				break;
			case 3:
				mask = ':';
				break;
			default:
				mask = '3';
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Value that the checksum's leading length field must equal, and the length of the
	 * channel-binding field that follows it.
	 */
	public static final int		CB_SIZE					= 16;
	public static final int		CKSUMTYPE_KRB			= 0x8003;
	// length field, channel bindings and flags
    public static final int CKSUM_SIZE_MIN = 24;

	/**
	 * Key usage for decrypting the AP-REQ authenticator with the session key.
	 */
	private static final int	AUTHENTICATOR_KEY_USAGE	= 11;
	private static final int	KEY_USAGE_EIGHT			= 8;

	/**
	 * Parsed from stringTable[67] in the static block below, which runs after stringTable is
	 * filled because static initializers run in text order. It stays null if parsing fails, and
	 * the error is only logged.
	 */
	public static Oid			MECH_TYPE_KRB5			= null;
	static {
		try {
			MECH_TYPE_KRB5 = new Oid(stringTable[67]);
		} catch (Exception e) {
			Debug d = new Debug();
			d.out(5, charsToStringAlt(stringToCharsAlt(charsToString(stringToChars("")))) + e);
		}
	}
}
