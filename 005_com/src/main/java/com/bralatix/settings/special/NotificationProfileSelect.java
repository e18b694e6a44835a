/*
 * Single-select setting that lists the current user's notification profiles. Each profile is
 * stored by its name and shown by its display name for the request context. The setting is allowed
 * only for a signed-in user whose permissions allow seeing profile details.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.User;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

public final class NotificationProfileSelect extends Select {
	@Override
	public final SettingEditor getEditor(SettingContainer container) {
		final SingleSelectEditor editor = getSelectEditor(container);
		for (final NotificationProfile p : container.getUser().getUserPreferences(container.getContext())
				.getNotificationProfiles()) {
			// The option value is the profile name, and the label is resolved through the
			// container's context.
			editor.addOption(p.getName(), p.getDisplayName(container.getContext()));
		}
		return editor;
	}

	@Override
	public final boolean isAllowed(SettingContainer container) {
		final User user = container.getUser();
		return user != null && user.getPermissions(container.getContext()).canSeeProfileDetails();
	}
}
