/*
 * Adds one rule to the base permission check: people cannot be added when the current user
 * directory disables user creation.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.SettingContainer;

import tsi.auth.AuthProvider;

public final class PeopleAddCollection
  extends AdminObjectCollection
{
  @Override
  public boolean isAllowed(final SettingContainer container)
  {
    if (!super.isAllowed(container))
      return false;
    return !AuthProvider.getCurrentUserDirectory().getDisableCreateUser();
  }
}
