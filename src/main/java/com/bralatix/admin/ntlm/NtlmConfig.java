/*
 * Holds the NTLM settings of a user directory, created once per directory through
 * getOrCreateComponent and read from its ntlm namespace. The constructor resolves the domain
 * controller, settles the default domains, and writes settings into the global JCIFS Config. The
 * fixed JCIFS defaults and the service login from the ldap namespace are applied only when no
 * jespa bind string is configured, while configured jcifs entries are always copied.
 * getDomainController resolves the stored host name again on each call, and getPrincipalType picks
 * the virtual directory or Active Directory principal type.
 */
package com.bralatix.admin.ntlm;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.AuthenticationMethodOptions;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;

import jcifs.smb1.Config;
import jcifs.smb1.UniAddress;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.ActiveDirectoryType;
import tsi.sdk.admin.principal.VirtualDirectoryType;

public class NtlmConfig extends AuthenticationMethodOptions {

	public static final String PROP_DOMAIN_CONTROLLER = "domain_controller";
	public static final String PROP_DEFAULT_DOMAIN = "default_domain";
	public static final String PROP_DEFAULT_DOMAIN_ONLY = "default_domain_only";
	
	private final UserDirectory directory;
	private String dc;
	private UniAddress domainController;
	private final String[] defaultDomains;
	private final boolean defaultDomainOnly;

	public static final NtlmConfig getInstance(final UserDirectory directory) {
		return directory.getOrCreateComponent(NtlmConfig.class, NtlmConfig::createInstance);
	}

	private static final NtlmConfig createInstance(final UserDirectory directory) {
		Debug.auth.println("Initializing NtlmConfig for " + directory);
		return new NtlmConfig(directory, directory.getConfiguration().getNamespace("ntlm"));
	}

	/**
	 * Copies the ldap login and password into the JCIFS client credentials, only when both are
	 * present. A login written with a backslash is split at the first one: for CORP\svc the domain
	 * becomes CORP and the user name becomes svc.
	 */
	private static final void load_ldap(final GetProperty config) {
		final String username = SimpleProperties.loadString(config,"login");
		final String password = SimpleProperties.loadLicenseEncrypted(config,"password");
		if (username != null && password != null) {
			int backslash = username.indexOf('\\');
			if (backslash == -1) {
				Config.setProperty("jcifs.smb.client.username", username);
			} else {
				Config.setProperty("jcifs.smb.client.domain", username.substring(0, backslash));
				Config.setProperty("jcifs.smb.client.username", username.substring(backslash + 1));
			}
			Config.setProperty("jcifs.smb.client.password", password);
		}
	}

	private static void load_jcifs(final Configuration config, final boolean initializeForJespa) {	
		if (!initializeForJespa) {
			Config.setProperty("jcifs.smb.client.soTimeout", "300000"); // 5 minute socket time out
			Config.setProperty("jcifs.netbios.cachePolicy", "1200"); // 20 minute name cache ttl
			Config.setProperty("jcifs.smb.lmCompatibility", "0");
			Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
		}
		// The jcifs namespace entries are applied after the fixed defaults above, so a configured
		// entry with the same name overrides them.
		config.getNamespace("jcifs", '.').forEach((name, value)->{
			Config.setProperty(name,value);
			// keep passwords out of the log
			Debug.auth.println("NtlmConfig: setting JCIFS property ",name,"="+(name.toLowerCase().contains("password") ? "********" : value));
		});
	}
	private NtlmConfig(final UserDirectory directory, final Configuration ntlmConfig) {
		super(directory, ntlmConfig);
		
		this.directory = directory;
		final String dc = SimpleProperties.loadString(ntlmConfig,PROP_DOMAIN_CONTROLLER);
		if (StringUtils.isNotBlank(dc)) {
			try {
				this.dc = dc;
				// dc is kept even if resolution fails. The failure only logs a warning, and
				// getDomainController resolves the name again later.
				this.domainController = UniAddress.getByName(dc, true);
			} catch (final java.net.UnknownHostException e) {
				Debug.logWarning(Debug.auth, "Failed to resolve the domain controller address " + dc);
			}
			Debug.auth.println("NtlmConfig using domain_controller=" + this.domainController);
		} else {
			this.dc = null;
			this.domainController = null;
			Debug.logWarning(Debug.auth, new ConfigurationException("No domain controller was specified"),
					"User/group security principals are unlikely to work properly until this is resolved");
		}

		
		// An empty default_domain list falls back to the JCIFS client domain as Config holds it at
		// this point, which is before load_jcifs and load_ldap below update it.
		final List<String> defaultDomainList = SimpleProperties.loadListSingleProperty(ntlmConfig,PROP_DEFAULT_DOMAIN);
		if (!defaultDomainList.isEmpty()) {
			this.defaultDomains = defaultDomainList.toArray(new String[defaultDomainList.size()]);
		} else {
			final String dd = Config.getProperty("jcifs.smb.client.domain", null);
			if (dd != null) {
				this.defaultDomains = new String[] { dd };
			} else {
				// With no configured or JCIFS domain, the result is an empty array, never null.
				this.defaultDomains = new String[0];
			}
		}
		if (Debug.auth.enabled()) {
			Debug.auth.println("NtlmAuthenticator using " + this.defaultDomains.length + " default domains:" + StringUtil.join(defaultDomains, ' '));
		}

		this.defaultDomainOnly = SimpleProperties.loadBoolean(ntlmConfig, PROP_DEFAULT_DOMAIN_ONLY, false);
		final Configuration config = directory.getConfiguration();
		// A non-null jespa bind string skips both the fixed JCIFS defaults and the copying of the
		// ldap credentials.
		final boolean initializeForJespa = SimpleProperties.loadString(config,"jespa_jespa.bindstr",null) != null;		
		NtlmConfig.load_jcifs(config,initializeForJespa);
		if(!initializeForJespa) {
			NtlmConfig.load_ldap(config.getNamespace("ldap"));
		}
	}

	/**
	 * Resolves the stored host name on every call, then resolves its numeric address once more. A
	 * lookup failure is logged and yields null, which tryNtlmLogin passes straight to the SMB
	 * logon.
	 */
	public final UniAddress getDomainController() {
		try {
			final UniAddress ret = UniAddress.getByName(this.dc, true);
			return UniAddress.getByName(ret.getHostAddress(),true);
		} catch (final java.net.UnknownHostException e) {
			Debug.logWarning(Debug.auth, "Failed to resolve the domain controller address " + this.dc);
			return null;
		}
	}

	/**
	 * Returns the field itself, so callers share this array.
	 */
	public final String[] getDefaultDomains() {
		return defaultDomains;
	}

	public boolean getDefaultDomainsOnly() {
		return defaultDomainOnly;
	}

	/**
	 * The vds virtual directory type is loaded when the base options mark this as a virtual
	 * directory; otherwise the ad type is loaded.
	 */
	public ActiveDirectoryType getPrincipalType() {
		if (isVirtualDirectory()) {
			return directory.getOrLoadPrincipalType("vds", VirtualDirectoryType.class);
		}
		return directory.getOrLoadPrincipalType("ad", ActiveDirectoryType.class);
	}

}
