/*
 * Supplies an email transport that offers each user one notification profile, built from an
 * anonymous property object that reads that user's preferred email. getNotificationProfiles wraps
 * this object into a default profile. getEmailAddress takes the sending address from the context's
 * personal preferences instead.
 */
package com.bralatix.view.listener.notifier.transport;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;

import java.util.Collection;
import java.util.Collections;

/**
 *  Uses the user's preferred email address to send the message directly, via email
 */
public final class PreferredEmailTransport extends EmailTransport {
	
	@SuppressWarnings("boxing")
	private final GetProperty getProperties(final Context context, final User user) {
		// Each getter reads the captured context and user on every call.
		return new EventTransport.GenericNotificationProfileGetProperty() {

			@Override
			public final String getName() {
				return "preferred-email";
			}

			@Override
			protected final int getUserId() {
				return user.getId();
			}
			
			@Override
			protected final String getDisplayName() {
				// Appends the address in parentheses to the localized default label, while the
				// edit view shows only the label.
				return i18n.core("setting_user_notifier_default_profile_default_value") + " (" + getAddress() + ')';  
			}
			
			@Override
			protected final String getDisplayNameForEdit() {
				return i18n.core("setting_user_notifier_default_profile_default_value");
			}
			
			@Override
			protected final String getType() {
				// the transport's name, not the profile's
				return PreferredEmailTransport.this.getName();
			}
			
			@Override
			protected final String getAddress() {
				return user.getPreferredEmail(context);
			}
			
			@Override
			protected final String getMessageFormat() {
				return "html";
			}
			
			@Override
			protected final boolean isAutomatic () {
				return true;
			}
		};
	}
	
	public PreferredEmailTransport(Configuration config) {
		super(config);
	}

	@Override
	public final String getEmailAddress(final Context context, final NotificationProfile profile) {
		// The address comes from the context's personal preferences, not from the profile
		// argument.
		return context.getPersonal().getPreferences().getPreferredEmail();
	}
	
	@Override
	public Collection<? extends NotificationProfile> getNotificationProfiles(Context context, User user) {
		// A singleton list, so each user gets exactly one profile here.
		return Collections.singletonList(getDefaultGenericNotificationProfileFromProperties(getProperties(context, user), user));
	}

}
