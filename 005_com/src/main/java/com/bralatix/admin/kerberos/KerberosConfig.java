/*
 * Loads the kerberos namespace of a user directory's configuration into a single KerberosConfig,
 * built lazily through the directory's component store, and logs the HTTP service principal in
 * through JAAS before returning it. load fills the fields in a fixed order: keytab, realm,
 * host-derived principal name, password, default domains, then the server login, then an encoded
 * SPNEGO NegTokenInit. Any missing required setting, host lookup failure, login failure or token
 * encoding failure ends load with a ConfigurationException. After load, the accessors expose the
 * results, and createClientLoginContext builds fresh JAAS contexts for checking client credentials
 * against the same keytab and the principal name resolved at login.
 */
package com.bralatix.admin.kerberos;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.AuthenticationMethodOptions;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.kerberos.CommonOids;
import com.tractionsoftware.kerberos.NegTokenInit;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.RealmCallback;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.ActiveDirectoryType;

/**
 * This is now shared between the KerberosLoginManager
 * and the KerberosAuthenticator
 */
public class KerberosConfig extends AuthenticationMethodOptions {

    /**
     * Property keys read by load; the domain key is read as a set, the other as a boolean.
     */
    public static final String PROP_DEFAULT_DOMAIN = "default_domain";
    public static final String PROP_DEFAULT_DOMAIN_ONLY = "default_domain_only";

    /**
     * The only entry name JaasKerberosValidationConfiguration answers; for any other name it
     * returns null.
     */
    public static final String JAAS_CONFIG_ENTRY_NAME = "Traction";
    private static final String LOGIN_MODULE_NAME = "com.sun.security.auth.module.Krb5LoginModule";

    /**
     * Volatile so values written once during load are visible to threads that later call the
     * accessors.
     */
    private volatile String serverPassword;
    private volatile LoginContext loginContext;
    private volatile ImmutableList<String> defaultDomains;
    private volatile boolean defaultDomainOnly;
    private volatile File keyTabFile;
    private volatile String serverPrincipalName;
    private volatile String realmName;
    private volatile byte[] negTokenInitBlob;

    /**
     * JAAS configuration with one REQUIRED Krb5LoginModule entry, built from the principal and
     * keytab captured at construction.
     */
    private static final class JaasKerberosValidationConfiguration extends Configuration {
        private final String principal;
        private final File keytab;

        public JaasKerberosValidationConfiguration(String principal, File keytab) {
            this.principal = principal;
            this.keytab    = keytab;
        }

        @Override
        public final AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            if (KerberosConfig.JAAS_CONFIG_ENTRY_NAME.equals(name))
                return new AppConfigurationEntry[] { getAppConfigurationEntryImpl() };

            return null;
        }

        /**
         * The key comes from the keytab without prompting; storeKey keeps it in the Subject, and
         * isInitiator false limits the login to accepting tickets.
         */
        private final AppConfigurationEntry getAppConfigurationEntryImpl() {
            final Map<String, String> options = new HashMap<String, String>();
            options.put("principal", this.principal);
            options.put("keyTab", this.keytab.getPath());
            options.put("doNotPrompt", "true");
            options.put("useKeyTab", "true");
            options.put("storeKey", "true");
            options.put("isInitiator", "false");
            return new AppConfigurationEntry(LOGIN_MODULE_NAME, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        }

    } // private static final class JaasKerberosValidationConfiguration

    /**
     * Get or create a Kerberos configuration from our authentication method
     * options.
     * 
     * @param dir the user directory to reference (References required keytab
     * file to be set)
     * @return an unmodifiable reference to the KerberosConfig implementation
     * @exception ConfigurationException if keytab file value is missing/empty
     */
    public static final KerberosConfig get(UserDirectory dir) {
        // Passes create as the factory for this directory's KerberosConfig component, so a
        // configuration error surfaces as a ConfigurationException from this call.
        return dir.getOrCreateComponent(KerberosConfig.class, KerberosConfig::create);
    }

    private static final KerberosConfig create(UserDirectory dir) {
        Debug.auth.println("Initializing " + KerberosConfig.class.getSimpleName() + " for " + dir);

        final KerberosConfig config = new KerberosConfig();
        // The options come from the directory configuration's "kerberos" namespace.
        config.load(dir.getConfiguration().getNamespace("kerberos"));
        return config;
    }

    /**
     * Non-static so it reads the enclosing config's fields when JAAS invokes it; it is used only
     * for the server login context.
     */
    private final class LocalCallbackHandler implements CallbackHandler {

