/*
 * Holds four login-method switches that load reads from configuration. The fields are volatile, so
 * values written by a reload are seen by threads that call the getters.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

public class AuthenticationMethodOptions {

	public static final String    PROP_ENABLE_BASIC      = "enable_basic";
	public static final String    PROP_INSECURE_BASIC    = "insecure_basic";
	public static final String    PROP_VIRTUAL_DIRECTORY = "virtual_directory";
	public static final String    PROP_ALLOW_SKIP        = "allow_skip";

	// virtual directory
	private volatile boolean         virtualDirectory;
	private volatile boolean         enableBasic;
	private volatile boolean         insecureBasic;
	private volatile boolean         allowSkip;

	/**
	 * Until load runs, every getter returns false. When allow_skip is missing it defaults to true;
	 * the other three keys fall back to loadBoolean's own default.
	 */
	protected void load(GetProperty config) {
		this.insecureBasic = SimpleProperties.loadBoolean(config, PROP_INSECURE_BASIC);
		this.virtualDirectory = SimpleProperties.loadBoolean(config, PROP_VIRTUAL_DIRECTORY);
		this.enableBasic = SimpleProperties.loadBoolean(config, PROP_ENABLE_BASIC);
		this.allowSkip = SimpleProperties.loadBoolean(config, PROP_ALLOW_SKIP, true);
	}

	public final boolean isVirtualDirectory() {
		return virtualDirectory;
	}

	public final boolean getEnableBasic() {
		return this.enableBasic;
	}

	public final boolean getInsecureBasic() {
		return insecureBasic;
	}

	public final boolean allowSkipNewLoginWhenAuthorizationHeaderMissing() {
		return allowSkip;
	}
}
