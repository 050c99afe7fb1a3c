/*
 * Represents a Kerberos principal as a GSS name, built from a string, raw bytes, an exported name
 * or an existing PrincipalName. A string is checked against the supported name types, with null
 * meaning a user name, and then resolveName fills it out. Host-based services are canonicalized
 * through DNS and given a realm from a system property, the host or domain mapping in the Kerberos
 * config, the domain itself, or the default realm. User names that lack a realm get the default
 * realm. export and decodeExportName write and read a four-byte big-endian length followed by the
 * name bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class KerberosName implements GSSNameSpi {
    /**
     * The resolved principal; equals, export, toString, getStringNameType and getRealm each test
     * it for null before use.
     */
    private PrincipalName principalName = null;
    private Debug debug = new Debug();
    private Oid nameType = null;
    /**
     * Text table filled when the class loads, with each entry passed through all four char
     * helpers. Entries are looked up by index as message keys, a charset name, config keys and an
     * OID string, so moving an entry changes what every user of that index gets.
     */
    private static String[] messages = {
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))),
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))),
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))),
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))),
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))),
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))),
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))),
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt("")))), 
		        xorString(
		        xorChars(
		        xorStringAlt(
		        xorCharsAlt(""))))
    };
    /**
     * The name types that initFromString accepts. krb5NameType can be null here if its OID failed
     * to parse, because that failure is only logged.
     */
    private static final Oid[] nameTypes;
    private static Oid krb5NameType;
    private static Charset charset;
    static {
        // Used only by export. decodeExportName decodes with the charset named by messages[0], so
        // both must name the same encoding for an exported name to read back unchanged.
        charset = Charset.forName(xorString(
		    xorChars(
		    xorStringAlt(
		    xorCharsAlt("")))));
        try {
            // A parse failure is logged, not rethrown, so the class still loads and krb5NameType
            // stays null.
            krb5NameType = new Oid(messages[33]);
        } catch (Exception e) {
            new Debug().out(5,
			    xorString(
			    xorChars(
			    xorStringAlt(
			    xorCharsAlt(""))))+e);
        }

        // getNameTypes returns this very array, not a copy, so a change to its elements affects
        // every later initFromString check.
        nameTypes = new Oid[] {
            GSSName.NT_HOSTBASED_SERVICE,
            GSSName.NT_USER_NAME,
            GSSName.NT_MACHINE_UID_NAME,
            GSSName.NT_STRING_UID_NAME,
            GSSName.NT_EXPORT_NAME,
            GSSName.NT_ANONYMOUS,
            GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
            krb5NameType
        };
    }
    


    /**
    * @return A <code>Provider</code> for this class.
    */
    public Provider getProvider() {
        return Krb5MechFactory.getKrb5Provider();
    }


    /**
    * Compares this <code>KerberosName</code> object with other
    * <code>GSSNameSpi</code> object.
    *
    * @param name The other object to compare against this object
    *
    * @return true if they are equal, false otherwise.
    */
    public boolean equals(GSSNameSpi name) throws GSSException {
        boolean result = false;
        // Anonymous names never compare equal, not even to themselves, and an argument of another
        // class gives false rather than an exception.
        if ((name != null) &&
                (name instanceof KerberosName) &&
                (!isAnonymousName()) &&
                (!name.isAnonymousName())) {
            KerberosName that = (KerberosName) name;
            // Name Equal only if both names are valid
            if ((principalName != null) && (that.principalName != null))
                result = principalName.equals(that.principalName);
            else
                result = false;
        }
        return result;
    }


    /**
     * Returns a flat name representation for this
     * <code>KerberosName</code> object.  The name format is 4 bytes
     * name length, in big endian order, followed by the name itself.
     *
     * @return A byte array containing the name.
     *
     * @exception GSSException containing the following major error code:
     *     GSSException.BAD_NAME
     */
    public byte[] export() throws GSSException {
        byte[] result = null;

        // A name with no principal exports as an empty array with no length prefix.
        if (principalName == null)
            return new byte[0];

        try {
            byte[] bytes = principalName.toString().getBytes(charset);
            int len = bytes.length;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Writes the length big-endian: 300 bytes (0x0000012C) give the prefix 00 00 01 2C.
            bos.write((len >>> 24) & 0xff);
            bos.write((len >>> 16) & 0xff);
            bos.write((len >>>  8) & 0xff);
            bos.write((len >>>  0) & 0xff);
            // write out the principal name in bytes
            bos.write(bytes, 0, len);
            result = bos.toByteArray();
        } catch (Exception e) {
            // Any failure while encoding is reported as BAD_NAME, with the exception text as the
            // message argument.
            I18NException.throwGSSException(
							    GSSException.BAD_NAME, 0, messages[31],
							    new String[] {e.toString()});
        }

        return result;
    }


    /**
    * @return The oid for the kerberos V5 mechanism.
    */
    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5MechOid();
    }


    /**
    * @return The name string.
    */
    public String toString() {
        if (principalName != null)
            return principalName.toString();
        else
            return null;
    }


    /**
     * Queries if this is an anonymous name.
     *
     * @return true if this is an anonymous name, false otherwise
     */
    public boolean isAnonymousName() {
        // Depends only on nameType, not on the principal's contents.
        if ((nameType != null) && (nameType.equals(GSSName.NT_ANONYMOUS)))
            return true;
        else
            return false;
    }


    /**
     * Hands out the shared static array, so callers must not change it.
     */
    static Oid[] getNameTypes() {
        return nameTypes;
    }

    private PrincipalName decodeExportName(byte[] bytes)
            throws GSSException {

        // Fewer than four bytes cannot hold the length prefix; the error reports the total array
        // length.
        int offset = 0;
        // accomodate the 4 bytes of length field
        if (bytes.length < offset + 4)
            I18NException.throwGSSException(
							    GSSException.BAD_NAME, 0, messages[9],
							    new Integer[] {new Integer(bytes.length)});

        // Each byte is masked with 0xff so that a negative Java byte does not sign-extend; the
        // prefix 00 00 01 2C gives 300.
        int len = 
            ((bytes[offset  ] & 0xff) << 24) +
            ((bytes[offset+1] & 0xff) << 16) +
            ((bytes[offset+2] & 0xff) << 8) +
            ((bytes[offset+3] & 0xff) << 0);

        offset += 4;
        // accomodate the name length
        if (len < 0 || bytes.length < offset + len)
            I18NException.throwGSSException(
							    GSSException.BAD_NAME, 0, messages[9],
							    new Integer[] {new Integer(bytes.length)});

        byte[] bName = new byte[len];
        System.arraycopy(bytes, offset, bName, 0, len);

        String strName = null;
        try {
            // If the named charset is unsupported, the platform default charset is used instead.
            strName = new String(bName, messages[0]);
        } catch (Exception e) {
            strName = new String(bName);
        }
        debug.out(5, messages[10]+strName);

        try {
            // A KrbException passes its return code on as the GSS minor status, and any other
            // failure reports minor status 0.
            return new PrincipalName(strName);
        } catch (KrbException ke) {
            I18NException.throwGSSException(
							    GSSException.BAD_NAME, ke.returnCode(),
							    messages[12],
							    new String[] {ke.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(
							    GSSException.BAD_NAME, 0, messages[11],
							    new String[] {e.toString()});
        }
        // NEVER
        return null;
    }

    private void initFromString(String name, Oid type) throws GSSException {
        if (name == null)
            I18NException.throwGSSException(
							    GSSException.BAD_NAME, 0, messages[1]);

        // A null type is treated as a user name; any other type must be listed in nameTypes, or
        // BAD_NAMETYPE is raised.
        if (type == null) {
            type = GSSName.NT_USER_NAME;
        } else if (!type.containedIn(getNameTypes())) {
            // check if the given name type is supported
            I18NException.throwGSSException(
								GSSException.BAD_NAMETYPE, 0,
								messages[29],
								new String[] {type.toString()});
        }

        resolveName(name, type);
    }

    KerberosName(String name, Oid type) throws GSSException {
        initFromString(name, type);
    }

    /**
     * Bytes are read as an exported name only for NT_EXPORT_NAME; otherwise they are decoded as
     * text and go through the same checks and resolution as a string name.
     */
    KerberosName(byte[] name, Oid type) throws GSSException {
        if (name == null)
            I18NException.throwGSSException(
							    GSSException.BAD_NAME, 0, messages[1]);

        // Is EXPORT name type instance being created?
        if ((type != null) && type.equals(GSSName.NT_EXPORT_NAME)) {
            this.principalName = decodeExportName(name);
            return;
        }

        String nameStr = null;
        try {
            // Falls back to the platform default charset when the named one is unsupported.
            nameStr = new String(name, messages[0]);
        } catch (UnsupportedEncodingException e) {
            nameStr = new String(name);
        }

        initFromString(nameStr, type);
    }

    /**
     * Uses the principal as given, with no name-type check and no realm resolution.
     */
    KerberosName(PrincipalName principal) throws GSSException {
        if (principal == null)
            I18NException.throwGSSException(
							    GSSException.BAD_NAME, 0, messages[1]);

        this.principalName = principal;
    }

    /**
     * Host-based services become service/host followed by the realm, and user names without '@'
     * get the default realm appended. Other accepted types pass through unchanged, and the
     * PrincipalName is then built with the code from getNameTypeCode.
     */
    private void resolveName(String name, Oid type) throws GSSException {
        // First take care of host based service names
        if (type.equals(GSSName.NT_HOSTBASED_SERVICE) ||
                type.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {

            debug.out(5, messages[19]+name );

            // The result is service@host with the host lowercased; if the DNS lookup fails,
            // "http@WEB" becomes "http@web".
            String cName = canonicalizeHost(name);
            debug.out(5, messages[17]+cName);

            // cName must contain the '@' separator
            int idx = cName.indexOf('@');
            if (idx == -1) {
                String av0 = messages[16];
                I18NException.throwGSSException(
							    GSSException.BAD_NAME, 0,
							    messages[28],
							    new String[] {av0, cName});
            }

            // replace '@' with '/'
            name = cName.replace('@', '/');

            // idx still points at the one separator, now '/', so host is everything after it.
            String host = name.substring(idx+1);

            debug.out(5, messages[27]+host);

            Config config = null;
            try {
                config = Config.getInstance();
            } catch (KrbException ce) {
                I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    messages[26],
                    new String[] {ce.toString()});
            }

            // A realm set through the system property takes precedence
            // over the realm mapping of the host.
            String realm =
                (String) AccessController.doPrivileged(
                    new StringPropertyAction(this));
            if (realm == null) {
                realm = config.getDefault(host, messages[25]);
            }

            // if host does not have a realm mapping, use the domain as
            // realm name
            if (realm == null) {
                String domain = null;

                debug.out(5, messages[24]);

                // The domain keeps its leading dot: host "db.corp.lan" gives ".corp.lan", and a
                // host with no dot gives no domain.
                idx = host.indexOf('.');
                if (idx != -1)
                    domain = host.substring(idx);

                // if domain != null try to look it up for realm mapping
                if (domain != null) {
                    debug.out(5, messages[23]+domain);

                    realm = config.getDefault(domain, messages[25]);

                    // if not found in mapping, use the domain as realm
                    if (realm == null) {
                        debug.out(5, messages[22]);
                        // Drops the leading dot and uppercases, so ".corp.lan" becomes the realm
                        // "CORP.LAN".
                        realm = domain.substring(1).toUpperCase();
                    }
                } else {
                    // A host with no dot falls back to the configured default realm.
                    debug.out(5, messages[21]);
                    realm = config.getDefault(messages[14], messages[13]);
                }
            }

            if (realm == null)
                I18NException.throwGSSException(
							    GSSException.BAD_NAME, 0, messages[20],
							    new String[] {name});

            debug.out(5, messages[18]+realm);

            name += ""+realm;
        } else if (type.equals(GSSName.NT_USER_NAME)) {

            Config config = null;
            try {
                config = Config.getInstance();
            } catch (Exception e) {
                I18NException.throwGSSException(
                    GSSException.FAILURE,
                    0,
                    messages[26],
                    new String[] {e.toString()});
            }

            // append realm if not specified
            if (name.indexOf('@') == -1)
                name += ("" +
                    config.getDefault(messages[14], messages[13]));
        }

        // Types not mapped in getNameTypeCode get code 0.
        int krbtype = getNameTypeCode(type);
        try {
            this.principalName = new PrincipalName(name, krbtype);
        } catch (KrbException ke) {
            I18NException.throwGSSException(
							    GSSException.BAD_NAME, ke.returnCode(),
							    messages[12],
							    new String[] {ke.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(
							    GSSException.BAD_NAME, 0, messages[11],
							    new String[] {e.toString()});
        }

        debug.out(5, messages[15]+this.principalName.toString());
    }

    /**
     * Maps the principal's Kerberos type back to an OID. Any failure, including a type that
     * getOidForType does not map, gives null rather than an exception, because the catch takes
     * every Exception.
     */
    public Oid getStringNameType() {
        if (principalName == null)
            return null;

        try {
            int nameType = principalName.getNameType();
            debug.out(5, messages[2]+nameType);

            return getOidForType(nameType);
        } catch (Exception e) {
            return null;
        }
    }

    // Kerberos name types: 0 and 1 are principal names, 3 is a host based service
    private static Oid getOidForType(int type) throws GSSException {
        Oid result = null;
        switch (type) {
            case 0:
                result = GSSName.NT_USER_NAME;
                break;
            case 1:
                result = GSSName.NT_USER_NAME;
                break;
            case 3:
                result = GSSName.NT_HOSTBASED_SERVICE;
                break;
            // Any other code, such as 2, raises BAD_NAMETYPE, which getStringNameType turns into
            // null.
            default:
                I18NException.throwGSSException(
								    GSSException.BAD_NAMETYPE, 0,
								    messages[32],
								    new Integer[] {new Integer(type)});
        }
        return result;
    }

    /**
     * Covers the types resolveName builds: user names and the Kerberos principal OID give 1,
     * host-based services give 3, and every other type gives 0. A null krb5NameType just never
     * matches.
     */
    private static int getNameTypeCode(Oid type) throws GSSException {
        int result = 0;

        if (type.equals(GSSName.NT_USER_NAME) ||
                type.equals(krb5NameType))
            result = 1;
        else if (type.equals(GSSName.NT_HOSTBASED_SERVICE) ||
                type.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
            result = 3;

        return result;
    }

    /**
     * Splits the name at '@', taking the local host name when there is none. It rejects an '@' at
     * either end, an escaped one, or a second one. The host is then replaced by its
     * reverse-resolved name when DNS succeeds, and is lowercased in every case.
     */
    private String canonicalizeHost(String serviceName) throws GSSException {
        try {

            String delimiter = "@";

            String service = null;
            String host = null;

            // first check if the serviceName includes host information. If
            // not, use the local host name.
            int idx = serviceName.indexOf('@');

            if (idx == -1) {
                // A bare service such as "ldap" is paired with the local host name.
                host = InetAddress.getLocalHost().getHostName();
                service = serviceName;
            } else {
                // reject malformed names

                // should not begin or end with '@' sign
                if (serviceName.startsWith(delimiter) ||
                        serviceName.endsWith(delimiter)) {
                    // A leading '@' is rejected here before the escape check below reads
                    // charAt(idx - 1).
                    I18NException.throwGSSException(
                        GSSException.BAD_NAME,
                        0,
                        messages[3],
                        new String[] {serviceName, delimiter});
                }
                // '@' sign should not be escaped
                if (serviceName.charAt(idx - 1) == '\\') {
                    I18NException.throwGSSException(
                        GSSException.BAD_NAME, 0, messages[6],
                        new String[] {serviceName, delimiter});
                }
                // @ sign should not occur twice in serviceName
                if (serviceName.indexOf('@', idx + 1) != -1) {
                    I18NException.throwGSSException(
                        GSSException.BAD_NAME, 0, messages[4],
                        new String[] {serviceName, delimiter});
                }
                host = serviceName.substring(idx + 1);
                service = serviceName.substring(0, idx);
            }

            // Next, resolve the host to its canonical name
            String cHost = null;

            try {
                // A forward lookup to an address, then a reverse lookup of that address, so an
                // alias resolves to the name its address maps back to; any lookup failure keeps
                // the host as given.
                cHost = InetAddress.getByName(
                    InetAddress.getByName(host).getHostAddress()).getHostName();
                debug.out(5, messages[7]+cHost);
            } catch (Exception e) {
                debug.out(5, messages[5]);
                cHost = null;
            }

            if (cHost != null)
                host = cHost;

            // The host is lowercased even when the DNS lookup failed.
            return service + delimiter + host.toLowerCase();

        } catch (GSSException ge) {
            // GSSExceptions from the checks above are rethrown unchanged; only other exceptions,
            // such as a failed local host lookup, become FAILURE.
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                messages[8], new String[] {e.toString()});
            // Fake some code for compiler, never reached
            return null;
        }
    }

    // Obtains the realm from the principal name and if that is not available
    // gets the default realm.
    String getRealm() {
        String realm = null;

        if (principalName != null)
            realm = principalName.getRealmString();

        if (realm == null)
            realm = getDefaultRealm();

        return realm;
    }


    PrincipalName getPrincipal() {
        return principalName;
    }

    static String canonicalName(String name) throws GSSException {
        return toPrincipal(name).toString();
    }

    /**
     * A null name is replaced by messages[30]. The name is always parsed as a host-based service,
     * so it goes through DNS canonicalization and realm lookup.
     */
    static PrincipalName toPrincipal(String name) throws GSSException {
        if (name == null)
            name = messages[30];
        KerberosName krbName = new KerberosName(name, GSSName.NT_HOSTBASED_SERVICE);
        return krbName.getPrincipal();
    }

    /**
     * Returns null if the Kerberos config cannot be loaded, rather than throwing.
     */
    static String getDefaultRealm() {
        Config config = null;
        try {
            config = Config.getInstance();
        } catch (KrbException ke) {
            return null;
        }

        // The realm from the privileged lookup takes precedence over
        // the configured default realm.
        String realm = (String) AccessController.doPrivileged(new DefaultRealmAction());
        if (realm == null) {
            realm = config.getDefault(messages[14], messages[13]);
        }
        return realm;
    }

    // String decoding helpers
    private static char[] xorChars(String s) {
		  // Copies the string's chars; when there are fewer than two, it also XORs the first char
		  // with 0x16 before passing the array to xorString.
		  char[] chars = s.toCharArray();
		  if (chars.length < 2) {
        chars[0] ^= 0x16;
      }
      return chars;
    }
    
    /**
     * XORs each char in place with a key picked by its index modulo five, then interns the string
     * so that equal entries share one instance.
     */
    private static String xorString(char[] chars) {
		  for (int i = 0, length = chars.length; i < length; i++) {
        switch(i % 5) {
          case 0:
            chars[i] ^= 60;
            break;
          case 1:
            chars[i] ^= 100;
            break;
          case 2:
            chars[i] ^= 23;
            break;
          case 3:
            chars[i] ^= 6;
            break;
          default:
            chars[i] ^= 22;
        }
      }
		    String s = new String(chars);
        return s.intern();
    }
    
    /**
     * First step of the chain; for fewer than two chars it XORs the first char with 0x34, and the
     * array then goes to xorStringAlt.
     */
    private static char[] xorCharsAlt(String s) {
		  char[] chars = s.toCharArray();
		  if (chars.length < 2) {
        chars[0] ^= 0x34;
      }
      return chars;
    }
    
    /**
     * Same five-key XOR cycle as xorString but with its own keys; its interned result goes on to
     * xorChars.
     */
    private static String xorStringAlt(char[] chars) {
		  for (int i = 0, length = chars.length; i < length; i++) {
        switch(i % 5) {
          case 0:
            chars[i] ^= 11;
            break;
          case 1:
            chars[i] ^= 106;
            break;
          case 2:
            chars[i] ^= 69;
            break;
          case 3:
            chars[i] ^= 50;
            break;
          default:
            chars[i] ^= 52;
        }
      }
		    String s = new String(chars);
        return s.intern();
    }
    
    
}
