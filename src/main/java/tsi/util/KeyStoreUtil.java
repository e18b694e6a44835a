/*
 * Manages Java keystore files from the command line and from other code: it stores a private key
 * with its certificate chain, imports, lists and removes CA certificates, and re-encrypts all key
 * entries under a new password. Each operation picks a keystore type (JCEKS, falling back to JKS),
 * loads the file with the given password, changes entries and writes the whole store back to the
 * same path. Key and certificate files are read whole into memory before parsing. Most public
 * operations report failure by printing the exception and returning false.
 */
package tsi.util;

import com.bralatix.sdk.util.log.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import tsi.admin.security.SecurityAdmin;

public class KeyStoreUtil {

	/**
	 * Only the storekey action does anything; other action words are parsed and then ignored.
	 * Arguments use the layout KeyStoreUtilArgs expects: action first, then flag and value pairs.
	 */
	public static void main(String[] args) {
		Debug.initForOtherProcess();
		KeyStoreUtilArgs parsed = new KeyStoreUtilArgs(args);
		KeyStoreUtil util = new KeyStoreUtil();
		if (parsed.action.equals("storekey")) {
			util.storekey(parsed);
		}
		return;
	}

	/**
	 * storekey writes to the literal "traction", which has the same value as this constant.
	 */
	public static final String ALIAS = "traction";
	
	public static KeyStore getKeyStore() {
		return getKeyStore(false);
	}
	/**
	 * Only checks that a type can be created and returns its name; if neither exists, "JKS" is
	 * still returned after the error lines are printed.
	 */
	public static String getKeyStoreType() {
		String ret = null;
		try {
			ret = "JCEKS";
			KeyStore.getInstance(ret);
		} catch (KeyStoreException kse) {
			try {
				ret = "JKS";
				KeyStore.getInstance(ret);
			} catch (KeyStoreException kse2) {
				Debug.err.println("");
				Debug.err.println("Can't find the JKS keystore implementation either.");
			}
		}
		return ret;
	}
	/**
	 * Returns an unloaded keystore, or null when neither type exists. The warning about JCEKS only
	 * prints when warn is true.
	 */
	public static KeyStore getKeyStore(boolean warn) {
		KeyStore ret = null;
		try {
			ret = KeyStore.getInstance("JCEKS");
		} catch (KeyStoreException kse) {
			try {
				ret = KeyStore.getInstance("JKS");
				if (warn) {
					Debug.err.println("");
					Debug.err.println("The JCE doesn't seem to be installed correctly.");
					Debug.err.println("Can't find JCEKS (jce keystore) implementation.");
					Debug.err.println("Using the less secure JKS keystore type.");
				}
			} catch (KeyStoreException kse2) {
				Debug.err.println("");
				Debug.err.println("Can't find the JKS keystore implementation either.");
			}
		}
		return ret;
	}

