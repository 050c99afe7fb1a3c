package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSNameImpl implements GSSName {

    static byte[] exportTokenId = { 0x04, 0x01 };

    private String nameString = null;

    private Oid nameType = null;

    private Oid defaultMech = GSSManagerImpl.getKrb5MechType();

    private GSSNameSpi mechNameSpi = null;

    private GSSManagerImpl manager = null;

    private Hashtable mechNames = new Hashtable(4);

    private static Charset charset = Charset.forName(
      decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt("")))));

    private Debug debug = new Debug();

    public static Oid NT_HOSTBASED_SERVICE_RFC2743;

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
            NT_HOSTBASED_SERVICE_RFC2743 = new Oid(messages[8]);
        } catch (Exception e) {
            new Debug().out(5,
                    decodeToString(decodeToChars(decodeToStringAlt(decodeToCharsAlt(
                    ""))))
                    + e);
        }
    }

    /**
     * Creates a <code>GSSNameImpl</code> object from String reprsentation
     * of the name for the specified type.
     *
     * @param name string representation of the name whose format is bound to
     * <code>ntype</code>.
     * @param type The <code>Oid</code> for the name type used to interpret the
     * <code>name</code> parameter.
     * @throws GSSException
     */
    GSSNameImpl(GSSManagerImpl manager, String name, Oid type)
        throws GSSException
    {
        if (name == null) {
           String msg = messages[0];
           I18NException.throwGSSException(GSSException.BAD_NAME, 0, msg);
        }
        this.nameType = type;
        this.manager = manager;

        // Don't process name and type
        this.nameString = name;
    }


    /**
     * Creates a <code>GSSNameImpl</code> object from byte[] array
     * reprsentation of the name.
     *
     * @param name byte[] representation of the name whose format is bound to
     * <code>ntype</code>.
     * @param type The <code>Oid</code> for the name type used to interpret the
     * <code>name</code> parameter.
     * @throws GSSException
     */
    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid type)
        throws GSSException
    {
	if (name == null) {
           String msg = messages[0];
           I18NException.throwGSSException(GSSException.BAD_NAME, 0, msg);
	}
        this.nameType = type;
        this.manager = manager;

        // See if this is an imported name
	if ((type!= null) && (type.equals(GSSName.NT_EXPORT_NAME))) {
	    // Specific parameter processing for export name
	    GSSNameSpi elem = importExportName(name);

	    // Initialise the in-memory state
	    Oid mech = elem.getMechanism();
	    nameString = elem.toString();
	    mechNames.put(mech, elem);
	    mechNameSpi = elem;
	} else {
	    // Don't process name and type
            try {
		this.nameString = new String(name, charset);
	    } catch (Exception e) {
		this.nameString = new String(name);
	    }
	}
    }


    /**
     * Creates a <code>GSSName</code> object represnting the specified
     * principal for the specified <code>mech</code>.
     *
     * @param name string representation of the name whose format is bound to
     * <code>ntype</code>.
     * @param type The <code>Oid</code> for the name type used to interpret the
     * <code>name</code> parameter.
     * @param mech The mechanism for the returned <code>GSSName</code> object
     * @throws GSSException
     */
    GSSNameImpl(GSSManagerImpl manager, String name, Oid type, Oid mech)
        throws GSSException
    {
        // Parse and set name using default policy
        this(manager, name, type);

        // Canonicalize for specified mech
	if (mech == null)
	    mech = defaultMech;
        canonicalize(mech);
    }


    /**
     * Creates a <code>GSSName</code> object represnting the specified
     * principal for the specified <code>mech</code>.
     *
     * @param name byte representation of the name whose format is bound to
     * <code>ntype</code>.
     * @param type The <code>Oid</code> for the name type used to interpret the
     * <code>name</code> parameter.
     * @param mech The mechanism for the returned <code>GSSName</code> object
     * @throws GSSException
     */
    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid type, Oid mech)
       throws GSSException
    {
        // Parse and set name using default policy
        this(manager, name, type);

        // Canonicalize for specified mech
	if (mech == null)
	    mech = defaultMech;
        canonicalize(mech);
    }


    /**
     * Test if this <code>GSSName</code> is the same as that specified.
     *
     * @param other <code>GSSName</code> to compare to this name
     * @return boolean if names refer to same entity
     * @throws GSSException
     */
    public boolean equals(GSSName other)
        throws GSSException
    {
        if (this == other)  // Easy compare
	    return true;

	if ((other == null) || isAnonymous() || other.isAnonymous())
	    return false;

	// Canonicalize to same mech: the one this name already holds, else the default
	Oid mech = (mechNameSpi != null ? mechNameSpi.getMechanism() : defaultMech);
	GSSName name = other.canonicalize(mech);
        return canonicalize(mech).toString().equals(name.toString());
    }

    /**
     * Is this object the same as that specified.
     *
     * @param obj the <code>Object</code> to compare to this name
     * @return boolean if names referr to same entity
     */
    @Override
    public boolean equals(Object obj)
    {
	try {
	    return equals((GSSName)obj);
	} catch (Exception e) {
	    return false;
	}
    }


    /**
     * Returns hashcode derived from the internal names.
     *
     * @return hashcode
     */
    @Override
    public int hashCode()
    {
	return canonicalKey().hashCode();
    }


    /**
     * Returns canonical String reprsentation for this object.
     */
    private String canonicalKey()
    {
	String key = "";

	// Create a Vector of String elements from the elements
	int nameCount = mechNames.size();
	if (nameCount > 0) {
	    // MN: return a canonical form
	    key += nameCount + "";

	    String[] keys = null;
	    Vector canonical = new Vector(nameCount);
	    for (Enumeration e = mechNames.elements(); e.hasMoreElements();) {
		GSSNameSpi name = (GSSNameSpi)e.nextElement();
		canonical.add(name.getMechanism() + "" +
				name.toString());
	    }

	    // Create sorted kes
            keys = (String[])canonical.toArray(new String[0]);

	    Arrays.sort(keys);
	    for (int i=0; i < keys.length; i++) {
		key += "" + keys[i];
	    }
	} else {
	    // MN does not exist yet, use the original
	    if (nameType != null) {
		key += "" + nameString;
	    } else {
		key += "" + nameString;
	    }
	}

	return key;
    }


    /**
     * Returns a mechanism (MN) name representation for the specified mech.
     *
     * @param mech the <code>Oid</code> for the mechanism for which the Name
     * created
     * @return <code>GSSName</code> containing the canonical name.
     * @throws GSSException
     */
    public GSSName canonicalize(Oid mech)
        throws GSSException
    {
	// Check for MN for this mech
	if (mech == null) {
		I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    messages[2]);
	}

	GSSNameSpi mechName = (GSSNameSpi)mechNames.get(mech);
	if (mechName == null) {
    	    debug.out(5, messages[1]);

	    // Create default mech representation for this name
	    mechName = createNameElement(nameString,  nameType, mech);

	    // Add to cache
	    mechNames.put(mech, mechName);
	    mechNameSpi = mechName;
	}

	// Create new GSSName object to hide the implementation
	return new GSSNameImpl(manager, mechName);
    }


    /**
     * Expects a Mechanism Name (MN) and returns it in the exported name
     * format.
     *
     * @return byte[] representaion of the Mech name
     * @throws GSSException
     */
    public byte[] export()
        throws GSSException
    {
	// Must be MN
	if (!isMN())
	    I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0,
                messages[7]);

	try {
	    // Get mech element from Hashtable
	    GSSNameSpi mechName;
	    Enumeration elements = mechNames.elements();
	    for (mechName=null;  elements.hasMoreElements(); )
		mechName = (GSSNameSpi)elements.nextElement();

	    // Get representation
	    byte[] mechOidBytes = mechName.getMechanism().getDER();
	    byte[] mechNameBytes = mechName.export();

	    // Build export name
	    ByteArrayOutputStream exportNameBytes = new ByteArrayOutputStream();

	    // Add export name token ID
	    exportNameBytes.write(exportTokenId, 0, exportTokenId.length);

	    // Add mechanism element.
	    exportNameBytes.write((byte)(mechOidBytes.length>>>8) & 0xFF);
	    exportNameBytes.write((byte)(mechOidBytes.length>>>0) & 0xFF);
	    exportNameBytes.write(mechOidBytes, 0, mechOidBytes.length);

	    // Add mech name element and return the data
	    exportNameBytes.write((byte)(mechNameBytes.length>>>24) & 0xFF);
	    exportNameBytes.write((byte)(mechNameBytes.length>>>16) & 0xFF);
	    exportNameBytes.write((byte)(mechNameBytes.length>>>8) & 0xFF);
	    exportNameBytes.write((byte)(mechNameBytes.length>>>0) & 0xFF);
	    exportNameBytes.write(mechNameBytes, 0, mechNameBytes.length);

	    return exportNameBytes.toByteArray();
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[6], new String[] { e.toString() });
	    return null;
	}
    }


    /**
     * Returns a String representation for this object.
     *
     * @return human readable GSS-API Name.
     */
    @Override
    public String toString()
    {
	return (mechNameSpi != null ? mechNameSpi.toString() : nameString);
    }

    /**
     * Determines the oid type represented by this name.
     * @return Oid object for the type.
     * @throws GSSException
     */
    public Oid getStringNameType()
        throws GSSException
    {
	return (mechNameSpi != null ? mechNameSpi.getStringNameType() :
				      nameType);
    }


    /**
     * Returns <true> if this object represents an anonymous entity.
     *
     * @return true if anonymous, false otherwise.
     */
    public boolean isAnonymous()
    {
	if (nameType != null)
	    return nameType.equals(GSSName.NT_ANONYMOUS);

	return (mechNameSpi != null ? mechNameSpi.isAnonymousName() : false);
    }


    /**
     * Returns <true> if this object is a Mechanism name.
     *
     * @return true if an MN, false otherwise.
     */
    public boolean isMN()
    {
	// Only if one element
	return (mechNames.size() == 1);
    }


    /**
     * Returns the mechanism name element for the specified mech
     * or null if not found. This isn't a GSSName method.
     */
    public GSSNameSpi getMechName(Oid mech)
    {
	return (GSSNameSpi)mechNames.get(mech);
    }


    /**
     * Imports a name from the exported name format.
     */
    private GSSNameSpi importExportName(byte[] exportName)
        throws GSSException
    {
	int offset = 0;

	// Must at least hold the 2-byte token ID
	if (exportName.length < 2)
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[5],
                new Integer[] { new Integer(exportName.length) });

	// Check ID.
	if ((exportName[0] != exportTokenId[0]) ||
	    (exportName[1] != exportTokenId[1])) {
	    String id1 = "" +
            Integer.toHexString(exportName[0]) + "" +
			Integer.toHexString(exportName[1]) + "";
	    String id2 = "" +
            Integer.toHexString(exportTokenId[0]) + "" +
			Integer.toHexString(exportTokenId[1]) + "";

	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[3], new String[] { id1, id2 });
	}
	offset += 2;

	// Get the mech OID.
	if (exportName.length < (offset+2)) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[5],
                new Integer[] { new Integer(exportName.length) });
	}
	int len = ((exportName[offset] & 0xFF) << 8) +
              ((exportName[offset+1] & 0xFF) << 0);
	offset += 2;

	// Get the OID bytes and increment offset
	if (exportName.length < (offset+len)) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[5],
                new Integer[] { new Integer(exportName.length) });
	}

	byte[] mechBytes = new byte[len];
	System.arraycopy(exportName, offset, mechBytes, 0, mechBytes.length);
	offset += len;

	// Retrieve the OID for this mech
	Oid mech = new Oid(mechBytes);
	if (mech == null)
	    I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                messages[4]);

	// Get the name bytes len
	if (exportName.length < (offset+4)) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[5],
                new Integer[] { new Integer(exportName.length) });
	}
	len = ((exportName[offset] & 0xFF) << 24) +
              ((exportName[offset+1] & 0xFF) << 16) +
	      ((exportName[offset+2] & 0xFF) << 8) +
	      ((exportName[offset+3] & 0xFF) << 0);
	offset += 4;

	// Get the name bytes
	if (len < 0 || exportName.length < (offset+len)) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[5],
                new Integer[] { new Integer(exportName.length) });
	}
	byte[] nameBytes = new byte[len];
	System.arraycopy(exportName, offset, nameBytes, 0,
				nameBytes.length);

	// Import the mechName element
	return importNameElement(nameBytes, mech);
    }


    /**
     * Creates a mechanism name element from exported name bytes.
     */
    private GSSNameSpi importNameElement(byte[] nameBytes, Oid mech)
        throws GSSException
    {
	return manager.createNameElement(nameBytes, NT_EXPORT_NAME, mech);
    }


    /**
     * Creates a mechanism name element from a string name.
     */
    private GSSNameSpi createNameElement(String name, Oid nameType, Oid mech)
        throws GSSException
    {
	return manager.createNameElement(name, nameType, mech);
    }


    /**
     * Creates a GSSName from a GSSNameSpi element.
     */
    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi nameElement) {
	this.manager = manager;
	Oid mech = nameElement.getMechanism();
	this.mechNames.put(mech, nameElement);
	this.mechNameSpi = nameElement;
	this.nameType = nameElement.getStringNameType();
	this.nameString = nameElement.toString();
    }

  private static char[] decodeToChars(String str) {
        char[] buf = str.toCharArray();
        while (true) {
	  int iOdd = buf.length;
          if (iOdd >= 2) break;
	  if (iOdd == 0) continue;
	  buf[0] ^= (char) 0x2c;
	  break;
        } // while TRUE
        return buf;
  }
  private static String decodeToString(char[] buf) {
        int iCurrent = 0;
        int nLimit = buf.length;
        char cKeys[] = new char[] { 123, 89, 102, 113, 44 };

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
	  buf[0] ^= (char) 0x6e;
	  break;
        } // while TRUE
        return buf;
  }
  private static String decodeToStringAlt(char[] buf) {
        int iCurrent = 0;
        int nLimit = buf.length;
        char cKeys[] = new char[] { 21, 40, 24, 3, 110 };

        // XOR each character with the rotating key
        do {
          buf[iCurrent] ^= cKeys[iCurrent % 5];
          iCurrent++;
        } while (iCurrent < nLimit);
        return (new String(buf)).intern();
  }


}
