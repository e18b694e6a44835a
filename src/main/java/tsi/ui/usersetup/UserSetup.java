/*
 * Runs the per-user setup screens, where an administrator (or the user, for a forced password
 * change) edits one user's account. `handle` works in a fixed order: it finds the target user from
 * the `userid` or `user` parameter, finds the requesting user, checks user-admin rights, then
 * builds a `UserSetup` and runs it. `createPage` picks one of six inner pages by name. All pages
 * read and may replace the shared `userToManage` field of the enclosing instance. Button labels
 * become numeric method codes in `createAction`. `processMethod` handles the two redirect codes,
 * and each page's `process` handles the rest.
 */
package tsi.ui.usersetup;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NotFoundMessageException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.UrlBuilder;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthException;
import tsi.auth.AuthProvider;
import tsi.auth.PasswordChangeRequiredException;
import tsi.config.ConfigurationManager;
import tsi.config.ConfigurationUtils;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;
import tsi.sdk.view.acl.PrincipalDetails;
import tsi.ui.HandlerAction;
import tsi.ui.Page;
import tsi.ui.SetupHandler;
import tsi.view.URLspec;

@Deprecated
public final class UserSetup extends SetupHandler {
  /**
   * Page names used by `createPage`, returned by each page's `getPageKey`, and built into resource
   * keys such as `usetup_password_section_title`.
   */
  public static String INFO_PAGE = "info";
  public static String PREFS_PAGE = "prefs";
  public static String SUBSCRIPTIONS_PAGE = "subscriptions";
  public static String PASSWORD_PAGE = "password";
  public static String PERMISSIONS_PAGE = "permissions";
  public static String PLUGINS_PAGE = "plugins";

  /**
   * Method codes carried by `HandlerAction`. `createAction` maps button labels to these codes, and
   * `processMethod` or a page's `process` switches on them.
   */
  final static int APPLY_METHOD = 1001;
  final static int RESET_METHOD = 1002;
  final static int PROJADMIN_METHOD = 1003;
  final static int USERADMIN_METHOD = 1004;

  /**
   * Account actions; only `PermissionsPage.process` handles these three codes.
   */
  final static int ACTIVATE_USER = 5001;
  final static int DEACTIVATE_USER = 5002;
  final static int REFRESH_EXTERNAL_PROFILE = 5003;

  /**
   * Request parameter names that `processMethod` reads to find the project or user to redirect to.
   */
  private final static String PROJADMIN = "projadmin";
  private final static String USERADMIN = "useradmin";

  /**
   * `getUserToManage` reads these two parameters; `userid` is also written by `saveInstance` and
   * set on the urlspec in `handle`.
   */
  public final static String USER_KEY = "user";
  public final static String USERID_KEY = "userid";
  /**
   * Scope variable that tells the password template whether a password change is being forced.
   */
  public final static String REQUIRED = "required";

  // map from generated page name to ui resource key for page section name
  public final static UnaryOperator<String> PAGE_NAME_2_DISPLAY_NAME = (page) -> {
    // Maps a page name to its title resource key. `prefs` gives `usetup_preferences_section_title`
    // and `info` gives `usetup_personalinfo_section_title`; any other page, such as `password`, is
    // used as-is: `usetup_password_section_title`.
    if (PREFS_PAGE.equals(page)) {
      page = "preferences";
    } else if (INFO_PAGE.equals(page)) {
      page = "personalinfo";
    }
    return i18n.core("usetup_" + page + "_section_title");
  };

  /**
   * The numeric id wins over the name; `Integer.MIN_VALUE` marks an absent id. With
   * `userid=42&user=bob`, user 42 is loaded. A blank or missing name with no id gives null, and
   * `checkValidAndAllowedX` rejects that.
   */
  private final static User_ getUserToManage(GetProperty dp) {
    int userid = SimpleProperties.loadInt(dp, USERID_KEY, Integer.MIN_VALUE);
    if (userid != Integer.MIN_VALUE) {
      return Engine.atoms.getUser(userid);
    }
    String username = SimpleProperties.loadString(dp, USER_KEY, null);
    if (!StringUtils.isBlank(username)) {
      return Engine.atoms.getUser(username);
    }
    // no user
    return null;
  }

