package tsi.sdk.settings;

import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;

import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.settings.containers.UserSettings;

/**
 * This is a setting that sets a user's preferred email address.
 */
public class PreferredEmail extends TextArea
{

  /**
   *{@inheritDoc}
   */
  public SettingEditor getEditor(final SettingContainer container)
  {
    final Editor ret=new Editor();
    ret.init(this, container);
    return ret;
  }

  /**
   * Only allowed when there is a user whose profile details can be seen.
   */
  @Override
  public boolean isAllowed(SettingContainer container)
  {
    User user = container.getUser();
    // Hidden when there is no user or the viewer cannot see profile details.
    if (user == null || !user.getPermissions(container.getContext()).canSeeProfileDetails())
    {
      return false;
    }
    return true;
  }

  public static class Editor extends TextArea.Editor
  {
    protected static final String EXISTING = "existing";
    protected static final String PREFERRED = "preferred";
    protected GetProperty containerConfig = null;

    /**
     * Keeps a reference to the container configuration, which is used to look up
     * the user when modifying the scope.
     */
    public void init(final Setting setting, final SettingContainer container)
    {
      super.init(setting);
      // The namespace is looked up under the container's name, so the container's own
      // configuration is kept.
      containerConfig = container.getContext().getViewAssembly().getConfiguration().getNamespace(container.getName());
    }
    /**
     * Stores the new preferred address first, followed by the existing addresses
     * submitted with the form.
     */
    public boolean process(final GetProperty form, final GetPutProperty store)
    {
      String newPreferred = SimpleProperties.loadString(form, null, null);
      // A form without a new address leaves the store unchanged.
      if(newPreferred == null)
        return true;
      
      List<String> existingEmails =  new ArrayList<String>();
      SimpleProperties.loadList(form, EXISTING, existingEmails, 1);
      String preferred = SimpleProperties.loadString(form, PREFERRED, "");
      
      //remove the old preferred and new preferred.
      existingEmails.remove(preferred);
      existingEmails.remove(newPreferred);

      // The saved list always starts with the new preferred address. Example: existing [a, b, c],
      // old preferred a, new c gives [c, b].
      List<String> tempExisting = new ArrayList<String>();
      tempExisting.add(newPreferred);
      tempExisting.addAll(existingEmails);
      existingEmails = tempExisting;
      SimpleProperties.saveList(store, null, existingEmails, 1);
      return true;
    }
    
    /**
     * Sets two variables on the scope:
     * 
     * EXISTING: the existing list of addresses, which the processor needs. 
     * 
     * setting.value: the preferred address.
     */
    public boolean modifyScope(final Scope scope, final GetProperty store)
    {
      if(!super.modifyScope(scope, store))
        return false;
      //get user from container config 

      User_ user = UserSettings.getUserByIdNameOrPrincipal(scope.getContext(),containerConfig);
      if(user != null)
      {
        scope.setVariable("setting.value", user.getPreferredEmail(scope.getContext()));
        // The processor gets the user's local addresses as the existing list.
        scope.setVariable(EXISTING, user.getUserDataInterpreter().getEmailAddresses().getLocal());
      }
      else
      {
        // Without a user, the current value itself is used as the existing list.
        scope.setVariable(EXISTING, scope.getVariable("setting.value"));
      }
      return true;
    }
     
  }
}
