package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.sdk.Context_;
import tsi.sdk.admin.JournalAuthenticator_;
import tsi.sdk.admin.principal.Principal_;

public class UserSettings extends SettingContainer {

  private static final List<String> COOKIE_SETTING_NAMES = Arrays.asList(
    "skin", "locale", "ss", "visual_effects", "tips", "euo", "draftmode");

  /** Some settings are controlled by URL params */
  public final static String PARAM_USER = "user";
  public final static String PARAM_USERID = "userid";
  public final static String PARAM_PRINCIPAL = "principal";

  /** Return the User_ to use (user id, name or principal in the URL params take precedence over the context's user) */
  public final static User_ getUserByIdNameOrPrincipal(Context context, ReadOnlyPropStore config) {
    // The config may rename each URL parameter; the default name is the constant itself, so with
    // no config the URL keys are "userid", "user" and "principal".
    String userIdParam = SimpleProperties.loadString(config, PARAM_USERID, PARAM_USERID);
    String userNameParam = SimpleProperties.loadString(config, PARAM_USER, PARAM_USER);
    String principalEncodingParam = SimpleProperties.loadString(config, PARAM_PRINCIPAL, PARAM_PRINCIPAL);

    // A numeric id wins over a name, and a name wins over a principal; -1 doubles as "not given",
    // so a URL userid of -1 falls through to the next check.
    int userId = SimpleProperties.loadInt(context.getUrl(), userIdParam, -1);
    if (userId != -1) {
      return Engine.atoms.getUser(userId);
    }

    String userName = SimpleProperties.loadString(context.getUrl(), userNameParam, null);
    if (userName != null) {
      return Engine.atoms.getUser(userName);
    }

    String princialEncoding = SimpleProperties.loadString(context.getUrl(), principalEncodingParam, null);
    if (princialEncoding != null) {
      // An encoding that does not parse yields the invalid user, not the context user, so a bad
      // principal parameter never silently edits the caller's own settings.
      Principal principal = Principal_.create(null, princialEncoding);
      if (principal == null) {
        return Engine.atoms.getInvalidUser();
      } else {
        return (User_) principal.getTractionUser();
      }
    }

    // lastly, just revert back to the context's user
    return (User_) context.getUser();
  }

  @Override
  public SettingType getDefaultSettingType() {
    return SettingType.USER;
  }


  /**
   * Null until init runs; getPropertyStore and notifyApplyChanges treat null as nothing to edit.
   */
  protected User_ targetUser = null;

  @Override
  public void init(Context context, ReadOnlyPropStore config, String name) {
    super.init(context, config, name);
    targetUser = getInitUser(context, config);
  }

  protected User_ getInitUser(Context context, ReadOnlyPropStore config) {
    return UserSettings.getUserByIdNameOrPrincipal(context, config);
  }

  @Override
  public PropStore2 getPropertyStore() throws AuthenticationException {
    // The admin check comes before the store is returned, so a caller without admin rights over
    // the target gets an exception rather than a writable store.
    if (targetUser == null) return null;

    // don't allow editing someone you can't admin
    context.getSecurityManager().checkUserAdminX(targetUser);

    return targetUser.getUserDataInterpreter().getPropStoreForReadWrite(context);
  }


  @Override
  public void notifyApplyChanges(ReadOnlyPropStore values) {
    if (targetUser == null) return;

    // re-get the user record if the "username" was included (implies we changed it)
    if (values.getProperty("username") != null) {
      // The cached record still holds the old name, and updateForCurrentUser compares and logs in
      // by this record, so it is reloaded by id first.
      targetUser = Engine.atoms.getUser(targetUser.getId());
    }

    // call us back if this is the current user
    if (targetUser.equals(context.getUser())) {
      updateForCurrentUser(values);
    }
  }

  @Override
  public final User getUser() {
    return targetUser;
  }

  /** updates things a user might "cache" for the session */
  private final void updateForCurrentUser(ReadOnlyPropStore values) {
    handleLocaleChange(values);
    handleUsernameOrPasswordChange(values);
  }

