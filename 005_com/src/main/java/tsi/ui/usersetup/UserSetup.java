/*
 * Serves the per-user setup screens. The static handle entry point runs four steps in order. It
 * finds the managed user from the "userid" or "user" request parameters and works out the
 * logged-in requester. A user with a pending forced password change gets through only to their own
 * password page. It then checks admin permission, builds an instance and runs it with exec. The
 * instance picks one of six inner page classes by page name and maps button labels to numeric
 * action codes. Redirect codes are handled in processMethod, other codes by each page's process,
 * and every page reads and may replace the shared userToManage field.
 */
package tsi.ui.usersetup;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NotFoundMessageException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.UrlBuilder;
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
     * name of the initial/info page
     */
    public static String INFO_PAGE = "info";

    /**
     * name of the prefs page
     */
    public static String PREFS_PAGE = "prefs";

    /**
     * name of the subscriptions page
     */
    public static String SUBSCRIPTIONS_PAGE = "subscriptions";

    /**
     * name of the password page
     */
    public static String PASSWORD_PAGE = "password";

    /**
     * name of the permissions page
     */
    public static String PERMISSIONS_PAGE = "permissions";

    /**
     * name of the plugins page
     */
    public static String PLUGINS_PAGE = "plugins";

    // ACTIONS: method values used for communication with the UserSetup

    /**
     * method for submitting/applying changes
     */
    static final int APPLY_METHOD = 1001;

    /**
     * method for resetting the form (without reloading the page)
     */
    static final int RESET_METHOD = 1002;

    /**
     * method for jumping to the project setup page
     */
    static final int PROJADMIN_METHOD = 1003;

    /**
     * method for jumping to the user setup page
     */
    static final int USERADMIN_METHOD = 1004;

    /**
     * method for re-activating a user
     */
    static final int ACTIVATE_USER = 5001;

    /**
     * method for inactivating a user
     */
    static final int DEACTIVATE_USER = 5002;

    /**
     * page action trigger
     */
    @SuppressWarnings("unused")
	private static final String PROJADMIN = "projadmin";

    /**
     * page action trigger
     */
    private static final String USERADMIN = "useradmin";

    /** Identifier for the setup "User" key. */
    public static final String USER_KEY = "user";

    /** Identifier for the setup "UserID" key. */
    public static final String USERID_KEY = "userid";

    public static final String REQUIRED = "required";


    /**
     * Turns a page key into the localized key "usetup_<page>_section_title". Two keys are renamed
     * first: "prefs" becomes "usetup_preferences_section_title" and "info" becomes
     * "usetup_personalinfo_section_title". Any other key, such as "password", gives
     * "usetup_password_section_title".
     */
    public static final UnaryOperator<String> PAGE_NAME_2_DISPLAY_NAME = new UnaryOperator<String>() {
        @Override
		public final String apply(String page) {
            if (PREFS_PAGE.equals(page))
                page = "preferences";
            else if (INFO_PAGE.equals(page))
                page = "personalinfo";
            return i18n.core("usetup_" + page + "_section_title");
        }
    };


    /**
     * A numeric "userid" takes precedence, and Integer.MIN_VALUE marks it as absent. Without an
     * id, a non-blank "user" name is looked up. Otherwise the result is null, which
     * checkValidAndAllowedX later reports as a localized message.
     */
    private static final User_ getUserToManage(GetProperty props) {
        int userId = SimpleProperties.loadInt(props, "userid", Integer.MIN_VALUE);
        if (userId != Integer.MIN_VALUE)
            return Engine.atoms.getUser(userId);
        String userName = SimpleProperties.loadString(props, "user", null);
        if (!StringUtils.isBlank(userName))
            return Engine.atoms.getUser(userName);
        return null;
    }


    /**
     * Gives an empty string for active users, so the heading's status span is empty unless the
     * account is inactive.
     */
    private static final String getUserStatusMsg(User_ u) {
        if (!u.isActive())
            return i18n.core("Inactive_Account");
        return "";
    }


    /**
     * this method exists to distill the convoluted access controls that pertain to the user setup page
     * into one spot rather in the middle of the methods that do other stuff
     *
     * @param req
     * @param res
     * @param userToManage
     * @return the user who is logged in
     * @throws IOException
     * @throws ViewCompleteException
     */
    private static final User_ getRequestingUser(TsiServletRequest req, TsiServletResponse res, User_ userToManage) throws IOException, ViewCompleteException {
        try {
            return req.getUser();
            /*
             * PasswordChange is business as usual except in certain
             * "self" cases, where we want to allow the change request to go through
             */
        }
        catch (PasswordChangeRequiredException e) {
            // A pending forced password change lets the request through only when the requester is
            // opening their own password page. In that case the user carried by the exception is
            // treated as the requester.
            if (isOwnRequiredPasswordChangePage(req, e, userToManage))
                return e.getUser();
            else {
                // The exception writes its own redirect. ViewCompleteException then tells the
                // caller that the response is finished and nothing else may be rendered.
                e.sendRedirect(req, res);
                throw new ViewCompleteException();
            }
        }
        catch (AuthException e) {
            // Any other authentication failure is handled the same way: the exception redirects
            // and rendering stops.
            e.sendRedirect(req, res);
            throw new ViewCompleteException();
        }//try
    }


    /**
     * This overload needs no flag check because the exception already signals a required change.
     * It matches the "page" parameter against "password" and compares the names ignoring case, so
     * requester "Alice" matches managed user "alice".
     */
    private static final boolean isOwnRequiredPasswordChangePage(TsiServletRequest req, PasswordChangeRequiredException e, User_ userToManage) {
        if (userToManage == null)
            return false;
        if (PASSWORD_PAGE.equals(req.getDataParser().getValue("page")) && userToManage.getName().equalsIgnoreCase(e.getUser().getName()))
            return true;
        return false;
    }


    /**
     * This overload has no exception to rely on, so it reads the managed user's own flag. Example:
     * requester "bob", managed user "bob" and page=password give true only while bob's
     * change-required flag is set. When true, the admin check is skipped.
     */
    private static final boolean isOwnRequiredPasswordChangePage(TsiServletRequest req, User_ requestingUser, User_ userToManage) {
        if (userToManage == null)
            return false;
        if (userToManage.getUserDataInterpreter().passwordChangeRequiredAtNextInteractiveLogin() && PASSWORD_PAGE.equals(req.getDataParser().getValue("page")) && userToManage.getName().equalsIgnoreCase(requestingUser.getName()))
            return true;
        return false;
    }


    /**
     * The target is resolved before the requester because the password-page exemption needs it.
     * The permission check runs before construction, so an instance is built only for an allowed,
     * non-null target.
     */
    static public final boolean handle(TsiServletRequest req, TsiServletResponse res) throws IOException, NotFoundMessageException, ViewCompleteException {

        User_ userToManage = getUserToManage(req.getDataParser());

        User_ user = getRequestingUser(req, res, userToManage);

        checkValidAndAllowedX(req, res, user, userToManage);

        UserSetup userSetup = null;
        try {
            userSetup = new UserSetup(req, res, user, userToManage);
            // The managed user's id is written into generated URLs so that follow-up requests
            // resolve the same user by id instead of by name. userToManage is non-null here
            // because checkValidAndAllowedX throws for null.
            userSetup.urlspec.setParam("userid", String.valueOf(userSetup.userToManage.getId()));
            Debug.useradmin.println("UserSetup ready to handle: ", userToManage);
            userSetup.exec(Stats.usersetup);
            return true;
        } finally {
            // Runs whether exec returns or throws, including the ViewCompleteException raised by
            // redirects.
            FileUtil.close(userSetup);
        }//try
    }//handle


    /**
     * do this stuff up-front to sort out permissions here-ish
     *
     * @param req
     * @param res
     * @param user
     * @param userToManage
     * @throws MessageException
     * @throws IOException
     * @throws ViewCompleteException
     */
    private static final void checkValidAndAllowedX(TsiServletRequest req, TsiServletResponse res, User_ user, User_ userToManage) throws MessageException, IOException, ViewCompleteException {
        try {

            // Only the requester's own forced password change page skips the admin check. Every
            // other request must pass checkUserAdminX for the target user.
            if (!isOwnRequiredPasswordChangePage(req, user, userToManage))
                user.createSecurityManager().checkUserAdminX(userToManage);

            // If the admin check returns normally, a missing target is still rejected here with a
            // localized message.
            if (userToManage == null)
                throw new MessageException(i18n.core("usetup_message_no_user"));
        }
        catch (AuthenticationException ae) {
            // bail writes the refusal response. ViewCompleteException then stops any further
            // rendering.
            ae.bail(req, res);
            throw new ViewCompleteException();
        }//try
    }//checkValidAndAllowed


    /**
     * additional param for the arbitrary tab selection thing
     */
    protected final static String[] TAB_PARAM_NAMES = {"user_tab", "user_tab", "user_tab", "watchlist_tab"};


    /**
     * this is the user being operated on/managed
     */
    private User_ userToManage;


    private UserSetup(TsiServletRequest req, TsiServletResponse res, User_ user, User_ userToManage) throws IOException, NotFoundMessageException, ViewCompleteException {
        // The superclass receives the requester's id and name, not the managed user's; the target
        // is held separately in userToManage.
        super(req, res, user.getId(), user.getName());
        this.userToManage = userToManage;
        // The handler name is assigned before initHandler runs.
        handler = "personalsetup";
        initHandler();
    }//UserSetup


    // ----------------------------------------------------------------------
    // 8888==o  SerializableTo  o==8888
    // ----------------------------------------------------------------------


    // runtime instances are SerializedInto and SerializedFrom brief preserved state

    @Override
	public final boolean setCacheControlNoCache() {
        // Always disables caching, because the pages show live per-user state.
        return true;
    }//setCacheControlNoCache


    @Override
	public final void saveInstance(ReadWritePropStore out) {
        super.saveInstance(out);
        SimpleProperties.saveBoolean(out, "isDirty", isDirty);
        // Persists the managed user's id alongside the dirty flag from the superclass state.
        SimpleProperties.saveInt(out, "userid", userToManage.getId());
    }//saveInstance


    @Override
	public boolean loadInstance(ReadOnlyPropStore dp) {
        // Restores only the dirty flag. The managed user comes from the request, because handle
        // resolves it again from "userid" on each call.
        super.loadInstance(dp);
        isDirty = SimpleProperties.loadBoolean(dp, "isDirty");
        return true;
    }//loadInstance


    // ----------------------------------------------------------------------
    // Page stuff
    // ----------------------------------------------------------------------


    @Override
	protected final Page determineNextPage(TsiServletRequest req, Page curPage) {
        // Never advances on its own: the page changes only when a different page name is
        // requested.
        return curPage;
    }//determineNextPage


    /**
     * Names are matched ignoring case, so "Password" gives PasswordPage. An unknown or misspelled
     * name falls back to InfoPage instead of failing.
     */
    @Override
	protected final Page createPage(String name) {

        if (name.equalsIgnoreCase(INFO_PAGE))
            return new InfoPage();
        if (name.equalsIgnoreCase(PREFS_PAGE))
            return new PrefsPage();
        if (name.equalsIgnoreCase(SUBSCRIPTIONS_PAGE))
            return new SubscriptionsPage();
        if (name.equalsIgnoreCase(PLUGINS_PAGE))
            return new PluginsPage();
        if (name.equalsIgnoreCase(PASSWORD_PAGE))
            return new PasswordPage();
        if (name.equalsIgnoreCase(PERMISSIONS_PAGE))
            return new PermissionsPage();
        return new InfoPage();
    }//createPage


    @Override
	protected final Page createFirstPage() {
        return new InfoPage();
    }//createFirstPage


    @Override
	protected final boolean processMethod(HandlerAction action) throws IOException {
        var method = action.method;
        switch (method) {

            case USERADMIN_METHOD: {

                // The target of the user-admin jump is read from the "useradmin" form value, and
                // the current page name is passed along with it.
                String user = SimpleProperties.loadString(dataparser, USERADMIN);
                UrlBuilder sb = new UrlBuilder(urlgen.userAdmin(user, urlspec.getPage()));
                // The referer is carried forward as "h_referer" on the redirect URL.
                URLspec.printParam(sb, "h_referer", referer);

                // persist the tabs
                for (String saveTabName : TAB_PARAM_NAMES) {
                    // Only tab values present in the request are copied, so the destination can
                    // reopen the same tabs; null values are skipped.
                    String saveTabVal = SimpleProperties.loadString(dataparser, saveTabName);
                    if (saveTabVal != null)
                        URLspec.printParam(sb, saveTabName, saveTabVal);
                }//for

                res.sendRedirect(sb.toString());

                // Throwing after the redirect stops this setup page from also rendering into the
                // response.
                throw new ViewCompleteException();
            }//useradmin


            case PROJADMIN_METHOD: {
                // Reads the project to jump to and redirects to its admin page, carrying the
                // referer as above.
                String proj = SimpleProperties.loadString(dataparser, "projadmin");
                final UrlBuilder sb = new UrlBuilder(urlgen.projectAdmin(proj).toString());
                URLspec.printParam(sb, "h_referer", referer);
                res.sendRedirect(sb.toString());
                throw new ViewCompleteException();
            }//project admin


            default:
                // Any other code is not handled here and returns false.
                return false;
        }//switch
    }//processMethod


    @Override
	protected final HandlerAction createAction(String trigger) {
        // Triggers are the exact English button labels and are compared case-sensitively, so
        // "apply changes" would not match. Example: "Apply Changes" gives APPLY_METHOD (1001).
        Debug.setup.println("UserSetup trigger=", trigger);

        // A request without a trigger gets a default action.
        if (trigger == null)
            return new HandlerAction();

        if (trigger.equals("Apply Changes"))
            return new HandlerAction(APPLY_METHOD);

        if (trigger.equals("Reset Form"))
            return new HandlerAction(RESET_METHOD);

        if (trigger.equals("Goto Project Setup"))
            return new HandlerAction(PROJADMIN_METHOD);

        if (trigger.equals("Goto User Setup"))
            return new HandlerAction(USERADMIN_METHOD);

        if (trigger.equals("Activate User"))
            return new HandlerAction(ACTIVATE_USER);

        if (trigger.equals("Deactivate User"))
            return new HandlerAction(DEACTIVATE_USER);

        // Unrecognized labels also get a default action instead of an error.
        return new HandlerAction();
    }//createAction


    // ----------------------------------------------------------------------
    // UserSetup Page superclass
    // ----------------------------------------------------------------------


    abstract class UserSetupPage extends SetupPage {

        UserSetupPage() {}


        @Override
		protected final void modifyJournalRequest(JournalRequest jreq) {
            // Every journal request made by a user setup page has its projects set to null.
            jreq.setProjects(null);
        }//modifyJournalRequest


        /**
         * Builds the heading from the escaped display name, then the escaped handle with the id in
         * parentheses, then the status text. Example: an inactive user with id 42 shows "(42)"
         * followed by the inactive label.
         */
        @Override
		protected final String getHeading() {
            // The display name and handle are escaped before they are put into the HTML here.
            return HtmlUtil.getClassicHtmlText(userToManage.getDisplayName()) + "<br><div class=\"setup-name-minor\">" + HtmlUtil.getClassicHtmlText(userToManage.getHandle()) + " <span class=\"SetupSubTextExample\">(" + userToManage.getId() + ")</span> <span class=\"SetupUserStatus\">" + getUserStatusMsg(userToManage) + "</span></div>";
        }//getHeading


        @Override
		protected final String getSubHeading() {
            return i18n.core("personal_setup");
        }//getSubHeading


        @Override
		protected final String getTitle() {
            // A "title" from the page's configuration wins; otherwise the localized section title
            // for the page key is used. The result looks like "<name> <Personal_Setup text> |
            // <title>".
            String pageTitle = SimpleProperties.loadString(getConfiguration(getPageKey()), "title", i18n.core("usetup_" + getPageKey() + "_section_title"));
            return userToManage.getName() + " " + i18n.core("Personal_Setup") + " | " + pageTitle;
        }//getTitle


        @Override
		protected final void modifyScopeForSetup(Scope scope) {
            // Inactive users get the "inactiveusername" heading class and active users an empty
            // class. Each subclass then adds its own variables through the hook.
            scope.setVariable("headingclass", userToManage.isActive() ? "" : "inactiveusername");
            scope.setVariable("setupUserID", userToManage.getId());
            modifyScopeForSetupOther(scope);
        }//modifyScopeForSetup


        /**
         * Hook that lets each page add its own scope variables after the shared heading variables
         * are set.
         */
        protected abstract void modifyScopeForSetupOther(Scope scope);


        @Override
        protected String getSetupSearchSources() {
            // Comma-separated list of search sources offered on these pages.
            return "projects_setup,users_setup,settings_user,settings_server,settings_journal_all";
        }//getSetupSearchSources

        protected final boolean isOwnSettings() {
            // True only when the context's user equals the managed user, meaning someone is
            // editing their own settings.
            return ctx().getUser().equals(UserSetup.this.userToManage);
        }

    }//UserSetupPage


    // ----------------------------------------------------------------------
    // INFO Page
    // ----------------------------------------------------------------------


    final class InfoPage extends UserSetupPage {

        private static final String INFO_TAB_NAME = "user_tab";


        public InfoPage() {
        }//InfoPage


        @Override
		public final boolean process(HandlerAction action) throws IOException {
            var method = action.method;
            switch (method) {

                // Apply is the only code that changes state on this page.
                case APPLY_METHOD: {
                    // reload the managed user so the page shows the applied changes
                    userToManage = Engine.atoms.getUser(userToManage.getId());
                    return true;
                }


                case RESET_METHOD: {
                    return true;
                }


                // Code -1 is accepted as handled like reset and changes nothing; every other code
                // returns false.
                case -1: {
                    return true;
                }


                default:
                    return false;
            }//switch
        }//process


        @Override
		protected final void modifyScopeForSetupOther(Scope scope) {
        }//modifyScopeForSetupOther


        @Override
		protected final String getPageKey() {
            return INFO_PAGE;
        }//getPageKey


        @Override
		protected final String getMainTemplateName() {
            // Name of the template that renders the info page.
            return "com.bralatix.sdl.admin.usersetup#info";
        }//getMainTemplateName


    }//InfoPage


    // ----------------------------------------------------------------------
    // Permissions
    // ----------------------------------------------------------------------

    private static final PrincipalDetails getPrincipalDetails(User_ userToManage, Context_ ctx) {
        // Principal details are built only when the request may show ACLs. Otherwise the result is
        // null, and PermissionsPage checks for that.
        boolean showACLs = AuthProvider.showACLs(ctx.req);
        if (showACLs) {
            PrincipalDetails details = new PrincipalDetails(userToManage.getPrincipal());
            // The details are initialized with the context before they are returned.
            details.init(ctx);
            return details;
        }
        return null;
    }

    final class PermissionsPage extends UserSetupPage {

        private final PrincipalDetails details;

        public PermissionsPage() {
            try {
                // The checked IOException from loading details is rethrown unchecked because the
                // page is built through createPage, which declares no exceptions.
                this.details = getPrincipalDetails(userToManage, context());
            }
            catch (IOException e) {
                throw new TractionRuntimeException(e);
            }
        }


        @Override
		public final boolean process(HandlerAction action) throws IOException {

            boolean showACLs = AuthProvider.showACLs(req);
            Integer method = action.method;

            // When ACLs are shown, apply is refused here with false. In every case only the
            // activate and deactivate codes get past the switch below.
            if (showACLs && (method == APPLY_METHOD))
                return false;

            Boolean newStatus = null;

            switch (method) {

                case ACTIVATE_USER:
                    newStatus = true;
                    break;

                case DEACTIVATE_USER:
                    newStatus = false;
                    break;

                default:
                    return false;
            }//switch


            if (newStatus != null) {
                // The browser id is verified before any status change is submitted.
                context().verifyBrowserId();

                Context_ ctx = context();
                // The status change is built for the managed user, not the requester, and is sent
                // with submit.
                UserSettingsChange propsSet = ctx.getSdkFactory().createUserSettingsChange(ctx, userToManage);

                propsSet.setActive(newStatus);

                try {
                    propsSet.submit();
                }
                catch (AuthenticationException ae) {
                    try {
                        // bail writes the authentication failure response. An IOException from
                        // bail is rethrown unchecked.
                        ae.bail(context());
                    }
                    catch (IOException e) {
                        throw new TractionRuntimeException(e);
                    }
                }
                catch (SettingsChangeException se) {
                    // A rejected settings change is rethrown unchecked and escapes the page.
                    throw new TractionRuntimeException(se);
                }
            }//if

            // Also reached after a bail, so the action still counts as handled.
            return true;
        }//process


        @Override
		protected final void modifyScopeForSetupOther(Scope scope) {
            // details is null when ACLs are hidden; the page then renders without principal details.
            if (details != null)
                details.modifyScope(scope);
            // Marks the shared permissions template as being shown inside user setup.
            scope.setVariable("isUserSetup", "t");
        }//modifyScopeForSetupOther


        @Override
		protected final String getPageKey() {
            return PERMISSIONS_PAGE;
        }//getPageKey


        @Override
		protected final String getMainTemplateName() {
            // Name of the template that renders the permissions page.
            return "com.bralatix.sdl.admin.usersetup#permissions";
        }//getMainTemplateName

    }//PermissionsPage


    // ----------------------------------------------------------------------
    // PREFERENCES Page
    // ----------------------------------------------------------------------


    class PrefsPage extends UserSetupPage {

        private static final String PREFS_TAB_NAME = "user_tab";


        public PrefsPage() {
        }//PrefsPage


        /**
         * Apply and reset count as handled without any work in this class; every other code
         * returns false.
         */
        @Override
		public final boolean process(HandlerAction action) throws IOException {

            switch (action.method) {

                case APPLY_METHOD: {
                    return true;
                }


                case RESET_METHOD: {
                    return true;
                }


                default:
                    return false;
            }//switch
        }//process


        @Override
		protected final String getPageKey() {
            return PREFS_PAGE;
        }//getPageKey


        @Override
		protected final String getMainTemplateName() {
            // Name of the template that renders the preferences page.
            return "com.bralatix.sdl.admin.usersetup#prefs";
        }//getMainTemplateName


        @Override
		protected final void modifyScopeForSetupOther(Scope scope) {
        }//modifyScopeForSetupOther


    }//PrefsPage


    // ----------------------------------------------------------------------
    // SUBSCRIPTIONS Page
    // ----------------------------------------------------------------------


    final class SubscriptionsPage extends UserSetupPage {

        private static final String SUBSCRIPTIONS_TAB_NAME = "user_tab";

        private static final String WATCHLIST_TAB_NAME = "watchlist_tab";


        public SubscriptionsPage() {
            // The view assembly for the subscriptions page is set up once, when the page is built.
            initViewAssembly(SUBSCRIPTIONS_PAGE);
        }//SubscriptionsPage


        @Override
		public final boolean process(HandlerAction action) throws IOException {
            // Same as the preferences page: apply and reset return true and every other code
            // returns false.
            switch (action.method) {

                case APPLY_METHOD: {
                    return true;
                }


                case RESET_METHOD: {
                    return true;
                }


                default:
                    return false;
            }//switch
        }//process


        @Override
		protected final String getPageKey() {
            return SUBSCRIPTIONS_PAGE;
        }//getPageKey


        @Override
		protected final String getMainTemplateName() {
            // Name of the template that renders the subscriptions page.
            return "com.bralatix.sdl.admin.usersetup#subscriptions";
        }//getMainTemplateName


        @Override
		protected final void modifyScopeForSetupOther(Scope scope) {
        }//modifyScopeForSetupOther


    }//SubscriptionsPage


    // ----------------------------------------------------------------------
    // Password Page
    // ----------------------------------------------------------------------


    final class PasswordPage extends UserSetupPage {

        /**
         * Captured from the managed user when the page is built. A later replacement of
         * userToManage does not update it.
         */
        private final UserDataInterpreter userToManageData;


        @Override
        public final boolean bypassSecurityForContext() {
            // Uses the requester's flag, not the managed user's: security for the context is
            // bypassed while the requester has a forced password change pending.
            return requestingUser.getUserDataInterpreter().passwordChangeRequiredAtNextInteractiveLogin();
        }//bypassSecurityForContext


        public PasswordPage() {
            userToManageData = userToManage.getUserDataInterpreter();
        }//PasswordPage


        @Override
		public final boolean process(HandlerAction action) throws IOException {
            var method = action.method;
            // Code -1 is rejected before the external-password check.
            if (method == -1) {
                return false;
            }
            // Passwords managed externally cannot be changed here, so apply and reset return false
            // as well.
            if (userToManageData.isPasswordManagedExternally())
                return false;

            switch (method) {

                case APPLY_METHOD: {
                    return true;
                }


                case RESET_METHOD: {
                    return true;
                }


                default:
                    return false;
            }//switch
        }//process


        @Override
		protected final boolean getFocusSearchFieldByDefault() {
            // Focus goes to the search field only when a user is changing their own password
            // because a change is required.
            if (isOwnSettings() && userToManageData.passwordChangeRequiredAtNextInteractiveLogin())
                return true;
            else
                return false;
        }//getFocusSearchFieldByDefault


        @Override
		protected final String getPageKey() {
            return PASSWORD_PAGE;
        }//getPageKey


        @Override
		protected final String getMainTemplateName() {
            return "com.bralatix.sdl.admin.usersetup#password";
        }//getMainTemplateName


        @Override
		protected final void modifyScopeForSetupOther(Scope scope) {
            // Exposes the change-required flag to the template under the "required" key.
            SimpleProperties.saveBoolean(scope, REQUIRED, userToManageData.passwordChangeRequiredAtNextInteractiveLogin());
        }//modifyScopeForSetupOther


    }//PasswordPage


    // ----------------------------------------------------------------------
    // PluginsPage
    // ----------------------------------------------------------------------


    final class PluginsPage extends UserSetupPage {

        PluginsPage() {

        }


        @Override
		public final boolean process(HandlerAction action) throws IOException {
            // This page handles no actions and always returns false.
            return false;
        }//process


        @Override
		protected final void modifyScopeForSetupOther(Scope scope) {
            // Keeps plugins that are enabled and offer user configuration in the current context.
            // A plugin whose check throws IOException is left out and the loop carries on.
            List<Plugin> plugins = ConfigurationUtils.getPlugins();
            List<Plugin> show = new ArrayList<>();
            for (Plugin plugin : plugins) {
                try {
                    if (plugin.isEnabled() && plugin.hasUserConfiguration(context()))
                        show.add(plugin);
                }
                catch (IOException e) {
                    // ignore
                }
            }//for

            // Passes the filtered plugin list and the managed user's name and id to the template.
            scope.setVariable("plugins", show);
            scope.setVariable("usersetup", "t");
            // The managed user's name and id tell the template which user's plugin settings are
            // being edited.
            scope.setVariable("editname", userToManage.getName());
            scope.setVariable("editid", userToManage.getId());
        }//modifyScopeForSetupOther


        @Override
		protected final String getPageKey() {
            return PLUGINS_PAGE;
        }//getPageKey


        @Override
		protected final String getMainTemplateName() {
            // The plugins template is shared, so "usersetup" set above marks that it is shown
            // inside user setup.
            return "com.bralatix.sdl.admin.plugins";
        }//getMainTemplateName


    }//PluginsPage


}//UserSetup
