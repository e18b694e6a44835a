package com.bralatix.admin.ntlm;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import jcifs.smb1.Config;
import jcifs.smb1.UniAddress;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.ActiveDirectoryType;

/**
 * The NTLM and JCIFS settings of a user directory.
 */
public class NtlmConfig {

    public static final String PROP_ENABLE_BASIC = "enable_basic";
    public static final String PROP_INSECURE_BASIC = "insecure_basic";
    public static final String PROP_DOMAIN_CONTROLLER = "domain_controller";
    public static final String PROP_DEFAULT_DOMAIN = "default_domain";
    public static final String PROP_DEFAULT_DOMAIN_ONLY = "default_domain_only";
    public static final String PROP_ALLOW_SKIP = "allow_skip";
    public static final String PROP_VIRTUAL_DIRECTORY = "virtual_directory";

    public static final NtlmConfig get( UserDirectory directory )
    {
	// One instance per directory; create runs only if none is stored yet.
	return directory.getOrCreateComponent( NtlmConfig.class, NtlmConfig::create );
    }

    private static final NtlmConfig create( UserDirectory directory )
    {
	return new NtlmConfig(directory);
    }

    private boolean enableBasic = false;

    /**
     * Whether or not to allow PREFER_BASIC logins that use NTLM...
     * @return whether or not to allow PREFER_BASIC logins that use NTLM...
     */
    public final boolean getEnableBasic() {
	return enableBasic;
    }

    private boolean insecureBasic = false;

    /**
     * Whether or not to allow Basic logins to auth over an insecure connection...
     * @return whether or not to allow Basic logins over an insecure connection...
     */
    public final boolean getInsecureBasic() {
	return insecureBasic;
    }

    private boolean allowSkip = true;

    /**
     * @return the "allow_skip" setting.
     */
    public final boolean allowSkipNtlm() {
	return allowSkip;
    }

    private boolean virtualDirectory = true;

    /**
     * Is this user directory to be used to access a virtual directory service
     * (ie: Oracle Virtual Directory Service)?
     * @return bool
     */
    public final boolean isVirtualDirectory() {
	return virtualDirectory;
    }

    private String dc = null;
    private UniAddress domainController = null;

    public final UniAddress getDomainController() {
	try {
	    // Resolved on every call, not from the cached domainController, so address changes are
	    // picked up; the second lookup uses the resolved IP.
	    UniAddress ret = UniAddress.getByName(this.dc, true);
	    return UniAddress.getByName(ret.getHostAddress(), true);
	} catch (UnknownHostException e) {
	    Debug.logWarning( Debug.auth, "Failed to resolve the domain controller address "+this.dc);
	    // Callers get null when the name cannot be resolved, including when no domain controller
	    // was configured.
	    return null;
	}
    }

    private String[] defaultDomains = null;

    public final String[] getDefaultDomains() {
	return this.defaultDomains;
    }

    private boolean defaultDomainOnly = false;

    /**
     * Only use the specified default domains.
     */
    public boolean getDefaultDomainsOnly()
    {
	return this.defaultDomainOnly;
    }

    /**
     * Initialize the settings for JCIFS.
     * @param directory
     */
    private NtlmConfig( UserDirectory directory )
    {
	Configuration config = directory.getConfiguration();
	Debug.auth.println("Initializing NtlmConfig for " + directory.getName());
	load_ntlm( config.getNamespace( "ntlm" ) );
	// detect whether JESPA is configured
	boolean initializeForJespa = SimpleProperties.loadString( config, "jespa_jespa.bindstr", null )!=null;
	// Must follow load_ntlm's reads only loosely; load_ntlm already ran, so a domain from the
	// "ldap" login set later is not seen by its default-domain fallback.
	load_jcifs( config, initializeForJespa );
	if( !initializeForJespa )
	    load_ldap( config.getNamespace( "ldap" ) );
    }

