/*
 * Lets an admin enter the principal encoding for a user and checks it before it is stored.
 * getEditor builds an Editor that takes the user directory and user from its container: a
 * ModifyPrincipal container supplies both, while a MigratePrincipals container supplies the
 * directory and the editor takes the user passed earlier to setUser. process reads the submitted
 * encoding, stores it, and rejects it if no principal can be built or if it is reserved for the
 * user. modifyScope fills a page scope with the search term, directory, user id and current
 * principal, plus guessed matches when the URL asks for them.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

import tsi.sdk.settings.containers.MigratePrincipals;
import tsi.sdk.settings.containers.ModifyPrincipal;
import tsi.sdk.view.acl.ActiveDirectoryCheckNames;

public class PrincipalLookup extends Setting
  implements Cloneable
{
  private User_ myUser = null;

  /**
   * Object.clone is shallow, so the copy shares the same myUser reference.
   */
  public PrincipalLookup getCopy() {
    try {
      return (PrincipalLookup)super.clone();
    } catch (CloneNotSupportedException cnse) {
      return null;
    }
  }

  public void setUser(User_ user)
  { myUser = user; }


  public SettingEditor getEditor(SettingContainer container)
  {
    Editor editor = new Editor();
    editor.init(this, container);
    return editor;
  }


  public static class Editor extends AbstractSettingEditor
  {
    private UserDirectory directory;
    private CTractionUrl url;
    private User_ myUser;


    /**
     * For any other container type, directory and myUser stay null and only the URL is set.
     */
    public void init(PrincipalLookup setting, SettingContainer container) {
      super.init(setting);

      if (container instanceof ModifyPrincipal) {
        ModifyPrincipal mp = (ModifyPrincipal)container;
        directory = mp.getUserDirectory();
        myUser = (User_)mp.getUser();
      }
      else if (container instanceof MigratePrincipals) {
        MigratePrincipals mp = (MigratePrincipals)container;
        directory = mp.getUserDirectory();
        myUser = setting.myUser;
      }

      Context context = container.getContext();
      this.url = context.getUrl();
    }

    public boolean process(ReadOnlyPropStore form, ReadWritePropStore store) {
      final String encoding = SimpleProperties.loadString(form, null, null);


      // No submitted encoding counts as success and leaves the store untouched.
      if (encoding == null) return true;
      else {
        Debug.auth.println("Asking ", (directory == null ? null : directory.getName()), " to create principal from encoding ", encoding);

        final Principal principal = Principal_.create(directory, encoding);

        // The encoding is saved before it is checked, so the entered text is kept even when an
        // error is returned.
        SimpleProperties.saveString(store, null, encoding);

        if (isInvalid(principal)) {
          mainErrorMessage = i18n.core("principal_error_message_invalid_encoding", new String[] { encoding });
          return false;
        }
        else if ((myUser != null) && TractionType.isInvalidTractionUserPrincipalForUser(principal, myUser)) {
          mainErrorMessage = i18n.core("principal_error_message_reserved_encoding", new String[] { encoding });
          return false;
        }

        return true;
      }
    }

    protected boolean isInvalid(Principal principal) {
      return (principal == null);
    }

    public boolean modifyScope(Scope scope, ReadOnlyPropStore store) {
      if (!super.modifyScope(scope, store)) return false;

      // Returning false without a user or principal leaves the scope without the lookup variables.
      if (myUser == null) return false;

      final Principal principal = myUser.getPrincipal();
      if (principal == null) return false;

      // Searches by account name when the principal is valid, otherwise by the user's own name.
      final String search = (principal.isValid() ? principal.getAccountName() : myUser.getName());
      final int userid = myUser.getId();

      if (SimpleProperties.loadBoolean(url, "guess", false)) {
        final String guess[] = ActiveDirectoryCheckNames.guessMatchingPrincipal(search, userid, directory);

        // "guessed" is set even when no guess is found, so the page can tell a guess was tried.
        scope.setVariable("guessed", "t");
        if (guess != null) scope.setVariable("guess", guess);
      }

      scope.setVariable("search", search);
      scope.setVariable("dir", directory.getName());
      scope.setVariable("userid", String.valueOf(userid));
      scope.setVariable("principal", principal.toArray());
      scope.setVariable("principal_type", principal.getType().getName());
      scope.setVariable("principal_type_display", principal.getType().getDisplayName());

      SimpleProperties.saveString(scope, "setting.value", getCurrentValue(store));
      // The default is an encoding derived from the user id, shown next to the current value.
      SimpleProperties.saveString(scope, "setting.default", TractionUser.getEncodingForId(userid));

      return true;
    }
  }
}
