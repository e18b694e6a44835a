/*
 * Lets a user's name be edited as a setting. The editor reads the submitted value, trims it and
 * checks it with the user admin name check, and stores it only when that check gives no error
 * message. When the view is built, it copies the current stored value into the scope as
 * setting.value.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import tsi.admin.UserAdmin;

/**
 * Sets the name of the user.
 */
public final class NewUserName
  extends Setting
{
  /**
   * @return {@inheritDoc}
   */
  public final SettingEditor getEditor(final SettingContainer container)
  {
    final Editor ret = new Editor();
    ret.init(this);
    return ret;
  }

  /**
   * @see NewUserName
   */
  private final static class Editor
    extends AbstractSettingEditor
  {
    public final boolean process(final GetProperty form, final GetPutProperty store)
    {
      String newUserName = SimpleProperties.loadString(form, null, null);
      // No submitted value counts as no change and is accepted without touching the store.
      if (newUserName == null)
        return true;
      // Trimming comes before the check, so the name that is checked is the same one that gets
      // saved.
      newUserName = newUserName.trim();

      // check the logon name.
      mainErrorMessage = UserAdmin.getUserNameError(newUserName, -1).getMessage();
      // A non-null message means the name was rejected; it stays in mainErrorMessage and nothing
      // is stored.
      if (mainErrorMessage != null)
        return false;

      SimpleProperties.saveString(store, null, newUserName);
      return true;
    }

    public final boolean modifyScope(final Scope scope, final GetProperty store)
    {
    if (!super.modifyScope(scope, store))
      return false;

    // the custom view needs a setting.value.
    SimpleProperties.saveString(scope, "setting.value", getCurrentValue(store));
    return true;
  }
  }
}
