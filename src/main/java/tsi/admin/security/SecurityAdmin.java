/*
 * Manages the server's TLS setup: it resolves the security settings directory and the key, trust,
 * untrusted and legacy password files in it, finds the keystore password, prompts for and checks
 * new passwords, and builds the SSLContext for secure sockets. The keystore password is taken from
 * an encrypted property, else migrated from a cleartext file, else taken from the license owner
 * password. savePassword writes it back in encrypted form. init should run before other code asks
 * for the default trust manager factory, because it registers a provider and changes that default.
 * Cached security info is shared under its own lock, and init is synchronized on the class.
 */
package tsi.admin.security;

import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.sdk.UserContext;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.ArrayUtils;

import tsi.admin.ServerAdmin;
import tsi.util.ConsoleUtil;
import tsi.util.KeyStoreUtil;

/**
 * Holds only static members, so every method is called on the class itself and all state is shared
 * process-wide.
 */
public class SecurityAdmin {
    /**
     * Codes for the security options supported by the server.
     */
    public static final int NO_SECURITY      = 0;
    public static final int SSL_SECURITY     = 1;
    public static final int SSL_CA_SETUP     = 2;
    public static final int SSL_CA_SECURITY  = 3;
    public static final int SSL_CA_OPTIONAL  = 4;
    
    
    private static final String SECURITY_DATA_DIRECTORY_NAME = "security";
    /**
     * Relative path handed to Engine.config.getMappedSystemFile, which turns it into the real
     * directory; the four standard files live directly under the result.
     */
    public static final String SECURITY_DATA_DIRECTORY_PATH = "settings/security";
    
    /**
     *
     *Some standard filenames 
     */
    private static final String KEYSTORE_FILE_NAME = "keys";
    private static final String TRUSTCERT_FILE_NAME = "trustcerts";
    private static final String UNTRUSTED_FILE_NAME = "untrusted";
    /**
     * Legacy file that held the keystore password in cleartext; getAndMigrateCleartextPassword
     * reads it, moves the password into encrypted storage and tries to delete it.
     */
    private static final String CLEARPWD_FILE_NAME = "password";


    
    
    
    

    /**
     * Protocol name passed to SSLContext.getInstance in createSSLContext.
     */
    public static final String SSL_TYPE = "TLS";

    /**
     * Fallback used by getPermittedCipherSuites when no ciphersuites property is set; a new array
     * is built on every call, so a caller may change the result without affecting later calls.
     */
    public static final String[] defaultEnabledCipherSuites() {
        // Kept in the written order: CBC suites from 256-bit SHA384/SHA256 down to 128-bit SHA,
        // then RC4, then GCM; the last entry is the renegotiation signalling value from the TLS
        // standard, not a cipher.
        String[] enabledSuites = {
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
            "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
            
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
            
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
            
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",

            "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
            "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
            
            "SSL_RSA_WITH_RC4_128_SHA",
            "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
            "TLS_ECDH_RSA_WITH_RC4_128_SHA",
            
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",

            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",

            "SSL_RSA_WITH_RC4_128_MD5",
            "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"
        };
        return enabledSuites;
    }
    

    
    /**
     * Prompts to pass to promptPasswords when creating a new password.
     */
    private static final String[] CREATE_PROMPTS = {
        "New password",
        "Verify password"
    };

    //--- Security info management 
    private static final Object securityInfoLock_ = new Object();
    /**
     * Read and written only inside synchronized blocks on securityInfoLock_; null means not yet
     * loaded, and getSecurityInfo loads it on demand.
     */
    private static CSecurityInfo securityInfo = null;
    
    /**
     * Read and set only inside the synchronized init, so once one call succeeds every later call
     * returns true without adding the provider again.
     */
    private static boolean initialized = false;
    

    // BEGIN keystore wrappers
    public static final String STOREPASS  = "storepass";
    