  /**
   * Returns an empty string for active users, so the status span in the heading is empty.
   */
  private final static String getUserStatusMsg(User_ u) {
    if (!u.isActive()) {
      return i18n.core("Inactive_Account");
    }
    return "";
  }

  /**
   * If login raises a password-change exception, the user may still go on, but only to their own
   * password page; otherwise the response is redirected and `ViewCompleteException` stops any
   * further rendering. In the allowed case, the requesting user is taken from the exception
   * because `getUser` did not return one.
   */
  private final static User_ getRequestingUser(TsiServletRequest req, TsiServletResponse res, User_ userToManage) throws IOException, ViewCompleteException {
    User_ requestingUser;
    try {
      requestingUser = req.getUser();
    } catch (PasswordChangeRequiredException e) {
      // Allow access if the user to be managed is the requesting user.
      // Otherwise, redirect to the "forced password change" page.
      if (!isOwnRequiredPasswordChangePage(req, e, userToManage)) {
        e.sendRedirect(req, res);
        throw new ViewCompleteException();
      }
      requestingUser = e.getUser();
    } catch (AuthException e) {
      e.sendRedirect(req, res);
      throw new ViewCompleteException();
    }
    return requestingUser;
  }

  /**
   * Used while login is failing with a forced password change. It is true only when the `page`
   * parameter is `password` and the target's name matches the exception's user, ignoring case.
   */
  private final static boolean isOwnRequiredPasswordChangePage(TsiServletRequest req, PasswordChangeRequiredException e, User_ userToManage) {
    if (userToManage == null) {
      return false;
    }
    if (PASSWORD_PAGE.equals(req.getDataParser().getValue("page")) && userToManage.getName().equalsIgnoreCase(e.getUser().getName())) {
      return true;
    }
    return false;
  }

  /**
   * Used after login succeeded. It also requires the target's own forced-change flag, so a user
   * without a pending change still needs admin rights even on their own password page.
   */
  private final static boolean isOwnRequiredPasswordChangePage(TsiServletRequest req, User_ requestingUser, User_ userToManage) {
    if (userToManage == null) {
      return false;
    }
    if (userToManage.getUserDataInterpreter().passwordChangeRequiredAtNextInteractiveLogin() && PASSWORD_PAGE.equals(req.getDataParser().getValue("page")) && userToManage.getName().equalsIgnoreCase(requestingUser.getName())) {
      return true;
    }
    return false;
  }

  /**
   * The target is resolved before the requesting user because the password-change exception check
   * needs it. The handler is built in try-with-resources so it is closed after `exec`. Setting
   * `userid` on the urlspec makes links from the pages point back to the same target. Refusals and
   * redirects leave through exceptions, so a normal return is always true.
   */
  public final static boolean handle(TsiServletRequest req, TsiServletResponse res) throws IOException, NotFoundMessageException, ViewCompleteException {
    User_ userToManage = getUserToManage(req.getDataParser());
    User_ requestingUser = getRequestingUser(req, res, userToManage);
    checkValidAndAllowedX(req, res, requestingUser, userToManage);

    try (UserSetup us = new UserSetup(req, res, requestingUser, userToManage)) {
      us.urlspec.setParam(USERID_KEY, String.valueOf(us.userToManage.getId()));
      Debug.usersetup.println("UserSetup ready to handle: ", userToManage);
      us.exec(Stats.usersetup);
      return true;
    }
  }

