/*
 * Parses a KDC reply to an authentication-service request, turning a valid AS-REP into credentials
 * or a KRB-ERROR into a thrown KrbException. The constructor decodes the DER bytes, decrypts the
 * encrypted part with the caller's key, passes the completed reply to the inherited check, then
 * stores the Credentials and the parsed ASRep. getCreds and setCredentials only read what a
 * completed constructor stored. The debug message texts and the charset are built once, when the
 * class is loaded, by chaining the XOR helpers over two fixed key tables.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * This class encapsulates the KRB-AS-REP message sent by the KDC.
 */
public class KrbAsRep extends KdcRep {
    /**
     * Constructs an AS reply.
     * @param encoding the reply from the KDC
     * @param key the key to decypher with
     * @param request the AS request for this reply
     * @param principal not used
     * @exception IOException thrown if the reply is bad
     * @exception KrbException thrown if the key is missing or the KDC returns an error
     */
    KrbAsRep(byte[] encoding,
             EncryptionKey key,
            KrbAsReq request,
            String principal)
        throws Asn1Exception, IOException, KrbException {

        // A null key is rejected before any bytes are parsed.
        if (key == null)
            throw new KrbException(400);
        DerValue reply = new DerValue(encoding);
        ASReq req = request.getASReq();
        ASRep rep;
        try {
            // If the bytes do not parse as an AS-REP, the same DerValue is parsed again as a
            // KRB-ERROR.
            rep = new ASRep(reply);
        } catch (Asn1Exception ae) {
            KRBError error = new KRBError(reply);
            String errStr = "";
            // 24 and 25: preauthentication failed or required
            if (error.getErrorCode() != 24 &&
                error.getErrorCode() != 25) {
                if (error.eText != null && error.eText.length() > 0) {
                    // A trailing NUL is dropped from the error text, so "bad\0" becomes "bad";
                    // empty or null text falls through to the exception that carries only the
                    // code.
                    if (error.eText.charAt(error.eText.length() - 1) == 0) {
                        errStr = error.eText.substring(0, error.eText.length() - 1);
                    } else {
                        errStr = error.eText;
                    }
                }
                if (errStr.equals(""))
                    throw new KrbException(error.errorCode);
                throw new KrbException(error.errorCode, errStr, true);
            }
            // Codes 24 and 25 skip the text handling, and the whole KRBError object is attached to
            // the exception.
            throw new KrbException(error.errorCode, error);
        }
        int encPartType = key.getEType();
        Krb5Debug debug = new Krb5Debug(debugMessages[3] +
                Thread.currentThread().getName() + debugMessages[0]);
        byte[] enc_data = null;
        // key usage 3 is the encrypted AS-REP part
        if (EncryptedData.isDesEncType(encPartType)) {
            byte decrypted[] = rep.encPart.decrypt(key, 3);
            enc_data = rep.encPart.reset(decrypted, true);
        } else if (EncryptedData.isAES128EncType(key.getEType())) {
            byte decrypted[] = rep.encPart.decrypt(key, 3);
            enc_data = rep.encPart.reset(decrypted, true);
        } else if (EncryptedData.isAES256EncType(key.getEType())) {
            byte decrypted[] = rep.encPart.decrypt(key, 3);
            enc_data = rep.encPart.reset(decrypted, true);
        } else {
            enc_data = rep.encPart.decrypt(key, 8);
        }
        if (Krb5Debug.on(4)) {
            debug.out(4, debugMessages[4] + enc_data.length);
        }
        DerValue encPartDer = new DerValue(enc_data);
        EncASRepPart encPart = new EncASRepPart(encPartDer);
        // The ticket's server principal takes the ticket's realm before check and the Credentials
        // constructor read it.
        rep.ticket.getServer().setRealm(rep.ticket.getRealm());
        rep.encKDCRepPart = encPart;
        // encKDCRepPart must be assigned first because check receives rep with its decrypted part
        // attached; if check throws, construction fails.
        check(req, rep);
        // The client principal comes from the request body, while the session key, flags, times
        // and addresses come from the decrypted part.
        creds = new Credentials(rep.ticket,
                                req.getRequestBody().getClient(),
                                rep.ticket.getServer(),
                                encPart.key,
                                encPart.flags,
                                encPart.authtime,
                                encPart.starttime,
                                encPart.endtime,
                                encPart.renewTill,
                                encPart.caddr);

        if (Krb5Debug.on(4)) {
            debug.out(4, debugMessages[1] +
                req.getRequestBody().getClient().getNameString());
            debug.out(4, debugMessages[5] +
                EncryptedData.encTypeToString(encPart.key.getEType()));
            debug.out(4, debugMessages[2] +
                encPart.key.getBytes().length);
        }
        asRep = rep;
    }

    public Credentials getCreds() {
        return creds;
    }

    /**
     * Returns the credentials cache version of the AS response.
     * @return The CredentialCache version.
     */
    public CredentialsCache setCredentials() {
        // Each call builds a new CredentialsCache from the stored ASRep rather than setting a
        // field.
        return new CredentialsCache(asRep);
    }

    /**
     * The asRep to get credentials from.
     */
    private ASRep asRep = null;

    /**
     * The Credentials instance
     */
    private Credentials creds;

    private boolean pending = false;

    private static final java.nio.charset.Charset charset;
    /**
     * Each table holds five keys, which is why the helpers index them with i % 5.
     */
    private static final int xorMap[] = new int[] { 63, 79, 56, 96, 123 };
    private static final int unmaskMap[] = new int[] { 5, 114, 26, 45, 76 };
    /**
     * Each entry applies xorChars, xorString, unmaskChars and unmaskString in that order; the
     * constructor concatenates these entries with the thread name and values in its debug output.
     */
    private static final String[] debugMessages = {
        unmaskString(unmaskChars(xorString(xorChars("")))),
        unmaskString(unmaskChars(xorString(xorChars("")))),
        unmaskString(unmaskChars(xorString(xorChars("")))),
        unmaskString(unmaskChars(xorString(xorChars("")))),
        unmaskString(unmaskChars(xorString(xorChars("")))),
        unmaskString(unmaskChars(xorString(xorChars("")))) };

    static {
        charset = Charset.forName(unmaskString(unmaskChars(xorString(xorChars("")))));
    }

    /**
     * Each char is XORed in place with xorMap[i % 5], so the sixth char reuses the first key; the
     * result is interned.
     */
    static private String xorString(char[] charArray)
         { for (int i = 0; i < charArray.length; i++)   charArray[i] = (char)(charArray[i] ^ xorMap[i % 5]); return new String(charArray).intern();
         }
    /**
     * An input of two or more chars is returned unchanged; only a shorter input has its first char
     * XORed with 0x7b.
     */
    static private char[] xorChars(String s)
         { char[] retval = s.toCharArray(); if (retval.length >= 2)  return retval; retval[0] ^= 0x7b; return retval;
         }
    /**
     * Works like xorString but takes its keys from unmaskMap.
     */
    static private String unmaskString(char[] charArray)
         { for (int i = 0; i < charArray.length; i++)   charArray[i] = (char)(charArray[i] ^ unmaskMap[i % 5]); return new String(charArray).intern();
         }
    /**
     * Works like xorChars but XORs with 0x4c.
     */
    static private char[] unmaskChars(String s)
         { char[] retval = s.toCharArray(); if (retval.length >= 2)  return retval; retval[0] ^= 0x4c; return retval;
         }
}
