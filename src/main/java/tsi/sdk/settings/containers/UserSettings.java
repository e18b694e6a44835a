package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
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
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.sdk.Context_;
import tsi.sdk.admin.JournalAuthenticator_;
import tsi.sdk.admin.principal.Principal_;

/**
 * Setting container for the settings of a single target user.
 */
public class UserSettings extends SettingContainer {

    /**
     * The set of setting names that should be treated as 'cookie' properties.
     */
    private static final List<String> COOKIE_SETTING_NAMES = ImmutableList.of("skin", "locale", "ss", "visual_effects",
            "tips", "euo", "draftmode");

    public static final String PARAM_USER = "user";
    public static final String PARAM_USERID = "userid";
    public static final String PARAM_PRINCIPAL = "principal";


    /**
     * Get the user related to the current request. This can behave differently
     * depending on what params are passed.
     */
    public static final User_ getUserByIdNameOrPrincipal(Context context, GetProperty config) {
        // Each lookup parameter's URL name is configurable; the config value names the URL
        // parameter to read, falling back to the literal constant when unset.
        String userIdParam = SimpleProperties.loadString(config, PARAM_USERID, PARAM_USERID);
        String userNameParam = SimpleProperties.loadString(config, PARAM_USER, PARAM_USER);
        String principalEncodingParam = SimpleProperties.loadString(config, PARAM_PRINCIPAL, PARAM_PRINCIPAL);

        // Precedence is user id, then user name, then principal encoding, then the request's own
        // user. -1 marks an absent or unparsable id, so an id of -1 can never select a user.
        int userId = SimpleProperties.loadInt(context.getUrl(), userIdParam, -1);
        if (userId != -1) {
            return Engine.atoms.getUser(userId);
        } else {
            String userName = SimpleProperties.loadString(context.getUrl(), userNameParam, null);
            if (userName != null) {
                return Engine.atoms.getUser(userName);
            } else {
                String princialEncoding = SimpleProperties.loadString(context.getUrl(), principalEncodingParam, null);
                if (princialEncoding != null) {
                    // A principal encoding that cannot be parsed yields the engine's invalid user
                    // rather than null, so callers still get a non-null target.
                    Principal principal = Principal_.create(null, princialEncoding);
                    if (principal == null) {
                        return Engine.atoms.getInvalidUser();
                    } else {
                        return (User_) principal.getTractionUser();
                    }
                } else {
                    // With none of the three parameters present the container edits the settings
                    // of the user making the request.
                    return (User_) context.getUser();
                }
            }
        }
    }


    /**
     * The default target user.
     */
    protected User_ targetUser;


    public UserSettings(Context context, Configuration config) {
        super(context, config);
        // Runs during construction, so an override of getInitUser sees the state the superclass
        // constructor has set up, but not any fields initialised by a subclass.
        this.targetUser = getInitUser(context, config);
    }

    @Override
    public SettingType getDefaultSettingType() {
        return getSettingFactory().getUserSettingType();
    }

    /**
     * called by the constructor to init the targetUser. By default this supports
     * the numeric id of a user, their username or a principal encoding.
     */
    protected User_ getInitUser(Context context, GetProperty config) {
        return getUserByIdNameOrPrincipal(context, config);
    }

    /**
     * Overridden to return the user with settings to load/save.
     */
    @Override
    public PropStore getPropertyStore() throws AuthenticationException {
        // A null target means there is nothing to load or save; callers get a null store rather
        // than an exception.
        if (targetUser == null) {
            return null;
        } else {
            // The admin check for the target user runs before the read/write store is handed out,
            // so a failed check throws AuthenticationException and no store is returned.
            context.getSecurityManager().checkUserAdminX(targetUser);
            return targetUser.getUserDataInterpreter().getPropStoreForReadWrite(ctx().getUserContext());
        }
    }

    /**
     * Extra handling for username and password. This happens during the
     * notifyApplyChanges.
     */
    @Override
    public void notifyApplyChanges(GetProperty values) {
        if (targetUser == null) {
            // nothing to do
            return;
        } else {
            // if we've changed the username we need to update our targetUser
            // from the Engine so the updateForCurrentUser can work properly
            if (values.getProperty("username") != null) {
                // A renamed user is re-fetched by id, which stays stable, so the equality check
                // with the current user and the later name lookups see the new name.
                targetUser = Engine.atoms.getUser(targetUser.getId());
            }

            // Locale, cookie and login updates only make sense for the user making the request;
            // editing another user's settings never touches this request's cookies or login.
            if (targetUser.equals(context.getUser())) {
                updateForCurrentUser(values);
            } else {
                // nothing to do for other users
            }
        }
    }


    /**
     * Overridden to return the user we are operating on.
     */
    @Override
    public final User getUser() {
        return targetUser;
    }