  /**
   * For a null target, `isOwnRequiredPasswordChangePage` returns false, so `checkUserAdminX` runs
   * before the no-user message is thrown. An `AuthenticationException` is turned into a bail
   * response and then ends the view.
   */
  private final static void checkValidAndAllowedX(TsiServletRequest req, TsiServletResponse res, User_ requestingUser, User_ userToManage) throws MessageException, IOException, ViewCompleteException {
    try {
      // Unless this is the user's own required password change page, the requesting user
      // needs user admin rights over the user to manage.
      if (!isOwnRequiredPasswordChangePage(req, requestingUser, userToManage)) {
        requestingUser.createSecurityManager().checkUserAdminX(userToManage);
      }
      if (userToManage == null) {
        throw new MessageException(i18n.core("usetup_message_no_user"));
      }
    } catch (AuthenticationException e) {
      e.bail(req, res);
      throw new ViewCompleteException();
    }
  }

  /**
   * Saved tab selections that the user-admin redirect copies across when a value is present.
   */
  private static final String[] TAB_PARAM_NAMES = { "user_tab", "user_tab", "user_tab", "watchlist_tab" };

  /**
   * Not final: `InfoPage.process` replaces it with a freshly loaded copy after Apply.
   */
  private User_ userToManage;

  /**
   * The base handler is given the requesting user's id and name. The target is kept separately for
   * the pages to read.
   */
  private UserSetup(TsiServletRequest req, TsiServletResponse res, User_ requestingUser, User_ userToManage) throws NotFoundMessageException, ViewCompleteException {
    super(req, res, requestingUser.getId(), requestingUser.getName());
    this.userToManage = userToManage;
    this.handler = "personalsetup";
    initHandler();
  }

  @Override
  public final boolean setCacheControlNoCache() {
    return true;
  }

  /**
   * Saves the dirty flag and the target's id on top of the base state. `loadInstance` reads back
   * only `isDirty`, because `handle` gets the target from request parameters.
   */
  public final void saveInstance(GetPutProperty map) {
    super.saveInstance(map);
    SimpleProperties.saveBoolean(map, "isDirty", isDirty);
    SimpleProperties.saveInt(map, USERID_KEY, userToManage.getId());
  }

  public boolean loadInstance(GetProperty map) {
    super.loadInstance(map);
    isDirty = SimpleProperties.loadBoolean(map, "isDirty");
    return true;
  }

  @Override
  protected final Page determineNextPage(TsiServletRequest req, Page curPage) {
    return curPage;
  }

  /**
   * Page names match ignoring case, so `Password` gives a `PasswordPage`. Any name that matches
   * nothing falls back to the info page.
   */
  protected final Page createPage(String name) {
    if (name.equalsIgnoreCase(INFO_PAGE)) {
      return new InfoPage();
    }
    if (name.equalsIgnoreCase(PREFS_PAGE)) {
      return new PrefsPage();
    }
    if (name.equalsIgnoreCase(SUBSCRIPTIONS_PAGE)) {
      return new SubscriptionsPage();
    }
    if (name.equalsIgnoreCase(PLUGINS_PAGE)) {
      return new PluginsPage();
    }
    if (name.equalsIgnoreCase(PASSWORD_PAGE)) {
      return new PasswordPage();
    }
    if (name.equalsIgnoreCase(PERMISSIONS_PAGE)) {
      return new PermissionsPage();
    }
    return new InfoPage();
  }

  /**
   * The info page is the entry page.
   */
  protected final Page createFirstPage() {
    return new InfoPage();
  }

