/*
 * Offers a select setting whose choices are the current user's notification profiles, read from
 * that user's preferences each time an editor is built.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

public class NotificationProfiles extends Select {
  public NotificationProfiles(Configuration config) {
    super(config);
  }


  @Override
  public SettingEditor getEditor(final SettingContainer container) {
    final SingleSelectEditor editor = getSelectEditor(container);
    // Options follow the order of getNotificationProfiles; if the user has no profiles, no options
    // are added here.
    for (final NotificationProfile p : container.getUser().getUserPreferences(container.getContext()).getNotificationProfiles()) {
      // The profile name is the option's value, and the label is resolved with the container's
      // context.
      editor.addOption(p.getName(), p.getDisplayName(container.getContext()));
    }
    return editor;
  }
}