    /**
     * Handles changed settings that affect the current user.
     */
    private final void updateForCurrentUser(GetProperty values) {
        // Locale handling runs first because the username/password step may throw a
        // MessageException, which would otherwise skip the locale update.
        handleLocaleChange(values);
        handleUsernameOrPasswordChange(values);
    }

    /**
     * Checks if the locale or another cookie setting is among this container's
     * settings, and if so, handles the change.
     */
    private final void handleLocaleChange(GetProperty values) {

        boolean resetCookieProps = false;
        boolean updateThreadLocale = false;
        // The loop checks which settings this container holds, not which values changed, so a
        // container that includes locale always resets cookie properties on apply.
        for (Setting setting : getSettings()) {
            String settingName = setting.getName();
            if ("locale".equals(settingName)) {
                // locale is a special case. it is stored in cookies so
                // we have to reset the cookie properties and update the
                // locale on this thread right away so the rest our our
                // processing in this request acurately sees the updated values
                resetCookieProps = true;
                updateThreadLocale = true;
            } else if (COOKIE_SETTING_NAMES.contains(settingName)) {
                // this is also a cookie setting but it does not affect the
                // locale we use on this thread.
                // but we still have to update the locale because we
                // pre-puplate it with a bunch of other properties we dont
                // have to track down which one has changed.
                updateThreadLocale = true;

            }
        }
        if (resetCookieProps) {
            ctx().resetCookieProperties();
        }

        if (updateThreadLocale) {
            // if something changed we want to make sure we update our threadlocal
            // data since this thread is reused in the rest of the flow
            ThreadLocalData.updateLocale();
        }
    }

    /**
     * Checks if a username or password has changed. If so this handles building and
     * updated login based on the information provided.
     */
    private final void handleUsernameOrPasswordChange(GetProperty values) {
        String newUserName = values.getProperty("username");
        // The encrypted form is tried first; a plain "password" value is accepted only when no
        // encrypted value is present.
        String newPassword = SimpleProperties.loadJournalEncrypted(values, "password", null);

        if (newPassword == null) {
            // fall back to checking even though it isn't encrypted...
            newPassword = SimpleProperties.loadString(values, "password", null);
        }

        // A new username with no password cannot build a login, so the change is reported through
        // a MessageException telling the user to log in again.
        if (newUserName != null) {
            // username changed
            if (newPassword != null) {
                // and password provided
                updateLogin(newUserName, newPassword);
            } else {
                // just username changed...
                throw new MessageException(i18n.core("usetup_personalinfo_change_username_confirmation_message",
                        "<b>" + newUserName + "</b>", "<a href=\"" + getLoginUrl() + "\">", "</a>"));
            }
        } else {
            // username didn't change...

            if (newPassword != null) {
                // ...just password changed
                updateLogin(targetUser.getName(), newPassword);
            } else {
                // ...neither changed. nothing to do.
            }
        }
    }


    /**
     * @return the login url with a welcome message.
     */
    private final String getLoginUrl() {
        return context.getUrl().getUrlGenerator().login(null, SecurityViolationType.Welcome.getMessage());
    }


    /**
     * Creates a new login for the target user and sets it on the current
     * request.
     */
    private final void updateLogin(String userName, String password) {
        try {
            // The login carries the target user's principal and a journal token rather than a
            // password check; the password value only decides whether this runs.
            Login<?> login = new SimpleLogin(userName, (String) null, null);
            login.setPrincipal(targetUser.getPrincipalImpl());
            JournalAuthenticator_.setToken(login);

            UserDirectory directory = AuthProvider.getCurrentUserDirectory();
            LoginManager loginManager = directory.getLoginManager();
            Context_ ctx = ctx();
            loginManager.setLogin(ctx.req, ctx.res, login, getLoginDuration());
        } catch (UserDirectoryException | IOException e) {
            // Failures are logged only, so the settings change stands even if the login cookie
            // could not be replaced.
            e.printStackTrace(Debug.log);
        }
    }

    /**
     * @return the duration to use when creating a new login based on the server
     * settings.
     */
    private final long getLoginDuration() {
        // Negative and zero values are codes passed to setLogin, not durations: 0 means session,
        // -1 configured duration, -2 configured duration with IP encoding, -100 session with IP
        // encoding.
        GetProperty serverProps = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
        // A missing or zero login_duration means a session-length login; IP encoding defaults on.
        int durationSetting = SimpleProperties.loadInt(serverProps, "login_duration", 0);
        boolean encodeLoginWithIp = SimpleProperties.loadBoolean(serverProps, "ip_based_cookie_default", true);
        if (durationSetting == 0) {
            if (encodeLoginWithIp) {
                // session + encoded login
                return -100;
            } else {
                // session, no encoding
                return 0;
            }
        } else {
            if (encodeLoginWithIp) {
                // configured duration + encoded login
                return -2;
            } else {
                // configured duration, no encoding
                return -1;
            }
        }
    }

    /**
     * Shorthand to get the TSI Context_ from the super class's context.
     */
    private final Context_ ctx() {
        return (Context_) context;
    }

}
