/*
 * Returns the Subject bound to a given access control context, run as a privileged action because
 * Subject.getSubject checks the caller's permission.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

final class GetSubjectAction implements PrivilegedAction
{
	 final AccessControlContext context;
   final Krb5Context owner;

	GetSubjectAction(Krb5Context context, AccessControlContext accesscontrolcontext) {
  	  
  		owner = context;
  	  
  	  	this.context = accesscontrolcontext;
   }

 

   
    public Object run()
    {
        return Subject.getSubject(context);
    }
 
}
