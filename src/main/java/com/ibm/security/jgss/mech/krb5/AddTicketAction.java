/*
 * Adds a Kerberos ticket to a subject's private credential set, packaged as a privileged action so
 * that AccessController.doPrivileged can run it.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

final class AddTicketAction implements PrivilegedAction
{
	final Subject subject;
	final KerberosTicket ticket;
	final Krb5Context owner;


	AddTicketAction(Krb5Context context, Subject subject, KerberosTicket kerberosticket) {
  	  
  		owner = context;
  	  
  	  	this.subject = subject;
  	  	this.ticket = kerberosticket;
   }

  

 

   
    public Object run()
    {
        // The result is null because the only effect is the change to the subject's credentials.
        subject.getPrivateCredentials().add(ticket);
        return null;
    }
    
}