  /**
   * Handles only the two navigation codes. Both redirect, carrying the referer as `h_referer`,
   * then throw `ViewCompleteException`. Every other code returns false.
   */
  protected final boolean processMethod(HandlerAction aInfo) throws IOException {
    switch (aInfo.method) {
    case PROJADMIN_METHOD:
      String proj = SimpleProperties.loadString(dataparser, PROJADMIN);
      UrlBuilder sb = new UrlBuilder(urlgen.projectAdmin(proj));
      URLspec.printParam(sb, "h_referer", referer);
      res.sendRedirect(sb.toString());
      throw new ViewCompleteException();
    case USERADMIN_METHOD:
      String user = SimpleProperties.loadString(dataparser, USERADMIN);

      // The current page name is passed along, so the user admin page opens on the same section.
      sb = new UrlBuilder(urlgen.userAdmin(user, urlspec.getPage()));
      URLspec.printParam(sb, "h_referer", referer);

      // carry the saved tab selections over to the user admin page
      for (String saveTabName : TAB_PARAM_NAMES) {
        String saveTabVal = SimpleProperties.loadString(dataparser, saveTabName);
        if (saveTabVal != null) {
          URLspec.printParam(sb, saveTabName, saveTabVal);
        }
      }
      res.sendRedirect(sb.toString());
      throw new ViewCompleteException();
    }
    return false;
  }

  /**
   * Unknown labels and a null name both give a default `HandlerAction`.
   */
  protected final HandlerAction createAction(String name) {
    Debug.setup.println("UserSetup trigger=", name);
    return switch (name) {
      case "Apply Changes" -> new HandlerAction(APPLY_METHOD);
      case "Reset Form" -> new HandlerAction(RESET_METHOD);
      case "Goto Project Setup" -> new HandlerAction(PROJADMIN_METHOD);
      case "Goto User Setup" -> new HandlerAction(USERADMIN_METHOD);
      case "Activate User" -> new HandlerAction(ACTIVATE_USER);
      case "Deactivate User" -> new HandlerAction(DEACTIVATE_USER);
      case "Refresh External Profile" -> new HandlerAction(REFRESH_EXTERNAL_PROFILE);
      case null, default -> new HandlerAction();
    };
  }

  /**
   * Shared base of the six pages. As inner classes, they read the enclosing handler's
   * `userToManage`, `req` and `requestingUser`.
   */
  abstract class UserSetupPage extends SetupHandler.SetupPage {
    /**
     * Journal requests made from these pages get their projects set to null.
     */
    protected final void modifyJournalRequest(JournalRequest jreq) {
      jreq.setProjects(null);
    }

    /**
     * Display name and handle are passed through `getClassicHtmlText` before being placed into
     * markup. For an inactive user, the status span holds the `Inactive_Account` text.
     */
    protected final String getHeading() {
      return HtmlUtil.getClassicHtmlText(userToManage.getDisplayName()) + "<br><div class=\"setup-name-minor\">" + HtmlUtil.getClassicHtmlText(userToManage.getHandle()) + " <span class=\"SetupSubTextExample\">("
          + userToManage.getId() + ")</span> " + "<span class=\"SetupUserStatus\">" + getUserStatusMsg(userToManage) + "</span></div>";
    }

    protected final String getSubHeading() {
      // just show the static i18n resource
      return i18n.core("personal_setup");
    }

    /**
     * The page part comes from the page's configured `title` if one is set. Otherwise it is
     * `usetup_<pageKey>_section_title`; for the prefs page that is `usetup_prefs_section_title`,
     * not the key that `PAGE_NAME_2_DISPLAY_NAME` gives.
     */
    protected final String getTitle() {
      return userToManage.getName() + " " + i18n.core("Personal_Setup") + " | " + SimpleProperties.loadString(getConfiguration(getPageKey()), "title", i18n.core("usetup_" + getPageKey() + "_section_title"));
    }

    /**
     * Inactive targets get the `inactiveusername` heading class. The variables shared by all pages
     * are set first, then the page-specific hook runs.
     */
    protected final void modifyScopeForSetup(Scope scope) {
      scope.setVariable("headingclass", userToManage.isActive() ? "" : "inactiveusername");
      scope.setVariable("setupUserID", userToManage.getId());
      modifyScopeForSetupOther(scope);
    }