    /**
     * Names the four stores the server uses; the getStandardKeyStore methods map each to a file
     * path and a password.
     */
    public enum StandardKeyStoreType {
        KEYS,
        TRUSTED,
        UNTRUSTED,
        JAVA_CA
    }
    
    /**
     * Same mapping as getStandardKeyStore, except that KEYS and TRUSTED fail with a
     * TractionRuntimeException when no keystore password can be found instead of passing null on.
     */
    public static final KeyStoreWrapper getStandardKeyStoreX(StandardKeyStoreType type) throws IOException {
       return switch(type) {
         // KEYS and TRUSTED share one password, the keystore password resolved by
         // getKeyStorePassword.
         case KEYS -> KeyStoreWrapper.getInstance(SecurityAdmin.getKeystoreFilePath(),SecurityAdmin.getKeyStorePasswordX());
         case TRUSTED -> KeyStoreWrapper.getInstance(SecurityAdmin.getTrustedFilePath(),SecurityAdmin.getKeyStorePasswordX());
         // The untrusted store always opens with an empty password, so it does not depend on any
         // configured password.
         case UNTRUSTED -> KeyStoreWrapper.getInstance(SecurityAdmin.getUntrustedFilePath(), new char[0]);
         // The JDK's own cacerts file, opened with a null password; see getJavaCaFilePath for its
         // location.
         case JAVA_CA -> KeyStoreWrapper.getInstance(SecurityAdmin.getJavaCaFilePath(), null);
       };
    }
    
    /**
     * Lenient variant: for KEYS and TRUSTED the password handed on is null when no stored, legacy
     * or license owner password exists.
     */
    public static final KeyStoreWrapper getStandardKeyStore(StandardKeyStoreType type) throws IOException {
       return switch(type) {
         case KEYS -> KeyStoreWrapper.getInstance(SecurityAdmin.getKeystoreFilePath(),SecurityAdmin.getKeyStorePassword());
         case TRUSTED -> KeyStoreWrapper.getInstance(SecurityAdmin.getTrustedFilePath(),SecurityAdmin.getKeyStorePassword());
         case UNTRUSTED -> KeyStoreWrapper.getInstance(SecurityAdmin.getUntrustedFilePath(), new char[0]);
         case JAVA_CA -> KeyStoreWrapper.getInstance(SecurityAdmin.getJavaCaFilePath(), null);
       };
    }
    // END keystore wrappers
    
    //--------------------------------------------------------------- basic file persistence
    private static final char[] getKeyStorePasswordX() {
        // Turns a missing password into an unchecked failure, so the X variant never hands null to
        // KeyStoreWrapper for KEYS or TRUSTED.
        char[] ret = getKeyStorePassword();
        if (ret != null) {
            return ret;
        } else {
            throw new TractionRuntimeException();
        }
    }

    
    /**
     * Tries three sources in order and stops at the first non-null one: the encrypted STOREPASS
     * property, the legacy cleartext file, then the license owner password. It returns null only
     * when all three are null, and produces a new char array on each call, so the caller may wipe
     * it with forgetPassword.
     */
    private static final char[] getKeyStorePassword() {
        String ret = SimpleProperties.loadLicenseEncrypted(ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults(), STOREPASS, null);
        // for backwards compatibility, still look for a cleartext file and migrate its password if found
        if (ret == null) {
        	// After a successful migration the property above is set, so later calls stop before
        	// reaching this line even if the file could not be deleted.
        	ret = getAndMigrateCleartextPassword();
        }
        // if no keystore password is set, then use the license owner password
        if( ret == null ) {
        	// This fallback is not saved as STOREPASS, so it is looked up again on every call.
        	ret = ServerAdmin.getLicenseInfo().getOwnerPassword();
        }
        if (ret == null) {
            return null;
        } else {
            return ret.toCharArray();
        }
    }

