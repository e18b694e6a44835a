/*
 * A single-select setting for choosing one of the container user's email addresses. The editor's
 * options come from the user's preference properties under "emails", and its default is the user's
 * preferred address. With no user, no options are loaded and modifyScope returns false. The
 * setting is allowed only when a user exists and that user's permissions allow seeing profile
 * details.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

public class EmailAddressSelect extends Select 
{
  public static final class Editor extends SingleSelectEditor
  {
    private String containerUserEmailAddress;

    public final void init(Setting setting, String containerUserEmailAddress)
    {
      super.init(setting);
      this.containerUserEmailAddress = containerUserEmailAddress;
    }
    
    
    @Override
    public final String getHardCodedDefault(GetProperty store)
    {
      // The default ignores the store and is the preferred address passed to init.
      return containerUserEmailAddress;
    }
    
    @Override
    public final boolean modifyScope(Scope scope, GetProperty store)
    {
      // A null address, from a missing user or a missing preferred address, makes modifyScope
      // return false without calling the parent.
      if(containerUserEmailAddress == null)
      {
        return false;
      }
      return super.modifyScope(scope, store);
    }
    

  }
  
  public static final String KEY_EMAILS = "emails";
  
  @Override
  public SettingEditor getEditor(SettingContainer container)
  {
    final Editor ret = new Editor();
    final Context context = container.getContext();
    final User user = container.getUser();
    // The preferred address is resolved once, when the editor is built.
    ret.init(this, user == null ? null : user.getPreferredEmail(context));
    if(user != null)
    {
      // Options are read from the user's preference properties under KEY_EMAILS.
      ret.loadOptions(user.getUserPreferences(context).getProperties(), KEY_EMAILS);
    }
    return ret;
  }
  
  @Override
  public boolean isAllowed(SettingContainer container)
  {
    final User user = container.getUser();
    if(user != null && user.getPermissions(container.getContext()).canSeeProfileDetails()) { return true; }
    return false;
  }
}
