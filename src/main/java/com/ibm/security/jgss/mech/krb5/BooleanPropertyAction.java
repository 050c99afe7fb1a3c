/*
 * Reads a boolean system property inside a privileged action, so that
 * AccessController.doPrivileged can run the read with this code's permissions. The property name
 * is built once, when the class loads, and every call to run reuses it.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class BooleanPropertyAction implements PrivilegedAction
{

   private static String propertyName ;
    static {
    // decode the name of the system property read by run()
		  char[] chars = "".toCharArray();
		  // Two passes each XOR every char with a key chosen by its index modulo five, and each
		  // pass has its own five keys; the result is interned.
		  for (int i = 0, length = chars.length; i < length; i++) {
        switch(i % 5) {
          case 0:
            chars[i] ^= 10;
            break;
          case 1:
            chars[i] ^= 120;
            break;
          case 2:
            chars[i] ^= 85;
            break;
          case 3:
            chars[i] ^= 67;
            break;
          default:
            chars[i] ^= 42;
        }
      }
      String s = new String(chars);
		  chars = s.toCharArray();
		  for (int i = 0, length = chars.length; i < length; i++) {
        switch(i % 5) {
          case 0:
            chars[i] ^= 101;
            break;
          case 1:
            chars[i] ^= 62;
            break;
          case 2:
            chars[i] ^= 24;
            break;
          case 3:
            chars[i] ^= 36;
            break;
          default:
            chars[i] ^= 23;
        }
      }
      propertyName = new String(chars).intern();
      
      
    }
	
    public Object run()
    {
        // Boolean.getBoolean gives true only when the property is set and equals "true" in any
        // letter case; a missing or different value gives false.
        return new Boolean(Boolean.getBoolean(propertyName));
    }
 
}
