/*
 * Reads four boolean flags for a user directory's authentication methods from a configuration
 * property source once, in the constructor, and holds them in final fields exposed by getters.
 * Only the allow_skip flag passes an explicit default of true. The other three flags are read
 * without one.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * These options are common to all of the Authentication Methods.
 *
 */
public class AuthenticationMethodOptions {

    public static final String PROP_ENABLE_BASIC = "enable_basic";
    public static final String PROP_INSECURE_BASIC = "insecure_basic";
    public static final String PROP_VIRTUAL_DIRECTORY = "virtual_directory";
    /**
     * Property key read into allowSkip, which is exposed under the longer name
     * allowSkipNewLoginWhenAuthorizationHeaderMissing.
     */
    public static final String PROP_ALLOW_SKIP = "allow_skip";
    
    /** directory to which these options are associated. */
    protected final UserDirectory directory;

    protected final boolean virtualDirectory;

    // General attribute for Authentication Methods that can follow web 
    // authentication protocols
    protected final boolean enableBasic;
    protected final boolean insecureBasic;
    protected final boolean allowSkip;
    

    public AuthenticationMethodOptions(UserDirectory directory, 
            GetProperty config) {
        this.directory = directory;

        insecureBasic = SimpleProperties.loadBoolean(config, PROP_INSECURE_BASIC);
        virtualDirectory = SimpleProperties.loadBoolean(config, PROP_VIRTUAL_DIRECTORY);
        enableBasic = SimpleProperties.loadBoolean(config, PROP_ENABLE_BASIC);
        // Because of the explicit true default, a configuration that omits allow_skip still
        // reports true from allowSkipNewLoginWhenAuthorizationHeaderMissing.
        allowSkip = SimpleProperties.loadBoolean(config, PROP_ALLOW_SKIP, true);
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Getter Methods
    ///////////////////////////////////////////////////////////////////////
    public final boolean isVirtualDirectory() {
        return virtualDirectory;
    }

    public final boolean getEnableBasic() {
        return enableBasic;
    }
    
    public final boolean getInsecureBasic() {
        return insecureBasic;
    }
    
    /**
     * Returns the flag loaded from the "allow_skip" property.
     */
    public final boolean allowSkipNewLoginWhenAuthorizationHeaderMissing() {
        return allowSkip;
    }
}