    protected abstract void modifyScopeForSetupOther(Scope scope);

    /**
     * Comma-separated list of search sources offered on the setup pages.
     */
    protected String getSetupSearchSources() {
      return "projects_setup,users_setup,settings_user,settings_server,settings_journal_all";
    }

    /**
     * True when the logged-in context user is the same user being managed.
     */
    protected final boolean isOwnSettings() {
      return ctx().getUser().equals(userToManage);
    }
  }

  /**
   * Personal information page; it is also the default for unknown page names.
   */
  final class InfoPage extends UserSetupPage {
    private final static String INFO_TAB_NAME = "user_tab";

    public InfoPage() {
    }

    @Override
    protected final void modifyScopeForSetupOther(Scope scope) {
    }

    protected final String getPageKey() {
      return INFO_PAGE;
    }

    protected final String getMainTemplateName() {
      return "com.bralatix.sdl.admin.usersetup#info";
    }

    /**
     * Apply reloads the target by id, and because the field belongs to the enclosing handler, the
     * rest of this request sees the reloaded user.
     */
    public final boolean process(HandlerAction action) {
      boolean methodWasHandled = true;
      switch (action.method) {
      case -1:
      case UserSetup.RESET_METHOD:
        break;
      case UserSetup.APPLY_METHOD:
        // reload user still being managed
        UserSetup.this.userToManage = Engine.atoms.getUser(UserSetup.this.userToManage.getId());
        break;
      default:
        methodWasHandled = false;
      }
      return methodWasHandled;
    }
  }

  /**
   * Permission details of the target's principal. `getInstance` returns null when
   * `AuthProvider.showACLs` is false for the request.
   */
  private final static class UserPrincipalDetails extends PrincipalDetails {
    private static final UserPrincipalDetails getInstance(Context_ ctx, User_ userToManage) {
      boolean showACLs = AuthProvider.showACLs(ctx.req);
      if (showACLs) {
        return createInitializedInstance(getViewAssembly(ctx), userToManage);
      }
      return null;
    }

    /**
     * Builds the `principaldetails` view assembly in the current request's skin.
     */
    private final static ViewAssembly getViewAssembly(Context_ ctx) {
      return ConfigurationManager.getViewFactory().getViewAssembly(ctx, ctx.getViewAssembly().getSkin(), "principaldetails");
    }

    private final static UserPrincipalDetails createInitializedInstance(ViewAssembly assembly, User_ userToManage) {
      return new UserPrincipalDetails(assembly, userToManage.getPrincipalImpl());
    }

    public UserPrincipalDetails(ViewAssembly assembly, Principal targetPrincipal) {
      super(assembly, targetPrincipal);
    }

    /**
     * Overriding in this package lets `PermissionsPage` call this protected method on `details`;
     * the body only delegates.
     */
    @Override
    protected final void modifyScopeOther(Scope scope) {
      super.modifyScopeOther(scope);
    }
  }

  final class PermissionsPage extends UserSetupPage {
    /**
     * Null when ACLs are hidden, so methods that use it must check first.
     */
    private final UserPrincipalDetails details;

    public PermissionsPage() {
      details = UserPrincipalDetails.getInstance(context(), userToManage);
    }

    /**
     * Error, warning and confirmation messages collected in `details` are copied into the view;
     * only errors also set the `errorMessage` variable.
     */
    @Override
    protected final void modifyScopeForSetupOther(Scope scope) {
      // details is null when ACLs are hidden; the page then renders without principal details.
      if (details == null) {
        scope.setVariable("isUserSetup", "t");
        return;
      }
      details.modifyScopeOther(scope);
      scope.setVariable("isUserSetup", "t");
      if (details.hasErrors()) {
        scope.getContext().getTractionView().addErrorMessages(details.getErrorMessages());
        scope.setVariable("errorMessage", details.getErrorMessage());
      }
      if (details.hasWarnings()) {
        scope.getContext().getTractionView().addWarningMessages(details.getWarningMessages());
      }
      if (details.hasConfirmations()) {
        scope.getContext().getTractionView().addConfirmationMessages(details.getConfirmationMessages());
      }
    }

