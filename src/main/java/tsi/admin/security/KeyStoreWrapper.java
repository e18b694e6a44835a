/*
 * Wraps a JDK KeyStore kept in a file. Constructing a wrapper loads the store at once, trying
 * JCEKS first and JKS as a fallback. Callers then query entries, generate keys and CSRs, and
 * import certificates, keys and signed replies, all in memory, and call save() to write the whole
 * store back. Most operations catch their own exceptions and append messages to an errors list,
 * which modifyScope publishes with the type, path and entry maps. Removing an entry flags a
 * one-time archive of the old file before the next save or delete, and a successful save and every
 * delete post a KeyStoreUpdatedEvent.
 */
package tsi.admin.security;

import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogManager;

import core.traction.Engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

/**
 * This class provides a wrapper to SDK KeyStore access, and also to separate
 * the awkward JDK's weird lifecycle for key stores from the rest of the
 * machinery.
 */
public final class KeyStoreWrapper {
	
	/**
	 * Codes held in storetype; getTypeName maps TYPE_JCEKS to "JCEKS" and any other value to
	 * "JKS".
	 */
	public static final int    TYPE_JKS   = 1;
	public static final int    TYPE_JCEKS = 2;
	public static final String NAME_JKS   = "JKS";
	public static final String NAME_JCEKS = "JCEKS";

	/**
	 * Keys under which modifyScope publishes this wrapper's state into a Scope.
	 */
	public static final String PROP_TYPE               = "type";
	public static final String PROP_KEYSTORE_ERRORS    = "keystore_errors";
	public static final String PROP_KEYSTORE_FEEDBACK  = "keystore_feedback";
	public static final String PROP_PATH               = "path";
	public static final String PROP_CERTIFICATES       = "certificates";

	/**
	 * This a convenience utility method that returns a new instance of{@link KeyStoreWrapper}
	 * @param keyStoreFilePath
	 * @param pwd
	 * @return
	 * @throws IOException
	 */
	public final static KeyStoreWrapper getInstance(String keyStoreFilePath, char[] pwd) throws IOException {
		// The store is loaded inside the constructor; load failures are not thrown but recorded,
		// so check getErrors() after construction.
		return new KeyStoreWrapper(keyStoreFilePath, pwd);
	}
	
	/**
	 * This method returns a suitable signature algorithm for a given key algorithm.
	 * @param keyalg
	 * @return
	 */
	private final static String keyalg2sigalg(String keyalg) {
		// A null keyalg becomes "" and so maps to SHA256withRSA; the match ignores case, so "dsa"
		// gives SHA256WithDSA.
		switch (StringUtils.defaultString(keyalg).toUpperCase()) {
		case "DSA": return "SHA256WithDSA";
		default:    return "SHA256withRSA";
		}
	}
	
	/** 
	 * This event permits any parts of the console selling KeyStore related information
	 * to invalidate or clear cached copies of such data as appropriate. 
	 */
	public final class KeyStoreUpdatedEvent {
		/**
		 * Only an enclosing wrapper can create the event, which happens in save and delete.
		 */
		private KeyStoreUpdatedEvent() {}
		public final KeyStoreWrapper getUpdateTarget() {
			// Listeners use this to tell which store changed; because equals compares file paths,
			// they can match it against other wrapper instances for the same file.
			return KeyStoreWrapper.this;
		}
	}
	
	/**
	 * Stays null when no KeyStore instance could be created, and is left unloaded when loading
	 * failed; either way, later calls hit the exception handlers that report an uninitialized
	 * keystore.
	 */
	private KeyStore       store;
	private String         storepath;
	private int            storetype  = TYPE_JCEKS;
	/**
	 * Serves as the store password and also as the password of every key entry this class writes
	 * or reads (setKeyEntry, getKey, getEntry, -keypass).
	 */
	private char[]         pwd;
	private ArrayList<String> errors   = new ArrayList<String>();
	private ArrayList<String> feedback = new ArrayList<String>();
	/**
	 * Set by removeCertificate and delete, consumed by backup(), so the file is archived at most
	 * once per flagged change.
	 */
	private boolean backupOnNextCommit = false;
	