  /** if they are modifying a setting that affects their own session, they *must* see it immediately - change it */
  private final void handleLocaleChange(ReadOnlyPropStore values) {
    boolean resetCookieProps = false;
    boolean updateThreadLocale = false;
    // Looks at every setting this container offers, not just those changed in values, so any
    // container exposing a cookie-backed setting refreshes the thread locale.
    for (Setting setting : getSettings()) {
      String settingName = setting.getName();
      // Only "locale" also forces the cookie properties to be reset; the other cookie-backed names
      // only refresh the thread locale.
      if ("locale".equals(settingName)) {
        resetCookieProps = true;
        updateThreadLocale = true;
      } else if (COOKIE_SETTING_NAMES.contains(settingName)) {
        updateThreadLocale = true;
      }
    }
    if (resetCookieProps) {
      ((Context_) context).resetCookieProperties();
    }
    if (updateThreadLocale) {
      ThreadLocalData.updateLocale();
    }
  }

  /** if they are modifying a username or password setting, we must re-log them in with their new credentials */
  private final void handleUsernameOrPasswordChange(ReadOnlyPropStore values) {
    String newUserName = values.getProperty("username");
    // prefer the journal-encrypted password, fall back to the plain value
    String newPassword = SimpleProperties.loadJournalEncrypted(values, "password", null);
    if (newPassword == null) {
      newPassword = SimpleProperties.loadString(values, "password", null);
    }

    // A new username without a password cannot be turned into a new login, so the user is told to
    // log in again; the name is HTML-escaped because it is inserted into the message markup.
    if (newUserName != null) {
      if (newPassword != null) {
        // new username and password! - log them back in so they don't have to re-login
        updateLogin(newUserName, newPassword);
      } else {
        // just a new username (can't login with the old username anymore)
        throw new MessageException(i18n.core("usetup_personalinfo_change_username_confirmation_message",
            new String[]{"<b>"+StringEscapeUtils.escapeHtml4(newUserName)+"</b>", "<a href=\""+getLoginUrl()+"\">", "</a>"}));
      }
    } else if (newPassword != null) {
      // new password only (re-login with the new password)
      updateLogin(targetUser.getName(), newPassword);
    }
  }

  /** returns a URL to log in again */
  private final String getLoginUrl() {
    return context.getUrl().getUrlGenerator().login(null, SecurityViolationType.Welcome.getMessage());
  }

  /** attempts to update the login credentials (in Traction and the cookie jar) */
  private final void updateLogin(String userName, String password)
  {
    try
    {
      // The password argument is not passed on; the login is built from the name and the user's
      // principal, with a journal token set on it.
      Login<?> login = new SimpleLogin(userName, (String)null, null);
      login.setPrincipal(targetUser.getPrincipal());
      JournalAuthenticator_.setToken(login);

      UserDirectory directory = AuthProvider.getUserDirectory();
      LoginManager loginManager = directory.getLoginManager();
      Context_ ctx = (Context_)context;
      loginManager.setLogin(ctx.req, ctx.res, login, getLoginDuration());
    }
    catch (UserDirectoryException | IOException e) {
      // Failures are only logged, so the change itself stands and the user may just have to log in
      // again.
      e.printStackTrace(Debug.log);
    }
  }

  /** get the cookie duration to keep users logged in */
  private final long getLoginDuration() {
    // Returns one of four sentinel values chosen by whether a duration is set and whether cookies
    // are IP based, for example unset duration with IP cookies gives -100; the numeric meaning
    // belongs to LoginManager.setLogin.
    GetProperty serverProps = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
    int durationSetting = SimpleProperties.loadInt(serverProps, "login_duration", 0);
    boolean encodeLoginWithIp = SimpleProperties.loadBoolean(serverProps, "ip_based_cookie_default", true);

    if (durationSetting == 0) {
      if (encodeLoginWithIp) {
        return -100L;
      } else {
        return 0L;
      }
    } else {
      if (encodeLoginWithIp) {
        return -2L;
      } else {
        return -1L;
      }
    }

  }

}
