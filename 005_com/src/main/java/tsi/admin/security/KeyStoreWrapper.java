/*
 * Loads a key store file, or starts an empty one in memory, and lets callers generate or import
 * keys, add or remove certificates, write signing requests and take in signed replies, then write
 * the store back with save. It tries the JCEKS type first and falls back to JKS only when that
 * type cannot be obtained. Failures are not thrown: each operation records them in the errors
 * list, which modifyScope passes to a Scope along with feedback and the sorted entries. All
 * changes stay in the in-memory KeyStore until save runs. save and delete archive the existing
 * file first, but only after removeCertificate or delete has set the backup flag.
 */
package tsi.admin.security;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.misc.BASE64Encoder;
import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public final class KeyStoreWrapper {

	/**
	 * Codes returned by getType; getTypeName maps any code other than TYPE_JCEKS to "JKS".
	 */
	public static final int TYPE_JKS = 1;
	public static final int TYPE_JCEKS = 2;

	public static final String NAME_JKS = "JKS";
	public static final String NAME_JCEKS = "JCEKS";

	/**
	 * Stays null when neither type can be obtained. If loading throws, it holds an unloaded
	 * instance whose calls throw KeyStoreException, which the methods below record or turn into
	 * false or empty results.
	 */
	private KeyStore store;
	private String storepath;
	/**
	 * One password guards the store and also every key entry written here, so keytool arguments
	 * and entry lookups reuse it; it is an empty array for untrusted certificates and null for the
	 * JRE cacerts instance.
	 */
	private char[] pwd;
	
	public static final KeyStoreWrapper createInstanceForTrustedCerts() {
		return new KeyStoreWrapper(SecurityAdmin.getTrustcertFilePath(), SecurityAdmin.getKeystorePassword());
	}
	
	public static final KeyStoreWrapper createInstanceForUntrustedCerts() {
		return new KeyStoreWrapper(SecurityAdmin.getUntrustedFilePath(), new char[0]);
	}

	/**
	 * Field initializers run before the constructor body, so the value init assigns is not
	 * overwritten even though these fields are declared after the factory methods.
	 */
	private int storetype = TYPE_JCEKS;
	private ArrayList<String> errors = new ArrayList<String>();
	private ArrayList<String> feedback = new ArrayList<String>();
	/**
	 * Set by removeCertificate and delete, cleared by backup only after the archive succeeds, so a
	 * failed archive is tried again on the next save.
	 */
	private boolean backupOnNextCommit = false;

	public static final String PROP_TYPE = "type";
	public static final String PROP_KEYSTORE_ERRORS = "keystore_errors";
	public static final String PROP_KEYSTORE_FEEDBACK = "keystore_feedback";
	public static final String PROP_PATH = "path";
	public static final String PROP_CERTIFICATES = "certificates";

	private final File getStoreFile() {
		return new File(storepath);
	}



	/**
	 * Loads right away; a missing or unreadable file leaves problems in getErrors instead of
	 * throwing.
	 */
	public KeyStoreWrapper(String storepath, char[] pwd) {
		this.storepath = storepath;
		this.pwd = pwd;

		init();
	}

	private final void init() {
		File storeFile = getStoreFile();
		InputStream input = null;

		try {
			try {
				// The JKS fallback is entered only on KeyStoreException, which getInstance throws
				// when no provider offers the type; a load failure such as a wrong password goes
				// to the outer catches with no retry.
				this.store = KeyStore.getInstance(NAME_JCEKS);
				if (storeFile.exists()) {
					input = FileUtil.getBufferedInputStream(storeFile);
					store.load(input, pwd);
					storetype = TYPE_JCEKS;
				} else {
					// Loading from null makes an empty store; the file appears on disk only when
					// save runs.
					store.load(null, pwd);
					storetype = TYPE_JCEKS;
				}
			} catch (KeyStoreException e) {
				InputStream jksInput = null;
				try {
					this.store = KeyStore.getInstance(NAME_JKS);
					if (storeFile.exists()) {
						jksInput = FileUtil.getBufferedInputStream(storeFile);
						store.load(jksInput, pwd);
						storetype = TYPE_JKS;
					} else {
						store.load(null, pwd);
						storetype = TYPE_JKS;
					}
				} catch (KeyStoreException jksException) {
					reportError(jksException);
				} finally {
					FileUtil.close(jksInput);
				}
			}
		} catch (NoSuchAlgorithmException e) {
			reportError(e);
		} catch (CertificateException e) {
			reportError(e);
		} catch (IOException io) {
			reportError(io);
		} finally {
			FileUtil.close(input);
		}
	}

	public int getType() {
		return(storetype);
	}
	
	public KeyStore getStore() {
		return(store);
	}

	protected char[] getPassword() {
		return(pwd);
	}

	public String getTypeName() {
		switch(getType()) {
		case TYPE_JCEKS:
			return(NAME_JCEKS);
		default:
			return(NAME_JKS);
		}
	}

	/**
	 * The same password is passed as both store and key password because every key entry here is
	 * set with the store password.
	 */
	public void addKeyToolArgs(ArrayList<String> args) {
		args.add("-keystore");
		args.add(storepath);
		args.add("-storetype");
		args.add(getTypeName());
		args.add("-storepass");
		args.add(new String(pwd));
		args.add("-keypass");
		args.add(new String(pwd));
	}

	public ArrayList<String> getFeedback() {
		return(feedback);
	}

	public void addFeedback(String msg) {
		feedback.add(msg);
	}

	public ArrayList<String> getErrors() {
		return(errors);
	}

	private void reportError(String error) {
		errors.add(error);
	}

	/**
	 * The exception text goes to the errors list and the stack trace goes to the SSL debug stream.
	 */
	private void reportError(Exception e) {
		errors.add(e.toString());
		e.printStackTrace(Debug.ssl);
	}

	public void modifyScope(Scope scope) {
		SimpleProperties.saveString(scope, PROP_TYPE, getTypeName());
		SimpleProperties.saveString(scope, PROP_PATH, storepath);
		scope.setVariable(PROP_KEYSTORE_ERRORS, errors);
		scope.setVariable(PROP_KEYSTORE_FEEDBACK, feedback);
		scope.setVariable(PROP_CERTIFICATES, getEntries());
	}

	/**
	 * Any failure, including an unloaded store, reads as "absent".
	 */
	public boolean containsAlias(String alias) {
		try {
			return(store.containsAlias(alias));
		} catch (Exception e) {
			return(false);
		}
	}

	public boolean isKeyEntry(String alias) {
		try {
			return(store.isKeyEntry(alias));
		} catch (Exception e) {
			return(false);
		}
	}

	/**
	 * Aliases are sorted case-insensitively so listings come out in a steady order, and each entry
	 * is turned into a map through KeyStoreEntry. If listing the aliases fails, the error is
	 * recorded and an empty array is returned.
	 */
	public Map<?,?>[] getEntries() {
		ArrayList<Map<?,?>> ret = new ArrayList<Map<?,?>>();

		try {
			ArrayList<String> aliases = new ArrayList<String>();
			Enumeration<String> aliasEnum = store.aliases();
			while(aliasEnum.hasMoreElements()) {
				aliases.add(aliasEnum.nextElement());
			}
			Collections.sort(aliases, String.CASE_INSENSITIVE_ORDER);

			Iterator<String> iter = aliases.iterator();
			while(iter.hasNext()) {
				String alias = iter.next();
				ret.add(new KeyStoreEntry(alias, store).toMap());
			}
		} catch (KeyStoreException e) {
			reportError(e);
		}

		return((Map<?,?>[])ret.toArray(new Map[ret.size()]));
	}

	/**
	 * Returns null when the alias is absent, holds no certificate, or the lookup fails (the
	 * failure is recorded).
	 */
	public X509Certificate getCertificate(String alias) {
		try {
			return((X509Certificate)store.getCertificate(alias));
		} catch (KeyStoreException e) {
			reportError(e);
		}
		return(null);
	}

	/**
	 * Returned in the store's own alias order; a listing failure is ignored and yields whatever
	 * was gathered so far.
	 */
	public X509Certificate[] getCertificates() {
		ArrayList<X509Certificate> ret = new ArrayList<X509Certificate>();
		try {
			Enumeration<String> aliasEnum = store.aliases();
			while(aliasEnum.hasMoreElements()) {
				String alias = aliasEnum.nextElement();
				ret.add((X509Certificate)store.getCertificate(alias));
			}
		} catch (KeyStoreException e) {
			// never mind
		}
		return((X509Certificate[])ret.toArray(new X509Certificate[ret.size()]));
	}

	/**
	 * The validity is given in days and turned into seconds; the 24L keeps the product in long
	 * arithmetic, for example 365 days gives 31,536,000 seconds. The self-signed certificate is
	 * the whole chain, and the key uses the store password.
	 */
	public boolean generateKey(String alias, String keyalg, int keysize, int validity, X500Wrapper dname) {
		boolean ret = false;
		try {
			String sigalg = keyalg2sigalg(keyalg);
			CertAndKeyGen keypair = new CertAndKeyGen(keyalg, sigalg);
			keypair.generate(keysize);
			X500Name x500Name = new X500Name(dname.getDN());
			X509Certificate cert = keypair.getSelfCertificate(x500Name, validity * 24L * 60 * 60);
			PrivateKey key = keypair.getPrivateKey();
			X509Certificate chain[] = { cert };
			store.setKeyEntry(alias, key, pwd, chain);
			ret = true;
		} catch (Exception e) {
			reportError(e);
		}
		return(ret);
	}

	/**
	 * Reads the private key entry with the store password, takes the subject from its certificate,
	 * builds a PKCS#10 request with Bouncy Castle, and wraps the Base64 text in BEGIN/END request
	 * lines. Any failure is recorded and null returned.
	 */
	public String generateCertificateSigningRequest(String alias) {
		String ret = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			new PrintStream(baos);
			KeyStore.Entry entry = store.getEntry(alias, new KeyStore.PasswordProtection(pwd));
			if (entry instanceof KeyStore.PrivateKeyEntry) {
				KeyStore.PrivateKeyEntry keyentry = (KeyStore.PrivateKeyEntry)entry;
				PrivateKey privateKey = keyentry.getPrivateKey();
				X509Certificate cert  = (X509Certificate)keyentry.getCertificate();
				PublicKey publicKey = cert.getPublicKey();
				String keyalg = privateKey.getAlgorithm();
				String sigalg = keyalg2sigalg(keyalg);
				String subjectDN = cert.getSubjectDN().toString();
				X509Name subject = new X509Name(subjectDN);
				Signature sig = Signature.getInstance(sigalg);
				sig.initSign(privateKey);
				// Security.addProvider returns -1 without adding anything when the provider is
				// already installed, so repeated calls do not stack providers.
				Security.addProvider(new BouncyCastleProvider());
				PKCS10CertificationRequest crgen = new PKCS10CertificationRequest(sigalg, subject, publicKey, null, privateKey);
				BASE64Encoder b64 = new BASE64Encoder();
				ret = "-----BEGIN NEW CERTIFICATE REQUEST-----\n"  + b64.encode(crgen.getEncoded()) + "\n-----END NEW CERTIFICATE REQUEST-----";
			} else {
				reportError(alias + " is not a keyEntry");
			}
		} catch (Exception e) {
			reportError(e);
		}

		return(ret);
	}

	/**
	 * Case-insensitive: "rsa" gives "SHA256withRSA" and "dsa" gives "SHA256WithDSA"; any other
	 * algorithm gives null.
	 */
	private String keyalg2sigalg(String keyalg) {
		String sigalg = null;
		if (keyalg.equalsIgnoreCase("DSA")) {
			sigalg = "SHA256WithDSA";
		} else if (keyalg.equalsIgnoreCase("RSA")) {
			sigalg = "SHA256withRSA";
		}
		return sigalg;
	}

	/**
	 * One certificate is stored under the alias as given. Several get an index suffix: alias "ca"
	 * with three certificates gives "ca0", "ca1" and "ca2". An unreadable file yields no
	 * certificates, so nothing is added. On a store failure the count covers only the entries
	 * written before it.
	 */
	public int addCertificates(String alias, File file) {
		int ret = 0;
		Certificate certs[] = loadcerts(file);
		try {
			switch(certs.length) {
			case 0:
				break;
			case 1:
				store.setCertificateEntry(alias, certs[0]);
				ret++;
				break;
			default:
				for(int i=0;i<certs.length;i++) {
					store.setCertificateEntry(alias + i, certs[i]);
					ret++;
				}
			}
		} catch (KeyStoreException e) {
			reportError(e);
		}
		return(ret);
	}

	/**
	 * Returns true if the certificate was added, false otherwise.
	 * 
	 * @param certificate the certificate to check for
	 * @return true if the certificate was added.
	 */
	public boolean addCertificate(X509Certificate certificate) {
		boolean ret = false;
		try {
			// Duplicates are found by public key, not by alias, so a certificate whose key is
			// already present is skipped even under another name.
			if(!containsCertificate(certificate)) {
				String alias = alias(certificate);
				store.setCertificateEntry(alias, certificate);
				ret = true;
			}
		} catch (KeyStoreException e) {
			reportError(e);
		}
		return(ret);
	}


	/**
	 * Compares the given public key with the certificate of every alias; null input or a failed
	 * alias listing gives false.
	 */
	public boolean containsCertificate(X509Certificate certificate) {
		if(certificate == null)
			return(false);
		PublicKey key = certificate.getPublicKey();
		try {
			Enumeration<String> aliasEnum = store.aliases();
			while(aliasEnum.hasMoreElements()) {
				String alias = aliasEnum.nextElement();
				X509Certificate cert = (X509Certificate)store.getCertificate(alias);
				if(key.equals(cert.getPublicKey()))
					return(true);
			}

		} catch (KeyStoreException e) {
			// never mind
		}
		return(false);
	}

	/**
	 * Counts only newly stored certificates; members whose key is already present, including an
	 * earlier member of the same array, are skipped.
	 */
	public int addCertificateChain(X509Certificate certificate[]) {
		int added = 0;
		for(int i=0;i<certificate.length;i++) {
			if(addCertificate(certificate[i]))
				added++;
		}
		return(added);
	}

	/**
	 * The alias is the current time in milliseconds, with a suffix when that alias is taken.
	 */
	private String alias(X509Certificate certificate) {
		// Aliases come from the clock. If base "T" is taken, the loop tries "T-1", "T-2" and so
		// on; two certificates added in the same millisecond still get different aliases because
		// the first one is already stored.
		String base = String.valueOf(System.currentTimeMillis());
		String alias = base;
		int i = 1;
		while (containsAlias(alias)) {
			alias = base+"-"+(i++);
		}
		return(alias);
	}


	public boolean removeCertificate(String alias) {
		boolean ret = false;
		try {
			// The flag is set before deleting, so the next save archives the old file even if the
			// delete throws.
			backupOnNextCommit = true;
			store.deleteEntry(alias);
			ret = true;
		} catch (KeyStoreException e) {
			reportError(e);
		}
		return(ret);
	}


	public boolean importKey(File certificate, File key) {
		// Uses a fixed default alias, which importSignedCertificate also defaults to.
		return(importKey("traction", certificate,key));
	}

	/**
	 * The key file is read as raw bytes and parsed as a PKCS#8 RSA key. Unlike certificates, it is
	 * not trimmed for a text header, so it must be binary DER. The certificates form the chain in
	 * file order.
	 */
	public boolean importKey(String alias, File certificate, File key) {
		boolean ret = false;
		try {
			Certificate certs[] = loadcerts(certificate);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(readkey(key));
			Key privKey = factory.generatePrivate(spec);
			if (privKey != null) {
				store.setKeyEntry(alias, privKey, pwd, certs);
			}
			ret = true;
		} catch (Exception e) {
			reportError(e);
		}
		return(ret);
	}


	public boolean importSignedCertificate(File signed) {
		return(importSignedCertificate("traction", signed));
	}

	public boolean importSignedCertificate(String alias, File signed) {
		boolean ret = false;
		try {
			// Only a key entry can take a reply, since the reply's chain replaces the chain beside
			// the existing private key.
			if (store.isKeyEntry(alias) == false) {
				reportError(alias + " is not a keyEntry");
				return(false);
			}
		} catch (KeyStoreException e) {
			reportError(e);
			return(false);
		}

		Certificate[] chain;
		Certificate[] reply;
		X509Certificate cert;

		try {
			reply = loadcerts(signed);
			cert = (X509Certificate)store.getCertificate(alias);
			PrivateKey privateKey = (PrivateKey)store.getKey(alias, pwd);
			// A single certificate is chained through the known certificates; a multi-certificate
			// reply must already hold its own chain, which is reordered and checked.
			if (reply.length == 1) {
				chain = createChainFromCertificate(cert, reply[0]);
			} else {
				chain = verifyCertificatesInChain(cert, reply);
			}
			store.setKeyEntry(alias, privateKey, pwd, chain);
			ret = true;
		} catch (Exception e) {
			reportError(e);
		}
		return(ret);
	}

	private void swap(Certificate reply[], int from, int to) {
		Certificate old = reply[to];
		reply[to]   = reply[from];
		reply[from] = old;
	}

	/**
	 * Works in place on the caller's array in three steps. First, every certificate whose key
	 * matches the stored one is swapped to index 0, so the last match wins. Second, each slot i is
	 * filled with the certificate whose subject equals the issuer of slot i-1. Third, each
	 * certificate's signature is checked with the next one's key. Example: [root, leaf, inter]
	 * becomes [leaf, root, inter], then [leaf, inter, root]. The top certificate is not checked
	 * against itself.
	 */
	private Certificate[] verifyCertificatesInChain(Certificate cert, Certificate reply[]) throws Exception {
		Debug.ssl.println("verifyCertificatesInChain");

		// move matching cert to top
		boolean foundMatchingKey = false;
		PublicKey key = cert.getPublicKey();
		for(int i=0;i<reply.length;i++) {
			if(key.equals(reply[i].getPublicKey())) {
				foundMatchingKey = true;
				swap(reply, i, 0);
			}
		}

		if(!foundMatchingKey) {
			throw(new Exception("Unable to find a matching certificate in the reply chain"));
		}

		// order from bottom to top
		for(int i=1;i<reply.length;i++) {
			X509Certificate previous = (X509Certificate)reply[i-1];
			Principal issuer = previous.getIssuerDN();
			boolean foundMatchingCert = false;
			for(int j=1;j<reply.length;j++) {
				X509Certificate current = (X509Certificate)reply[j];
				Principal subject = current.getSubjectDN();
				if(subject.equals(issuer)) {
					foundMatchingCert = true;
					swap(reply, j, i);
					break;
				}
			}
			if(!foundMatchingCert)
				throw(new Exception("The certificate chain in the reply is complete"));
		}

		// verify that reply is a valid chain
		for(int i=1;i<reply.length;i++) {
			try {
				reply[i-1].verify(reply[i].getPublicKey());
			} catch (Exception e) {
				throw(new Exception("Unable to verify certificate chain: " + e.getMessage()));
			}
		}

		return(reply);
	}


	/**
	 * The reply must carry the same public key as the stored certificate. Certificates from this
	 * store, the trusted-certificate store and the JRE cacerts are pooled by subject, and a path
	 * is searched from the reply up to a self-signed certificate.
	 */
	private Certificate[] createChainFromCertificate(Certificate cert, Certificate reply) throws Exception {
		Debug.ssl.println("createChainFromCertificate");

		PublicKey pkey1 = cert.getPublicKey();
		PublicKey pkey2 = reply.getPublicKey();

		if (!pkey1.equals(pkey2)) {
			throw(new Exception("Public keys in signed reply and keystore do not match."));
		}

		HashMap<Principal, ArrayList<X509Certificate>> certs = new HashMap<Principal, ArrayList<X509Certificate>>();

		organizeCertificatesBySubject(getCertificates(), certs);

		// A new wrapper reloads the trusted store from disk; errors it records stay in that
		// wrapper and are not copied into this one.
		KeyStoreWrapper trustcerts = new KeyStoreWrapper(SecurityAdmin.getTrustcertFilePath(), SecurityAdmin.getKeystorePassword());
		organizeCertificatesBySubject(trustcerts.getCertificates(), certs);

		// With a null password, KeyStore.load reads the file without checking its integrity.
		KeyStoreWrapper javacacerts = new KeyStoreWrapper(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts", null);
		organizeCertificatesBySubject(javacacerts.getCertificates(), certs);


		Certificate ret[] = buildTrustChain((X509Certificate)reply, certs);
		if(ret == null) // if the trust chain could not be built, don't accept
			throw(new Exception("Unable to establish trust chain from reply"));
		return(ret);
	}

	/**
	 * Archives the old file first when flagged, then writes the whole store over the file at
	 * storepath.
	 */
	public void save() {
		backup();

		OutputStream out = null;

		try {
			out = FileUtil.getBufferedOutputStream(getStoreFile());
			store.store(out, pwd);
			out.flush();
			out.close();
		} catch (IOException e) {
			reportError(e);
		} catch (CertificateException e) {
			reportError(e);
		} catch (NoSuchAlgorithmException e) {
			reportError(e);
		} catch (KeyStoreException e) {
			reportError(e);
		} finally {
			FileUtil.close(out);
		}
	}

	/**
	 * Forces an archive of the current file, clears recorded errors and removes the file, leaving
	 * the in-memory store as it was; returns false if the file could not be deleted, for example
	 * when it does not exist.
	 */
	public boolean delete() {
		backupOnNextCommit = true;
		backup();

		errors.clear();

		return( getStoreFile().delete());
	}

	private final void backup() {
		if (backupOnNextCommit == false)
			return; // didn't make any changes yet.
		File storeFile = getStoreFile();

		if(storeFile.exists()==false)
			return; // nothing to backup...

		try {
			File backup = LogManager.archive(storeFile, new Date());

			backupOnNextCommit = false;
			Debug.logImportantInfo("Key store file " + storeFile + " backed up as " + backup + ".");
		} catch (RuntimeException e) {
			Debug.logError(e, "An unexpected error was encountered while attempting to back up the key store.");
		}
	}




	/**
	 * The buffer size comes from available(), which for a regular file is normally its full
	 * length. On failure the error is recorded and null returned, so building the key spec in
	 * importKey then fails and is recorded too.
	 */
	private byte[] readkey(File file) {
		byte[] bytes = null;
		FileInputStream fis = null;
		DataInputStream dis = null;
		try {
			fis = new FileInputStream(file);
			dis = new DataInputStream(fis);
			bytes = new byte[dis.available()];
			dis.readFully(bytes);
		} catch (Exception e) {
			reportError(e);
		} finally {
			if (fis != null)
				try { fis.close(); } catch (IOException e) {}
		}
		return(bytes);
	}


	/**
	 * Drops any text before the first "-----BEGIN" so that a header in front of a PEM block does
	 * not stop CertificateFactory. Example: a file with an 11-byte preamble line before the marker
	 * comes back 11 bytes shorter, starting at the marker. A marker at offset 0, or no marker at
	 * all as in binary DER, leaves the bytes as they are.
	 */
	private final byte[] trimfile(byte bytes[]) {

		int BEGIN = 0;

		byte BEGIN_RULEO[] = { '-', '-', '-', '-', '-', 'B', 'E', 'G', 'I', 'N' };

		for(int i=0;i<bytes.length-BEGIN_RULEO.length;i++) {
			if (bytes[i+0] == BEGIN_RULEO[0] &&
					bytes[i+1] == BEGIN_RULEO[1] &&
					bytes[i+2] == BEGIN_RULEO[2] &&
					bytes[i+3] == BEGIN_RULEO[3] &&
					bytes[i+4] == BEGIN_RULEO[4] &&
					bytes[i+5] == BEGIN_RULEO[5] &&
					bytes[i+6] == BEGIN_RULEO[6] &&
					bytes[i+7] == BEGIN_RULEO[7] &&
					bytes[i+8] == BEGIN_RULEO[8] &&
					bytes[i+9] == BEGIN_RULEO[9]) {

				BEGIN = i;
				break;
			}
		}

		if(BEGIN > 0) {
			byte newbytes[] = new byte[bytes.length-BEGIN];
			System.arraycopy(bytes, BEGIN, newbytes, 0, bytes.length-BEGIN);
			bytes = newbytes;
		}

		return(bytes);
	}


	private final Certificate[] loadcerts(File file) {

		ArrayList<Certificate> ret = new ArrayList<Certificate>();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
			DataInputStream dis = new DataInputStream(fis);
			byte[] bytes = new byte[ fis.available() ];
			dis.readFully(bytes);

			// trim anything in front of the -----BEGIN marker
			bytes = trimfile(bytes);

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

			CertificateFactory cf;

			cf = CertificateFactory.getInstance("X.509");
			// generateCertificates reads every certificate in the stream, so one file can supply a
			// whole chain. On any failure nothing is added and an empty array is returned.
			ret.addAll(cf.generateCertificates(bais));

		} catch (IOException e) {
			reportError(e);
		} catch (CertificateException e) {
			reportError(e);
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) { }
			}
		}

		return((Certificate[])ret.toArray(new Certificate[ret.size()]));
	}

	/**
	 * Several certificates can share a subject, for example a renewed CA, and all are kept so the
	 * chain search can try each. Exact duplicates are dropped through X509Certificate equality,
	 * which compares encodings.
	 */
	private void organizeCertificatesBySubject(Certificate certs[], Map<Principal, ArrayList<X509Certificate>> map) {
		for(int i=0;i<certs.length;i++) {
			X509Certificate cur = (X509Certificate)certs[i];
			ArrayList<X509Certificate> list = (ArrayList<X509Certificate>)map.get(cur.getSubjectDN());
			if(list == null) {
				list = new ArrayList<X509Certificate>();
				map.put(cur.getSubjectDN(), list);
			}
			if(!list.contains(cur))
				list.add(cur);
		}
	}

	/**
	 * The helper appends from the root down once the recursion unwinds, so the list is reversed to
	 * give the leaf first, as KeyStore expects. Example: leaf, intermediate, root is collected as
	 * [root, inter, leaf] and returned as [leaf, inter, root].
	 */
	private Certificate[] buildTrustChain(X509Certificate cert, Map<Principal, ArrayList<X509Certificate>> certs) {
		ArrayList<X509Certificate> chain = new ArrayList<X509Certificate>();
		if(buildTrustChain_(cert, chain, certs)) {
			Collections.reverse(chain);
			return((Certificate[])chain.toArray(new Certificate[chain.size()]));
		} else
			return(null);
	}

	/**
	 * Searches depth-first. A certificate whose subject equals its issuer ends the chain without
	 * its own signature being checked. Otherwise each candidate with the issuer's name is tried
	 * only if its key verifies this certificate. Entries are added only on success, so a failed
	 * branch leaves the list untouched.
	 */
	private boolean buildTrustChain_(X509Certificate cert, ArrayList<X509Certificate> chain, Map<Principal, ArrayList<X509Certificate>> certs) {
		Principal subject = cert.getSubjectDN();
		Principal issuer = cert.getIssuerDN();

		Debug.auth.println("Looking for match for subject = " + subject + " issuer = " + issuer);

		if(subject.equals(issuer)) {
			chain.add(cert);
			return(true);
		}

		ArrayList<X509Certificate> list = certs.get(issuer);
		if(list == null) {
			Debug.auth.println("No certificates found for issuer = " + issuer);
			return(false);
		}

		Iterator<X509Certificate> i = list.iterator();
		while(i.hasNext()) {
			X509Certificate cur = i.next();
			PublicKey key = cur.getPublicKey();
			try {
				cert.verify(key);
			} catch (Exception e) { // InvalidKeyException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException
				e.printStackTrace(Debug.err);
				continue;
			}
			if(buildTrustChain_(cur, chain, certs)) {
				Debug.auth.println("Found match, recursing.");
				chain.add(cert);
				return(true);
			}
		}

		Debug.auth.println("No match found, giving up.");
		return(false);

	}

}
