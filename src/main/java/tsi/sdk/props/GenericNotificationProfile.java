/*
 * Adapts generic stored key/value properties into a NotificationProfile, reading "name", "type",
 * "auto" and "userid". The display names come from the event transport named by "type", which the
 * configured event listener factory resolves. When no transport is found, the raw name is used
 * instead. A profile counts as the default when its name equals the owner's
 * "notifier_default_profile" setting.
 */
package tsi.sdk.props;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.props.GenericComplexProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import tsi.config.ConfigurationManager;

public class GenericNotificationProfile extends GenericComplexProperty implements NotificationProfile {
	
	protected final User_ getUser() {
		// A missing "userid" property is read as -1 before the user lookup.
		return Engine.atoms.getUser(SimpleProperties.loadInt(this, "userid", -1));
	}
	
	@Override
	public String getName() {
		return getProperty("name");
	}

	@Override
	public String getDisplayName(Context i18nContext) {
		EventTransport transport = getTransport();
		// Falls back to the stored name when no transport is registered for this profile's type.
		if (transport==null) return getName();

		return transport.getDisplayName(i18nContext, this);
	}

	@Override
	public String getDisplayNameForEdit(Context i18nContext) {
		EventTransport transport = getTransport();
		if (transport==null) return getName();

		return transport.getDisplayNameForEdit(i18nContext, this);
	}

	@Override
	public boolean isDefault() {
		// Resolves the owner again on every call and reads the setting from their properties with
		// defaults; when it is unset, no profile is the default.
		String defaultProfileName = SimpleProperties.loadString(getUser().getUserDataInterpreter().getPropertiesWithDefaults(), "notifier_default_profile", null);
		if (defaultProfileName==null) return false;

		return defaultProfileName.equals(getName());
	}

	@Override
	public boolean isAutomatic() {
		return SimpleProperties.loadBoolean(this, "auto", false);
	}

	@Override
	public EventTransport getTransport() {
		// Resolved on each call with no caching, and it may return null, which the display-name
		// methods handle.
		return ConfigurationManager.getEventListenerFactory().getTransport(getTransportName());
	}

	public String getTransportName() {
		return getProperty("type");
	}

	
}