    @Override
    protected final String getPageKey() {
      return PERMISSIONS_PAGE;
    }

    @Override
    protected final String getMainTemplateName() {
      return "com.bralatix.sdl.admin.usersetup#permissions";
    }

    /**
     * Apply is never handled here. With ACLs shown it returns false before the switch; without, it
     * reaches the default branch. Only activate, deactivate and refresh return true.
     */
    public final boolean process(HandlerAction action) throws IOException {
      boolean showACLs = AuthProvider.showACLs(req);
      int method = action.method;
      if (showACLs && method == APPLY_METHOD) {
        return false;
      }
      switch (method) {
      case ACTIVATE_USER:
        setActiveStatus(true);
        break;
      case DEACTIVATE_USER:
        setActiveStatus(false);
        break;
      case REFRESH_EXTERNAL_PROFILE:
        refreshExternalPrincipal();
        break;
      default:
        return false;
      }
      return true;
    }

    /**
     * `checkBrowserIdX` runs before any change is made. The change is submitted through a
     * `UserSettingsChange` for the target. An authentication failure bails the response, and a
     * settings failure is rethrown unchecked.
     */
    private final void setActiveStatus(boolean newStatus) throws IOException {
      Context_ ctx = context();
      ctx.checkBrowserIdX();
      try {
        UserSettingsChange propsSet = ctx.getSdkFactory().createUserSettingsChange(UserSetup.this.userToManage);
        propsSet.setActive(newStatus);
        propsSet.submit();
      } catch (AuthenticationException e) {
        e.bail(ctx);
      } catch (SettingsChangeException e) {
        throw new TractionRuntimeException(e);
      }
    }

    /**
     * Refresh failures from I/O or messages are logged and shown instead of thrown. A server admin
     * whose error has a cause gets two messages, for example "msg - causeMsg" followed by "msg".
     * Other users get only "msg".
     */
    private final void refreshExternalPrincipal() throws IOException {
      Context_ ctx = context();
      ctx.checkBrowserIdX();
      try {
        details.refreshExternalPrincipal();
      } catch (AuthenticationException e) {
        e.bail(ctx);
      } catch (IOException | MessageException e) {
        Debug.logWarning(Debug.usersetup, e, "Failed to refresh external principal details for " + userToManage);
        Throwable[] suppressed = e.getSuppressed();
        // The second warning is logged only when there are suppressed errors.
        if (suppressed.length > 0) {
          Debug.logWarning(Debug.usersetup, e, "Other suppressed error while attempting to refresh external principal details for " + userToManage);
        }
        if (ctx.getSecurityManager().checkServerAdminQ()) {
          Throwable cause = e.getCause();
          if (cause != null) {
            details.addErrorMessage(e.getMessage() + " - " + cause.getMessage());
          }
          details.addErrorMessage(e.getMessage());
        } else {
          details.addErrorMessage(e.getMessage());
        }
      }
    }
  }

  /**
   * Preferences page. Apply and Reset are accepted with no extra work in this class; every other
   * code is left unhandled.
   */
  class PrefsPage extends UserSetupPage {
    private final static String PREFS_TAB_NAME = "user_tab";

    public PrefsPage() {
    }

    protected final String getPageKey() {
      return PREFS_PAGE;
    }

    protected final String getMainTemplateName() {
      return "com.bralatix.sdl.admin.usersetup#prefs";
    }

    public final boolean process(HandlerAction action) {
      boolean methodWasHandled = true;
      switch (action.method) {
      case APPLY_METHOD:
      case RESET_METHOD:
        break;
      default:
        methodWasHandled = false;
        break;
      }
      return methodWasHandled;
    }