	private KeyStoreWrapper(String storepath, char[] pwd) {
		this.storepath = storepath;
		this.pwd       = pwd;
		init();
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object other) {
		// Equality depends only on the path, as compared by File.equals; the password and the
		// contents are ignored, and hashCode below follows the same rule.
		if (other instanceof KeyStoreWrapper) {
			KeyStoreWrapper otherWrapper = (KeyStoreWrapper) other;
			if (this.getStoreFile().equals(otherWrapper.getStoreFile())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		return 7 * this.getStoreFile().hashCode();
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return getClass()+":{"+this.getStoreFile()+"}";
	}
	
	public final boolean exists() {
		return this.getStoreFile().exists();
	}
	
	/**
	 * Also false when the store could not be loaded, since aliases() then throws and the exception
	 * is swallowed.
	 */
	public final boolean hasCertificates() {
		try {
			return this.store.aliases().hasMoreElements();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The path is wrapped in a new File on every call and never made absolute or canonical.
	 */
	private final File getStoreFile() {
		return new File(storepath);
	}
	
	private final void init() {
		File storeFile = getStoreFile();
		InputStream input = null;
		try {
			store = KeyStore.getInstance(NAME_JCEKS);
			// A missing or zero-length file leads to load(null), which creates an empty store in
			// memory; the file itself appears only when save() runs.
			if (storeFile.exists() && storeFile.length() > 0) {
				input = JavaFileUtil.getBufferedInputStream(storeFile);										
				store.load(input, pwd);
				storetype = TYPE_JCEKS;
			} else {
				store.load(null, pwd);
				storetype = TYPE_JCEKS;
			}
		} catch (KeyStoreException e) {
			InputStream input2 = null;
			try {
				store = KeyStore.getInstance(NAME_JKS);
				if (storeFile.exists() && storeFile.length() > 0) {
					input2 = JavaFileUtil.getBufferedInputStream(storeFile);
					store.load(input2, pwd);
					storetype = TYPE_JKS;
				} else {
					store.load(null, pwd);
					storetype = TYPE_JKS;
				}
			} catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException jks) {
					// Both failures are reported, so the user sees why neither format worked.
					reportError(e,  "Failed to read JCEKS keystore from "+storeFile);
					reportError(jks, "Failed to read JKS keystore from "+storeFile);
			} finally {
				IOUtil.close(input2);
			}
		} catch (NoSuchAlgorithmException | CertificateException | IOException e) {
			reportError(e, "Failed to read JCEKS keystore from "+storeFile);
		} finally {
			IOUtil.close(input);
		}
	}
	
	public int getType() {
		return storetype;
	}
	
	public KeyStore getStore() {
		return store;
	}
	
	protected char[] getPassword() {
		return pwd;
	}
	
	public String getTypeName() {
		switch (getType()) {
		case TYPE_JCEKS: return NAME_JCEKS;
		default:         return NAME_JKS;
		}
	}
	
	/**
	 * This method adds a set of keytool args, deriving them from the key store used
	 * to instantiate this keystore wrapper.
	 * 
	 * @param args
	 */
	public void addKeyToolArgs(ArrayList<String> args) {
		// Appends eight elements in flag/value pairs; the key password is the store password,
		// matching how entries are written by this class.
		args.add("-keystore");
		args.add(storepath);
		args.add("-storetype");
		args.add(getTypeName());
		args.add("-storepass");
		args.add(new String(pwd));
		args.add("-keypass");
		args.add(new String(pwd));
	}
	
	/**
	 * Returns the live list, not a copy, so callers' changes affect what modifyScope publishes.
	 */
	public ArrayList<String> getFeedback() {
		return feedback;
	}
	
	public void addFeedback(String msg) {
		feedback.add(msg);
	}
	
	public ArrayList<String> getErrors() {
		return errors;
	}
	
	private void reportError(String error) {
		errors.add(error);
	}
	
	/**
	 * The exception's toString() goes to the user-facing list, while the full exception and the
	 * context message go to the log.
	 */
	private void reportError(Exception e, String debugMsg) {
		errors.add(e.toString());
		Debug.logError(e, debugMsg);
	}
	
	/**
	 * errors and feedback are passed as the live lists, and getEntries runs last, so any error it
	 * appends still shows up in the published list.
	 */
	public void modifyScope(Scope scope) {
		SimpleProperties.saveString(scope, PROP_TYPE, this.getTypeName());
		SimpleProperties.saveString(scope, PROP_PATH, storepath);
		scope.setVariable(PROP_KEYSTORE_ERRORS, errors);
		scope.setVariable(PROP_KEYSTORE_FEEDBACK, feedback);
		scope.setVariable(PROP_CERTIFICATES, getEntries());
	}
	
	public boolean containsAlias(String alias) {
		try {
			return store.containsAlias(alias);
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean isKeyEntry(String alias) {
		try {
			return store.isKeyEntry(alias);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Aliases are sorted ignoring case, so "beta" and "Alpha" come out as "Alpha", "beta"; each
	 * alias becomes one map built by KeyStoreEntry.toMap.
	 */
	public Map<?,?>[] getEntries() {
		ArrayList<Map<?, ?>> ret = new ArrayList<Map<?,?>>();
		try {
			ArrayList<String> aliases = new ArrayList<String>();
			Enumeration<String> aliasNames = store.aliases();
			while (aliasNames.hasMoreElements()) {
				aliases.add(aliasNames.nextElement());
			}
			aliases.sort(String.CASE_INSENSITIVE_ORDER);
			for (String alias: aliases) {
				ret.add(new KeyStoreEntry(alias, store).toMap());
			}
		} catch (KeyStoreException e) {
			reportError(e,  "Attempting to read from an uninitialized keystore at "+this.getStoreFile());
		}
		return ret.toArray(new Map[ret.size()]);
	}
	
	/**
	 * Returns null when the alias is absent or the store is unloaded.
	 */
	public X509Certificate getCertificate(String alias) {
		try {
			return (X509Certificate) store.getCertificate(alias);
		} catch (KeyStoreException e) {
			reportError(e,  "Attempting to read from an uninitialized keystore at "+this.getStoreFile());
			return null;
		}
	}
		
	/**
	 * Unlike getEntries, the order is the store's enumeration order, and a load failure only logs
	 * a warning without touching errors, returning whatever was collected.
	 */
	public X509Certificate[] getCertificates() {
		ArrayList<X509Certificate> ret = new ArrayList<X509Certificate>();
		try {
			Enumeration<String> aliasNames = store.aliases();
			while (aliasNames.hasMoreElements()) {
				String alias = aliasNames.nextElement();
				ret.add((X509Certificate) store.getCertificate(alias));
			}
		} catch (KeyStoreException e) {
			Debug.logWarning(Debug.ssl, e, "Attempting to read from an uninitialized keystore at "+this.getStoreFile());
		}	
		return ret.toArray(new X509Certificate[ret.size()]);
	}
	
	/**
	 * Builds a fresh key pair and a self-signed certificate, and stores them under alias with a
	 * one-element chain, replacing any entry with that alias. The validity is in days and
	 * converted to seconds, so 365 becomes 31,536,000. The subject comes from parsing
	 * dname.getDN() as an X500Name. Returns false and records an error on any failure; nothing
	 * reaches disk until save().
	 */
	public boolean generateKey(String alias, String keyalg, int keysize, int validity, X500Wrapper dname) {
		boolean ret = false;
		try {
			String sigalg = keyalg2sigalg(keyalg);
			CertAndKeyGen keypair = new CertAndKeyGen(keyalg, sigalg);
			keypair.generate(keysize);
			X500Name x500Name = new X500Name(dname.getDN());
			X509Certificate cert = keypair.getSelfCertificate(x500Name, Duration.ofDays(validity).getSeconds());
			PrivateKey key = keypair.getPrivateKey();
			X509Certificate[] chain = new X509Certificate[1];
			chain[0] = cert;
			store.setKeyEntry(alias, key, pwd, chain);  
			ret = true;
		} catch (Exception ex) {
			reportError(ex, "Failed to generate a key ("+Objects.toString(alias, "?")+","+Objects.toString(keyalg, "?")+","+keysize+","+validity+")");
		}
		return ret;
	}
	
	/**
	 * Returns the request as a PEM-style text block, or null with an error recorded when the alias
	 * is not a private-key entry or any step fails.
	 */
	public String generateCertificateSigningRequest(String alias) {
		String ret = null;
		try {
			KeyStore.Entry entry = store.getEntry(alias, new KeyStore.PasswordProtection(pwd));
			if (entry instanceof KeyStore.PrivateKeyEntry) {
				KeyStore.PrivateKeyEntry keyentry = (KeyStore.PrivateKeyEntry)entry;
				PrivateKey privateKey = keyentry.getPrivateKey();
				X509Certificate cert = (X509Certificate) keyentry.getCertificate();
				PublicKey publicKey = cert.getPublicKey();
				String keyalg = privateKey.getAlgorithm();
				String sigalg = keyalg2sigalg(keyalg);
				// The certificate's subject DN string is reparsed into the form the Bouncy Castle
				// request builder expects.
				String subjectDN = cert.getSubjectDN().toString();
				X509Name subject = new X509Name(subjectDN);
				Signature sig = Signature.getInstance(sigalg);
				sig.initSign(privateKey);
				// Registers Bouncy Castle so PKCS10CertificationRequest can find its signature
				// algorithm; adding a provider that is already installed has no effect.
				Security.addProvider(new BouncyCastleProvider());
				PKCS10CertificationRequest crgen = new PKCS10CertificationRequest(sigalg, subject, publicKey, null, privateKey);
				ret = "-----BEGIN NEW CERTIFICATE REQUEST-----\n"+Base64Util.getEncodedString(crgen.getEncoded(), 57)+"\n-----END NEW CERTIFICATE REQUEST-----";
			} else {
				throw new IllegalArgumentException(alias+" is not a keyEntry");
			}
		} catch (Exception ex) {
			reportError(ex, "Failed to generate CSR ("+alias+")");
		}
		return ret;
	}
	
	/**
	 * One certificate is stored under alias as given; several get alias plus their index, so "ca"
	 * with three certificates gives "ca0", "ca1" and "ca2". Returns how many were stored, which is
	 * a partial count when an exception stops the loop, and 0 when loadcerts found nothing.
	 */
	public int addCertificates(String alias, FileInfo file) {
		int ret = 0;
		Certificate[] certs = loadcerts(file);
		try {
			switch (certs.length) {
			case 0:
				break;
			case 1:
				store.setCertificateEntry(alias, certs[0]);
				ret++;
				break;
			default:
				for (int i = 0; i < certs.length; i++) {
					store.setCertificateEntry(alias+(i), certs[i]);
					ret++;
				}
				break;
			}
		} catch (KeyStoreException e) {
			reportError(e,  "Failed to add certificates ("+alias+","+file+")");
		}
		return ret;
	}
	
	/**
	 * Returns false without adding when any entry already has the same public key; otherwise the
	 * certificate gets a new timestamp-based alias.
	 */
	public boolean addCertificate(X509Certificate certificate) {
		boolean ret = false;
		try {
			if (!containsCertificate(certificate)) {
				String alias = alias(certificate);
				store.setCertificateEntry(alias, certificate);
				ret = true;
			}
		} catch (KeyStoreException e) {
			reportError(e,  "Failed to add certificate to "+this.getStoreFile());
		}
		return ret;
	}
	
	/**
	 * Compares public keys rather than whole certificates, so a reissued certificate for the same
	 * key counts as present.
	 */
	public boolean containsCertificate(X509Certificate certificate) {
		if (certificate == null) return false;
		PublicKey key = certificate.getPublicKey();
		try {
			Enumeration<String> aliasNames = store.aliases();
			while (aliasNames.hasMoreElements()) {
				String alias = aliasNames.nextElement();
				X509Certificate cert = (X509Certificate) store.getCertificate(alias);
				if (key.equals(cert.getPublicKey())) {
					return true;
				}
			}
			return false;
		} catch (KeyStoreException e) {
			return false;
		}
	}
	
	/**
	 * A certificate that appears twice in the array is counted once, because the second call sees
	 * the first one already stored.
	 */
	public int addCertificateChain(X509Certificate[] certificate) {
		int added = 0;
		for (X509Certificate x509Certificate: certificate) {
			if (addCertificate(x509Certificate)) added++;
		}
		return added;
	}
	
	/**
	 * Starts from the current time in milliseconds, T, and tries "T-1", "T-2" and so on until an
	 * unused alias is found.
	 */
	private String alias(X509Certificate certificate) {
		String base = String.valueOf(System.currentTimeMillis());
		String alias = base;
		int i = 1;
		while (containsAlias(alias)) {
			alias = base+"-"+(i++);
		}
		return alias;
	}
	
	/**
	 * The backup flag is set before the deletion is attempted, so it stays set even when
	 * deleteEntry throws.
	 */
	public boolean removeCertificate(String alias) {
		boolean ret = false;
		try {
			this.backupOnNextCommit = true;
			store.deleteEntry(alias);
			ret = true;
		} catch (KeyStoreException e) {
			reportError(e, "Failed to delete entry "+Objects.toString(alias, "(?)"));
		}
		return ret;
	}

	public boolean importKey(FileInfo certificate, FileInfo key) {
		// Delegates with the fixed default alias shown.
		return importKey("traction", certificate, key);
	}
	
	/**
	 * The certificate file may be PEM or DER, since loadcerts strips text ahead of the PEM marker,
	 * but the key bytes are passed unchanged to an RSA KeyFactory as PKCS#8, so the key must be an
	 * unencrypted DER PKCS#8 RSA key.
	 */
	public boolean importKey(String alias, FileInfo certificate, FileInfo key) {
		boolean ret = false;
		try {
			Certificate[] certs = loadcerts(certificate);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(readkey(key));
			Key p8 = factory.generatePrivate(spec);
			if (p8 != null) {
				store.setKeyEntry(alias, p8, pwd, certs);
			}
			ret = true;
		} catch (Exception e) {
			reportError(e,  "Failed to import key ("+alias+","+certificate+","+key+")");
		}
		return ret;
	}
	
	
	/**
	 * Delegates with the same fixed default alias as importKey.
	 */
	public boolean importSignedCertificate(FileInfo signed) {
		return importSignedCertificate("traction", signed);
	}

	/**
	 *  This method imports a signed certificate reply for an existing key entry,
	 *  replacing the entry's certificate chain with the one built from the reply.
	 *
	 * @param alias
	 * @param signed
	 */
	public boolean importSignedCertificate(String alias, FileInfo signed) {
		boolean ret = false;
		try {
			// A signed reply only makes sense for an alias that holds a private key, so other
			// aliases are rejected up front.
			if (!store.isKeyEntry(alias)) {
				reportError( alias+" is not a keyEntry");
				return false;
			}
			Certificate[] reply = loadcerts(signed);
			// Retrieve the existing certificate and key for the alias
			X509Certificate cert = (X509Certificate) store.getCertificate(alias);
			PrivateKey privateKey = (PrivateKey) store.getKey(alias, pwd);
			Certificate[] chain;
			// A single certificate has to be linked to an issuer found in known stores, while a
			// multi-certificate reply supplies its own issuers and only needs ordering and
			// verifying.
			if (reply.length == 1) {
				// Attempt to create a complete certificate chain
				chain = createChainFromCertificate(cert, reply[0]);
			} else {
				// The chain is already complete -- verify it
				chain = verifyCertificatesInChain(cert, reply);
			}
			// The private key is kept, and only the certificate chain is replaced by the one from
			// the reply.
			store.setKeyEntry(alias, privateKey, pwd, chain);
			ret = true;
		} catch (Exception e) {
			reportError(e,  "Failed to import signed certificate ("+alias+","+signed+")");
		}
		return ret;
	}
	
	private void swap(Certificate[] reply, int from, int to) {
		Certificate old = reply[to];
		reply[to] = reply[from];
		reply[from] = old;
	}
	
	/**
	 * Reorders reply in place and returns it. For a reply [root, leaf, inter], the leaf matches
	 * the stored key and moves to the front: [leaf, root, inter]; slot 1 then takes the
	 * certificate whose subject is the leaf's issuer, giving [leaf, inter, root]; slot 2 takes the
	 * intermediate's issuer, root. Each certificate is then verified with the next one's key; the
	 * last one is not checked against itself.
	 */
	private Certificate[] verifyCertificatesInChain(Certificate cert, Certificate[] reply) throws Exception
	{
		Debug.ssl.println("verifyCertificatesInChain");
		// Verify that the public key in the certificate that was signed
		// exists in the certificate reply...
		//
		boolean foundMatchingKey = false;
		PublicKey key = cert.getPublicKey();
		for (int i=0; i<reply.length; i++) {
			if (key.equals(reply[i].getPublicKey())) {
				foundMatchingKey = true;
				// Move the matching certificate to be first in the array
				swap(reply, i, 0);
			}
		}
		if (!foundMatchingKey) {
			throw new Exception
			("Unable to find a matching certificate in the reply chain");
		}
		// Now arrange the remaining certificates in the array
		// into a proper certificate chain:
		for (int i = 1; i < reply.length; i++) {
			Principal issuer = ((X509Certificate)reply[i-1]).getIssuerDN();
			boolean foundMatchingCert = false;
			for (int j = 1; j < reply.length; j++) {
				Principal subject = ((X509Certificate)reply[j]).getSubjectDN();
				if (subject.equals(issuer)) {
					foundMatchingCert = true;
					swap(reply, j, i);
					break;
				}
			}
			if (!foundMatchingCert) {
				throw new Exception
				("The certificate chain in the reply is complete");
			}
		}
		// Finally verify the complete chain
		for (int i = 1; i < reply.length; i++) {
			try {
				reply[i-1].verify(reply[i].getPublicKey());
			} catch (Exception e) {
				throw new Exception
				("Unable to verify certificate chain: " + e.getMessage());
			}
		}
		return reply;
	}
	
	/**
	 * The reply must carry the same public key as the stored certificate. Candidate issuers are
	 * pooled by subject from this store and from the TRUSTED and JAVA_CA standard key stores, then
	 * buildTrustChain links the reply to a self-signed root.
	 */
	private Certificate[] createChainFromCertificate(Certificate cert, Certificate reply) throws Exception {
		Debug.ssl.println("createChainFromCertificate");
		// First check to make sure that the public key for the key
		// stored in the keystore corresponds to the certificate in the
		//reply. Otherwise, generate an error..
		if (cert.getPublicKey().equals(reply.getPublicKey()) == false) {
			throw new Exception("Public keys in signed reply and keystore do not match.");
		}
		// Assemble a set of all trusted entries we have knowledge of:
		// 1) Certificates in the current key store
		// 2) Certificates in the Java CA Certificate store
		HashMap<Principal, ArrayList<X509Certificate>> certs = new HashMap<>();
		organizeCertificatesBySubject(this.getCertificates(), certs);
		// Next add the certificates in the Traction trust store
		KeyStoreWrapper trustcerts = SecurityAdmin.getStandardKeyStore(SecurityAdmin.StandardKeyStoreType.TRUSTED);
		organizeCertificatesBySubject(trustcerts.getCertificates(), certs);
		KeyStoreWrapper javacacerts = SecurityAdmin.getStandardKeyStore(SecurityAdmin.StandardKeyStoreType.JAVA_CA);
		organizeCertificatesBySubject(javacacerts.getCertificates(), certs);
		// Let's walk the map and try to find a chain that "looks" right.
		Certificate[] ret = buildTrustChain((X509Certificate)reply, certs);
		if (ret == null) {
			throw new Exception("Unable to establish trust chain from reply");
		} else {
			return ret;
		}
	}
	
	/**
	 * Archives the old file first if flagged, then overwrites the file with the whole in-memory
	 * store; the event is posted only when writing succeeds, and failures go to errors.
	 */
	public void save() {
		backup();
		File storeFile = getStoreFile();
		try (OutputStream out = JavaFileUtil.getBufferedOutputStream(storeFile)) {
			this.store.store(out, pwd);
			out.flush();
			out.close();
			Engine.events.post(new KeyStoreUpdatedEvent());
		} catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
			reportError(e, "Failed to save store file "+storeFile);
		}
	}
	
	/**
	 * Forces an archive of the current file before removing it and clears earlier errors; the
	 * in-memory store is kept, and the event is posted whether or not the file was deleted.
	 */
	public boolean delete() {
		backupOnNextCommit = true;
		backup();
		errors.clear();
		boolean result = getStoreFile().delete();
		Engine.events.post(new KeyStoreUpdatedEvent());
		return result;
	}
	
	/**
	 * Returns the first non-blank requested alias that already exists. Otherwise it builds a new
	 * one from the first requested alias: with ("web", "tls") and neither present, it returns
	 * "web-1", or "web-2" if that is taken, even when "web" itself is free. A blank or null first
	 * alias, or no arguments, gives a random UUID that is not yet used.
	 */
	public final String getAvailableAlias(String... requestedAliases) {
		String preferredAlias = null;
		for (String alias: requestedAliases) {
			if (StringUtils.isNotBlank(alias) && containsAlias(alias)) {
				return alias;				
			} else if (preferredAlias == null) {
				preferredAlias = alias;
			}
		}
		if (StringUtils.isBlank(preferredAlias)) {
			String randomAlias = UUID.randomUUID().toString();
			while (containsAlias(randomAlias)) {
				randomAlias = UUID.randomUUID().toString();
			}
			return randomAlias;
		} else {
			int i = 1;
			String nextAlias = preferredAlias+"-"+(i++);
			while (containsAlias(nextAlias)) {
				nextAlias = preferredAlias+"-"+(i++);
			}
			return nextAlias;
		}
	}
	
	/**
	 * The flag is cleared only after a successful archive, so a failed archive is retried on the
	 * next save or delete.
	 */
	private final void backup() {
		if (!backupOnNextCommit) return;		
		File storeFile = getStoreFile();
		if (!storeFile.exists()) return;
		try {
			File backup = LogManager.archive(storeFile, new Date());
			backupOnNextCommit = false;
			Debug.logImportantInfo("Key store file "+storeFile+ " backed up as "+backup+".");
		} catch (RuntimeException e) {
			Debug.logError(e, "An unexpected error was encountered while attempting to back up the key store.");
		}
	}
	
	/**
	 * Reads the raw bytes without PEM handling; returns null after recording an error when the
	 * file cannot be opened.
	 */
	private byte[] readkey(FileInfo file) {
		byte[] bytes = null;
		try (InputStream fis = file.getInputStream()) {
			DataInputStream dis = new DataInputStream(fis);
			bytes = new byte[dis.available()];
			dis.readFully(bytes);
		} catch (Exception keye) {
			reportError(keye, "Failed to read key from "+file);
		}
		return bytes;
	}
	
	/**
	 * Drops everything before the first "-----BEGIN" marker, so readable text placed ahead of a
	 * PEM block does not break parsing. With 20 bytes of text before the marker, BEGIN is 20 and
	 * the result is 20 bytes shorter; a marker at index 0, or none at all, leaves the bytes
	 * unchanged.
	 */
	private final byte[] trimfile(byte[] bytes) {
		int BEGIN = 0;
		for (int i = 0; i < bytes.length - 10; i++) {
			if ((bytes[i + 0] == '-')
			&&  (bytes[i + 1] == '-')
			&&  (bytes[i + 2] == '-')
			&&  (bytes[i + 3] == '-')
			&&  (bytes[i + 4] == '-')
			&&  (bytes[i + 5] == 'B')
			&&  (bytes[i + 6] == 'E')
			&&  (bytes[i + 7] == 'G')
			&&  (bytes[i + 8] == 'I')
			&&  (bytes[i + 9] == 'N')
			) {
				BEGIN = i;
				break;
			}
		}
		if (BEGIN > 0) {
			byte[] newbytes = new byte[bytes.length - BEGIN];
			System.arraycopy(bytes, BEGIN, newbytes, 0, bytes.length-BEGIN);
			bytes = newbytes;
		}
		return bytes;
	}
	
	/**
	 * Parses every certificate in the file after trimming; on failure it records an error and
	 * returns an empty array, so callers see length 0 rather than an exception.
	 */
	private final Certificate[] loadcerts(FileInfo file) {
		ArrayList<Certificate> ret = new ArrayList<Certificate>();
		try (InputStream fis = file.getInputStream()) {
			DataInputStream dis = new DataInputStream(fis);
			byte[] bytes = new byte[fis.available()];
			dis.readFully(bytes);
			bytes = trimfile(bytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ret.addAll(cf.generateCertificates(bais));
		} catch (CertificateException | IOException certe) {
			reportError(certe, "Failed to load certificates from "+file);
		}
		return ret.toArray(new Certificate[ret.size()]);
	}
	
	/**
	 * This method organizes the certificates in a map keyed by the subject's DN,
	 * skipping certificates already present in a subject's list.
	 */
	@SuppressWarnings("deprecation")
	private void organizeCertificatesBySubject(Certificate[] certs, Map<Principal, ArrayList<X509Certificate>> map) {
		// Called once per source with the same map, so the three certificate pools merge;
		// duplicates under a subject are skipped through Certificate.equals, which compares
		// encoded forms.
		for (Certificate cert : certs) {
			X509Certificate cur = (X509Certificate) cert;
			ArrayList<X509Certificate> list = map.computeIfAbsent(cur.getSubjectDN(), k -> new ArrayList<X509Certificate>());
			if (!list.contains(cur)) {
				list.add(cur);
			}
		}
	}
	
	/**
	 * The recursion adds the root first and the reply last, so the list is reversed to put the
	 * reply first and the root last.
	 */
	private Certificate[] buildTrustChain(X509Certificate cert, Map<Principal, ArrayList<X509Certificate>> certs) {
		ArrayList<X509Certificate> chain = new ArrayList<X509Certificate>();
		if (buildTrustChain_(cert, chain, certs)) {
			Collections.reverse(chain);
			return chain.toArray(new Certificate[chain.size()]);
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private boolean buildTrustChain_(X509Certificate cert, ArrayList<X509Certificate> chain, Map<Principal, ArrayList<X509Certificate>> certs) {
		Principal subject = cert.getSubjectDN();
		Principal issuer  = cert.getIssuerDN();
		Debug.auth.println("Looking for match for subject = "+subject+" issuer = "+issuer);
		// A certificate whose subject equals its issuer ends the chain; its own signature is not
		// checked.
		if (subject.equals(issuer)) {
			chain.add(cert);
			return true;
		}
		ArrayList<X509Certificate> list = certs.get(issuer);
		if (list == null) {
			Debug.auth.println("No certificates found for issuer = "+issuer);
			return false;
		}
		for (X509Certificate cur : list) {
			PublicKey key = cur.getPublicKey();
			try {
				cert.verify(key);
			} catch (Exception e) {
				e.printStackTrace(Debug.err);
				continue;
			}
			// cert is appended only after its issuer's branch has succeeded, which produces the
			// root-first order that buildTrustChain reverses.
			if (buildTrustChain_(cur, chain, certs)) {
				Debug.auth.println("Found match, recursing.");
				chain.add(cert);
				return true;
			}
		}
		Debug.auth.println("No match found, giving up.");
		return false;
	}		
}
