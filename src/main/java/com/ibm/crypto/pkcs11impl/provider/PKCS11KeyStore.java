/*
 * Implements a Java KeyStore over a PKCS#11 token, with every key and certificate living as a
 * token object and one Hashtable of entries, keyed by lowercase alias, mirroring them in memory.
 * engineLoad logs in, enumerates all objects through a session borrowed from the provider's
 * SessionManager, and rebuilds the table in three passes: private keys, then secret keys, then
 * certificates. The getters answer from the table alone, so nothing is visible until a load or a
 * setter has filled it. engineSetKeyEntry, engineSetCertificateEntry and engineDeleteEntry first
 * change token objects (copying, relabelling, creating or destroying them) and only then update
 * the table, all under a lock on that table. Storing to a stream and setting an encoded key are
 * not supported and always throw.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.security.pkcs9.UnstructuredName;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.security.auth.callback.CallbackHandler;

public final class PKCS11KeyStore extends KeyStoreSpi {

	/**
	 * Tracer for the whole provider; it is preferred over the keystore-specific tracer below when
	 * both are enabled.
	 */
	private static Debug implDebug = Debug.getInstance("pkcs11impl"); //$NON-NLS-1$

	private static Debug keyStoreDebug = Debug.getInstance("pkcs11keystore"); //$NON-NLS-1$

	/**
	 * When both tracers are null every trace call in this class is skipped, so tracing never
	 * changes behaviour.
	 */
	private static Debug debug = (implDebug == null) ? keyStoreDebug : implDebug;

	/**
	 * Class name passed to each trace call.
	 */
	private static String className = "com.ibm.crypto.pkcs11impl.provider.PKCS11KeyStore"; //$NON-NLS-1$

	/**
	 * Table entry for a private key: key is the Java object handed out by engineGetKey, keyObject
	 * the token object behind it, and chain the certificate chain, which is null when none was
	 * given or none could be built at load time.
	 */
	class PrivateKeyEntry {
		Key key;

		/**
		 * Read for the start-date lookup and compared by identity in isEntryObject, so it must be
		 * the very object the key wraps.
		 */
		PKCS11Object keyObject;

		/**
		 * Element 0 is treated as the end-entity certificate by engineGetCertificate,
		 * engineGetCertificateAlias and engineGetCreationDate.
		 */
		Certificate[] chain;
	}

	/**
	 * Table entry for a secret key; same roles as in PrivateKeyEntry, without a chain.
	 */
	class SecretKeyEntry {
		Key key;

		PKCS11Object keyObject;
	}

	/**
	 * Table entry for a trusted certificate. cert is the object the caller gave or the certificate
	 * parsed from the token, and certObject the token object that engineDeleteEntry destroys.
	 */
	class TrustedCertEntry {
		Certificate cert;

		PKCS11Object certObject;

		/**
		 * Filled only when createCertObject reports a session object; engineDeleteEntry then calls
		 * removeObject on it and clears it.
		 */
		Session session; // only set for session objects
	}

	/**
	 * Source of sessions. Each engine method that reaches the token borrows one with getOpSession
	 * or getObjSession and hands it back with releaseSession in a finally block, so a failure
	 * midway does not keep the session; private helpers only use the session they are given.
	 */
	private SessionManager sessionManager = null;

	// Hashtable of key and certificate entries, keyed by lowercase alias

	private Hashtable entries = new Hashtable();

	/**
	 * Set only by the constructor that receives a provider.
	 */
	private Provider provider;

	/**
	 * Name used to look up the provider and to ask for this provider's KeyFactory,
	 * SecretKeyFactory, CertificateFactory and Signature, so translated keys and parsed
	 * certificates come from the same token provider.
	 */
	private String providerName = "IBMPKCS11Impl"; //$NON-NLS-1$

	/**
	 * Constructor for class PKCS11KeyStore
	 */
	public PKCS11KeyStore() {
		// Looks up the provider registered under the default name; with none registered
		// Security.getProvider returns null and the call fails with a NullPointerException, and a
		// provider of another class fails the cast.
		sessionManager = ((IBMPKCS11Impl) Security.getProvider(providerName))
				.getSessionManager();
	}

	/**
	 * Constructor for class PKCS11KeyStore
	 */
	public PKCS11KeyStore(Provider provider) {
		// The given provider's name replaces the default, so every factory lookup below goes to
		// this same provider instance.
		sessionManager = ((IBMPKCS11Impl) provider).getSessionManager();
		this.provider = provider;
		providerName = provider.getName();
	}

	/**
	 * @see java.security.KeyStoreSpi#engineGetKey(String, char[])
	 */
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// The password is ignored because keys stay on the token; an unknown alias or a
		// trusted-certificate entry gives null rather than an exception. Like every lookup here,
		// the alias is lowercased, so "MyKey" and "mykey" name one entry.
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null) {
			if (entry instanceof PrivateKeyEntry) {
				return (((PrivateKeyEntry) entry).key);
			} else if (entry instanceof SecretKeyEntry) {
				return (((SecretKeyEntry) entry).key);
			}
		}
		return null;
	}

	/**
	 * @see java.security.KeyStoreSpi#engineGetCertificateChain(String)
	 */
	public java.security.cert.Certificate[] engineGetCertificateChain(
			String alias) {
		Certificate[] chain = null;
		Object entry = entries.get(alias.toLowerCase());
		// Secret-key and certificate entries have no chain, so they yield null.
		if (entry != null && entry instanceof PrivateKeyEntry) {
			if (((PrivateKeyEntry) entry).chain != null) {
				// The array is cloned so a caller cannot replace or reorder the stored chain; the
				// certificate objects themselves are shared.
				chain = ((PrivateKeyEntry) entry).chain.clone();
			}
		}
		return chain;
	}

	/**
	 * @see java.security.KeyStoreSpi#engineGetCertificate(String)
	 */
	public java.security.cert.Certificate engineGetCertificate(String alias) {
		Certificate cert = null;
		Object entry = entries.get(alias.toLowerCase()); // lowercase
		if (entry != null) {
			if (entry instanceof TrustedCertEntry) {
				cert = ((TrustedCertEntry) entry).cert;
			}
			else if (entry instanceof PrivateKeyEntry) {
				// return the first element in the private key certificate chain
				if (((PrivateKeyEntry) entry).chain != null) {
					// Element 0 is the end-entity certificate: engineSetKeyEntry stores the
					// caller's chain in its order, and engineLoad puts the path's target first.
					cert = ((PrivateKeyEntry) entry).chain[0];
				}
			}
		}
		return cert;
	}

	/**
	 * @see java.security.KeyStoreSpi#engineGetEntry(String,
	 *      KeyStore.ProtectionParameter)
	 */
	public synchronized KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) 
					throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
		// The protection parameter is ignored; the internal entry is mapped to the matching
		// standard KeyStore.Entry, with the chain cloned as in engineGetCertificateChain.
		Object entry = entries.get(alias.toLowerCase()); // lowercase
		if (entry != null) {
			if (entry instanceof PrivateKeyEntry) {
				PrivateKey privkey = (PrivateKey)((PrivateKeyEntry)entry).key;
				Certificate[] chain = null;
				if (((PrivateKeyEntry)entry).chain != null) {
					chain = ((PrivateKeyEntry)entry).chain.clone();
				}
			    return new KeyStore.PrivateKeyEntry(privkey, chain);
			} else if (entry instanceof SecretKeyEntry) {
				SecretKey seckey = (SecretKey)((SecretKeyEntry)entry).key;
				return new KeyStore.SecretKeyEntry(seckey);
			} else if (entry instanceof TrustedCertEntry) {
				return new KeyStore.TrustedCertificateEntry(((TrustedCertEntry)entry).cert);
			}
		}
		return null;
	}

	/**
	 * @see java.security.KeyStoreSpi#engineSetEntry(String, KeyStore.Entry, KeyStore.ProtectionParameter)
	 */
	public synchronized void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) 
					throws KeyStoreException {
		// Dispatches on the entry type to the single-purpose setters with a null password, which
		// those setters ignore; the protection parameter is not used.
		if (entry instanceof KeyStore.TrustedCertificateEntry) {
			Certificate cert = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
			engineSetCertificateEntry(alias, cert);
		} else if (entry instanceof KeyStore.PrivateKeyEntry) {
			PrivateKey key = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
			Certificate[] chain = ((KeyStore.PrivateKeyEntry)entry).getCertificateChain();
			char[] chars = null;
			engineSetKeyEntry(alias, key, chars, chain);
		} else if (entry instanceof KeyStore.SecretKeyEntry) {
			KeyStore.SecretKeyEntry secretKeyEnt = (KeyStore.SecretKeyEntry)entry;
			SecretKey skey = secretKeyEnt.getSecretKey();
			char[] chars = null;
			engineSetKeyEntry(alias, skey, chars, null);
		} else {
			// Any other entry type is refused, with the reason wrapped as the cause.
			throw new KeyStoreException(new UnsupportedOperationException("unsupported entry type: " + entry.getClass().getName()));
		}
	}

	/**
	 * Returns the creation date of the entry identified by the given alias.
	 * 
	 * @param alias
	 *            the alias name
	 *            
	 * @return the creation date of this entry, or null if the given alias does
	 *         not exist
	 */
	public Date engineGetCreationDate(String alias) {
		// The date is the token object's start-date attribute. When that read throws or yields
		// null, a private key falls back to the start date held by its end-entity certificate's
		// public key and a trusted certificate to its own public key's, but only when that key is
		// a PKCS11PublicKey. A value that is not a Date is discarded without any fallback.
		Object date = null;
		Object entry = entries.get(alias.toLowerCase()); // lowercase
		if (entry != null) {
			Session session = null;
			if (entry instanceof PrivateKeyEntry) {
				try {
					// The session is held only for the one attribute read and is released in the
					// finally block even when the read throws.
					session = sessionManager.getOpSession();
					date = session.getAttrValue(((PrivateKeyEntry)entry).keyObject, 272);
				}
				catch (PKCS11Exception pkcs11ex) {
					if (debug != null) {
						debug.exception(16384L, className, "engineGetCreationDate", pkcs11ex); //$NON-NLS-1$
					}
					date = null;
				}
				finally {
					sessionManager.releaseSession(session);
				}
				// A failed read was turned into null above, so it takes this fallback too.
				if (date == null) {
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", //$NON-NLS-1$
								"start date attribute is not set for the private key"); //$NON-NLS-1$
					}
					/* 
					 * return the start date in the end entity certificate (first entry in chain array)
					 */
					Certificate[] chain = ((PrivateKeyEntry)entry).chain;
					if (chain != null && chain.length > 0) {
						// The cast assumes the chain holds X509Certificate objects, which both
						// engineSetKeyEntry and engineLoad store.
						PublicKey pkey = ((X509Certificate)chain[0]).getPublicKey();
						if (pkey instanceof PKCS11PublicKey) {
							date = ((PKCS11PublicKey)pkey).getStartDate();
						}
					}
				}
				else if (!(date instanceof Date)) {
					// object get from data value is not a Date.
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", //$NON-NLS-1$
								"expected Date object, but got " + date); //$NON-NLS-1$
					}
					date = null;
				}
			}
			else if (entry instanceof SecretKeyEntry) {
				try {
					session = sessionManager.getOpSession();
					date = session.getAttrValue(((SecretKeyEntry)entry).keyObject, 272);
				}
				catch (PKCS11Exception pkcs11ex) {
					if (debug != null) {
						debug.exception(16384L, className, "engineGetCreationDate", pkcs11ex); //$NON-NLS-1$
					}
					date = null;
				}
				finally {
					sessionManager.releaseSession(session);
				}
				// Secret keys have no certificate to fall back on, so a missing attribute leaves
				// the date null.
				if (date == null) {
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", //$NON-NLS-1$
								"start date attribute is not set for the secret key"); //$NON-NLS-1$
					}
					// secret key does not have SubjectPublicKeyInfo in CKA_VALUE
				}
				else if (!(date instanceof Date)) {
					// object get from data value is not a Date.
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", //$NON-NLS-1$
								"expected Date object, but got " + date); //$NON-NLS-1$
					}
					date = null;
				}
			}
			else if (entry instanceof TrustedCertEntry) {
				try {
					session = sessionManager.getOpSession();
					date = session.getAttrValue(((TrustedCertEntry)entry).certObject, 272);
				}
				catch (PKCS11Exception pkcs11ex) {
					if (debug != null) {
						debug.exception(16384L, className, "engineGetCreationDate", pkcs11ex); //$NON-NLS-1$
					}
					date = null;
				}
				finally {
					sessionManager.releaseSession(session);
				}
				if (date == null) {
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", //$NON-NLS-1$
								"start date attribute is not set for the certificate"); //$NON-NLS-1$
					}
					/* 
					 * return the start date in the certificate content
					 */
					PublicKey pkey = ((TrustedCertEntry)entry).cert.getPublicKey();
					// Without a PKCS11PublicKey there is no start date to take, and the result
					// stays null.
					if (pkey instanceof PKCS11PublicKey) {
						date = ((PKCS11PublicKey)pkey).getStartDate();
					}
				}
				else if (!(date instanceof Date)) {
					// object get from data value is not a Date.
					if (debug != null) {
						debug.text(16384L, className, "engineGetCreationDate", //$NON-NLS-1$
								"expected Date object, but got " + date); //$NON-NLS-1$
					}
					date = null;
				}
			}
		}
		// Null here covers both an unknown alias and an existing entry with no usable date.
		if (date == null) {
			if (debug != null) {
				debug.text(16384L, className, "engineGetCreationDate", //$NON-NLS-1$
						"no entry found associated with alias " + alias); //$NON-NLS-1$
			}
			return null;
		}
		return ((Date)date);
	}

	/**
	 * @see java.security.KeyStoreSpi#engineSetKeyEntry(String, Key, char[],
	 *      Certificate[])
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {

		if (debug != null) {
			debug.entry(16384L, className, "engineSetKeyEntry"); //$NON-NLS-1$
		}

		// The token changes and the final put all happen under the table lock, so other writers,
		// which take the same lock, see either the old entry or the complete new one.
		synchronized (entries) {
			Session session = null;
			PKCS11Object destroyIt = null;
			try {
				Object newEntry = null;
				// An object session is taken because this path may copy, create and destroy token
				// objects.
				session = sessionManager.getObjSession();

				// A key may not replace a trusted certificate under the same alias;
				// engineSetCertificateEntry applies the reverse rule.
				if (engineIsCertificateEntry(alias)) {

					if (debug != null) {
						debug
								.text(16384L, className,
										"engineSetKeyEntry", "Alias exists for a certificate entry"); //$NON-NLS-1$ //$NON-NLS-2$
						debug.exit(16384L, className,
								"engineSetKeyEntry"); //$NON-NLS-1$
					}
					throw new KeyStoreException(
							"Alias exists for a certificate entry"); //$NON-NLS-1$
				}

				// indicate if we have to replace the current object
				if (engineIsKeyEntry(alias)) {
					// When the alias already holds a key, its token object is kept in destroyIt
					// and destroyed only once the new key is in place. For a private key, the
					// certificates stored under that key's ID are removed at once through
					// deleteChain.
					Object keyobj = entries.get(alias.toLowerCase()); // lowercase
					if (keyobj instanceof PrivateKeyEntry) {
						PrivateKeyEntry keyentry = (PrivateKeyEntry) keyobj;
						PKCS11PrivateKey ppkey = (PKCS11PrivateKey) keyentry.key;
						destroyIt = ppkey.getObject();
						deleteChain(  session, ppkey.getID() );
					}
					else { // secret key
						SecretKeyEntry keyentry = (SecretKeyEntry) keyobj;
						PKCS11SecretKey skey = (PKCS11SecretKey) keyentry.key;
						destroyIt = keyentry.keyObject;
					}
				}

				
				// Four cases follow: a key already from this provider, private or secret, is
				// stored after any conversion; a foreign PrivateKey or SecretKey is first
				// translated through this provider's factory; any other key is refused.
				if (key instanceof PKCS11PrivateKey) {
					PrivateKeyEntry entry = new PrivateKeyEntry();
					entry.key = key;
					// The attribute read below is taken as the token flag: false means the key
					// exists only in a session, so makePrivKeyToken copies it into a persistent
					// object labelled with the alias. A token key whose label differs from the
					// alias, ignoring case, is relabelled by a copy instead. Either conversion may
					// destroy the object the key came with.
					entry.keyObject = ((PKCS11PrivateKey) key).getObject();
	
					// If it is a session object convert it to a token object
					if ( !((Boolean) getValue( session, entry.keyObject, 1)).booleanValue()) {
						PKCS11PrivateKey pkey = makePrivKeyToken( session, (PKCS11PrivateKey)key, alias);
						entry.key = pkey;
						entry.keyObject = pkey.getObject();
					}
					else if (!((String)getValue( session, entry.keyObject, 3)).equalsIgnoreCase(alias) ) {
						PKCS11PrivateKey pkey = changePrivKeyLabel( session, (PKCS11PrivateKey)key, alias );
						entry.key = pkey;
						entry.keyObject = pkey.getObject();
					}
					// A chain whose first element is null is stored as no chain; otherwise the
					// array is cloned so later changes by the caller do not reach the entry.
					if (chain != null && chain[0] != null) {
						entry.chain = chain.clone();
					}
					else {
						entry.chain = null;
					}
						
					// destroy other object after it is completely done
					if (destroyIt != null && destroyIt != entry.keyObject) {
						if ( debug != null) 
							debug.text(16384L, "PKCS11KeyStore", "engineSetKeyEntry", "destroy existing one"); 
						session.destroyObject(destroyIt);	
					}
						
					// The chain certificates are written under the ID of the key that was passed
					// in.
					addCertificateChain(session, alias,  ( (PKCS11PrivateKey)key).getID(), entry.chain, true);
					newEntry = entry;
				} 
				else if (key instanceof PKCS11SecretKey) {
					SecretKeyEntry entry = new SecretKeyEntry();
					entry.key = key;
					// The secret-key branch applies the same token-flag and label checks as the
					// private-key branch above, through makeSecKeyToken and changeSecKeyLabel.
					entry.keyObject = ((PKCS11SecretKey) key).getObject();
				
					// If it is a session object convert it to a token object
					if ( !((Boolean) getValue( session, entry.keyObject, 1)).booleanValue()) {
						PKCS11SecretKey pkey = makeSecKeyToken( session, (PKCS11SecretKey)key, alias);
						entry.key = pkey;			
						entry.keyObject = pkey.getObject();
					}
					else if (!((String)getValue( session, entry.keyObject, 3)).equalsIgnoreCase(alias) ) {
						PKCS11SecretKey pkey = changeSecKeyLabel( session, (PKCS11SecretKey)key, alias );
						entry.key = pkey;			
						entry.keyObject = pkey.getObject();
					}
					
					// destroy other object after it is completely done
					if (destroyIt != null && destroyIt != entry.keyObject) {
						if ( debug != null) 
							debug.text(16384L, "PKCS11KeyStore", "engineSetKeyEntry", "destroy existing one"); 
						session.destroyObject(destroyIt);	
					}
					newEntry = entry;
				} 
				else if (key instanceof PrivateKey) {
					// check algorithm
					String alg = key.getAlgorithm();

					// Only DSA and RSA private keys are accepted. translateKey on this provider's
					// KeyFactory must give a PKCS11PrivateKey; the catch below rewraps every
					// failure, including the algorithm refusal thrown inside this try, as "can not
					// handle this key" with the original message appended.
					PKCS11PrivateKey ppkey = null;
					KeyFactory kf = null;
					
					try {
						if (alg.equalsIgnoreCase("DSA")) { //$NON-NLS-1$
							kf = KeyFactory.getInstance("DSA", providerName); //$NON-NLS-1$
							ppkey = (PKCS11PrivateKey) kf.translateKey(key);
						} 
						else if (alg.equalsIgnoreCase("RSA")) { //$NON-NLS-1$
							kf = KeyFactory.getInstance("RSA", providerName); //$NON-NLS-1$
							ppkey = (PKCS11PrivateKey) kf.translateKey(key);
						} 
						else {
							if (debug != null) {
								debug
										.text(16384L, className,
												"engineSetKeyEntry", "Keystore can not handle this key algorithm: " + alg); //$NON-NLS-1$ //$NON-NLS-2$
								debug.exit(16384L, className,
												"engineSetKeyEntry"); //$NON-NLS-1$
							}
							throw new KeyStoreException(
									"Keystore can not handle this key algorithm: " //$NON-NLS-1$
											+ alg ); 
						}
					}
					catch( Exception e ) {
						if (debug != null) {
							debug
									.exception(16384L, className,
											"engineSetKeyEntry", e); //$NON-NLS-1$ 
							debug.exit(16384L, className,
											"engineSetKeyEntry"); //$NON-NLS-1$ 
						}
						throw new KeyStoreException(
								"Keystore can not handle this key: " //$NON-NLS-1$
										+ e.getMessage());
					}
					
					PrivateKeyEntry entry = new PrivateKeyEntry();

					// The translated key is relabelled only when its label does not already match
					// the alias, ignoring case.
					if (!((String) getValue( session, ppkey.getObject(), 3)).equalsIgnoreCase(alias)) {
						PKCS11PrivateKey pkey = changePrivKeyLabel( session, ppkey, alias );
						entry.key = pkey;
						entry.keyObject = pkey.getObject();
					}
					else {
						entry.key = ppkey;
						entry.keyObject = ppkey.getObject();
					}
					
					if (chain != null && chain[0] != null) {
						entry.chain = chain.clone();
					}
					else {
						entry.chain = null;
					}
						
					// destroy other object after it is completely done
					if (destroyIt != null && destroyIt != entry.keyObject) {
						if ( debug != null) 
							debug.text(16384L, "PKCS11KeyStore", "engineSetKeyEntry", "destroy existing one"); 
						session.destroyObject(destroyIt);	
					}
					// The translated key's token flag picks the isToken argument;
					// addCertificateChain passes Boolean.TRUE to createCertObject for every
					// certificate whatever that argument is.
					if ( ( (Boolean)getValue( session, entry.keyObject, 1)).booleanValue())
						addCertificateChain(session, alias, ppkey.getID(), entry.chain, true);
					else
						addCertificateChain(session, alias, ppkey.getID(), entry.chain, false);
					newEntry = entry;
				} 
				else if (key instanceof SecretKey) {
					// check algorithm
					String alg = key.getAlgorithm();

					PKCS11SecretKey skey = null;
					SecretKeyFactory kf = null;
					
					try {	
						// Algorithm names are compared ignoring case, and the factory is requested
						// under the caller's own spelling, e.g. "desede" or "TripleDES".
						if (alg.equalsIgnoreCase("DES") //$NON-NLS-1$
								|| alg.equalsIgnoreCase("3DES") //$NON-NLS-1$
								|| alg.equalsIgnoreCase("DESede") //$NON-NLS-1$
								|| alg.equalsIgnoreCase("TripleDES") //$NON-NLS-1$
								|| alg.equalsIgnoreCase("ARCFOUR") //$NON-NLS-1$
								|| alg.equalsIgnoreCase("RC4") //$NON-NLS-1$
								|| alg.equalsIgnoreCase("Blowfish") //$NON-NLS-1$
								|| alg.equalsIgnoreCase("Generic") //$NON-NLS-1$
								|| alg.equalsIgnoreCase("AES") ) { //$NON-NLS-1$
							kf = SecretKeyFactory.getInstance(alg, providerName); 

							// The cast requires the provider's factory to produce a
							// PKCS11SecretKey; anything else fails and is reported through the
							// catch below.
							skey = (PKCS11SecretKey) kf.translateKey((SecretKey)key);
						} 
						else {
							if (debug != null) {
								debug
										.text(16384L, className,
												"engineSetKeyEntry", "Keystore can not handle this key algorithm: " + alg); //$NON-NLS-1$ //$NON-NLS-2$
								debug.exit(16384L, className,
												"engineSetKeyEntry"); //$NON-NLS-1$ 
							}
							throw new KeyStoreException(
									"Keystore can not handle this key algorithm: " //$NON-NLS-1$
											+ alg);
						}
					}
					catch( Exception e ) {
						if (debug != null) {
							debug
									.exception(16384L, className,
											"engineSetKeyEntry", e); //$NON-NLS-1$ 
							debug.exit(16384L, className,
											"engineSetKeyEntry"); //$NON-NLS-1$ 
						}
						throw new KeyStoreException(
								"Keystore can not handle this key: " //$NON-NLS-1$
										+ e.getMessage());
					}
					
					SecretKeyEntry entry = new SecretKeyEntry(); 

					// As with private keys, only a label that differs from the alias triggers a
					// relabelling copy.
					if (!((String) getValue( session, skey.getObject(), 3)).equalsIgnoreCase(alias)) {
						PKCS11SecretKey sskey = changeSecKeyLabel( session, skey, alias );
						entry.key = sskey;
						entry.keyObject = sskey.getObject();
					}
					else {
						entry.key = skey;
						entry.keyObject = skey.getObject();
					}
					newEntry = entry;
						
					// destroy other object after it is completely done
					if (destroyIt != null && destroyIt != entry.keyObject) {
						if ( debug != null) 
							debug.text(16384L, "PKCS11KeyStore", "engineSetKeyEntry", "destroy existing one"); 
						session.destroyObject(destroyIt);	
					}
				} 
				else {
					if (debug != null) {
						debug.text(16384L, className, "engineSetKeyEntry", //$NON-NLS-1$
								"Invalid key type"); //$NON-NLS-1$
						debug.exit(16384L, className, "engineSetKeyEntry"); //$NON-NLS-1$
					}
					throw new KeyStoreException("Invalid key type"); //$NON-NLS-1$
				}
				// The table changes only after every token step for the chosen branch has
				// succeeded; each refusal above throws before reaching this line.
				entries.put(alias.toLowerCase(), newEntry); // lowercase
			}
			finally {
				sessionManager.releaseSession(session);
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, "engineSetKeyEntry"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Relabels a private key by copying its token object with only the label attribute set to the
	 * alias; convertPrivKeyObj performs the copy and may destroy the original object.
	 */
	private PKCS11PrivateKey changePrivKeyLabel( Session session, PKCS11PrivateKey pkey, 
		String alias) throws KeyStoreException {
		int chgtypes[] = null;
		Object chgvalues[] = null;
		
		if (debug != null) {
			debug.entry(16384L, className, "changePrivKeyLabel", pkey.toString(), alias);
		}
		
		
		chgtypes = new int[1];
		chgvalues = new Object[1];
		
		chgtypes[0] = 3; // label
		chgvalues[0] = alias;
		
		return convertPrivKeyObj( session, chgtypes, chgvalues, pkey, alias );		
	}

	
	/**
	 * Turns a session private key into a token object by a copy that sets attributes 1 and 2 to
	 * true, the label to the alias and attribute 257 to the DER-encoded subject. The key's subject
	 * bytes are read as ISO-8859-1 text and parsed as an X.500 name; if that fails they are
	 * encoded as a PKCS#9 UnstructuredName instead, and if that also fails the method throws
	 * KeyStoreException. A null subject is passed on as null.
	 */
	private PKCS11PrivateKey makePrivKeyToken( Session session, PKCS11PrivateKey pkey, 
			String alias) throws KeyStoreException {
			int chgtypes[] = null;
			Object chgvalues[] = null;
			
			if (debug != null) {
				debug.entry(16384L, className, "makePrivKeyToken", pkey.toString(), alias);
			}
			
			chgtypes = new int[4];
			
			chgtypes[0] = 1;
			chgtypes[1] = 2;
			chgtypes[2] = 3;
			chgtypes[3] = 257;
			
			// DER encode the private key subject name; fall back to an
			// UnstructuredName when it is not a valid X.500 name
			
			DerOutputStream privKeyDos = null;
			String privKeyNewString = null;
			X500Name privKeySubjName = null;
			String privKeyStringArray[] = null;	// careful not to overwite array in pkey object
			UnstructuredName privKeyUnstructName = null;
			byte[] pkeySubject = null;

			byte[] pkeyEncodedSubject = null;
			
		    pkeySubject = pkey.getSubject();
		    if (pkeySubject != null) {

				try { 
					
					if (debug != null) {
						debug.text(16384L, className, "makePrivKeyToken_3a", "Try DER encoding private key subject name as X500 name initially");
					}
					
					privKeyDos = new DerOutputStream();
					// ISO-8859-1 maps each byte to one char, so any byte sequence turns into a
					// string without loss before parsing.
					privKeyNewString = new String(pkeySubject, "8859_1");
					privKeySubjName = new X500Name(privKeyNewString);
					privKeySubjName.encode(privKeyDos);
					pkeyEncodedSubject = privKeyDos.toByteArray();
			 
				} catch (Exception ex3b) {
		 
					try {
						if (debug != null) {
							debug.text(16384L, className, "makePrivKeyToken_3b", "DER encode private key subject name as UnstructuredName instead");
						}
						privKeyDos = new DerOutputStream();
						// Copy subject DN to protect method param
						privKeyStringArray = new String[1];
						privKeyStringArray[0] = new String(pkeySubject, "8859_1");
						privKeyUnstructName = new UnstructuredName(privKeyStringArray);
						privKeyUnstructName.encode(privKeyDos);
						pkeyEncodedSubject = privKeyDos.toByteArray();
			 
					} catch (Exception ex3c) {
						if (debug != null) {
							debug.exception(16384L, className, "makePrivKeyToken_3c", ex3c);
						}
						throw new KeyStoreException(ex3c.getMessage());					}
				}
			}

			// Values line up by index with chgtypes above: two true flags, the alias and the
			// encoded subject.
			chgvalues = new Object[4];
			chgvalues[0] = Boolean.TRUE;
			chgvalues[1] = Boolean.TRUE;
			chgvalues[2] = alias;
			chgvalues[3] = pkeyEncodedSubject;
			
			return convertPrivKeyObj( session, chgtypes, chgvalues, pkey, alias);
		}

	/**
	 * First asks the token to copy the object with the given attribute changes. If the copy
	 * throws, it creates a new object from the attribute values held by the Java RSA or DSA key,
	 * forcing a token object labelled with the alias. The new object is then wrapped in an RSA,
	 * DSA or EC key object, and the finally block destroys the original object unless some table
	 * entry still holds it, even when wrapping fails.
	 */
	private PKCS11PrivateKey convertPrivKeyObj( Session session, int chgtypes[],
			Object chgvalues[], PKCS11PrivateKey pkey, String alias) throws KeyStoreException {
		
		PKCS11PrivateKey key = null;
		PKCS11Object newObj = null;
		
		if (debug != null)
			debug.entry(16384L, "PKCS11KeyStore", "convertPrivKeyObj");
		
		try {

			newObj = session.copy(pkey.getObject(), chgtypes, chgvalues);
			if ( debug != null ) debug.text(16384L, className, "convertPrivKeyObj", "make copy of key" );
		} catch ( Exception ke) {
			// copying failed, create a new token key from the key's attribute values
			if ( debug != null ) debug.text(16384L, className, "convertPrivKeyObj", "Create as a new key not a copy. " + ke.getMessage());
			
			int attrtypes[] = null;
			Object attrvalues[] = null;
			
			// Only RSA and DSA keys have an attribute list for this fallback.
			if (pkey instanceof PKCS11RSAPrivateKey) {
				PKCS11RSAPrivateKey pRSA = (PKCS11RSAPrivateKey) pkey;
				
				// Types and values are parallel arrays matched by index, as the trailing index
				// comments show; an added attribute must go into both arrays at the same position.
				int attrtypesRSA[] = { 
						0, //0
						1, //1
						2, //2
						3, //3
						256, //4
						257, //5
						258, //6
						264, //7
						265, //8
						288, //9
						291, //10
						261, //11
						268, //12
						259, //13
						296, //14
						290, //15
						292, //16
						293, //17
						294, //18
						295 }; //19

				Object attrvaluesRSA[] = { 
							PKCS11Object.PRIVATE_KEY, //0
							Boolean.TRUE, //1
							Boolean.TRUE, //2
							alias, //3
							PKCS11Object.RSA, //4
							pRSA.getSubject(), //5
							pRSA.getID(), //6
							pRSA.getSign(), //7
							pRSA.getSignRecover(), //8
							pRSA.getModulus(), //9
							pRSA.getPrivateExponent(), //10
							pRSA.getDecrypt(), //11
							pRSA.getDerive(), //12
							pRSA.getSensitive(), //13
							pRSA.getCoefficient(), //14
							pRSA.getPublicExponent(), //15
							pRSA.getPrime1(), //16
							pRSA.getPrime2(), //17
							pRSA.getExponent1(), //18
							pRSA.getExponent2() }; //19
			

				attrtypes = attrtypesRSA;
				attrvalues = attrvaluesRSA;
			}
			else if ( pkey instanceof PKCS11DSAPrivateKey ) {
			
				PKCS11DSAPrivateKey pDSA = (PKCS11DSAPrivateKey) pkey;
				
				// The DSA list starts with attribute 17 holding the private value as
				// BigInteger.toByteArray bytes, which are two's-complement and may carry a leading
				// zero byte.
				int attrtypesDSA[] = {
						17, //0 
						0, //1
						1, //2
						2, //3
						3, //4
						256, //5
						257, //6
						258, //7
						264, //8
						265, //9
						306, //10
						305, //11
						304, //12
						261, //13
						268, //14
						259 }; // 15

				Object attrvaluesDSA[] = {
						pDSA.getValue().toByteArray(), //0
						PKCS11Object.PRIVATE_KEY, //1
						Boolean.TRUE, //2
						Boolean.TRUE, //3
						alias, //4
						PKCS11Object.DSA, //5
						pDSA.getSubject(), //6
						pDSA.getID(), //7
						pDSA.getSign(), //8
						pDSA.getSignRecover(), //9
						pDSA.getBase(), //10
						pDSA.getSubprime(), //11
						pDSA.getPrime(), //12
						pDSA.getDecrypt(), //13
						pDSA.getDerive(), //14
						pDSA.getSensitive() }; //15
				attrtypes = attrtypesDSA;
				attrvalues = attrvaluesDSA;
			}

			try {
				newObj = session.createObject(attrtypes, attrvalues);
			} catch ( Exception e1) {
				if ( debug != null) {
					debug.exception( 16384L, className, "convertPrivKeyObj", e1);
					debug.exit( 16384L, className, "convertPrivKeyObj");
				}
				if ( newObj != null)
					session.destroyObject( newObj);
				throw new KeyStoreException( e1.getMessage() );
			}
		}
		
		try {
			if (pkey instanceof PKCS11RSAPrivateKey) {
				PKCS11RSAPrivateKey pRSA = (PKCS11RSAPrivateKey) pkey;
				
				// The RSA constructor takes the ID before subject and alias, while the DSA
				// constructor below takes the alias first; keep the argument orders apart when
				// editing.
				key = new RSAPrivateKey(session, newObj, pRSA.getID(),
						pRSA.getSubject(), alias, Boolean.TRUE,
						pRSA.getSensitive(), pRSA.getSign(), pRSA.getDecrypt(),
						pRSA.getUnwrap(), pRSA.getExtractable(),
						pRSA.getModulus(), pRSA.getPublicExponent(),
						pRSA.getPrivateExponent(),
						pRSA.getPrime1(), pRSA.getPrime2(),
						pRSA.getExponent1(), pRSA.getExponent2(),
						pRSA.getCoefficient());
			}
			else if ( pkey instanceof PKCS11DSAPrivateKey) {
				PKCS11DSAPrivateKey pDSA = (PKCS11DSAPrivateKey) pkey;
				
				key = new DSAPrivateKey(session, newObj, alias, pDSA.getID(), pDSA
						.getSubject(), Boolean.TRUE, pDSA.getSensitive(),
						pDSA.getExtractable(), pDSA.getPrime(),
						pDSA.getSubprime(), pDSA.getBase(), pDSA.getValue());
			}
			else if ( pkey instanceof PKCS11ECPrivateKey) {
				// The EC key is built from the new object with only attribute 384 read back from
				// the token.
				key = new PKCS11ECPrivateKey(session, newObj, null, null, null,
						(byte[])session.getAttrValue( newObj, 384));
			}
		} catch ( InvalidKeyException ie) {
			if ( debug != null ) {
				debug.exception( 16384L, className, "convertPrivKeyObj", ie);
				debug.exit( 16384L, className, "convertPrivKeyObj");
			}
			// Wrapping failures surface as KeyStoreException with the message only; the finally
			// block still runs first.
			throw new KeyStoreException( ie.getMessage() );
		} finally {
			// destroy old object after it is completely done, unless an entry still holds it
			if (!isEntryObject( pkey.getObject() ))
				session.destroyObject( pkey.getObject() );
		}
		
		if (debug != null) 
			debug.exit(16384L, "PKCS11KeyStore", "convertPrivKeyObj");
		
		return key;
	}

	/**
	 * Relabels a secret key by copying its token object with only the label attribute set to the
	 * alias, through convertSecKeyObj.
	 */
	private PKCS11SecretKey changeSecKeyLabel( Session session, PKCS11SecretKey pkey, 
			String alias ) throws KeyStoreException {
			int chgtypes[] = null;
			Object chgvalues[] = null;
			
		 	if ( debug != null ) {
				debug.entry( 16384L, className, "changeSecKeyLabel", pkey.toString(), alias );
			}
			
			chgtypes = new int[1];
			chgvalues = new Object[1];
			
			chgtypes[0] = 3; // label
			chgvalues[0] = alias;
			if ( debug != null ) debug.exit( 16384L, className, "changeSecKeyLabel");
			return convertSecKeyObj( session, chgtypes, chgvalues, pkey, alias );
	}

	/**
	 * Turns a session secret key into a token object by a copy that sets attributes 1 and 2 to
	 * true and the label to the alias; unlike private keys, no subject is set.
	 */
	private PKCS11SecretKey makeSecKeyToken( Session session, PKCS11SecretKey pkey, 
			String alias ) throws KeyStoreException {
			int chgtypes[] = null;
			Object chgvalues[] = null;

		 	if ( debug != null ) {
				debug.entry( 16384L, className, "makeSecKeyToken", pkey.toString(), alias );
			}

			chgtypes = new int[3];
			
			chgtypes[0] = 1;
			chgtypes[1] = 2;
			chgtypes[2] = 3;
			
			chgvalues = new Object[3];
			chgvalues[0] = Boolean.TRUE;
			chgvalues[1] = Boolean.TRUE;
			chgvalues[2] = alias;
			if ( debug != null ) debug.exit( 16384L, className, "makeSecKeyToken");
			return convertSecKeyObj( session, chgtypes, chgvalues, pkey, alias);
	}

	/**
	 * Copies the secret key object with the given changes; if the copy throws, it creates a new
	 * token object from the key's attributes, taking the raw key bytes from a GeneralKey,
	 * PKCS11DESedeKey or PKCS11DESKey. The result is always wrapped as a GeneralKey; other
	 * subclasses give null. The original object is then destroyed unless a table entry still holds
	 * it.
	 */
	private PKCS11SecretKey convertSecKeyObj( Session session, int chgtypes[],
			Object chgvalues[], PKCS11SecretKey pkey, String alias) throws KeyStoreException {
		
		PKCS11Object newObj = null;

		if ( debug != null ) debug.entry( 16384L, className, "convertSecKeyObj");

		try { 
			newObj = session.copy(pkey.getObject(), chgtypes, chgvalues);
			if ( debug != null ) debug.text(16384L, className, "convertSecKeyObj", "make copy of secret key" );

		} catch ( Exception e ) {
			if ( debug != null) debug.text(16384L, className, "convertSecKeyObj", "Copy failed try to create token key");
			try {
				byte[] value = null;
				// For any other subclass value stays null and the new object is created without
				// key bytes.
				if (pkey instanceof GeneralKey) {
					GeneralKey gk = (GeneralKey)pkey;
					value = gk.getValue();
				}
				else if (pkey instanceof PKCS11DESedeKey) {
					PKCS11DESedeKey gk = (PKCS11DESedeKey)pkey;
					value = gk.getValue();
				}
				else if (pkey instanceof PKCS11DESKey) {
					PKCS11DESKey gk = (PKCS11DESKey)pkey;
					value = gk.getValue();
				}
			
				// Thirteen parallel types and values matched by index; the label slot carries the
				// alias and both flags are forced true.
				int attrTypes[] = {0, 256, 258, 3, 2, 1, 259, 268, 260, 261, 262, 263, 17};
				Object attrValues[] = {PKCS11Object.SECRET_KEY, pkey.getKeyType(), pkey.getID(),
						alias, Boolean.TRUE, Boolean.TRUE, pkey.getSensitive(), pkey.getDerive(),
						pkey.getEncrypt(), pkey.getDecrypt(), pkey.getWrap(), pkey.getUnwrap(),
						value};
				
				newObj = session.createObject( attrTypes, attrValues);
			}
			catch ( PKCS11Exception pe ) {
				if ( newObj != null) {
					session.destroyObject( newObj);
				}
				if ( debug != null ) {
					debug.exception( 16384L, className, "convertSecKeyObj", pe);
					debug.exit( 16384L, className, "convertSecKeyObj");
				}
				throw new KeyStoreException( pe.getMessage() );
			}	
		}
		
		GeneralKey key = null;
		
		try { 
			// A GeneralKey keeps its own algorithm name; DES and DESede subclasses become
			// GeneralKey objects named "DES" and "DESede", and any other subclass leaves key null.
			if (pkey instanceof GeneralKey) {
				GeneralKey genKey = (GeneralKey) pkey;
				key = new GeneralKey(session, newObj, genKey.mechanismBuilder.getAlgorithm());
			}
			else if (pkey instanceof PKCS11DESKey)
				key = new GeneralKey(session, newObj, "DES");
			else if (pkey instanceof PKCS11DESedeKey)
				key = new GeneralKey(session, newObj, "DESede");
		} catch ( InvalidKeyException ke ) {
			if ( debug != null) {
				debug.exception( 16384L, className, "convertSecKeyObj", ke);
				debug.exit( 16384L, className, "convertSecKeyObj");
			}
			throw new KeyStoreException( ke.getMessage() );
		} finally {
			// destroy old object after it is completely done, unless an entry still holds it
			if (!isEntryObject( pkey.getObject() ))
				session.destroyObject( pkey.getObject() );
		}

		if ( debug != null) 
			debug.exit( 16384L, className, "convertSecKeyObj");
		
		return key;
	}

	/**
	 * @see java.security.KeyStoreSpi#engineSetKeyEntry(String, byte[],
	 *      Certificate[])
	 */
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException {

		// Keys are never accepted in encoded form, so this setter only traces and throws.
		if (debug != null) {
			debug.entry(16384L, className, "engineSetKeyEntry"); //$NON-NLS-1$
			debug
					.text(
							16384L,
							className,
							"engineSetKeyEntry", "This method is not supported"); //$NON-NLS-1$ //$NON-NLS-2$
			debug.exit(16384L, className, "engineSetKeyEntry"); //$NON-NLS-1$
		}

		throw new KeyStoreException("This method is not supported"); //$NON-NLS-1$
	}

	/**
	 * @see java.security.KeyStoreSpi#engineSetCertificateEntry(String, Certificate)
	 */
	public void engineSetCertificateEntry(String alias,
			java.security.cert.Certificate cert) throws KeyStoreException {

		if (debug != null) {
			debug.entry(16384L, className, "engineSetCertificateEntry", //$NON-NLS-1$
					alias, cert);
		}

		// The existing entry is looked up once under the lock and reused at the end to destroy its
		// old token object.
		synchronized (entries) {
			Object entry = entries.get(alias.toLowerCase()); // lowercase

			// Key entries cannot be overwritten by a certificate; a trusted-certificate entry can,
			// and its old object is replaced.
			if (entry != null) {
				if ((entry instanceof PrivateKeyEntry)
						|| (entry instanceof SecretKeyEntry)) {
					if (debug != null) {
						debug
								.text(16384L, className,
										"engineSetCertificateEntry", "Cannot overwrite key entry"); //$NON-NLS-1$ //$NON-NLS-2$
						debug.exit(16384L, className,
								"engineSetCertificateEntry"); //$NON-NLS-1$
					}
					throw new KeyStoreException("Cannot overwrite key entry"); //$NON-NLS-1$
				}
			}
			// Slot 0 receives the created token object and slot 1 the session when the object is a
			// session object.
			Object[] certObj = new Object[2]; // 0-cert, 1-session

			// to check for type
			if (!(cert instanceof java.security.cert.X509Certificate)) {
				// Only X.509 certificates are accepted, since subject, issuer and serial number
				// are taken from X.509 fields.
				if (debug != null) {
					debug
							.text(
									16384L,
									className,
									"engineSetCertificateEntry",
									"Unsupported certificate type. Only X509 certificate is supported"); //$NON-NLS-1$ //$NON-NLS-2$
					debug.exit(16384L, className,
							"engineSetCertificateEntry"); //$NON-NLS-1$
				}
				throw new KeyStoreException(
						"Unsupported certificate type. Only X509 certificate is supported"); //$NON-NLS-1$
			}

			byte[] subject = null;
			byte[] id = null;
			try {
				// The alias bytes in ISO-8859-1 become the certificate's ID, cut to at most 20
				// bytes; a 25-character ASCII alias keeps its first 20 characters. If the charset
				// were unavailable, the platform default encoding is used.
				id = alias.getBytes("8859_1"); //$NON-NLS-1$
			}
			catch (UnsupportedEncodingException e) {
				id = alias.getBytes();
			}
			byte[] issuer = null;
			CertificateSerialNumber serialNumber = null;
			byte[] encodedSerialNumber = null;
			DerOutputStream dos = null;
			if (id.length > 20) {
				byte[] bytes = new byte[20];
				System.arraycopy(id, 0, bytes, 0, 20);
				id = bytes;
			}

			Session session = null;
			try {
				session = sessionManager.getObjSession();

				// This provider's factory is used only to re-parse certificates that are not
				// already X509CertImpl objects.
				CertificateFactory certFactory = CertificateFactory
						.getInstance("X509", providerName); //$NON-NLS-1$

				// get subject, encoded Cert, and issuer
				if (cert instanceof X509CertImpl) {
					// Subject, issuer and serial number each get a fresh DerOutputStream so each
					// byte array holds exactly one encoding.
					X509CertImpl thecert = (X509CertImpl) cert;
					dos = new DerOutputStream();
					((X500Name) thecert.getSubjectDN()).encode(dos);
					subject = dos.toByteArray();
					dos = new DerOutputStream();
					((X500Name) thecert.getIssuerDN()).encode(dos);
					issuer = dos.toByteArray();
					dos = new DerOutputStream();
					serialNumber = new CertificateSerialNumber(thecert
							.getSerialNumber());
					serialNumber.encode(dos);
					encodedSerialNumber = dos.toByteArray();
					// Boolean.TRUE makes the certificate a token object, so createCertObject never
					// fills the session slot on this path.
					certObj = createCertObject(session, alias, Boolean.TRUE,
							thecert.getEncoded(), subject, id, issuer,
							encodedSerialNumber);
				}
				else { // If the cert passed in is a Sun X509v3CertificateImpl certificate, we have to convert it
					// The certificate is round-tripped through its encoding and parsed by this
					// provider's factory to obtain an X509CertImpl whose names can be DER-encoded
					// the same way as above.
					java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(
							cert.getEncoded());
					X509CertImpl thecert = (X509CertImpl) certFactory
							.generateCertificate(bais);
					dos = new DerOutputStream();
					((X500Name) thecert.getSubjectDN()).encode(dos);
					subject = dos.toByteArray();
					dos = new DerOutputStream();
					((X500Name) thecert.getIssuerDN()).encode(dos);
					issuer = dos.toByteArray();
					dos = new DerOutputStream();
					serialNumber = new CertificateSerialNumber(thecert
							.getSerialNumber());
					serialNumber.encode(dos);
					encodedSerialNumber = dos.toByteArray();
					certObj = createCertObject(session, alias, Boolean.TRUE,
							thecert.getEncoded(), subject, id, issuer,
							encodedSerialNumber);
				}
				// destroy the certificate object this alias held, now that the new one is stored
				if (entry != null) {
					// A non-null entry must be a TrustedCertEntry, since key entries were refused
					// above; its old object goes only after the new one was created, so a failed
					// create leaves the old certificate on the token.
					session.destroyObject(((TrustedCertEntry) entry).certObject);
				}
			}
			catch (Exception ioe) {
				if (debug != null) {
					debug
							.exception(16384L, className,
									"engineSetCertificateEntry", ioe); //$NON-NLS-1$ 
					debug.exit(16384L, className,
									"engineSetCertificateEntry"); //$NON-NLS-1$  
				}
				// Every failure in this block, including parsing and cast errors, is reported as
				// KeyStoreException with the cause's message.
				throw new KeyStoreException(
						"Cannot store certificate :" + ioe.getMessage()); //$NON-NLS-1$
			}
			finally {
				sessionManager.releaseSession(session);
			}

			TrustedCertEntry trustedCertEntry = new TrustedCertEntry();
			// The entry keeps the caller's certificate object, not the re-parsed copy, so
			// engineGetCertificate returns what was set.
			trustedCertEntry.cert = cert;
			trustedCertEntry.certObject = (PKCS11Object) certObj[0];
			// With Boolean.TRUE passed above this slot stays null, so the session field is left
			// unset on this path.
			if (certObj[1] != null) {
				if (debug != null) {
					debug.text(16384L, "PKCS11KeyStore", //$NON-NLS-1$
							"engineSetCertificateEntry", //$NON-NLS-1$
							"certificate is session object, session " //$NON-NLS-1$
									+ certObj[1]);
				}
				trustedCertEntry.session = (Session) certObj[1];
			}
			entries.put(alias.toLowerCase(), trustedCertEntry); // lowercase
		}

		if (debug != null) {
			debug.exit(16384L, className, "engineSetCertificateEntry"); //$NON-NLS-1$
		}
	}

	/**
	 * Writes a private key's chain as certificate objects, each labelled with the alias and
	 * carrying the key's ID. The first certificate is always created; each later one is created
	 * only when no token certificate with the same subject and serial number exists yet, so a CA
	 * certificate shared by several chains is stored once. isToken is only traced.
	 */
	private void addCertificateChain(Session session, String alias, byte[] id, Certificate[] cert, boolean isToken)
			throws KeyStoreException {
		if (debug != null) {
			debug.entry(16384L, className, "addCertificateChain", alias, Boolean.valueOf(isToken)); //$NON-NLS-1$
		}

		// check to see if exists in token
		int[] attrType = { 1, // 0
				0, //1
				257, //2
				130 //3
		};

		byte[] subject = null;
		byte[] issuer = null;
		CertificateSerialNumber serialNumber = null;
		byte[] encodedSerialNumber = null;
		DerOutputStream dos = null;
		X509CertImpl thecert = null;

		// A null chain means the key is stored without certificates.
		if (cert == null) {
			if (debug != null) {
				debug.text(16384L, className, "addCertificateChain", "cert chain is null"); //$NON-NLS-1$ //$NON-NLS-2$
				debug.exit(16384L, className, "addCertificateChain"); //$NON-NLS-1$
			}
			return;
		}

		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X509", providerName); //$NON-NLS-1$

			// The same conversion as in engineSetCertificateEntry: non-X509CertImpl certificates
			// are re-parsed by this provider's factory before their names are DER-encoded.
			if ( cert[0] instanceof X509CertImpl) {
				thecert = (X509CertImpl) cert[0];
				//get subject encoded Cert, and issuer
				dos = new DerOutputStream();
				((X500Name) thecert.getSubjectDN()).encode(dos);
				subject = dos.toByteArray();
				dos = new DerOutputStream();
				((X500Name) thecert.getIssuerDN()).encode(dos);
				issuer = dos.toByteArray();
				dos = new DerOutputStream();
				serialNumber = new CertificateSerialNumber(thecert.getSerialNumber());
				serialNumber.encode(dos);
				encodedSerialNumber = dos.toByteArray();
			}
			else { // If the cert passed in is a Sun X509v3CertificateImpl certificate, we have to convert it
				java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(cert[0].getEncoded());
				thecert = (X509CertImpl) certFactory.generateCertificate(bais);
				dos = new DerOutputStream();
				((X500Name) thecert.getSubjectDN()).encode(dos);
				subject = dos.toByteArray();
				dos = new DerOutputStream();
				((X500Name) thecert.getIssuerDN()).encode(dos);
				issuer = dos.toByteArray();
				dos = new DerOutputStream();
				serialNumber = new CertificateSerialNumber(thecert.getSerialNumber());
				serialNumber.encode(dos);
				encodedSerialNumber = dos.toByteArray();
			}
			if (debug != null) {
				debug.text(16384L, className, "addCertificateChain", "Alias = " + alias); //$NON-NLS-1$ //$NON-NLS-2$
		        debug.text(16384L, className, "addCertificateChain", "id = " + new HexDumpEncoder().encode(id)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// store the end entity certificate
			// the trusted cert object here is always a token object
			createCertObject(session, alias, Boolean.TRUE, thecert.getEncoded(), subject, id, issuer, encodedSerialNumber);
	
			// Index 0 was stored above; the loop handles the issuing certificates in chain order.
			for (int i = 1; i < cert.length; i++) {
		
				if ( cert[i] instanceof X509CertImpl) {
					thecert = (X509CertImpl) cert[i];
					//get subject, encoded Cert, and issuer
					dos = new DerOutputStream();
					((X500Name) thecert.getSubjectDN()).encode(dos);
					subject = dos.toByteArray();
					dos = new DerOutputStream();
					((X500Name) thecert.getIssuerDN()).encode(dos);
					issuer = dos.toByteArray();
					dos = new DerOutputStream();
					serialNumber = new CertificateSerialNumber(thecert.getSerialNumber());
					serialNumber.encode(dos);
					encodedSerialNumber = dos.toByteArray();
				}
				else { // If the cert passed in is a Sun X509v3CertificateImpl certificate, we have to convert it
					java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(cert[i].getEncoded());
					thecert = (X509CertImpl) certFactory.generateCertificate(bais);
					dos = new DerOutputStream();
					((X500Name) thecert.getSubjectDN()).encode(dos);
					subject = dos.toByteArray();
					dos = new DerOutputStream();
					((X500Name) thecert.getIssuerDN()).encode(dos);
					issuer = dos.toByteArray();
					dos = new DerOutputStream();
					serialNumber = new CertificateSerialNumber(thecert.getSerialNumber());
					serialNumber.encode(dos);
					encodedSerialNumber = dos.toByteArray();
				}

				// Template matched by index with attrType: token flag true, certificate class,
				// subject and encoded serial number.
				Object[] attrVal = { Boolean.TRUE,
						PKCS11Object.CERTIFICATE,
						subject, encodedSerialNumber };
				PKCS11Object pkcs11obj = null;
				// Only the first match is read and the search is closed right after, so one
				// existing copy is enough to skip creation.
				session.findObjectsInit(attrType, attrVal);
				pkcs11obj = session.findObject();
				session.findObjectsFinal();

				if ( debug != null ) debug.text(16384L, className, "addCertificateChain", "pkcs11obj = " + pkcs11obj );
				// not found in token, going to create one. otherwise, do nothing. 
				if ( pkcs11obj == null )
					// the trusted cert object here is always a token object
					createCertObject(session, alias, Boolean.TRUE, thecert.getEncoded(), subject, id, issuer, encodedSerialNumber);
			}
		} catch (Exception ex) {
			if (debug != null) {
				debug.exception(16384L, className, "addCertificateChain", ex); //$NON-NLS-1$
				debug.exit(16384L, className, "addCertificateChain"); //$NON-NLS-1$ 
			}
			// Any failure is reported with the cause's message only; certificates already created
			// stay on the token.
			throw new KeyStoreException(ex.getMessage());
		}		

		if (debug != null) {
			debug.exit(16384L, className, "addCertificateChain"); //$NON-NLS-1$
		}
	}

	/**
	 * Creates one certificate object from parallel type and value arrays and returns the object in
	 * slot 0 and, for a session object, the session in slot 1. The caller chooses the token flag;
	 * the ID, subject, serial number, encoding and issuer must already be DER-encoded as this
	 * class prepares them.
	 */
	private Object[] createCertObject(Session session, String label, 
			Boolean isToken, byte[] value, byte[] subject, byte[] id, 
			byte[] issuer, byte[] encodedSerialNumber) 
			throws KeyStoreException {

		if (debug != null) {
			debug.entry(16384L, className, "createCertObject", label, //$NON-NLS-1$
							isToken);
		}

		int[] attrtypes = { 0, // 0
				1, // 1
				2, // 2
				3, // 3
				128, // 4
				258, // 5
				257, // 6
				130, // 7
				17, // 8
				129 // 9
				};

		// Values match attrtypes by index, as the trailing comments show: certificate class, token
		// flag, a false flag, label, X.509 type, ID, subject, serial number, encoded certificate
		// and issuer.
		Object[] attrvalues = new Object[] {
				PKCS11Object.CERTIFICATE, // 0
				isToken, // 1
				Boolean.FALSE, // 2
				label, // 3
				PKCS11Object.X_509, // 4
				id, // 5
				subject, // 6
				encodedSerialNumber, // 7
				value, // 8
				issuer // 9
				};
		
		Object[] result = new Object[2];
		PKCS11Object newobj = null;
		try {
			newobj = session.createObject( attrtypes, attrvalues);
			// For a session object, addObject is called on the session and the session is returned
			// so engineDeleteEntry can later call removeObject on it.
			if (!isToken.booleanValue()) {
				if (debug != null) {
					debug.text(16384L, "PKCS11KeyStore", //$NON-NLS-1$
									"createCertObject", //$NON-NLS-1$
									"certificate is session object, session is " //$NON-NLS-1$
											+ session);
				}
				session.addObject();
				result[1] = session;
			}
		} catch (Exception e) {
			if ( debug != null ) {
				debug.exception( 16384L, className, "createCertObject", e);
				debug.exit( 16384L, className, "createCertObject");
			}
			// Every failure becomes a KeyStoreException carrying the cause's message.
			throw new KeyStoreException("Cannot store certificate: " //$NON-NLS-1$
							+ e.getMessage());
		}

		if (debug != null) {
			debug.exit(16384L, className, "createCertObject"); //$NON-NLS-1$
		} 
		result[0] = newobj;
		return result;
	}

	/**
	 * @see java.security.KeyStoreSpi#engineDeleteEntry(String)
	 */
	public void engineDeleteEntry(String alias) throws KeyStoreException {

		if (debug != null) {
			debug.entry(16384L, className, "engineDeleteEntry", //$NON-NLS-1$
					alias);
		}

		// Token deletions and the table removal run under the table lock, like the setters.
		synchronized (entries) {
			Session session = null;
			try {
				Object entry;

				session = sessionManager.getOpSession();
				// A private key is removed in three steps: deleteKey, a matching public key, then
				// the certificates stored under the key's ID. A secret key goes through deleteKey
				// only.
				if (engineIsKeyEntry(alias)) {
					entry = entries.get(alias.toLowerCase()); // lowercase
					if (entry instanceof PrivateKeyEntry) {
						PrivateKeyEntry keyentry = (PrivateKeyEntry) entry;
						deleteKey(session, (PKCS11Key) keyentry.key, PKCS11Object.PRIVATE_KEY);
						deletePublicKey( session, keyentry.chain, (PKCS11Key) keyentry.key);
						deleteChain(  session, ((PKCS11Key) keyentry.key).getID() );
						// The removed entry's fields are cleared so any code still holding that
						// entry object sees it emptied.
						keyentry.chain = null;
						keyentry.key = null;
						keyentry.keyObject =null;
					}
					else { // secret key
						SecretKeyEntry keyentry = (SecretKeyEntry) entry;
						PKCS11Key key = (PKCS11Key) keyentry.key;
						deleteKey(session, key, PKCS11Object.SECRET_KEY);
						keyentry.key = null;
						keyentry.keyObject =null;
					}
				}
				else if (engineIsCertificateEntry(alias)) {
					TrustedCertEntry certentry = (TrustedCertEntry) entries
							.get(alias.toLowerCase()); // lowercase
					// A trusted certificate loses its token object and, when it was a session
					// object, its registration on the session.
					session.destroyObject(certentry.certObject);
					if (certentry.session != null) {
						certentry.session.removeObject();
						certentry.session = null;
					}
					certentry.cert = null;
					certentry.certObject = null;
				}
			}
			finally {
				sessionManager.releaseSession(session);
			}
			// Runs even for an unknown alias; Hashtable.remove does nothing when the key is
			// absent.
			entries.remove(alias.toLowerCase()); // lowercase
		}
		if (debug != null) {
			debug.exit(16384L, className, "engineDeleteEntry"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Calls the key's rm(), then searches for one object of the given class whose token flag is
	 * false (a session object, as the trace text says) with the key's label and ID, and destroys
	 * the first match. Finding none is not an error.
	 */
	private void deleteKey( Session session, PKCS11Key key, int classNum ) {

		int attrTypeID[] = null;
		Object val[] = null;
		PKCS11Object pkcs11obj = null;

		if ( debug != null ) {
			debug.entry( 16384L, className, "deleteKey", key.toString(), Integer.valueOf(classNum));
		}
		String label = key.getLabel();
		byte[] id = key.getID();
		key.getKeyType();
		key.rm();
		
		// The template has five slots, minus one for a null label and one for a missing or empty
		// ID; a key with a label and an empty ID gives 5 − 1 = 4 slots: flag, class, the second
		// flag and the label.
		int cnt = 5;
		if ( label == null) cnt--;
		if ( id == null || id.length == 0) cnt--;
	    
		attrTypeID = new int[cnt];
		val = new Object[cnt];
		int x = 0;
		attrTypeID[x] = 1;
		val[x++] = Boolean.FALSE;
		attrTypeID[x] = 0;
		val[x++] = classNum;
		attrTypeID[x] = 2;
		val[x++] = Boolean.FALSE;
		if ( label != null) {
			attrTypeID[x] = 3;
			val[x++] = label;
		}
		if ( id != null && id.length > 0) {
			attrTypeID[x] = 258;
			// x is not advanced because the ID is always the last slot.
			val[x] = id;
		}
		
	    // Only the first match is read; the search is closed before the object is destroyed.
	    session.findObjectsInit(attrTypeID, val);
	    pkcs11obj = session.findObject();
	    session.findObjectsFinal();
	    
		if ( pkcs11obj == null ) {
			if ( debug != null ) {
				debug.exit( 16384L, className, "deleteKey", "No Session object found.");
			}
			return;
		}
		
		session.destroyObject( pkcs11obj );
		if ( debug != null ) debug.exit( 16384L, className, "deleteKey", "Session object found.");		

		return;
	}

	/**
	 * Destroys at most one public key object, found among token objects (flag true), that pairs
	 * with the private key. The template differs according to whether the chain's first
	 * certificate carries a PKCS11PublicKey; the label and ID always take part in the match.
	 */
	private void deletePublicKey( Session session, Certificate[] cert, PKCS11Key key ) {
		
		PKCS11Object pkcs11obj = null;
		int attrTypeID[] = null;
		Object val[] = null;
		
		if ( debug != null ) {
			debug.entry( 16384L, className, "deletePublicKey", cert, key.toString() );
		}
		// Without a certificate whose public key is a PKCS11PublicKey, the public key is matched
		// only by key type, label and ID. With one, it is also matched by its RSA or DSA key
		// components.
		if ( cert == null || cert[0] == null
				|| !(((X509Certificate) cert[0]).getPublicKey() instanceof PKCS11PublicKey)) {
			if ( debug != null ) debug.text(16384L, className, "deletePublicKey", "No cert associated with private key." );
			
			attrTypeID = new int[5];
			val = new Object[5];
			
			attrTypeID[0] = 1;
			val[0] = Boolean.TRUE;
			
			attrTypeID[1] = 256;
			val[1] = key.getKeyType();		
			
			attrTypeID[2] = 0;
			val[2] = PKCS11Object.PUBLIC_KEY;
			
			attrTypeID[3] = 3;
			val[3] = key.getLabel();

			attrTypeID[4] = 258;
			val[4] = key.getID();			
		}
		else {
			PKCS11PublicKey pub = (PKCS11PublicKey) ((X509Certificate) cert[0]).getPublicKey();	
			
			// With a certificate, RSA matching adds modulus and public exponent, DSA matching adds
			// prime, subprime, base and value, and other key types return without deleting.
			if ( pub.getKeyType() == PKCS11Object.RSA ) {
				PKCS11RSAPublicKey pubRSA = (PKCS11RSAPublicKey) pub;
			
				attrTypeID = new int[7];
				val = new Object[7];
				attrTypeID[0] = 1;
				val[0] = Boolean.TRUE;
		
				attrTypeID[1] = 256;
				val[1] = PKCS11Object.RSA;
			
				attrTypeID[2] = 0;
				val[2] = PKCS11Object.PUBLIC_KEY;
			
				attrTypeID[3] = 288;
				val[3] = pubRSA.getModulus();

				attrTypeID[4] = 290;
				val[4] = pubRSA.getPublicExponent();
				
				attrTypeID[5] = 3;
				val[5] = key.getLabel();

				attrTypeID[6] = 258;
				val[6] = key.getID();
				
			} else if ( pub.getKeyType() == PKCS11Object.DSA) {
				PKCS11DSAPublicKey pubDSA = (PKCS11DSAPublicKey) pub;
		
				attrTypeID = new int[9];
				val = new Object[9];
				attrTypeID[0] = 1;
				val[0] = Boolean.TRUE;
		
				attrTypeID[1] = 256;
				val[1] = PKCS11Object.DSA;
			
				attrTypeID[2] = 0;
				val[2] = PKCS11Object.PUBLIC_KEY;
			
				attrTypeID[3] = 304;
				val[3] = pubDSA.getPrime();
			
				attrTypeID[4] = 305;
				val[4] = pubDSA.getSubprime();
				
				attrTypeID[5] = 306;
				val[5] = pubDSA.getBase();
				
				attrTypeID[6] = 17;
				// The public value is passed as toByteArray bytes, the same form convertPrivKeyObj
				// uses for DSA private values.
				val[6] = pubDSA.getValue().toByteArray();
				
				attrTypeID[7] = 3;
				val[7] = key.getLabel();

				attrTypeID[8] = 258;
				val[8] = key.getID();
			} else {
				if ( debug != null ) debug.exit( 16384L, className, "deletePublicKey", "Key type not RSA or DSA");
				return;
			}
		}
		session.findObjectsInit( attrTypeID, val);
		pkcs11obj = session.findObject();
		session.findObjectsFinal();	
		
		if ( pkcs11obj == null ) {	
			if ( debug != null ) debug.exit( 16384L, className, "deletePublicKey", "No object found." );
			return;
		}
		if ( debug != null && ( cert == null || cert[0] == null ) ) {
			debug.exit( 16384L, className, "deletePublicKey", "Object = " + pkcs11obj );
		}
		session.destroyObject( pkcs11obj);		
		if ( debug != null ) debug.exit( 16384L, className, "deletePublicKey", "Object found.");

		return;
	}
	

	private void deleteChain( Session session, byte[] id ) {

		// Three search templates: by ID, by subject and by issuer, each limited to token
		// certificate objects.
		int[] attrTypeID = {1, 0, 258};
		int[] attrTypeSub = {1, 0, 257};
		int[] attrTypeIss = {1, 0, 129};
		Object[] val = null;
		byte[] subject = null;
		byte[] issuer = null;
		
		PKCS11Object pkcs11obj = null;
		PKCS11Object delete = null;
		
		if ( debug != null ) debug.entry( 16384L, className, "deleteChain", new HexDumpEncoder().encode(id) );
		val = new Object[] { Boolean.TRUE, PKCS11Object.CERTIFICATE, id };
		session.findObjectsInit( attrTypeID, val);
		pkcs11obj = session.findObject();
		session.findObjectsFinal();	
		if ( pkcs11obj == null ) {
			if ( debug != null ) debug.exit( 16384L, className, "deleteChain", "Delete Cert not found.");
			return;
		}
		if ( debug != null ) debug.text(16384L, className, "deleteChain", "Delete Cert found.");
		// Subject and issuer are read before the destroy, since the object cannot be read
		// afterwards.
		subject = (byte[])getValue( session, pkcs11obj, 257 );
		issuer = (byte[])getValue( session, pkcs11obj, 129 );
		session.destroyObject( pkcs11obj);
		// Names are compared as DER bytes, so a self-signed certificate ends the walk right after
		// it is removed.
		if ( bytesEquals( issuer, subject )) {
			if ( debug != null ) debug.exit( 16384L, className, "deleteChain", "Deleted Cert self-signed.");
			return;
		}
		else {
			subject = issuer;
			
			// walk up the chain, removing issuer certificates that sign no other certificate
			while ( true ) {
				// Finds the certificate whose subject equals the current issuer name.
				val = new Object[] { Boolean.TRUE, PKCS11Object.CERTIFICATE, issuer };
				session.findObjectsInit( attrTypeSub, val);
				pkcs11obj = session.findObject();
				session.findObjectsFinal();	
				if ( debug != null ) {
					debug.text(16384L, className, "deleteChain", "Delete Chain Cert pkcs11obj = " + pkcs11obj );
				}
				
				if ( pkcs11obj == null ) {					
					if ( debug != null ) {
						debug.text(16384L, className, "deleteChain", "Issuer certificate not found, end of chain on token");	
						debug.exit( 16384L, className, "deleteChain");
					}
					
					return;
				}
				else {
					subject = (byte[])getValue( session, pkcs11obj, 257 );
					issuer = (byte[])getValue( session, pkcs11obj, 129 );
				}
				// Looks for any remaining certificate issued by the candidate; one found means the
				// candidate still signs something and is kept.
				val = new Object[] { Boolean.TRUE, PKCS11Object.CERTIFICATE, subject };
				session.findObjectsInit( attrTypeIss, val);
				delete = session.findObject();
				session.findObjectsFinal();	
				// A self-signed issuer is never destroyed and ends the walk.
				if ( bytesEquals( issuer, subject )) { 
					if ( debug != null ) debug.text( 16384L, className, "deleteChain", "Delete Chain Cert is self-signed.");
					if ( debug != null ) debug.exit( 16384L, className, "deleteChain");
					return;
				}
				else {
					subject = issuer;
				}
				
				if ( debug != null ) debug.text( 16384L, className, "deleteChain", "Delete Chain Cert delete = " + delete );
				// Only an issuer that signs no remaining certificate is destroyed; the loop
				// continues upward either way.
				if ( delete == null ) {
					session.destroyObject( pkcs11obj);
				}
			} 
		}	
	}

	/**
	 * @see java.security.KeyStoreSpi#engineAliases()
	 */
	public Enumeration engineAliases() {
		// Returns the table's own key enumeration, so aliases come back lowercase, including
		// generated names such as "privatekey0" or labels with suffixes added at load time.
		return entries.keys();
	}

	/**
	 * @see java.security.KeyStoreSpi#engineContainsAlias(String)
	 */
	public boolean engineContainsAlias(String alias) {
		// Lowercased like every other lookup, so membership ignores case.
		return entries.containsKey(alias.toLowerCase()); // lowercase
	}

	/**
	 * @see java.security.KeyStoreSpi#engineSize()
	 */
	public int engineSize() {
		return entries.size();
	}

	/**
	 * @see java.security.KeyStoreSpi#engineIsKeyEntry(String)
	 */
	public boolean engineIsKeyEntry(String alias) {
		boolean isKey = false;
		Object entry = entries.get(alias.toLowerCase()); // lowercase
		if (entry != null
				&& (entry instanceof PrivateKeyEntry || entry instanceof SecretKeyEntry)) {
			isKey = true;
		}
		return (isKey);
	}

	/**
	 * @see java.security.KeyStoreSpi#engineIsCertificateEntry(String)
	 */
	public boolean engineIsCertificateEntry(String alias) {
		boolean isCert = false;
		Object entry = entries.get(alias.toLowerCase()); // lowercase
		if (entry != null && entry instanceof TrustedCertEntry) {
			isCert = true;
		}
		return (isCert);
	}

	/**
	 * @see java.security.KeyStoreSpi#engineGetCertificateAlias(Certificate)
	 */
	public String engineGetCertificateAlias(
			java.security.cert.Certificate cert) {
		// Scans entries in Hashtable order and returns the first alias whose trusted certificate,
		// or whose chain's first certificate, equals the given one; Certificate.equals compares
		// encoded forms. Secret keys and private keys without a chain are skipped, and when
		// several entries hold the same certificate the order of the table decides which alias
		// comes back.
		Enumeration e = entries.keys();
		String alias;
		Object entry;
		Certificate certElem;
		while (e.hasMoreElements()) {
			alias = (String) e.nextElement();
			entry = entries.get(alias);
			if (entry instanceof TrustedCertEntry) {
				certElem = ((TrustedCertEntry) entry).cert;
			} else {
				if (entry instanceof PrivateKeyEntry) {
					if (((PrivateKeyEntry) entry).chain != null) {
						certElem = ((PrivateKeyEntry) entry).chain[0];
					}
					else {
						continue;
					}
				}
				else {
					continue;
				}
			}
			if (certElem.equals(cert)) {
				return alias;
			}
		}
		return null;
	}

	/**
	 * @see java.security.KeyStoreSpi#engineStore(OutputStream, char[])
	 */
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException,
			java.security.cert.CertificateException {
		// Everything already lives on the token, so there is nothing to write; the call always
		// throws.
		throw new IOException("This method is not supported"); //$NON-NLS-1$
	}


	/**
	 * Loads this keystore using the given {@code KeyStore.LoadStoreParameter}.
	 * 
	 * @param param
	 *            the {@code KeyStore.LoadStoreParameter} that specifies how
	 *            to load the keystore; must not be {@code null}
	 * 
	 * @exception IOException
	 *                if there is an I/O or format problem with the keystore
	 * @exception NoSuchAlgorithmException
	 *                if the algorithm used to check the integrity of the
	 *                keystore cannot be found
	 * @exception CertificateException
	 *                if any of the certificates in the keystore could not be
	 *                loaded
	 * @exception IllegalArgumentException
	 *                if the given {@code KeyStore.LoadStoreParameter} is null
	 *                or its protection parameter is not recognized
	 */
	public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException,
			NoSuchAlgorithmException, CertificateException {
		// A password protection delegates to engineLoad(null, password). A callback-handler
		// protection makes the provider log in through the handler and then loads with a null
		// password so no second login is tried. Any other protection type is refused.
		if (param == null) {
			throw new IllegalArgumentException("LoadStoreParameter must not be null");
		}
		KeyStore.ProtectionParameter protectionParam = param.getProtectionParameter();
		char[] pwd = null;
		if (protectionParam instanceof KeyStore.PasswordProtection) {
			pwd = ((KeyStore.PasswordProtection)protectionParam).getPassword();
			engineLoad(null, pwd);
		}
		else if (protectionParam instanceof KeyStore.CallbackHandlerProtection) {
			// use provider to login
			CallbackHandler handler = ((KeyStore.CallbackHandlerProtection)protectionParam).getCallbackHandler();
            // The provider is looked up by name again and cast, so the same provider class as in
            // the constructors is required.
            Provider p1 = Security.getProvider(providerName);
            try {
            	((IBMPKCS11Impl)p1).login(null,  handler);
            }
    		catch (PKCS11Exception pex) {
    			// 256: user already logged in
    			if (pex.getCode() != 256)
    				throw new IOException(pex.getMessage());
    		}
            catch (Exception ex) {
            	// Every failure except code 256 surfaces as IOException with the cause's message.
            	throw new IOException(ex.getMessage());
            }
            // call engineLoad to get the keys
            engineLoad(null, null);
		}
		else {
			throw new IllegalArgumentException("ProtectionParameter must be a" +
	"PasswordProtection or " +
	"CallbackHandlerProtection");
		}
	}

	/**
	 * @see java.security.KeyStoreSpi#engineLoad(InputStream, char[])
	 */
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException,
			java.security.cert.CertificateException {

		// The stream is ignored; everything comes from the token. The table is cleared and rebuilt
		// in three passes over one enumeration of all objects: private keys first, then secret
		// keys, then certificates, so keys claim a label before a certificate with the same label,
		// which then gets a suffix.
		if (debug != null) {
			debug.entry(16384L, className, "engineLoad"); //$NON-NLS-1$
		} 
		Session session = null;
		synchronized (entries) {
			try {
				session = sessionManager.getOpSession();
				
				// Without a password no login is attempted, and the session sees only what it can
				// already see.
				if (password != null) {
					try {
						// Logs in with the first argument false and the password as a new String;
						// errors other than code 256 abort the load as IOException.
						session.login( false, String.valueOf(password) );
					}
					catch (PKCS11Exception pex) {
						// 256: user already logged in
						if (pex.getCode() != 256) {
							throw new IOException(pex.getMessage());
						} 
					}
					// Only the local reference is cleared; the caller's array is left as it was.
					password = null;
				}
				
				// if any keys exist in the Hashtable we want to remove them
				entries.clear();

				PKCS11Object pkcs11obj = null;
				
				CertificateFactory certFactory = null;

				try {
					// Certificates are parsed by this provider's factory; failing to get it aborts
					// the load as CertificateException.
					certFactory = CertificateFactory.getInstance("X509", providerName); //$NON-NLS-1$
				} catch (Exception ee) {
					if ( debug != null ) {
						ee.printStackTrace();
						debug.exit( 16384L, className, "engineLoad");
					}
					throw new CertificateException(ee.getMessage());
				}
				
				Vector privKeys = new Vector();
				Vector secretKeys = new Vector();
				Vector certs = new Vector();

				// A null template matches every object the session can see.
				session.findObjectsInit( null, null );
				Object obj;
				while ( (pkcs11obj=session.findObject()) != null) { // save all objects
					// get CKA_CLASS record
					obj = getValue( session, pkcs11obj, 0 );
					// Objects are sorted by class value; public keys and all other classes are
					// ignored.
					if (obj != null && ((Integer)obj).equals(PKCS11Object.PRIVATE_KEY)) {
						if (debug != null)
							debug.text(16384L, className, "engineLoad", "found PRIVATE KEY"); //$NON-NLS-1$ //$NON-NLS-2$
						privKeys.add( pkcs11obj );
					}
					else if ( obj != null && ((Integer)obj).equals(PKCS11Object.CERTIFICATE) ) {
						if (debug != null)
							debug.text(16384L, className, "engineLoad", "found CERTIFICATE"); //$NON-NLS-1$ //$NON-NLS-2$
						// Certificates are wrapped in PKCS11CertObj, which caches the parsed
						// certificate, ID and label, so the scan repeated for each private key
						// does not reread them from the token.
						certs.add( new PKCS11CertObj( pkcs11obj ) );
						
					}
					else if ( obj != null && ((Integer)obj).equals(PKCS11Object.SECRET_KEY) ) {
						if (debug != null)
							debug.text(16384L, className, "engineLoad", "found SECRET_KEY"); //$NON-NLS-1$ //$NON-NLS-2$
						secretKeys.add( pkcs11obj );  
					}	
					}
				session.findObjectsFinal();
				if ( debug != null ) {
					debug.text( 16384L,
							className, "engineLoad", "# privkeys=" + privKeys.size() //$NON-NLS-1$ //$NON-NLS-2$
									+ " # certs=" + certs.size() //$NON-NLS-1$
									+ " # secret keys=" + secretKeys.size() //$NON-NLS-1$
									);
				}
				// num numbers suffixes for clashing labels and nameNum the generated names for
				// unlabelled objects. A suffix only grows when its candidate is taken: keys
				// labelled "A", "a" and "a" become "a", "akey0" and, since "akey0" is taken,
				// "akey1".
				int num = 0;
				String tmpKeyName = "privateKey"; //$NON-NLS-1$
				int nameNum = 0;
				
				// deal with privKeys to construct private key entries
				if (privKeys.size() > 0) {
					Enumeration en = privKeys.elements();
					if ( debug != null )
						debug.text(16384L, className, "engineLoad", "now find key and certs"); //$NON-NLS-1$ //$NON-NLS-2$
					String label = null;
					byte[] id = null;
					byte[] sub = null;
					Object[] results = null;
					while ( en.hasMoreElements() ) {
						// Get private key flags
						PKCS11Object pobj = (PKCS11Object)en.nextElement();
						// Label, ID and subject are read in one call.
						results = getValues( session, pobj, new int[]{3, 258, 257});
						label = (String)results[0];
						id = (byte[])results[1];
						sub = (byte[])results[2];
						if (debug != null)
							debug.text(16384L, className, "engineLoad", "within the private key loop"); //$NON-NLS-1$ //$NON-NLS-2$
						// A private key without an ID is skipped entirely and gets no entry.
						if (id != null) {
							Integer keytype = (Integer)getValue(session, pobj, 256);
							if ( debug != null ) 
								debug.text( 16384L, className, "engineLoad", "Key Type=" + keytype.toString() ); //$NON-NLS-1$ //$NON-NLS-2$
							PrivateKey key = null;

							if ( keytype.equals( PKCS11Object.RSA ) ) {
								try {
									if ( debug != null ) 
										debug.text( 16384L, className, "engineLoad", "Constructure RSA(...) clear"); //$NON-NLS-1$ //$NON-NLS-2$
									// If this constructor throws, the key is rebuilt from
									// individually read attributes; when that also fails key stays
									// null and the key is skipped below.
									key = new RSAPrivateKey( session, pobj);
									
								} catch ( Exception ike ) { // may be on a token 
									try {
										if ( debug != null ) 
											debug.text( 16384L, className, "engineLoad", "Constructure RSA() hardware");							 //$NON-NLS-1$ //$NON-NLS-2$
										key = new RSAPrivateKey( session, pobj,
											(byte[])getValue( session, pobj, 258),
											(byte[])getValue( session, pobj, 257),
											(String)getValue( session, pobj, 3),
											(Boolean)getValue( session, pobj, 1),
											(Boolean)getValue( session, pobj, 259),
											(Boolean)getValue( session, pobj, 264),
											(Boolean)getValue( session, pobj, 261),
											(Boolean)getValue( session, pobj, 263),
											(Boolean)getValue( session, pobj, 354),
											(BigInteger)getValue( session, pobj, 288),
											(BigInteger)getValue( session, pobj, 290) );
									} catch ( InvalidKeyException ikee ) {
										if (debug != null)
											debug.exception( 16384L, className, "engineLoad_2", ikee); //$NON-NLS-1$
									}
								}
							} else if ( keytype.equals( PKCS11Object.DSA ) ) {
								try {
									if ( debug != null ) 
										debug.text( 16384L, className, "engineLoad", "Constructure DSA(...) clear");							 //$NON-NLS-1$ //$NON-NLS-2$
									key = new DSAPrivateKey(session, pobj);
								} catch ( Exception ike ) { // may be on a token 

									try {
										if ( debug != null ) 
											debug.text( 16384L, className, "engineLoad", "Constructure DSA() hardware");		 //$NON-NLS-1$ //$NON-NLS-2$										
										key = new DSAPrivateKey( session, pobj,
												(String)getValue( session, pobj, 3),
												(byte[])getValue( session, pobj, 258),
												(byte[])getValue( session, pobj, 257),
												(Boolean)getValue( session, pobj, 1),
												(Boolean)getValue( session, pobj, 259),
												(Boolean)getValue( session, pobj, 354));
									} catch ( InvalidKeyException ikee ) {
										if ( debug != null )
											debug.exception( 16384L, className, "engineLoad_3", ikee); //$NON-NLS-1$
									}
								}
							}
							else if (keytype.equals(PKCS11Object.ECDSA)) {
								try {
									if ( debug != null ) 
										debug.text( 16384L, className, "engineLoad", "Construct ECDSA() key");							 //$NON-NLS-1$ //$NON-NLS-2$
									// EC keys are built from the object with attribute 384 as the
									// only extra value.
									key = new PKCS11ECPrivateKey(session, pobj,
											null, null, null,
											(byte[])session.getAttrValue( pobj, 384));
								} catch ( InvalidKeyException ex ) {
									if ( debug != null )
										debug.exception( 16384L, className, "engineLoad", ex); //$NON-NLS-1$ 
								}
							} 
							else {
								continue; // unsupported key type, skip it
							}
							if ( key == null ) {
								continue; // the key could not be built, skip it
							}
							// For this key, each certificate whose ID equals the key's ID is
							// tested as a partner by signing a fixed message with the private key
							// and verifying with the certificate's public key; matching
							// certificates feed a PKIX path build.
							int j = certs.size();
							Enumeration e = certs.elements(); // need to reset this
							PKCS11CertObj cobj = null;
							ArrayList certsArray = new ArrayList();
							HashSet trustAnchors = new HashSet();
							X509Certificate keyCert = null;
							X509Certificate cert = null;
							Certificate[] chain = null;
							// The test message is arbitrary; only agreement between sign and
							// verify matters.
							byte[] origMsg = "testmessage_a very long test message".getBytes();
							for (int k=0; k < j; k++) { // go through cert objects						
								if ( debug != null )
									debug.text( 16384L, className, "engineLoad", "going through cert objects" ); //$NON-NLS-1$ //$NON-NLS-2$
							
								cobj = (PKCS11CertObj)e.nextElement();
								byte[] tid = cobj.getKeyIdentifier(session);
								if ((debug != null) && (tid != null)) {
									debug.text( 16384L, "PKCS11KeyStore", //$NON-NLS-1$
											"engineLoad", //$NON-NLS-1$
											"certificate object key identifier " //$NON-NLS-1$
													+ new HexDumpEncoder().encode(tid)
													+ ", private key object key identifier " //$NON-NLS-1$
													+ new HexDumpEncoder().encode(id));
								}
								
								// IDs are compared byte by byte with bytesEquals.
								if ( tid != null && bytesEquals(id, tid)) {
									cert=cobj.getX509Certificate(certFactory, session);
									// A certificate object with no readable value aborts the whole
									// load.
									if (cert == null) {
										throw new IOException(
												"KeyStore error: certificate object handle is invalid"); //$NON-NLS-1$
									} 
									else {
										// One other check, to make sure that the public key on the 
										// cert is the one that was generated with the private key.
										// Several certificates may carry the same key identifier and
										// the first one found may not match the private key.
										PublicKey pubkey = cert.getPublicKey();
										java.security.Signature sig = null;
										try{
                                            // The signature is looked up by the key's algorithm
                                            // name on this provider first, then on any provider.
                                            sig=java.security.Signature.getInstance(key.getAlgorithm(),providerName);
                                        }catch(java.lang.Exception getsigexc){
                                            sig=java.security.Signature.getInstance(key.getAlgorithm());
                                            if (debug != null) {
    	                                        debug.text(16384L, className, "engineLoad", "Error creating signature: " + getsigexc.getMessage()); //$NON-NLS-1$
                                            }
                                        }
										try {
											sig.initSign(key);
											sig.update(origMsg);
											byte[] signature = sig.sign();

											sig.initVerify(pubkey);
											sig.update(origMsg);
											// A failed verification skips this certificate
											// entirely: it is neither a candidate nor a trust
											// anchor.
											if (!sig.verify(signature)) {
												// not the matching key pair, try the next certificate
												continue;
											}
											keyCert = cert;
											if (debug != null) {
												debug
														.text(16384L, "PKCS11KeyStore", "engineLoad", //$NON-NLS-1$ //$NON-NLS-2$
																"signature verified, found matched key pair"); //$NON-NLS-1$
											}

										}
										catch (Exception ex) {
											// A sign or verify error is only traced; the
											// certificate is still added below, and keyCert keeps
											// any earlier match.
											if (debug != null) {
												debug.text(16384L, className, "engineLoad", "Error checking signature: " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
											}
										}

												
										if ( debug != null ) {
											debug.text( 16384L, className, "engineLoad", "found cert at pos" + k + " # of certs now = " + certsArray.size()); //$NON-NLS-1$ //$NON-NLS-2$
											debug.text( 16384L, className, "engineLoad", "found cert = " + keyCert);		 //$NON-NLS-1$ //$NON-NLS-2$										
										}
										// Each certificate reaching here becomes both a candidate
										// for the path and a trust anchor.
										certsArray.add( cert );
										trustAnchors.add(new TrustAnchor(cert, null));
												
										// try building the CertPath; stop searching once it is built
										if (keyCert != null) {
											CertPathBuilder cpb;
											try {
												cpb = CertPathBuilder.
			                                      getInstance("PKIX", "IBMCertPath"); //$NON-NLS-1$ //$NON-NLS-2$
												X509CertSelector targetConstraints =
						                              new X509CertSelector();
												if (debug != null) {
													debug.text(16384L, className, "engineLoad", "building certpath"); //$NON-NLS-1$ //$NON-NLS-2$
												}
												// The path must end at the certificate whose key
												// pair was verified.
												targetConstraints.setCertificate(keyCert);
			                            
												PKIXBuilderParameters params =
														new PKIXBuilderParameters(trustAnchors, targetConstraints);
												// Revocation is not checked, and -1 removes the
												// limit on path length.
												params.setRevocationEnabled(false);
												params.setMaxPathLength(-1);
												CollectionCertStoreParameters ccsp =
														new CollectionCertStoreParameters(certsArray);
												CertStore store =
														CertStore.getInstance("Collection", ccsp, "IBMCertPath"); //$NON-NLS-1$ //$NON-NLS-2$
												params.addCertStore(store);
											
												try {
													PKIXCertPathBuilderResult cpresult =
						                                  (PKIXCertPathBuilderResult)cpb.build(params);
													CertPath cp = cpresult.getCertPath();
													if (cp != null) {
														List cpcerts = cp.getCertificates();
														int i = 0;
														// The chain has one more slot than the path for the
														// trust anchor: a path of 2 certificates gives a
														// 3-element chain, target first, anchor last.
														chain = new X509Certificate[cpcerts.size() + 1];
														Iterator cpIterator = cpcerts.iterator();
														while (cpIterator.hasNext()) {
															chain[i++] = (X509Certificate)cpIterator.next();
														}
														// add the last cert of the trust anchors
														chain[i] = cpresult.getTrustAnchor().getTrustedCert();
													}
													// A built path ends the certificate scan for this
													// key.
													break;
												}
												catch (CertPathBuilderException cpbe){ 
													if (debug != null) {
														debug.text(16384L, className, "engineLoad_0", "could not build CertPath for certificate " + cpbe.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
													}
													// A failed build clears the chain and keeps
													// scanning, so a later certificate can still
													// complete the path.
													chain = null; 
												}
											} 
											catch (Exception ex) {
												if (debug != null) {
													debug.exception(16384L, className, "engineLoad_1", ex); //$NON-NLS-1$
												}
												// Any other error ends the scan, leaving chain as it
												// was.
												break;
											}
										}
									}
								} // end tid != null
							} // end for k
								
							// PrivateKeyEntry object to be put in hashtable
							PrivateKeyEntry keyEntry = new PrivateKeyEntry();
							keyEntry.key = key;
							keyEntry.keyObject = pobj;
							// The chain may be null when no certificate matched or no path was
							// built.
							keyEntry.chain = chain;

							if ( debug != null ) debug.text( 16384L, className, "engineLoad", "Entry: \n key =" + key.toString() + 
								"\nkeyObject =" + pobj + "\nchain = " + chain + "\nLabel = " + label);
							// An empty label counts as no label and gets a generated name.
							if ( label != null && label.length() != 0 ) {
								if ( debug != null ) 
									debug.text( 16384L, className, "engineLoad", "label != null");
								if ( !entries.containsKey( label.toLowerCase() )) {
									if ( debug != null ) debug.text( 16384L, className, "engineLoad", "label empty");
									entries.put(label.toLowerCase(), keyEntry); // lowercase
									if ( debug != null ) debug.text( 16384L, className, "engineLoad", "PKCS11IMPLKS: put key entry["+label.toLowerCase()+"] to entries");
								}
								else {
									if ( debug != null )
										debug.text( 16384L, className, "engineLoad", "label not empty");
									boolean foundLabel = false;
									while ( !foundLabel) {
										// A clashing label gets "key" plus num appended; "a" taken
										// becomes "akey0" if that name is free.
										String newLabel = label + "key" + num;
										if ( debug != null )
											debug.text( 16384L, className, "engineLoad", "finding label: " + newLabel);

										if ( entries.get( newLabel.toLowerCase() ) == null ) { 
											entries.put(newLabel.toLowerCase(), keyEntry); // lowercase
											if ( debug != null ) debug.text( 16384L, className, "engineLoad", "PKCS11IMPLKS: put key entry["+newLabel.toLowerCase()+"] to entries");
											foundLabel = true;
										} else {
											num++;
										}	
									}
								}	
							} else { // no label
								boolean foundName = false;
								while ( !foundName) {
									// Unlabelled keys are named "privateKey" plus nameNum and
									// stored lowercase, e.g. "privatekey0".
									String keyName = tmpKeyName + nameNum;
									if ( !entries.containsKey( keyName.toLowerCase() ) ) {
										entries.put(keyName.toLowerCase(), keyEntry); // lowercase
										if ( debug != null ) debug.text( 16384L, className, "engineLoad", "PKCS11IMPLKS: put key entry["+keyName.toLowerCase()+"] to entries");
										
										foundName = true;
									} else {
										nameNum++;
									}
								}
							}
						}
					}
					// The vector is emptied once its entries are in the table.
					privKeys.removeAllElements();
				}
				
	// ##### deal with secretKeys
				num = 0;
				// Both counters restart for secret keys; clashing labels get "sec" plus num, e.g.
				// "asec0".
				tmpKeyName = "secretKey"; //$NON-NLS-1$
				nameNum = 0;
				if (secretKeys.size() > 0) {
					int j = secretKeys.size();
					Enumeration e = secretKeys.elements();
					PKCS11Object sobj;
					String label;
					Integer keytype;
					SecretKey key;
					Object[] results;
					for (int k=0; k<j; k++) {
						sobj = null; label = null; keytype = null; results = null;
						try {
							sobj = (PKCS11Object)e.nextElement();
							results = getValues( session, sobj, new int[]{3, // 0 label
								256}); // 1 key type
							label = (String)results[0];							
							if ( debug!= null ) debug.text( 16384L, className, "engineLoad", "sobj: " + sobj); //$NON-NLS-1$ //$NON-NLS-2$
						} catch ( NoSuchElementException nsee ) {
							// Running out of elements ends the loop by pushing k to its bound.
							k = j;
							continue;
						}
						keytype = (Integer) results[1];
						
						key = null;
						try {
							// Each key-type code maps to one algorithm name passed to GeneralKey.
							switch (keytype.intValue()) {
							case 16:
								key = new GeneralKey(session, sobj, "Generic"); //$NON-NLS-1$
								break;
							case 18:
								key = new GeneralKey(session, sobj, "RC4"); //$NON-NLS-1$
								break;
							case 19:
								key = new GeneralKey(session, sobj, "DES"); //$NON-NLS-1$
								break;
							case 21:
								key = new GeneralKey(session, sobj, "DESede"); //$NON-NLS-1$
								break;
							case 31:
								key = new GeneralKey(session, sobj, "AES"); //$NON-NLS-1$
								break;
							case 32:
								key = new GeneralKey(session, sobj, "BLOWFISH"); //$NON-NLS-1$
								break;
							default:
								if ( debug != null ) debug.text( 16384L, className, "engineLoad_4", "Key Type not supported. " + keytype.intValue()); //$NON-NLS-1$ //$NON-NLS-2$
								// Unsupported secret key types are skipped, and so are keys whose
								// constructor throws.
								continue;
							}
						} catch ( Exception ikee ) {
							if (debug != null)
								debug.exception( 16384L, className, "engineLoad_4.1", ikee); //$NON-NLS-1$
							continue;
						}		

						// SecretKeyEntry object to be put in hash table
						SecretKeyEntry keyEntry = new SecretKeyEntry();
						keyEntry.key = key;
						keyEntry.keyObject = sobj;
					
						if ( debug != null) {
							try {
								debug.text( 16384L, className, "engineLoad", "Secret Entry: \n key =" + key.toString() + //$NON-NLS-1$ //$NON-NLS-2$
									"\nkeyObject =" + sobj + "\nLabel = " + label ); //$NON-NLS-1$ //$NON-NLS-2$
							} catch ( Exception ex) {
								debug.exception( 16384L, className, "engineLoad", ex); //$NON-NLS-1$
							}
						}
						// Same naming rules as for private keys, with "secretKey" as the generated
						// prefix.
						if ( label != null && label.length() != 0 ) {
							if ( debug != null ) debug.text( 16384L, className, "engineLoad", "label != null"); //$NON-NLS-1$ //$NON-NLS-2$
							if ( entries.get( label.toLowerCase() ) == null ) {
								if ( debug != null ) debug.text( 16384L, className, "engineLoad", "label empty"); //$NON-NLS-1$ //$NON-NLS-2$
								entries.put(label.toLowerCase(), keyEntry); // lowercase
								if ( debug != null ) debug.text( 16384L, className, "engineLoad", "PKCS11IMPLKS: put secret key entry["+label.toLowerCase()+"] to entries");
							}
							else {
								if ( debug != null ) debug.text( 16384L, className, "engineLoad", "label not empty"); //$NON-NLS-1$ //$NON-NLS-2$
								boolean foundLabel = false;
								while ( !foundLabel) {
									if ( debug != null) debug.text( 16384L, className, "engineLoad", "finding label"); //$NON-NLS-1$ //$NON-NLS-2$
									String newLabel = label + "sec" + num;

									if ( entries.get( newLabel.toLowerCase() ) == null ) {
										entries.put(newLabel.toLowerCase(), keyEntry); // lowercase
										if ( debug != null ) debug.text( 16384L, className, "engineLoad", "PKCS11IMPLKS: put secret key entry["+newLabel.toLowerCase()+"] to entries");
										foundLabel = true;
									}
									else {
										num++;
									}
								}
							}
						} else { // no label
							boolean foundName = false;
							while ( !foundName) {
								String keyName = tmpKeyName + nameNum;
								if ( !entries.containsKey( keyName.toLowerCase() ) ) {
									entries.put(keyName.toLowerCase(), keyEntry); // lowercase
									if ( debug != null ) debug.text( 16384L, className, "engineLoad", "PKCS11IMPLKS: put secret key entry["+keyName.toLowerCase()+"] to entries");
									foundName = true;
								} else {
									nameNum++;
								}
							}
						}
					} // end for k
					secretKeys.removeAllElements();
				} // end secretKeys

				// Unlabelled certificates are named "cert" plus nameNum; nameNum restarts but num
				// keeps the count left by the secret-key pass, so clash suffixes such as "acert1"
				// continue from it.
				String tmpCertName = "cert"; //$NON-NLS-1$
				nameNum = 0;
	
				//##### deal with the certificates - should have done all private keys first
				if (certs.size() > 0) {
					int j = certs.size();
					Enumeration e = certs.elements();
					
					PKCS11CertObj cobj; String label; TrustedCertEntry ce;
					for (int k=0; k<j; k++) { // go through certs
						cobj = null; label = null; ce = null;
						try {
							cobj = (PKCS11CertObj)e.nextElement();	
							if ( debug!= null ) debug.text( 16384L, className, "engineLoad", "cobj: " + cobj); //$NON-NLS-1$ //$NON-NLS-2$
						}
						catch ( NoSuchElementException nsee ) {
							k = j;
							continue;
						}

						// The label may already be cached by getKeyIdentifier during the
						// private-key scan.
						label = cobj.getLabel(session);
						ce = new TrustedCertEntry();
						// Parsing is cached too, so a certificate already parsed for a key is not
						// parsed again.
						ce.cert = cobj.getX509Certificate(certFactory, session);
						ce.certObject = cobj.getPKCS11Object();
						if (debug != null)
							debug.text(16384L, className, "engineLoad", "Trusted Cert Entry: \n cert =" + //$NON-NLS-1$ //$NON-NLS-2$
								ce.cert.toString() + "\n CertObject =" + cobj + "\nLabel = " + label ); //$NON-NLS-1$ //$NON-NLS-2$
						
						if ( label != null && label.length() != 0 ) {
							if ( debug != null ) debug.text( 16384L, className, "engineLoad", "label != null"); //$NON-NLS-1$ //$NON-NLS-2$
							if ( entries.get( label.toLowerCase() ) == null ) {
								if ( debug != null ) debug.text( 16384L, className, "engineLoad", "label empty"); //$NON-NLS-1$ //$NON-NLS-2$
								entries.put(label.toLowerCase(), ce); // lowercase
								if ( debug != null ) debug.text( 16384L, className, "engineLoad", "PKCS11IMPLKS: put cert entry["+label.toLowerCase()+"] to entries");
							}
							else {
								if ( debug != null ) debug.text( 16384L, className, "engineLoad", "label not empty"); //$NON-NLS-1$ //$NON-NLS-2$
								boolean foundLabel = false;
								while ( !foundLabel) {
									if ( debug != null) debug.text( 16384L, className, "engineLoad", "finding label"); //$NON-NLS-1$ //$NON-NLS-2$
									String newLabel = label + "cert" + num;

									if ( entries.get( newLabel.toLowerCase() ) == null ) {
										entries.put(newLabel.toLowerCase(), ce); // lowercase
										if ( debug != null ) debug.text( 16384L, className, "engineLoad", "PKCS11IMPLKS: put cert entry["+newLabel.toLowerCase()+"] to entries");
										foundLabel = true;
									}
									else {
										num++;
									}
								}
							}
						} else { // no label
							boolean foundName = false;
							while ( !foundName) {
								String keyName = tmpCertName + nameNum;
								if ( !entries.containsKey( keyName.toLowerCase() ) ) {
									entries.put(keyName.toLowerCase(), ce); // lowercase
									if ( debug != null ) debug.text( 16384L, className, "engineLoad", "PKCS11IMPLKS: put cert entry["+keyName.toLowerCase()+"] to entries");
									foundName = true;
								} else {
									nameNum++;
								}
							}
						}
					}
					certs.removeAllElements();
				} // end certs.size()
			} finally {
				// The session goes back even when the load throws partway, leaving the table with
				// whatever was added so far.
				sessionManager.releaseSession(session);
			}
		} // end synchronized
		if (debug != null) {
			debug.exit(16384L, className, "engineLoad"); //$NON-NLS-1$
		}
	}

	/**
	 * Single point where attribute reads go; the value's type depends on the attribute, and
	 * callers cast it.
	 */
	private Object getValue( Session session, PKCS11Object pkcs11obj, int attr) {
		return session.getAttrValue(pkcs11obj, attr);
	}
	
	/**
	 * Reads several attributes in one call; results come back in the order of attrs.
	 */
	private Object[] getValues( Session session, PKCS11Object pkcs11obj, int[] attrs) {
		return session.getAttrValues(pkcs11obj, attrs);
	}
	
	private Object[] getAttributes( PKCS11Object pkcs11obj) {
		return null;
	}

	/**
	 * Tells whether a key entry in the map holds the given token object.
	 */
	private boolean isEntryObject( PKCS11Object obj ) {
		// Linear scan by identity over key entries, called from the convert methods so a token
		// object still used by another alias is not destroyed. Setting alias "b" with a key loaded
		// under "a" copies the key and keeps the original, because entry "a" holds it.
		for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
			Object entry = e.nextElement();
			if ((entry instanceof PrivateKeyEntry && ((PrivateKeyEntry) entry).keyObject == obj)
					|| (entry instanceof SecretKeyEntry && ((SecretKeyEntry) entry).keyObject == obj)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two null arrays count as equal, so deleteChain treats a certificate with neither subject nor
	 * issuer readable as self-signed; otherwise arrays match only with equal length and equal
	 * bytes.
	 */
	private boolean bytesEquals( byte[] a, byte[] b ) {
		if ( a == null && b == null ) return true;
		if ( a == null || b == null ) return false;
		if ( a.length != b.length ) return false;
		for ( int i = 0; i < a.length; i++ ) {
			if ( a[i] != b[i] ) return false;
		}
		return true;
	}

	protected void finalize() {
	}

	//Class for dealing with certificate objects efficiently
	class PKCS11CertObj {
		/**
		 * Each field is read from the token on first request and cached; a null result is not
		 * cached, so it is read again on the next call.
		 */
		private PKCS11Object certObj;
		private X509Certificate cert;
		private byte[] keyID;
		private String label;
		
		PKCS11CertObj(PKCS11Object obj) {
			certObj = obj;			
		}
		
		public X509Certificate getX509Certificate(CertificateFactory certFactory, Session session) throws IOException, java.security.cert.CertificateException {
			if (cert == null) {
				// Reads the object's encoded certificate (attribute 17) and parses it with the
				// given factory; no value gives null.
				byte[] bytearray = (byte[])PKCS11KeyStore.this.getValue( session, certObj, 17 );
				if (bytearray == null) return null;
				ByteArrayInputStream bais = new ByteArrayInputStream(bytearray);
				cert = (X509Certificate)certFactory.generateCertificate( bais );
			}	
			return cert;		
		}
		
		public byte[] getKeyIdentifier(Session session) {
			if (keyID == null) {
				// ID and label are read together, so a later getLabel needs no token call.
				Object[] result = PKCS11KeyStore.this.getValues( session, certObj, new int[]{258, 3});
				keyID = (byte[])result[0];
				label = (String)result[1];
			}
			return keyID;
		}
		
		public PKCS11Object getPKCS11Object() {
			return certObj;
		}

		public String getLabel(Session session) {
			// Reads the label alone when getKeyIdentifier has not filled it.
			if (label == null) {
				label = (String)PKCS11KeyStore.this.getValue( session, certObj, 3);
			} 
			return label;
		}
	}
}
