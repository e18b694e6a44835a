package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

import tsi.sdk.ReferenceType_;

public final class ReferenceTypeInfo extends ConfiguredElement 
{

	public ReferenceTypeInfo(Configuration config) {
		super(config);
	}
	public static final String PROP_ACTIVE = "active"; 
	public static final String PROP_PASSIVE = "passive";
	public static final String PROP_COMMENT = "comment";
	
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

	/**
	 * Whether references of this type may be shown as comments; a type is unless its "comment"
	 * property says otherwise.
	 */
	public final boolean isEligibleForDisplayingAsComment() {
		return SimpleProperties.loadBoolean(getConfiguration(), PROP_COMMENT, true);
	}

	/**
	 * The active and passive names (defaulting to this type's name) and the description, read
	 * from the configuration on each access.
	 */
	public final ReferenceType_.DisplayProperties asDisplayProperties() {
		return new ReferenceType_.DisplayProperties() {
			@Override
			public final String getActiveVoiceVerb() {
				return getActiveName(getName());
			}

			@Override
			public final String getPassiveVoiceVerb() {
				return getPassiveName(getName());
			}

			@Override
			public final String getDescription() {
				return ReferenceTypeInfo.this.getDescription();
			}
		};
	}
}
