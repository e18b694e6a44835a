package com.bralatix.admin.kerberos;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.AuthenticationMethodOptions;
import com.bralatix.sdk.admin.UserDirectory;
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
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.RealmCallback;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.ActiveDirectoryType;
import tsi.sdk.admin.principal.VirtualDirectoryType;

/**
 * Represents the Kerberos configuration.
 */
public class KerberosConfig extends AuthenticationMethodOptions {
    public static final String PROP_DEFAULT_DOMAIN = "default_domain";
    public static final String PROP_DEFAULT_DOMAIN_ONLY = "default_domain_only";
    public static final String JAAS_CONFIG_ENTRY_NAME = "Traction";

    /*
     * Format of the HTTP service principal name, filled with the server host name and the realm.
     */
    public static final String SPN_FORMAT = "HTTP/%s@%s";

    private static final String LOGIN_MODULE_NAME = "com.sun.security.auth.module.Krb5LoginModule";

    private final String serverPassword;

    /** Retrieved immutable values. */
    private final ImmutableList<String> defaultDomains;
    private final boolean defaultDomainOnly;
    private final File keyTabFile;
    private final String realmName;
    private final String serverHostName;
    private final String serverPrincipalName;
    private final LoggedInLoginContext loginContext;

    /**
     * A JAAS configuration with one entry, named by JAAS_CONFIG_ENTRY_NAME, that logs the service
     * principal in from its keytab without prompting.
     */
    private static final class JaasKerberosValidationConfiguration extends javax.security.auth.login.Configuration {

        private final String principal;
        private final File keytab;

        public JaasKerberosValidationConfiguration(String principal, File keytab) {
            this.principal = principal;
            this.keytab = keytab;
        }

        @Override
        public final AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            if (JAAS_CONFIG_ENTRY_NAME.equals(name)) {
                return new AppConfigurationEntry[] { getAppConfigurationEntryImpl() };
            }
            // Any other entry name gets null, which the JAAS API treats as no configuration for
            // that name.
            return null;
        }

        private final AppConfigurationEntry getAppConfigurationEntryImpl() {
            Map<String, String> options = new HashMap<String, String>();
            options.put("principal", principal);
            options.put("keyTab", keytab.getPath());
            options.put("doNotPrompt", "true");
            options.put("useKeyTab", "true");
            options.put("storeKey", "true");
            // isInitiator false makes this an acceptor-only login: it validates incoming tickets
            // and does not fetch its own ticket.
            options.put("isInitiator", "false");
            return new AppConfigurationEntry(LOGIN_MODULE_NAME,
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        }
    }


    /**
     * Retrieves the instance associated with the given directory, initializing if necessary. This
     * will fail if the instance could not be initialized.
     * @param directory the directory associated with the instance to retrieve
     * @return the instance
     */
    public static final KerberosConfig getInstance(UserDirectory directory) {
        // One instance is kept per directory; later calls reuse it instead of re-reading the
        // configuration.
        return directory.getOrCreateComponent(KerberosConfig.class, KerberosConfig::createInstance);
    }

    private static final KerberosConfig createInstance(UserDirectory directory) {
        Debug.auth.println("Initializing KerberosConfig for " + directory);
        return new KerberosConfig(directory, directory.getConfiguration().getNamespace("kerberos"));
    }

