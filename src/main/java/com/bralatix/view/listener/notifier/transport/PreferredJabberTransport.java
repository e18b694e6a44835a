/*
 * Addresses each user by the Jabber user name stored in their own preferences, not by a
 * per-profile address. It offers every user exactly one automatic notification profile named
 * preferred-jabber with text format, and that profile's address is the same preference value.
 */
package com.bralatix.view.listener.notifier.transport;

import com.bralatix.jabber.JabberService;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Collection;
import java.util.Collections;

public final class PreferredJabberTransport extends JabberTransport
{
	public PreferredJabberTransport(com.bralatix.sdk.Configuration config)
	{
		super(config);
	}

	/**
	 * The profile argument is not used. Base methods such as getSentId and setupChat call this
	 * override, so they also use the preference value, which is returned as stored without a
	 * server domain added.
	 */
	public final String getJabberAddress(Context context, NotificationProfile ignored)
	{
		User user = context.getUser();
		return this.getJabberAddress(context, user);
	}

	public final Collection<? extends NotificationProfile> getNotificationProfiles(Context context, User user)
	{
		// Always a one-element list, so a user has exactly one profile of this type.
		return Collections.singletonList(this.getDefaultGenericNotificationProfileFromProperties(
			new GenericNotificationProfileProperties(context, user),
			user));
	}

	private final String getJabberAddress(Context context, User user)
	{
		return SimpleProperties.loadString(user.getUserPreferences(context).getProperties(), JabberService.PROP_JABBER_USERNAME);
	}

	private final class GenericNotificationProfileProperties extends EventTransport.GenericNotificationProfileGetProperty
	{
		private final Context context;
		private final User user;

		private GenericNotificationProfileProperties(Context context, User user)
		{
			this.context = context;
			this.user = user;
		}

		@Override
		public final String getName()
		{
			return "preferred-jabber";
		}

		@Override
		protected final int getUserId()
		{
			return this.user.getId();
		}

		@Override
		protected final String getDisplayName()
		{
			// The display name ends with the user's current preference address in parentheses; the
			// edit form leaves it out.
			return i18n.core("notifier_transport_preferred_jabber_displayname") + " (" + this.getAddress() + ")";
		}

		@Override
		protected final String getDisplayNameForEdit()
		{
			return i18n.core("notifier_transport_preferred_jabber_displayname");
		}

		@Override
		protected final String getType()
		{
			// Uses the enclosing transport's name as the profile type.
			return PreferredJabberTransport.this.getName();
		}

		@Override
		protected final String getAddress()
		{
			return PreferredJabberTransport.this.getJabberAddress(this.context, this.user);
		}

		@Override
		protected final String getMessageFormat()
		{
			return "text";
		}

		@Override
		protected final boolean isAutomatic()
		{
			return true;
		}
	}
}
