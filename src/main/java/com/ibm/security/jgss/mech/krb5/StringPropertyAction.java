/*
 * Reads a string system property inside a privileged action; resolveName in KerberosName uses the
 * result as a realm that overrides the host's mapping. The property name is built once, when the
 * class loads, and run reads only that name; the stored owner is never used by run.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class StringPropertyAction implements PrivilegedAction
{
	
	final KerberosName owner;
	
	StringPropertyAction(KerberosName name) {	
  		owner = name;
  }


 

    public Object run()
    {
        // Gives null when the property is unset, and resolveName then falls back to its config
        // lookups.
        return System.getProperty(propertyName);
    }
    
    
    private static String propertyName;
    
    
    static {
    // decode the name of the system property read by run()
		  char[] chars = "".toCharArray();
		  // Two passes each XOR every char with a key chosen by its index modulo five, and each
		  // pass has its own five keys; the final string is interned.
		  for (int i = 0, length = chars.length; i < length; i++) {
        switch(i % 5) {
          case 0:
            chars[i] ^= 64;
            break;
          case 1:
            chars[i] ^= 114;
            break;
          case 2:
            chars[i] ^= 59;
            break;
          case 3:
            chars[i] ^= 20;
            break;
          default:
            chars[i] ^= 98;
        }
      }
      String s = new String(chars);
		  chars = s.toCharArray();
		  for (int i = 0, length = chars.length; i < length; i++) {
        switch(i % 5) {
          case 0:
            chars[i] ^= 88;
            break;
          case 1:
            chars[i] ^= 84;
            break;
          case 2:
            chars[i] ^= 100;
            break;
          case 3:
            chars[i] ^= 21;
            break;
          default:
            chars[i] ^= 73;
        }
      }
      propertyName = new String(chars).intern();
     
    }
}
