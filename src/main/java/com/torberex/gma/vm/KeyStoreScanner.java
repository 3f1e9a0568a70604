/*
 * Reads the platform CA certificate store and offers its certificates in three ways: one
 * DER-encoded certificate per nextCA call, a full list, or a check for a subject-name substring.
 * init must return true first, because it creates and loads keyStore and takes the alias
 * enumeration that nextCA walks. The other two methods start a fresh alias enumeration on each
 * call, so they neither use nor move nextCA's position.
 */
package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Handles default keystore
 */
public final class KeyStoreScanner {
	
	KeyStore keyStore;;
	/**
	 * Cursor for nextCA, set only by init; each nextCA call takes one alias from it, and it is
	 * never rewound.
	 */
	Enumeration<String> aliases;
	
	/**
	 * Constructor.
	 */
	public KeyStoreScanner() {
		Log.v("public KeyStoreScanner()");
		this.keyStore = null;
		this.aliases = null;
	}
	
	public boolean init() {
        Log.v("public boolean init()");
        
		try {
			// The AndroidCAStore type is filled by the platform, so load gets a null stream and a
			// null password instead of a file to read.
			keyStore = KeyStore.getInstance("AndroidCAStore");
			keyStore.load(null, null);
			aliases = keyStore.aliases();

			Log.i("KeyStoreHelper", "Loaded AndroidCAStore");
			return true;
		} catch (IOException e) {
			Log.e("[VM] KeyStoreHelper", "IOException:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e("[VM] KeyStoreHelper", "NoSuchAlgorithmException:" + e.getMessage());
		} catch (KeyStoreException e) {
			Log.e("[VM] KeyStoreHelper", "KeyStoreException:" + e.getMessage());
		} catch (CertificateException e) {
			Log.e("[VM] KeyStoreHelper", "CertificateException:" + e.getMessage());
		}
		// Any of the four failures is logged and reported as false; keyStore may already be set,
		// but aliases is left as before.
		return false;
	}
	
	
	public byte[] nextCA() throws CertificateEncodingException, KeyStoreException {
	    Log.v("public nextCA()");
	    
		// Returns null once the enumeration is used up; before that, each call returns the next
		// certificate's DER bytes, with the cast assuming an X509Certificate entry.
		if (aliases.hasMoreElements()) {
		    String alias = aliases.nextElement();
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
			Log.d("[VM] KeyStoreHelper", "Subject DN: " + cert.getSubjectDN().getName());
			return cert.getEncoded();
		}
		return null;
	}
	
	public ArrayList<X509Certificate> getX509CertificatesFromKeyStore() throws KeyStoreException {
		ArrayList<X509Certificate> x509Certificates = new ArrayList<>();
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
			x509Certificates.add(cert);
		}
		return x509Certificates;
	}
	
	/**
	 * Matches by plain substring on the subject DN string, so "Example" matches "CN=Example Root
	 * CA, O=Example". It stops at the first hit and returns false for an empty store.
	 */
	public boolean checkX509CertificatesFromKeyStoreWithName(final String name) throws KeyStoreException {
        Log.v("public boolean checkX509CertificatesFromKeyStoreWithName(name='", name, "')");
        
		boolean isCertificateHere = false;
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
			if (cert.getSubjectDN().getName().contains(name)) {
				isCertificateHere = true;
				break;
			}
		}
		return isCertificateHere;
	}
	
	
}
