package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

public final class ReferenceTypeInfo extends ConfiguredElement 
{

	public ReferenceTypeInfo(Configuration config) {
		super(config);
	}
	public static final String PROP_ACTIVE = "active"; 
	public static final String PROP_PASSIVE = "passive";
	
	public final void setConfiguration(Configuration config) {
		super.setConfiguration(config);
	}

	/**
	 * This always reports false, whatever the configuration holds.
	 */
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		return false;
	}		

	/**
	 * A missing "active" property falls back to defval rather than to null.
	 */
	public final String getActiveName(String defval) {
		return SimpleProperties.loadString(getConfiguration(), PROP_ACTIVE, defval);
	}

	/**
	 * A missing "passive" property falls back to defval.
	 */
	public final String getPassiveName(String defval) {
		return SimpleProperties.loadString(getConfiguration(), PROP_PASSIVE, defval);
	}
}
