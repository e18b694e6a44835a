/*
 * Offers the viewing user's notification profiles as a single-select setting, limited by
 * profile-detail permission. getEditor builds one option per profile from the container user's
 * preferences. The two hasRequiredPermission overloads check either that user or, when only a
 * context is given, whether any user in the journal qualifies.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

import java.util.List;
import java.util.function.Predicate;

/**
 * Choose a notification profile.
 */
public final class NotificationProfileSelect extends Select {
	
	public static final boolean canSeeProfileDetails(final Context c, final User u) {
		return u.getPermissions(c).canSeeProfileDetails();
	}
	
	public static final boolean canSeeAnyProfileDetails(final Context c) {
		// Streams every journal user and stops at the first one who can see profile details; with
		// no users the result is false.
		return c.getJournal().getUsers().getAll(UserSet.SortOrder.NONE).stream().anyMatch(seeProfileDetailsChecker(c));
	}
	
	public static final Predicate<User> seeProfileDetailsChecker(final Context c) {
		return u -> u.getPermissions(c).canSeeProfileDetails();
	}
	
	private static final List<? extends NotificationProfile> getNotificationProfiles(final Context ctx, final User userForWhomViewing) {
		return userForWhomViewing.getUserPreferences(ctx).getNotificationProfiles();
	}

	// STRUCTORS

	public NotificationProfileSelect(final Configuration configuration) {
		super(configuration);
	}

	// EXTENSION

	@Override
	public final SettingEditor getEditor(final SettingContainer container) {
		final User u = container.getUser();
		// Without a user there are no preferences to list, so no editor is returned.
		if (u == null) {
			return null;
		}
		final SingleSelectEditor ret = getSelectEditor(container);
		for (final NotificationProfile elt : getNotificationProfiles(container.getContext(), u)) {
			// The profile name is the stored value, and the display name, resolved for the current
			// context, is the label.
			ret.addOption(elt.getName(), elt.getDisplayName(container.getContext()));
		}
		return ret;
	}

	@Override
	public final boolean hasRequiredPermission(final SettingContainer container) {
		final User u = container.getUser();
		// A container with no user fails the check instead of reaching getPermissions on null.
		return u != null && canSeeProfileDetails(container.getContext(), u);
	}

	@Override
	public final boolean hasRequiredPermission(final Context ctx) {
		return canSeeAnyProfileDetails(ctx);
	}
}