    /**
     * Load the JCIFS config settings using sensible defaults.
     * @param config
     */
    private void load_jcifs( Configuration config, boolean initializeForJespa )
    {
	if( !initializeForJespa )
	{
// defaults used when JESPA isn't configured
	    jcifs.smb1.Config.setProperty("jcifs.smb.client.soTimeout", "300000");
	    jcifs.smb1.Config.setProperty("jcifs.netbios.cachePolicy", "1200");
	    jcifs.smb1.Config.setProperty("jcifs.smb.lmCompatibility", "0");
	    jcifs.smb1.Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
	}
// allow any other user specified JCIFS config properties to be used
	config.getNamespace( "jcifs", '.' ).forEach( (name,value) -> {
	    Config.setProperty(name, value);
	    // keep passwords out of the log
	    Debug.auth.println("NtlmConfig: setting JCIFS property ", name, "="+(StringUtils.containsIgnoreCase(name, "password") ? "***" : value));
	} );
    }

    /**
     * Configure the NTLM authentication for logging into the TN from the
     * NTLM service user.
     * @param config the "ldap" namespace of the user directory configuration.
     */
    private void load_ldap( GetProperty config )
    {
	String username = SimpleProperties.loadString( config, "login", null );
	String password = SimpleProperties.loadLicenseEncrypted( config, "password", null );
    	if( username!=null && password!=null ) {
    	    int backslash = username.indexOf('\\');
    	    if( backslash==-1 ) {
    		Config.setProperty("jcifs.smb.client.username", username);
    	    }else {
    		Config.setProperty("jcifs.smb.client.domain", username.substring(0,backslash));
    		Config.setProperty("jcifs.smb.client.username", username.substring(backslash+1));
    	    }
    	    Config.setProperty("jcifs.smb.client.password", password);
    	}
    }

    private void load_ntlm( GetProperty config )
    {
	this.enableBasic = SimpleProperties.loadBoolean( config, PROP_ENABLE_BASIC, false );
	this.insecureBasic = SimpleProperties.loadBoolean( config, PROP_INSECURE_BASIC, false );
	this.allowSkip = SimpleProperties.loadBoolean( config, PROP_ALLOW_SKIP, true );
	// The default here is false, unlike the field's initial value of true, so an unset property
	// gives false.
	this.virtualDirectory = SimpleProperties.loadBoolean( config, PROP_VIRTUAL_DIRECTORY, false );
	String dc = SimpleProperties.loadString( config, PROP_DOMAIN_CONTROLLER );
	if( StringUtils.isNotBlank(dc) ) {
	    try {
		// Kept even when resolution fails so getDomainController can retry later.
		this.dc = dc;
		this.domainController = UniAddress.getByName(dc, true);
	    } catch (UnknownHostException e) {
		Debug.logWarning( Debug.auth, "Failed to resolve the domain controller address "+dc);
	    }
	    Debug.auth.println("NtlmConfig using domain_controller=" + this.domainController);
	}else {
	    Debug.logWarning( Debug.auth, new ConfigurationException("No domain controller was specified"),
		    "User/group security principals are unlikely to work properly until this is resolved" );
	}
	ArrayList<String> defaultDomainList = new ArrayList<>();
	// When no default domain is listed, the JCIFS client domain is used if set, else an empty
	// array.
	SimpleProperties.loadList( config, PROP_DEFAULT_DOMAIN, defaultDomainList, 1 );
	if( !defaultDomainList.isEmpty() )
	{
	    this.defaultDomains = defaultDomainList.toArray(new String[defaultDomainList.size()]);
	}else {
	    String dd = Config.getProperty( "jcifs.smb.client.domain", null );
	    if( dd!=null )
		this.defaultDomains = new String[] { dd };
	    else
		this.defaultDomains = new String[0];
	}
	if( Debug.auth.enabled() )
	{
	    Debug.auth.println("NtlmAuthenticator using "+defaultDomains.length+" default domains:"
		    +StringUtil.join(Arrays.asList(defaultDomains),' '));
	}
	this.defaultDomainOnly = SimpleProperties.loadBoolean( config, PROP_DEFAULT_DOMAIN_ONLY, false );
    }

    public ActiveDirectoryType getPrincipalType( UserDirectory directory )
    {
	// The "vds" or "ad" principal type is registered depending on the virtual_directory setting.
	if( isVirtualDirectory() )
	{
	    return (ActiveDirectoryType)directory.registerPrincipalType("vds");
	}else {
	    return (ActiveDirectoryType)directory.registerPrincipalType("ad");
	}
    }

}