    /**
     * Precedence: the explicit server_root setting, then the advertised server root address, then
     * the local canonical host name. Blank values count as unset.
     */
    private static final String getServerHostName(Configuration kerbConfig) {
        // check config for explicit host name setting
        String fromConfig = SimpleProperties.loadString(kerbConfig, "server_root");
        if (StringUtils.isNotBlank(fromConfig)) {
            return fromConfig;
        }

        // see if app server set from external config i.e. CP conf
        String advertised = ServerAdmin.getServerDataInterpreter().getAdvertisedServerRootAddress();
        if (StringUtils.isNotBlank(advertised)) {
            return advertised;
        }

        // use local canonical host name
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            throw new ConfigurationException("Failed to get host server's canonical host name for the default server root.",e);
        }
    }

    /**
     * Answers JAAS prompts with the configured principal, password and realm; any other callback
     * type aborts the login.
     */
    private final class LocalCallbackHandler implements CallbackHandler {
        @Override
        public final void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            Debug.auth.println("Processing the JAAS callback list of " + callbacks.length + " items.");
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback nameCallback) {
                    nameCallback.setName(serverPrincipalName);
                } else if (callback instanceof PasswordCallback pwCallback) {
                    // A fresh char array is made on every call, so the module can clear its copy
                    // without touching the stored password.
                    pwCallback.setPassword(serverPassword.toCharArray());
                } else if (callback instanceof RealmCallback realmCallback) {
                    realmCallback.setText(realmName);
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }
    }

    private final class LoggedInLoginContext {
        private final LoginContext loginContext;
        private boolean loggedIn;
        /**
         * Set only after a successful login, and never read within this class.
         */
        private byte[] negTokenInitBlob;
        
        private LoggedInLoginContext(LoginContext loginContext) {
            this.loginContext = loginContext;
            this.loggedIn = false;
        }
        
        /**
         * Logs in the context if necessary and returns it.
         * @return the login context
         */
        public final LoginContext get() {
            logInIfNecessary();
            return loginContext;
        }
        
        /**
         * Logs in if this context has not yet been logged in.
         */
        private final synchronized void logInIfNecessary() {
            if (!loggedIn) {
                logIn();
                loggedIn = true;
            }
        }
        
        /**
         * Performs an actual login of the wrapped login context. This is called only when
         * the context is not already logged in and a lock has been acquired on this context.
         */
        private final void logIn() {
            try {
                loginContext.login();
            } catch (LoginException e) {
                // The LoginException is not attached, so the cause of the failure is not passed on
                // to the caller.
                throw new ConfigurationException();
            }
            Subject subject = loginContext.getSubject();
            // This assumes a successful login leaves at least one principal on the subject;
            // otherwise next() throws NoSuchElementException.
            Principal javaPrincipal = subject.getPrincipals().iterator().next();

            Debug.auth.println("HTTP Kerberos login successful using principal ", javaPrincipal, " (from configured ", serverPrincipalName, ")");

            // build and encode a NegTokenInit for this service's host name and realm
            try {
                NegTokenInit negTokenInit = new NegTokenInit(
                        ImmutableList.of(CommonOids.KERBEROS5,
                                CommonOids.MSKERBEROS5),
                        serverHostName + "$@" + realmName);

                negTokenInitBlob = negTokenInit.encode();
            } catch (IOException ex) {
                throw new ConfigurationException("Failed to create SPNEGO NegTokenInit blob");
            }

            Debug.auth.println("KerberosConfig intialized.");
        }
    }

    /**
     * Constructs a new instance.
     */
    private KerberosConfig(UserDirectory directory, Configuration kerbConfig) {
        super(directory, kerbConfig);

        // Startup fails on a missing keytab path, realm or password, so a partly configured
        // instance is never created.
        File keyTabFile = SimpleProperties.loadFile(kerbConfig, "keytab_file");
        if (keyTabFile == null) {
            throw new ConfigurationException("No keytab file path specified.");
        }
        try {
            // The path is made absolute so that later keytab lookups do not depend on the working
            // directory.
            this.keyTabFile = keyTabFile.getAbsoluteFile();
        } catch (SecurityException e) {
            // report simply because we can't get the absolute path
            throw new ConfigurationException("Can't read keytab file " + keyTabFile, e);
        }

        realmName = SimpleProperties.loadString(kerbConfig, "realm");
        if (realmName == null) {
            throw new ConfigurationException("Kerberos realm/domain not specified.");
        }

        serverHostName = getServerHostName(kerbConfig);
        serverPrincipalName = SPN_FORMAT.formatted(serverHostName, realmName);

        // The password is stored encrypted in the configuration and is decrypted as it loads.
        serverPassword = SimpleProperties.loadLicenseEncrypted(kerbConfig,"server_password");
        if (serverPassword == null) {
            throw new ConfigurationException("HTTP service account password not specified");
        }

        // define default domains
        defaultDomains = ImmutableList.copyOf(SimpleProperties.loadSet(kerbConfig, PROP_DEFAULT_DOMAIN));
        defaultDomainOnly = SimpleProperties.loadBoolean(kerbConfig, PROP_DEFAULT_DOMAIN_ONLY, false);

        try {
            // The context is only created here; the network login is put off until
            // getServerLoginContext is first called.
            loginContext = new LoggedInLoginContext(createServerLoginContext());
        } catch (LoginException e) {
            throw new ConfigurationException("Failed to initialize LoginContext for Kerberos", e);
        }
    }

    public String getServerPrincipalName() {
        return serverPrincipalName;
    }

    public String getServerPassword() {
        return serverPassword;
    }

    public String getRealm() {
        return realmName;
    }

    /**
     * @return the principal type for this directory, virtual directory or Active Directory
     */
    public ActiveDirectoryType getPrincipalType()
    {
        // it should be possible to configure these but...
        if (isVirtualDirectory())
        {
            return directory.getOrLoadPrincipalType("vds", VirtualDirectoryType.class);
        }
        else
        {
            return directory.getOrLoadPrincipalType("ad", ActiveDirectoryType.class);
        }
    }

    /**
     * Retrieves the login context used by TeamPage as the server.
     * @return the context
     */
    public LoginContext getServerLoginContext() {
        // The first call logs in, and any failure surfaces here as a ConfigurationException, not
        // at construction.
        return loginContext.get();
    }

    /**
     * Gets the list of preferred default domains in order of preference.
     * @return the list
     */
    public final List<String> getDefaultDomains() {
        return defaultDomains;
    }

    public final boolean getDefaultDomainsOnly() {
        return defaultDomainOnly;
    }

    /**
     * Creates a login context for the given subject that may be used to create a security context
     * for that subject.
     * @param subject the subject
     * @return the login context
     * @throws LoginException on a failure
     */
    public final LoginContext createClientLoginContext(Subject subject) throws LoginException {
        // Has no callback handler, so it relies on the keytab alone and any prompt from the module
        // fails.
        return new LoginContext(JAAS_CONFIG_ENTRY_NAME, subject, null, new JaasKerberosValidationConfiguration(serverPrincipalName,keyTabFile));
    }

    private final LoginContext createServerLoginContext() throws LoginException {
        return new LoginContext(JAAS_CONFIG_ENTRY_NAME, null, new LocalCallbackHandler(),new JaasKerberosValidationConfiguration(serverPrincipalName,keyTabFile));
    }
}