    /**
     * Migrates the keystore password from cleartext storage in a file to encrypted storage in Traction.properties.
     * @return The previous password that was stored in cleartext.  If no such file was found, or a security exception was encountered
     * during migration, null is returned.
     */
    public static String getAndMigrateCleartextPassword() {

    	// A missing file is the normal case once migration has run; it returns null without
    	// logging.
    	File f = new File(getClearpwdFilePath());
    	try {
    		if (!f.exists()) {
    			return null;
    		} else {
    			// Trimmed so surrounding whitespace is dropped, e.g. a file holding "secret\n"
    			// yields "secret".
    			String oldPassword = Files.readString(f.toPath()).trim();
    			// Saved before the delete, so a failed delete still leaves the password in
    			// encrypted storage.
    			savePassword(oldPassword);
    			if (f.delete()) {
    				Debug.err.println("\nDeleted cleartext password file " + f);
    			} else {
    				Debug.err.println("\nFailed to delete cleartext password file " + f + "\nPlease delete this file manually.");
    			}
    			Debug.err.println("\nPassword is now encrypted in Traction.properties.");
    			// Returned even when the delete failed, since the password is already saved.
    			return oldPassword;
    		}
    	} catch (IOException | SecurityException e) {
    		Debug.err.println("\nMigration from cleartext password file " + f + " failed.");
    		e.printStackTrace(Debug.err);
    		// A read or permission failure leaves the file in place and yields null, so
    		// getKeyStorePassword goes on to the license owner password.
    		return null;
    	}
    }

    public static final File getSecuritySettingsDirectory() {
        // Every standard file path below is built from this result, so changing the mapping moves
        // all of them together.
        return Engine.config.getMappedSystemFile(SECURITY_DATA_DIRECTORY_PATH);
    }
    
    private static final File getSecuritySettingsFile(String path) {
        return new File(getSecuritySettingsDirectory(), path);
    }
    
    private static final File keystoreFile() {
        return getSecuritySettingsFile(KEYSTORE_FILE_NAME);
    }
    
    private static final File trustcertFile() {
        return getSecuritySettingsFile(TRUSTCERT_FILE_NAME);
    }
    
    private static final File untrustedFile() {
        return getSecuritySettingsFile(UNTRUSTED_FILE_NAME);
    }
    
    private static final File clearpwdFile() {
        return getSecuritySettingsFile(CLEARPWD_FILE_NAME);
    }
    
    //--------------------------------------------------------------- basic access    
    
    public static synchronized boolean init() {
        // Returns early once a call has succeeded; a failed call leaves initialized false, so the
        // next call retries the whole setup.
        if (initialized) {
            return true;
        }
        File securitySettingsDir = getSecuritySettingsDirectory();
        try {
            // this can throw security exceptions
            if (!securitySettingsDir.exists() && !securitySettingsDir.mkdirs()) {
                // mkdirs may fail if the directory was created concurrently, so check again
                if (!securitySettingsDir.exists()) {
                    // Reached only when mkdirs failed and the directory still does not exist
                    // afterwards, so a concurrent creator is not treated as an error.
                    throw new IOException("Failed to create security settings directory at " + securitySettingsDir);
                }
            }
        } catch (SecurityException | IOException e) {
            Debug.logSevere(e, "Failed to create ");
            // Neither the provider nor the security property is set on this path.
            return false;
        }
                
        // The property makes TractionX509 the algorithm name used for the default
        // TrustManagerFactory, which is why this must happen before other code asks for that
        // default.
        Security.addProvider(new TractionSecurityProvider());
        Security.setProperty("ssl.TrustManagerFactory.algorithm", "TractionX509");
        initialized = true;
        return true;
    }
    
    public static final String getSecureDir() {
        return getSecuritySettingsDirectory().getPath();
    }
    
    public static final String getKeystoreFilePath() {
        return keystoreFile().getPath();
    }
    
    public static final String getTrustedFilePath() {
        return trustcertFile().getPath();
    }
    
    public static final String getUntrustedFilePath() {
        return untrustedFile().getPath();
    }
    