    @Override
    protected final void modifyScopeForSetupOther(Scope scope) {
    }
  }

  /**
   * Subscriptions page; it has its own view assembly set up from the page name when constructed.
   */
  final class SubscriptionsPage extends UserSetupPage {
    private final static String SUBSCRIPTIONS_TAB_NAME = "user_tab";
    private final static String WATCHLIST_TAB_NAME = "watchlist_tab";

    public SubscriptionsPage() {
      initViewAssembly(SUBSCRIPTIONS_PAGE);
    }

    protected final String getPageKey() {
      return SUBSCRIPTIONS_PAGE;
    }

    protected final String getMainTemplateName() {
      return "com.bralatix.sdl.admin.usersetup#subscriptions";
    }

    public final boolean process(HandlerAction action) {
      boolean methodWasHandled = true;
      switch (action.method) {
      case APPLY_METHOD:
      case RESET_METHOD:
        break;
      default:
        methodWasHandled = false;
        break;
      }
      return methodWasHandled;
    }

    @Override
    protected final void modifyScopeForSetupOther(Scope scope) {

    }
  }

  /**
   * Password page. The target's data interpreter is fetched once per page instance and used for
   * the forced-change flag.
   */
  final class PasswordPage extends UserSetupPage {
    private final UserDataInterpreter userToManageData;

    public PasswordPage() {
      userToManageData = userToManage.getUserDataInterpreter();
    }

    /**
     * Depends on the requesting user's own forced-change flag, not on the target's.
     */
    public final boolean bypassSecurityForContext() {
      return requestingUser.getUserDataInterpreter().passwordChangeRequiredAtNextInteractiveLogin();
    }

    /**
     * Unhandled cases are the `-1` code and any external account, whose password is not managed
     * here. Otherwise only Apply and Reset are taken.
     */
    public final boolean process(HandlerAction action) {
      int method = action.method;
      boolean methodWasHandled;
      if (method == -1) {
        return false;
      }
      if (userToManage.isExternalAccount()) {
        return false;
      }
      switch (method) {
      case APPLY_METHOD:
      case RESET_METHOD:
        methodWasHandled = true;
        break;
      default:
        methodWasHandled = false;
        break;
      }
      return methodWasHandled;
    }

    @Override
    protected final boolean getFocusSearchFieldByDefault() {
      if (isOwnSettings() && userToManageData.passwordChangeRequiredAtNextInteractiveLogin()) {
        return true;
      }
      return false;
    }

    protected final String getPageKey() {
      return PASSWORD_PAGE;
    }

    @Override
    protected final String getMainTemplateName() {
      return "com.bralatix.sdl.admin.usersetup#password";
    }

    @Override
    protected final void modifyScopeForSetupOther(Scope scope) {
      SimpleProperties.saveBoolean(scope, REQUIRED, userToManageData.passwordChangeRequiredAtNextInteractiveLogin());
    }
  }

  /**
   * Plugins page. `process` accepts no actions; the page only lists plugins.
   */
  final class PluginsPage extends UserSetupPage {
    PluginsPage() {
    }

    protected final String getPageKey() {
      return PLUGINS_PAGE;
    }

    protected final String getMainTemplateName() {
      return "com.bralatix.sdl.admin.plugins";
    }

    public final boolean process(HandlerAction action) {
      return false;
    }

    @Override
    protected final void modifyScopeForSetupOther(Scope scope) {
      List<Plugin> plugins = ConfigurationUtils.getPlugins();
      List<Plugin> show = new ArrayList<Plugin>();
      for (Plugin p : plugins) {
        if (p.isEnabled() && p.hasUserConfiguration(context())) {
          show.add(p);
        }
      }
      scope.setVariable("plugins", show);
      scope.setVariable("usersetup", "t");
      scope.setVariable("editname", userToManage.getName());
      scope.setVariable("editid", userToManage.getId());
    }
  }
}