	/**
	 * If the first attempt throws NoSuchAlgorithmException, the whole change is tried again on a
	 * new JKS store. All other failures print a stack trace and return false.
	 */
	public boolean changePassword(String keystore, char[] oldpass, char[] newpass) {
		boolean ret;
		try {
			ret = changePassword(keystore, oldpass, newpass, getKeyStore());
		} catch (NoSuchAlgorithmException x) {
			try {
				ret = changePassword(keystore, oldpass, newpass, KeyStore.getInstance("JKS"));
			} catch (NoSuchAlgorithmException e) {
				Debug.err.println("Could not find a secure sockets implementation compatible with the JSSE.");
				ret = false;
			} catch (Exception xcp) {
				xcp.printStackTrace(Debug.log);
				ret = false;
			}
		} catch (Exception xcp) {
			xcp.printStackTrace(Debug.log);
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns false without touching anything when the file does not exist. Every key entry is
	 * re-set under the new password while certificate entries are left alone, and the store
	 * password is changed to the same new value when saving.
	 */
	public boolean changePassword(String keystore, char[] oldpass, char[] newpass,
			KeyStore ks)
		throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException {
		File keystoreFile = new File(keystore);
		if (!keystoreFile.exists()) {
			return false;
		}
		try (InputStream input = new FileInputStream(keystoreFile)) {
			ks.getProvider();
			ks.load(input, oldpass);

			// re-store every entry under the new password
			for (Enumeration<String> enumeration = ks.aliases() ; enumeration.hasMoreElements() ; ) {
				String alias = enumeration.nextElement().toString();
				// Certificate-only entries have no key and are kept as they are.
				if (ks.isCertificateEntry(alias)) {
					continue;
				}
				Key key = ks.getKey(alias, oldpass);
				Certificate[] certs = ks.getCertificateChain(alias);
				// The entry is deleted and set again rather than changed in place, keeping the
				// same alias, key and chain.
				ks.deleteEntry(alias);
				ks.setKeyEntry(alias, key, newpass, certs);
			}
			try (FileOutputStream fos = new FileOutputStream(keystore)) {
				ks.store(fos, newpass);
				
				return true;
			}
		}
	}

	/**
	 * Builds the argument holder in code, passing null so no command line is parsed and the
	 * defaults apply to unset fields.
	 */
	public boolean importCacert(String keystore, String certfile, String alias,
			char[] storepass) {
		KeyStoreUtilArgs params = new KeyStoreUtilArgs(null);
		params.certfile = certfile;
		params.storepass = storepass;
		params.keystore = keystore;
		params.alias = alias;

		return storecert(params);
	}

	/**
	 * A missing or unreadable file still returns true after printing "No keystore"; only other
	 * failures, such as a wrong password, return false.
	 */
	public boolean listCacerts(String keystore, char[] storepass) {
		boolean ret = true;
		try {
			KeyStore ks = getKeyStore();
			try (InputStream input = new FileInputStream(keystore)) {
				ks.load(input, storepass);
				String alias;
				X509Certificate cur;
				Enumeration<String> aliases = ks.aliases();
				boolean one = false;
				while (aliases.hasMoreElements()) {
					one = true;
					alias = aliases.nextElement();
					// The cast assumes each entry's certificate is X.509; a key entry is listed by
					// the certificate at the start of its chain.
					cur = (X509Certificate) ks.getCertificate(alias);
					System.err.println("");
					System.err.println("Alias   : " + alias);
					System.err.println("Subject : " + cur.getSubjectDN());
					System.err.println("Issuer  : " + cur.getIssuerDN());
				}
				if (!one) {
					System.err.println("No CA certificates.");
				}
				System.err.println("");
			} catch (IOException e) {
				System.err.println("No keystore at " + keystore);
				ret = true;
			}
		} catch (Exception xcp) {
			xcp.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * The "Removed" message prints before the store is written, so a later write error still ends
	 * in false.
	 */
	public boolean removeCacert(String keystore, String alias, char[] storepass) {
		boolean ret = true;
		try {
			KeyStore ks = getKeyStore();
			try (InputStream input = new FileInputStream(keystore)) {
				ks.load(input, storepass);

				try {
					ks.deleteEntry(alias);
					System.err.println("Removed certificate named " + alias + ".");
					try (FileOutputStream fos = new FileOutputStream(keystore)) {
						ks.store(fos, storepass);
					}
				} catch (KeyStoreException k) {
					System.err.println("Could not remove or no certificate named " + alias + ".");
					ret = false;
				}
			} catch (IOException e) {
				System.err.println("Could not read or write keystore at " + keystore);
				ret = false;
			}
		} catch (Exception xcp) {
			xcp.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * The key password is set to the store password, so one password opens both the store and the
	 * key entry.
	 */
	public boolean importKeyAndCert(String keystore, String keyfile,
			String certfile, char[] storepass) {
		KeyStoreUtilArgs params = new KeyStoreUtilArgs(null);
		params.keyfile = keyfile;
		params.certfile = certfile;
		params.storepass = storepass;
		params.keypass = storepass;
		params.keystore = keystore;

		return storekey(params);
	}

	/**
	 * Certificates and key are read before the keystore is opened, so a bad key or certificate
	 * file leaves the keystore untouched. Any failure prints a stack trace and returns false.
	 */
	private boolean storekey(KeyStoreUtilArgs params) {
		try {
			KeyStore ks = getKeyStore();
			SecurityAdmin.init();
			Certificate[] certs = loadcerts(params.certfile);
			Key key = getkey(params.keyfile);

			try (InputStream input = new FileInputStream(params.keystore)) {
				ks.load(input, params.storepass);
			} catch (IOException e) {
				// The key comes with a newly created password, so a keystore it cannot open is replaced.
				ks.load(null, params.storepass);
			}
			if (key != null) {
				ks.setKeyEntry("traction", key, params.keypass, certs);
			}
			try (FileOutputStream fos = new FileOutputStream(params.keystore)) {
				ks.store(fos, params.storepass); fos.flush();
				return true;
			}
		} catch (Exception xcp) {
			xcp.printStackTrace();
			return false;
		}
	}

	/**
	 * An empty certificate file makes certs[0] throw, which is caught here and returns false.
	 * Several certificates get the alias with an index appended, for example alias, alias0 and
	 * alias1 when the alias is "ca" gives ca0 and ca1.
	 */
	private boolean storecert(KeyStoreUtilArgs params) {
		boolean ret = true;
		try {
			KeyStore ks = getKeyStore();
			SecurityAdmin.init();
			Certificate[] certs = loadcerts(params.certfile);

			try (InputStream input = new FileInputStream(params.keystore)) {
				ks.load(input, params.storepass);
			} catch (FileNotFoundException e) {
				ks.load(null, params.storepass);
			}
			int sz = certs != null ? certs.length : 0;
			if (sz > 1) {
				Debug.err.println(params.certfile + " contains " + sz + " certificates.  Importing them all.");
				for (int i = 0; i < sz; i++) {
					ks.setCertificateEntry(params.alias+i, certs[i]);
				}
			} else {
				ks.setCertificateEntry(params.alias, certs[0]);
			}
			try (FileOutputStream fos = new FileOutputStream(params.keystore)) {
				ks.store(fos, params.storepass);
			}
		} catch (Exception xcp) {
			xcp.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * The raw file bytes are wrapped as they are, with no decoding or format check.
	 */
	private Key getkey(String fname) {
		return new ByteArrayPrivateKey(readkey(fname));
	}
	
	/**
	 * If wrapping the stream throws, the file stream is closed here because the caller's
	 * try-with-resources never receives it.
	 */
	private static final DataInputStream getDataInputStream(String filePath) throws IOException {
		FileInputStream fileIn = new FileInputStream(filePath);
		try {
			return(new DataInputStream(fileIn));
		} catch (RuntimeException ex) {
			try {
				fileIn.close();
			} catch (IOException ex1) {
				// Keep the Runtime Exception
			}
			throw ex;
		}
	}

	private byte[] readkey(String fname) {
		byte[] bytes = null;
		Debug.err.print("Reading key from " + fname + "...");
		Debug.err.flush();
		try (DataInputStream dis = getDataInputStream(fname)) {
			// For a local file, available gives the remaining byte count, so the array holds the
			// whole file.
			bytes = new byte[dis.available()];
			dis.readFully(bytes);
		} catch (Exception xcp) {
			xcp.printStackTrace();
			// Any read error is passed on to the caller as an unchecked exception.
			throw new RuntimeException(xcp);
		}
		Debug.err.println("done.");
		return bytes;
	}

	/**
	 * Parses certificates one after another from the same buffer until no bytes remain, so a file
	 * holding several concatenated certificates yields all of them in file order. Any read or
	 * parse error becomes a RuntimeException.
	 */
	public static final Certificate[] loadcerts(String fname) {

		Vector<Certificate> ret = new Vector<Certificate>();
		Debug.err.print("Reading certificates from " + fname + "...");
		Debug.err.flush();
		try (DataInputStream dis = getDataInputStream(fname)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			byte[] bytes = new byte[dis.available()];
			dis.readFully(bytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			Certificate cert;
			while (bais.available() > 0) {
				cert = cf.generateCertificate(bais);
				ret.addElement(cert);
			}
		} catch (Exception xcp) {
			xcp.printStackTrace();
			throw new RuntimeException(xcp);
		}
		Certificate[] retc = new Certificate[ret.size()];
		ret.copyInto(retc);
		Debug.err.println("done.");
		return retc;
	}
}