        @Override
        public final void handle(Callback[] callbackList) throws UnsupportedCallbackException {
            Debug.auth.println("Processing the JAAS callback list of " + callbackList.length + " items.");

            // Name, password and realm callbacks are answered from the loaded fields; any other
            // callback type aborts the login with UnsupportedCallbackException.
            for (Callback callback : callbackList) {
                if (callback instanceof NameCallback)
                    ((NameCallback) callback).setName(serverPrincipalName);
                else if (callback instanceof PasswordCallback)
                    ((PasswordCallback) callback).setPassword(serverPassword.toCharArray());
                else if (callback instanceof javax.security.sasl.RealmCallback)
                    ((RealmCallback) callback).setText(realmName);
                else
                    throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * Private, so instances come only from create, which always runs load.
     */
    private KerberosConfig() {
        super();
    }

    @Override
    protected final void load(GetProperty config) {
        super.load(config);

        // keytab_file is required; a null result stops loading before any other setting is read.
        File keyTabFile = SimpleProperties.loadFile(config, "keytab_file");
        if (keyTabFile == null) {
            throw new ConfigurationException("No keytab file path specified.");
        }

        try {
            // A relative keytab path is made absolute against the working directory; a
            // SecurityException from that lookup is rethrown as a ConfigurationException.
            this.keyTabFile = keyTabFile.getAbsoluteFile();

        } catch (SecurityException e) {
            throw new ConfigurationException("Can't read keytab file " + keyTabFile, e);
        }

        // Only a null realm is rejected here.
        this.realmName = SimpleProperties.loadString(config, "realm");
        if (this.realmName == null) {
            throw new ConfigurationException("Kerberos realm/domain not specified.");
        }

        // The host name falls back in order: configured server_root, then the advertised server
        // root address, then the local canonical host name.
        String serverHostName = SimpleProperties.loadString(config, "server_root");
        if (StringUtils.isBlank(serverHostName)) {
            serverHostName = ServerAdmin.getServerDataInterpreter().getAdvertisedServerRootAddress();
            if (StringUtils.isBlank(serverHostName)) {
                try {
                    serverHostName = InetAddress.getLocalHost().getCanonicalHostName();
                } catch (UnknownHostException e) {
                    throw new ConfigurationException("Failed to get host server's canonical host name for the default server root.", e);
                }
            }
        }

        // For host "host1" and realm "R" this gives "HTTP/host1@R"; the server login below uses
        // this name.
        this.serverPrincipalName = "HTTP/" + serverHostName + "@" + this.realmName;

        // Required; absence stops loading before the login is attempted.
        this.serverPassword = SimpleProperties.loadLicenseEncrypted(config, "server_password");
        if (this.serverPassword == null) {
            throw new ConfigurationException("HTTP service account password not specified");
        }

        // Copied into an immutable list so getDefaultDomains can return it directly.
        this.defaultDomains = ImmutableList.copyOf(SimpleProperties.loadSet(config, PROP_DEFAULT_DOMAIN));
        // Defaults to false when the property is absent.
        this.defaultDomainOnly = SimpleProperties.loadBoolean(config, PROP_DEFAULT_DOMAIN_ONLY, false);

        try {
            // Must run after keyTabFile and serverPrincipalName are set, because
            // createServerLoginContext captures both.
            this.loginContext = createServerLoginContext();
            this.loginContext.login();

            Debug.auth.println("HTTP Kerberos login successful");

        } catch (LoginException e) {
            throw new ConfigurationException("Failed to initialize LoginContext for Kerberos", e);
        }

        // Ok, it's good and logged in
        final Subject subject = this.loginContext.getSubject();


        // Takes the first principal the successful login put into the Subject and replaces the
        // constructed name with it; createClientLoginContext uses this name from then on.
        final Principal javaPrincipal = (Principal) subject.getPrincipals().iterator().next();
        this.serverPrincipalName = javaPrincipal.getName();

        Debug.auth.println("Logged on using principal ", serverPrincipalName);

        // Now, build an initial blob for Windows SSO clients using webApps feature to construct
        // the requisite TRY_AGAIN message.
        try {
            // Offers both Kerberos 5 mechanism OIDs with the hint "host$@realm", for example
            // "host1$@R", and encodes the token once during load.
            NegTokenInit negTokenInit = new NegTokenInit(ImmutableList.of(CommonOids.KERBEROS5, CommonOids.MSKERBEROS5),
                                                         serverHostName + "$@" + this.realmName);
            this.negTokenInitBlob = negTokenInit.encode();

        } catch (IOException ex) {
            throw new ConfigurationException("Failed to create SPNEGO NegTokenInit blob");
        }

        Debug.auth.println(KerberosConfig.class.getSimpleName() + " intialized.");
    }

    public String getServerPrincipalName() {
        return this.serverPrincipalName;
    }

    public String getServerPassword() {
        return this.serverPassword;
    }

    public String getRealm() {
        return this.realmName;
    }

    /**
     * Perform the authentication-method dependent principal type registration
     * within the context of the specified user directory.
     */
    public ActiveDirectoryType getPrincipalType(UserDirectory dir) {
        // Registers "vds" when the options mark a virtual directory and "ad" otherwise, casting
        // the registered type to ActiveDirectoryType.
        if (isVirtualDirectory()) {
            return (ActiveDirectoryType) dir.registerPrincipalType("vds");
        } else {
            return (ActiveDirectoryType) dir.registerPrincipalType("ad");
        }
    }

    /**
     * Returns the server context that load has already logged in.
     */
    public LoginContext getServerLoginContext() {
        return this.loginContext;
    }

    public final List<String> getDefaultDomains() {
        return this.defaultDomains;
    }

    public final boolean getDefaultDomainsOnly() {
        return this.defaultDomainOnly;
    }

    /**
     * Create a login context for authenticating client credentials received via
     * Negotiate authentication, etc...
     * 
     * @return a JAAS LoginContext against which to verify client credentials
     */
    public final LoginContext createClientLoginContext(Subject subject) throws LoginException {
        // Each call builds a new, not yet logged-in context over the caller's Subject with no
        // callback handler, so credentials come only from the keytab.
        return new LoginContext(JAAS_CONFIG_ENTRY_NAME, subject, null, new JaasKerberosValidationConfiguration(this.serverPrincipalName, this.keyTabFile));
    }

    /**
     * Called once from load, before the principal name is replaced by the one the login resolves.
     */
    private final LoginContext createServerLoginContext() throws LoginException {
        return new LoginContext(JAAS_CONFIG_ENTRY_NAME, null, new LocalCallbackHandler(), new JaasKerberosValidationConfiguration(this.serverPrincipalName, this.keyTabFile));
    }
}