    /**
     * Warning: may not exist if Java was installed without certificates.
     */
    public static final String getJavaCaFilePath() {
        // Built from the java.home system property; e.g. with java.home at /opt/jdk on Unix it
        // yields /opt/jdk/lib/security/cacerts.
        return System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
    }
    
    public static final String getClearpwdFilePath() {
        return clearpwdFile().getPath();
    }
    
    // $$hack should probably throw, or distinguish between 'does not exist' and 'exists but malformed'
    public static boolean trustcertsExists() {
        try {
            // True only when both exists() and hasCertificates() report true on the trusted store;
            // an IOException from opening it yields false.
            KeyStoreWrapper trusted = SecurityAdmin.getStandardKeyStore(StandardKeyStoreType.TRUSTED);
            if (trusted.exists() && trusted.hasCertificates()) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean keyExists() {
        try {
            // Looks only for a key entry under the fixed alias "traction", so a key stored under
            // any other alias does not count; an IOException yields false.
            KeyStoreWrapper keys = SecurityAdmin.getStandardKeyStore(StandardKeyStoreType.KEYS);
            if (keys.exists() && keys.isKeyEntry("traction")) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean checkOriginQ(String originUrlSpec) {
        // Returns true for any input, including null, so checkOriginX never throws.
        return true;
    }
    
    public static void checkOriginX(String originUrlSpec) throws ForbiddenException {
        // Throwing form of checkOriginQ for callers that want a ForbiddenException rather than a
        // boolean.
        if (!checkOriginQ(originUrlSpec)) {
            throw new ForbiddenException();
        }
    }

    //--- The security info object which has lazily-loaded structures

    public static CSecurityInfo getSecurityInfo() {
        // The lock makes concurrent first callers share one SecurityInfo.load result, unless load
        // itself returns null, in which case the next call loads again.
        synchronized(securityInfoLock_) {
            if (securityInfo == null) {
                securityInfo = SecurityInfo.load();
            }
            return securityInfo;
        }
    }

    public static void setSecurityInfo(SecurityInfo si, UserContext adminUserContext) throws IOException, SettingsChangeException {
        synchronized(securityInfoLock_) {
            // The cache is replaced only when save reports true; if save returns false or throws,
            // callers keep seeing the previous object.
            if (si.save(adminUserContext)) {
                securityInfo = si;
            }
        }
    }

    public static String[] getPermittedCipherSuites() {
        GetProperty sp = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
        Set<String> permitted = new LinkedHashSet<String>();
        // An insertion-ordered set keeps the configured order and drops repeats, e.g. a list A, B,
        // A gives [A, B].
        SimpleProperties.loadList(sp, "ciphersuites", permitted, 1);
        // An empty or absent setting falls back to the built-in list, so the result is never an
        // empty array.
        if (permitted.isEmpty()) {
            return defaultEnabledCipherSuites();
        } else {
            return permitted.toArray(new String[permitted.size()]);
        }
    }

    /**
     * The flag only picks which of two explanation lines appears inside the otherwise fixed banner
     * on the debug error stream.
     */
    public static void warnInsecureServer(boolean causedByLackOfLicenseSupport) {
        Debug.err.println("");
        Debug.err.println("**************************************************");
        Debug.err.println("*                                                *");
        Debug.err.println("*     Failed to initialize secure sockets!       *");
        if(causedByLackOfLicenseSupport) {
          Debug.err.println("*   Your license does not support this feature.  *");
        }
        else {
          Debug.err.println("*   Please check the log file for more details.  *");
        }
        Debug.err.println("*      Starting server *without* security!       *");
        Debug.err.println("*                                                *");
        Debug.err.println("**************************************************");
        Debug.err.println("");
    }
    
        
    /**
     * Prompt for one or more passwords.
     */
    public static char[][] promptPasswords(String[] prompts) {
        // Stays null when prompts is null or empty; promptPassword and createPassword treat null
        // as no answer.
        char[][] ret = null;
        // When this property is true the console is used directly; otherwise the graphical dialog
        // is tried first.
        boolean doTextPrompt = SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults(), "textpasswordprompt");

        if (ArrayUtils.isNotEmpty(prompts)) {
            // Preallocated with one slot per prompt so the console loop below can fill it by
            // index.
            ret = new char[prompts.length][];

            try {
                if (doTextPrompt) {
                } else {
                    GraphicalPrompt gp = new GraphicalPrompt("Traction Server", prompts);
                    // The dialog's result replaces the preallocated array; if the dialog throws,
                    // ret keeps the empty preallocated slots for the console loop.
                    ret = gp.promptPasswords();
                }                        
            } catch (Throwable t) {
            	// the graphical prompt could not be used: fall back to a text prompt
                doTextPrompt = true;
            }

            // Console path: each prompt is printed to the debug error stream and answered by
            // readPassword from standard input, in prompt order.
            if (doTextPrompt) {
                for (int i = 0; i < prompts.length; i++) {
                    Debug.err.print(prompts[i] + ": ");
                    ret[i] = readPassword();
                }
            }
        }
        return ret;
    }

    public static char[] readPassword() {
        return readPassword(System.in);
    }

    public static char[] readPassword(InputStream in) {
        return ConsoleUtil.readChars(in, 128);
    }
    
    public static char[] promptPassword(String prompt) {
        String[] prompts = new String[1];
        prompts[0] = prompt;
        char[][] ret = promptPasswords(prompts);
        // Returns only the first answer, or null when promptPasswords gave null.
        return ret != null ? ret[0] : null;
    }

    public static char[] getPassword() {
        return getPassword("Enter security password");
    }

    public static char[] getPassword(String prompt) {
        // A resolved keystore password wins; the user is prompted only when getKeyStorePassword
        // finds none.
        char[] ret = getKeyStorePassword();
        if (null == ret) {
            ret = promptPassword(prompt);
        }
        return ret;
    }

    public static void forgetPassword(char[] pwd) {
        if (pwd != null) {
            // Overwrites every character with zero in place, so the caller's array no longer holds
            // the password; null is ignored.
            Arrays.fill(pwd, (char) 0);
        }
    }

    public static char[] createPassword() {
        char[][] pw;
        do {
            // Repeats with no retry limit until both answers exist, the first has at least 6
            // characters, and the two match exactly. Because of short-circuiting, a too-short
            // password prints only the length message and the match check is skipped.
            pw = promptPasswords(CREATE_PROMPTS);
        } while (pw == null || !legitimatePassword(pw[0]) || !areEqual(pw[0], pw[1]));
        // Only the verify copy is wiped; the first copy is returned and the caller must wipe it.
        forgetPassword(pw[1]);
        return pw[0];
    }

    public static char[] importKey(String keyfile, String certfile) {
        char[] newpass = null;
        try {
            KeyStoreUtil u = new KeyStoreUtil();
            // The new password is chosen before the import because it is the one used to write the
            // key and certificate into the keystore file.
            newpass = createPassword();
            if (!u.importKeyAndCert(SecurityAdmin.getKeystoreFilePath(), keyfile, certfile, newpass)) {
                // the keystore was not written, so its password must stay as it is
                Engine.shutdown.exitTractionAfterKeypress();
                return null;
            }
        } catch (NoClassDefFoundError e) {
            Debug.err.println("");
            Debug.err.println("Could not find a secure sockets implementation compatible with the JSSE.");
            Engine.shutdown.exit(0);
        }
        // Stored after the import so the encrypted STOREPASS follows the keystore it now protects;
        // getKeyStorePassword returns it from then on.
        savePassword(newpass);
        return newpass;
    }

    public static boolean importTrustcert(String certfile, String alias, char[] password) {
        boolean ret = false;
        try {
            KeyStoreUtil u = new KeyStoreUtil();
            // Adds the certificate file under the given alias to the trusted store, opened with
            // the caller's password; the boolean is passed through from KeyStoreUtil.
            ret = u.importCacert(SecurityAdmin.getTrustedFilePath(), certfile, alias, password);
        } catch (NoClassDefFoundError e) {
            Debug.err.println("");
            Debug.err.println("Could not find a secure sockets implementation compatible with the JSSE.");
            Engine.shutdown.exit(0);
        }
        return ret;
    }

    public static boolean listTrustcerts(char[] password) {
        boolean ret = false;
        try {
            KeyStoreUtil u = new KeyStoreUtil();
            // Lists the trusted store's certificates with the caller's password; the boolean is
            // passed through from KeyStoreUtil.
            ret = u.listCacerts(SecurityAdmin.getTrustedFilePath(), password);
        } catch (NoClassDefFoundError e) {
            Debug.err.println("");
            Debug.err.println("Could not find a secure sockets implementation compatible with the JSSE.");
            Engine.shutdown.exit(0);
        }
        return ret;
    }

    public static boolean removeTrustcert(String alias, char[] password) {
        boolean ret = false;
        try {
            KeyStoreUtil u = new KeyStoreUtil();
            // Removes the given alias from the trusted store with the caller's password; the
            // boolean is passed through from KeyStoreUtil.
            ret = u.removeCacert(SecurityAdmin.getTrustedFilePath(), alias, password);
        } catch (NoClassDefFoundError e) {
            Debug.err.println("");
            Debug.err.println("Could not find a secure sockets implementation compatible with the JSSE.");
            Engine.shutdown.exit(0);
        }
        return ret;
    }

    /**
     * Treats null as an empty array, so null and a zero-length array compare equal. Example: "abc"
     * against "abd" stops at index 2 and returns false. Every mismatch also prints a retry
     * message, even for callers outside a prompt.
     */
    public static boolean areEqual(char[] a, char[] b) {
        boolean ret = true;
        int alen = a != null ? a.length : 0;
        int blen = b != null ? b.length : 0;
        
        if (alen == blen) {
            for (int i = 0; i < alen; i ++) {
                if (a[i] != b[i]) {
                    ret = false;
                    break;
                }
            }
        } else {
            ret = false;
        }
        if (!ret) {
            Debug.err.println("Passwords don't match.  Try again.");
        }
        return ret;
    }

    public static boolean legitimatePassword(char[] pwd) {
        // Only length is checked: e.g. "abcde" (5 characters) fails and "abcdef" (6) passes; null
        // fails too.
        if (pwd == null || pwd.length < 6) {
            Debug.err.println("Bad password.  Must be at least 6 characters.");
            return false;
        } else {
            return true;
        }
    }

    //--- Provider support
    //---     These 2 methods should probably be removed from this admin and be
    //---     moved to other locations
    
    public static final boolean initSecurityProviders() {
        GetProperty sp = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
        Vector<String> providers = new Vector<>();
        // Class names are read in list order, and Security.addProvider appends each one after the
        // providers already installed, so earlier names take priority over later ones.
        SimpleProperties.loadList(sp, "java.security.providers", providers, 1);
        for (String cur : providers) {
            try {
                // asSubclass throws ClassCastException when the class is not a Provider; the last
                // catch reports that case.
                Class<? extends Provider> cls = Class.forName(cur).asSubclass(Provider.class);
                // Needs a public no-argument constructor; otherwise NoSuchMethodException is
                // reported by the catch below.
                Provider obj = cls.getConstructor().newInstance();
                Security.addProvider(obj);
            } catch (ClassNotFoundException e) {
                Debug.err.println("");
                Debug.err.println("Unable to find the security provider: " + cur);
                Debug.err.println("Some security functionality may be disabled.");
                Debug.err.println("Is the list of providers in Traction.properties correct?");
                Debug.err.println("Is the corresponding library in the classpath?");
            } catch (IllegalAccessException e) {
                Debug.err.println("");
                Debug.err.println("While loading " + cur + " traction caught:");
                Debug.err.println(e);
            } catch (InvocationTargetException | NoSuchMethodException | InstantiationException e) {
                Debug.err.println("");
                Debug.err.println("Could not create a new instance of " + cur);
            } catch (ClassCastException e) {
                Debug.err.println("");
                Debug.err.println("The class " + cur + " does not refer to a subclass of " + Provider.class.getName());
            }
        }
        // Each failure is only logged and the loop moves on to the next name, so the result is
        // true even when no provider loaded.
        return true;
    }

    public static final boolean checkForRequiredSecurityProviders() {
        try {
            // Availability probe only; the returned context is discarded.
            SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {

            System.err.println();
            System.err.println("To use the java keytool to create a server key, you need to have");
            System.err.println("the security providers specified in your java installation.");
            System.err.println("In the file JAVA_HOME/jre/lib/security/java.security, add the appropriate");
            System.err.println("providers to the list of security providers.  If you're using the JCE and");
            System.err.println("JSSE available from java.sun.com, the lines should look like:");
            System.err.println("    security.provider.2=com.sun.net.ssl.internal.ssl.Provider");
            System.err.println("    security.provider.3=com.sun.crypto.provider.SunJCE");
            System.err.println();
            System.err.println("You also need to install all of the jar files associated with the JCE and JSSE");
            System.err.println("into the JAVA_HOME/jre/lib/ext directory.  These should be available in the lib");
            System.err.println("directories of each of the packages.  Consult the installation instructions of");
            System.err.println("each package for more details.");
            System.err.println();
            System.err.println("If you did both of the above things and you are still getting this error, it is");
            System.err.println("possible that the provider name has changed.  Please consult the installation");
            System.err.println("instructions of each package for the current provider names.");
            System.err.println();
            return false;
        }

        try {
            // Second probe, for an RSA key factory; it prints the same guidance, and both probes
            // must succeed for the method to return true.
            KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            System.err.println();
            System.err.println("To use the java keytool to create a server key, you need to have");
            System.err.println("the security providers specified in your java installation.");
            System.err.println("In the file JAVA_HOME/jre/lib/security/java.security, add the appropriate");
            System.err.println("providers to the list of security providers.  If you're using the JCE and");
            System.err.println("JSSE available from java.sun.com, the lines should look like:");
            System.err.println("    security.provider.2=com.sun.net.ssl.internal.ssl.Provider");
            System.err.println("    security.provider.3=com.sun.crypto.provider.SunJCE");
            System.err.println();
            System.err.println("You also need to install all of the jar files associated with the JCE and JSSE");
            System.err.println("into the JAVA_HOME/jre/lib/ext directory.  These should be available in the lib");
            System.err.println("directories of each of the packages.  Consult the installation instructions of");
            System.err.println("each package for more details.");
            System.err.println();
            System.err.println("If you did both of the above things and you are still getting this error, it is");
            System.err.println("possible that the provider name has changed.  Please consult the installation");
            System.err.println("instructions of each package for the current provider names.");
            System.err.println();
            return false;
        }
        return true;
    }

    /**
     * The string copy is what gets stored; the array passed in is left untouched, so importKey can
     * still return it to its caller.
     */
    private static void savePassword(char[] pw) {
        // $$hack - it'd be best to use a char[] instead for this, but this will still be better than storing in a file
        savePassword(new String(pw));
    }

    private static void savePassword(String pw) {
        // Written with the super user context so the save does not depend on who triggered it,
        // then committed at once.
        PropStore sp = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
        SimpleProperties.saveLicenseEncrypted(sp, STOREPASS, pw);
        sp.commitChanges(null);
    }
    
    
    /**
     * Steps, in order: check RSA support, get a TLS context, load the keystore file with the
     * password, initialize SunX509 key managers, create the server's own trust managers, then
     * initialize the context. Each failure is logged with a hint and rethrown unchanged, so
     * callers see the original exception type.
     */
    public static final SSLContext createSSLContext(char[] password) throws NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyStoreException, KeyManagementException {

        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            Provider p = kf.getProvider();
            // Registers the dotted identifier as an alias name for RSA in that provider's
            // KeyFactory entries, so lookups by the identifier resolve to RSA.
            p.put("Alg.Alias.KeyFactory.1.2.840.113549.1.1.1", "RSA");
        } catch (NoSuchAlgorithmException e) {
            Debug.err.println(e.getMessage());
            Debug.err.println("");
            Debug.err.println("The JSSE doesn't seem to be installed correctly.");
            throw e;
        }

        /* Get an SSLContext implementation */
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance(SecurityAdmin.SSL_TYPE);
        } catch (NoSuchAlgorithmException e) {
            Debug.err.println(e.getMessage());
            Debug.err.println("");
            Debug.err.println("The JSSE doesn't seem to be installed correctly.");
            Debug.err.println("Can't find TLS implementation.");
            throw e;
        }

        /* Get a KeyManagerFactory */
        KeyManagerFactory kmf;
        try {
            // SunX509 is requested by name, so this step depends on that algorithm being offered
            // by an installed provider.
            kmf = KeyManagerFactory.getInstance("SunX509");
        } catch (NoSuchAlgorithmException e) {
            Debug.err.println(e.getMessage());
            Debug.err.println("");
            Debug.err.println("If you have Java 1.2 or better, this shouldn't happen.");
            throw e;
        }

        /* Get an appropriate KeyStore instance for opening Traction's keystore file (not ok to do getDefaultKeyStoreType) */
        KeyStore kks = KeyStoreUtil.getKeyStore(true);
        // try-with-resources closes the stream on every path, including each rethrow below.
        try (FileInputStream kin = new FileInputStream(getKeystoreFilePath())) {
            kks.load(kin,password);
        } catch (NoSuchAlgorithmException|CertificateException e) {
            Debug.err.println(e.getMessage());
            throw e;
        } catch (FileNotFoundException e) {
            // This catch must come before the general IOException one because
            // FileNotFoundException is a subclass; a missing file gets the more specific hint.
            Debug.err.println(e.getMessage());
            Debug.err.println();
            Debug.err.println("A keystore containing the server certificate and private key must");
            Debug.err.println("be located at " + getKeystoreFilePath() + " for TLS to be enabled.");
            throw e;
        } catch (IOException e) {
            Debug.err.println(e.getMessage());
            Debug.err.println("");
            Debug.err.println("Make sure there is a keystore located at " + getKeystoreFilePath() + " and that it is readable.");
            throw e;
        }

        /* Initialize the key manager */
        try {
            // The store password is also used as the key password, so every key entry must be
            // protected by the same password as the store.
            kmf.init(kks, password);
        } catch (NoSuchAlgorithmException ae) {
            Debug.err.println("");
            Debug.err.println(ae.getMessage());
            Debug.err.println("You may either not be using JCE v1.3 or greater or have not");
            Debug.err.println("patched your rt.jar file.");
            throw ae;
        } catch (UnrecoverableKeyException ue) {
            Debug.err.println(ue.getMessage());
            throw ue;
        } catch (KeyStoreException e) {
            Debug.err.println(e.getMessage());
            Debug.err.println("");
            Debug.err.println("The JCE doesn't seem to be installed correctly.");
            throw e;
        }

        // Initialize the trust manager
        TractionX509TrustManagerFactory tmf = new TractionX509TrustManagerFactory();
        // Trust managers come from the server's factory object, called directly rather than
        // through the default TrustManagerFactory algorithm set up in init.
        TrustManager[] tm = tmf.engineGetTrustManagers();

        /* Create SSL context */
        try {
            // A null SecureRandom makes the context use the default random source.
            ctx.init(kmf.getKeyManagers(), tm, null);
        } catch (KeyManagementException kme) {
            Debug.err.println(kme.getMessage());
            throw kme;
        }
        
        return ctx;
    }
}
