package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager {

    public static Oid MECH_TYPE_KRB5;

    public static Oid MECH_TYPE_KRB5_RFC1510;

    public static Oid MECH_TYPE_SPKM1;
    public static Oid MECH_TYPE_SPKM2;

    public static Oid MECH_TYPE_SPNEGO;


    public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";

    public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
					GSS_PROVIDER_PROPERTY_PREFIX.length();

    private MechanismRegistry mechanismRegistry = null;

  private static String[] messages = {
    decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
        ""))))
    ,
    decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
        ""))))
    ,
    decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
        ""))))
    ,
    decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
        ""))))
    ,
    decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
        ""))))
    ,
    decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
        ""))))
    ,
    decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
        ""))))
    ,
    decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
        ""))))
    ,
    decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
        ""))))
  };

    static {
       try {
          MECH_TYPE_KRB5 		= new Oid(messages[5]);
          MECH_TYPE_KRB5_RFC1510 	= new Oid(messages[7]);
          MECH_TYPE_SPKM1		 =  new Oid(messages[6]);
          MECH_TYPE_SPKM2		 =  new Oid(messages[8]);
          MECH_TYPE_SPNEGO            =  new Oid(messages[4]);
       } catch (Exception e) {
          new Debug().out(5, decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
              "")))) + e);
       }
    }


    public GSSManagerImpl(int option)
	throws GSSException
    {
	mechanismRegistry = new MechanismRegistry(option);
    }


    /**
     * Constructs an instance of the GSS manager.
     *
     * @throws GSSException
     */
    public GSSManagerImpl()
	throws GSSException
    {
	mechanismRegistry	= new MechanismRegistry(-1);

    }


    /**
     * Obtains the Mechnaisms supported by this GSS implementation.
     * @return Expected Mechnaism Oid.
     */
    @Override
    public Oid[] getMechs()
    {
	return mechanismRegistry.getMechs();
    }


    /**
     * Obtains the Mechnaisms supported by this GSS implementation
     * that support the <code>ntype</code> format.
     *
     * @param ntype Oid for the name type.
     * @return Expected Mechnaism Oid.
     */
    @Override
    public Oid[] getMechsForName(Oid ntype)
    {
	return mechanismRegistry.getMechsForName(ntype);
    }


    /**
     * Returns an array of nametypes supported by the input mechanism.
     *
     * @param oid Oid the mechanism to be searched.
     * @return Name Types supported by oid.
     * @throws GSSException
     */
    @Override
    public Oid[] getNamesForMech(Oid oid)
	throws GSSException
    {
	return mechanismRegistry.getNamesForMech(oid);
    }


    /**
     * Creates a <code>GSSName</code> object from String reprsentation of the
     * name for the specified type.
     *
     * @param name String representation of the Name
     * @param ntype The Nametype of the Name
     * @return <code>GSSNameImpl</code> representing the Name
     * @throws GSSException
     */
    @Override
    public GSSName createName(String name, Oid ntype)
	throws GSSException
    {
	return new GSSNameImpl(this, name, ntype);
    }


    /**
     * Creates a <code>GSSName</code> object from a byte[] representation of the
     * name for the specified type.
     *
     * @param name byte[] representation of the Name
     * @param ntype The Nametype of the Name
     * @return <code>GSSNameImpl</code> representing the Name
     * @throws GSSException
     */
    @Override
    public GSSName createName(byte[] name, Oid ntype)
	throws GSSException
    {
	return new GSSNameImpl(this, name, ntype);
    }


    /**
     * Creates a <code>GSSName</code> object from a String representation of
     * name for the specified type and mechanismtype.
     *
     * @param name String representation of the Name
     * @param nameType The nametype of the Name
     * @param mech The Mechanism type applicable for this Name
     * @return <code>GSSNameImpl</code> representing the Name.
     * @throws GSSException
     */
    @Override
    public GSSName createName(String name, Oid nameType, Oid mech)
	throws GSSException
    {
	return new GSSNameImpl(this, name, nameType, mech);
    }


    /**
     * Creates a <code>GSSName</code> object from a byte[] representation of
     * name for the specified type and mechanismtype.
     *
     * @param name byte[] representation of the Name
     * @param ntype The nametype of the Name
     * @param mech The Mechanism type applicable for this Name
     * @return <code>GSSNameImpl</code> representing the Name
     * @throws GSSException
     */
    @Override
    public GSSName createName(byte[] name, Oid ntype, Oid mech)
	throws GSSException
    {
	return new GSSNameImpl(this, name, ntype, mech);
    }


    /**
     * Creates a <code>GSSCredential</code> object for the default principal.
     *
     * @param usage The usage for the credentials to be acquired
     * @return <code>GSSCredentialImpl</code> representing the credentials.
     * @throws GSSException
     */
    @Override
    public GSSCredential createCredential(int usage)
	throws GSSException
    {
	return new GSSCredentialImpl(this, usage);
    }


    /**
     * Creates a <code>GSSCredential</code> object for the specified principal,
     * mechanism and usage.
     *
     * @param name The Name of the Principal for which Credential is acquired
     * @param lifetime The lifetime for this credential to be valid.
     * @param mech The Oid for the mechanism with which to be used.
     * @param usage The usage of the credential (INITIATE_ONLY/ACCEPT_ONLY/
     * INITIATE_AND_ACCEPT)
     * @return <code>GSSCredentialImpl</code> representing the credentials
     * acquired.
     * @throws GSSException
     */
    @Override
    public GSSCredential createCredential(GSSName name, int lifetime,
				Oid mech, int usage)
	throws GSSException
    {
	return new GSSCredentialImpl(this, name, lifetime, mech, usage);
    }


    /**
     * Creates a <code>GSSCredential</code> object for the specified principal.
     *
     * @param name The Name of the Principal for which Credential is acquired
     * @param lifetime The lifetime for this credential to be valid.
     * @param mech The Oids for the mechanisms with which to be used.
     * @param usage The usage of the credential (INITIATE_ONLY/ACCEPT_ONLY/
     * INITIATE_AND_ACCEPT)
     * @return <code>GSSCredentialImpl</code> representing the credentials
     * acquired.
     * @throws GSSException
     */
    @Override
    public GSSCredential createCredential(GSSName name, int lifetime,
				Oid mech[], int usage)
	throws GSSException
    {
	return new GSSCredentialImpl(this, name, lifetime, mech, usage);
    }


    /**
     * Creates a <code>GSSContext</code> object for the specified target.
     *
     * @param name The name of the target.
     * @param mech The mechanism type to be used for the context.
     * @param myCred Caller's credentials
     * @param lifetime The requested lifetime for the context
     * @return <code>GSSContextImpl</code> representing the context established.
     * @throws GSSException
     */
    @Override
    public GSSContext createContext(GSSName name, Oid mech,
			GSSCredential myCred, int lifetime)
	throws GSSException
    {
	return new GSSContextImpl(this, name, mech, myCred, lifetime);
    }


    /**
     * Creates a <code>GSSContext</code> object to receive a context
     * token from a peer.
     *
     * @param myCred own credentials
     * @return <code>GSSContextImpl</code> representing the context established.
     * @throws GSSException
     */
    @Override
    public GSSContext createContext(GSSCredential myCred)
	throws GSSException
    {
	return new GSSContextImpl(this, myCred);
    }


    /**
     * Creates a <code>GSSContext</code> object from a previously
     * exported context.
     *
     * @param interProcToken byte[] that was obtained from a call
     * to <code>GSSContext.export()</code> from an earlier context.
     * @return <code>GSSContextImpl</code> representing the context established.
     * @throws GSSException
     */
    @Override
    public GSSContext createContext(byte[] interProcToken)
	throws GSSException
    {
	return new GSSContextImpl(this, interProcToken);
    }


    /**
     * Adds the mechanism to the front of the PROVIDERS database.
     *
     * @param p provider
     * @param oid mech oid
     * @throws GSSException
     */
    @Override
    public void addProviderAtFront(Provider p, Oid oid)
	throws GSSException
    {
	mechanismRegistry.addProviderAtFront(p, oid);
    }


    /**
     * Adds the mechanism to the end of the PROVIDERS database.
     *
     * @param p provider
     * @param oid mech oid
     * @throws GSSException
     */
    @Override
    public void addProviderAtEnd(Provider p, Oid oid)
	throws GSSException
    {
	mechanismRegistry.addProviderAtEnd(p, oid);
    }


    /**
     * Checks to see if the default credentials is to be used.
     *
     * @return true is it is used , false otherwise.
     */
    public static boolean useSubjectCredsOnly()
    {
	String value = (String)java.security.AccessController.doPrivileged(
			 new SubjectCredsOnlyAction());
	if (value == null)
	    return true;
	else
	    return Boolean.parseBoolean(value);
    }


    static final Oid getKrb5MechType() {
	return MECH_TYPE_KRB5;
    }


    MechanismFactory getMechFactory(Oid oid) {
	return mechanismRegistry.getMechFactory(oid);
    }


    GSSNameSpi createNameElement(String name, Oid nameType, Oid mechOid)
	throws GSSException {

	MechanismFactory factory = getMechFactory(mechOid);
	if (factory == null )
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0,
			messages[2],
			new String[] {mechOid.toString() });

	return factory.getNameElement(name, nameType);
    }

    GSSNameSpi createNameElement(byte[] exportedName,  Oid nameType,
		Oid mechOid)
	throws GSSException {

	MechanismFactory factory = getMechFactory(mechOid);
	if (factory == null )
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0,
			messages[2],
			new String[] {mechOid.toString() });

	return factory.getNameElement(exportedName, nameType);
    }


    // Creates a mechanism-specific credential element
    public GSSCredentialSpi createMechCredential(GSSNameSpi userName,
		int lifetime, int option, int usage, Oid mechOid)
	throws GSSException {

	MechanismFactory factory = getMechFactory(mechOid);
	if (factory == null )
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0,
			messages[1],
			new String[] {mechOid.toString() });

	return factory.getCredentialElement(userName, lifetime, option, usage);
    }


    // Creates a mechanism-specific context with target
    public GSSContextSpi createMechContext(GSSNameSpi targetName,
		GSSCredentialSpi credSpi, int lifetime, Oid mechOid)
	throws GSSException {

	MechanismFactory factory = getMechFactory(mechOid);
	if (factory == null )
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0,
			messages[0],
			new String[] {mechOid.toString() });

	return factory.getMechanismContext(targetName, credSpi, lifetime);
    }


    // Creates a mechanism-specific context
    public GSSContextSpi createMechContext(GSSCredentialSpi cred,
		Oid mechOid)
	throws GSSException {

	MechanismFactory factory = getMechFactory(mechOid);
	if (factory == null )
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0,
			messages[0],
			new String[] {mechOid.toString() });

	return factory.getMechanismContext(cred);
    }


    // Creates a mechanism-specific context
    public GSSContextSpi createMechContext(GSSCredentialSpi cred,
		Oid mechOid, GSSContext acc)
	throws GSSException {

	MechanismFactory factory = getMechFactory(mechOid);
	if (factory == null )
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0,
			messages[0],
			new String[] {mechOid.toString() });

	return factory.getMechanismContext(cred, acc);
    }


    // Creates a mechanism-specific context
    public GSSContextSpi createMechContext(byte[] interProcessToken,
		Oid mechOid)
	throws GSSException {

	MechanismFactory factory = getMechFactory(mechOid);
	if (factory == null )
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0,
			messages[0],
			new String[] {mechOid.toString() });

	return factory.getMechanismContext(interProcessToken);
    }


    public GSSNameImpl createName(GSSNameSpi name)
	throws GSSException {
	return new GSSNameImpl(this, name);
    }


    // Creates a CredElement
    GSSCredentialImpl createCredentialImpl(GSSCredentialSpi mechCred)
	throws GSSException {
	return new GSSCredentialImpl(this, mechCred);
    }

    public static boolean useAllCreds()
    {
	String value = (String)java.security.AccessController.doPrivileged(
			 new UseAllCredsAction());
	if (value != null && messages[3].equalsIgnoreCase(value))
	    return true;
	else
	    return false;
    }

  private static char[] decodeToChars(String str) {
        char[] buf = str.toCharArray();
        while (true) {
	  int iOdd = buf.length;
          if (iOdd >= 2) break;
	  if (iOdd == 0) continue;
	  buf[0] ^= (char) 0x2e;
	  break;
        } // while TRUE
        return buf;
  }
  private static String decodeToString(char[] buf) {
        int iCurrent = 0;
        int nLimit = buf.length;
        char cKeys[] = new char[] { 70, 83, 69, 122, 46 };

        // XOR each character with the rotating key
        do {
          buf[iCurrent] ^= cKeys[iCurrent % 5];
          iCurrent++;
        } while (iCurrent < nLimit);
        return (new String(buf)).intern();
  }

  private static char[] decodeToCharsAlt(String str) {
        char[] buf = str.toCharArray();
        while (true) {
	  int iOdd = buf.length;
          if (iOdd >= 2) break;
	  if (iOdd == 0) continue;
	  buf[0] ^= (char) 0x1b;
	  break;
        } // while TRUE
        return buf;
  }
  private static String decodeToStringAlt(char[] buf) {
        int iCurrent = 0;
        int nLimit = buf.length;
        char cKeys[] = new char[] { 115, 76, 76, 116, 27 };

        // XOR each character with the rotating key
        do {
          buf[iCurrent] ^= cKeys[iCurrent % 5];
          iCurrent++;
        } while (iCurrent < nLimit);
        return (new String(buf)).intern();
  }


}
