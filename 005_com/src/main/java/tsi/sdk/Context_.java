package tsi.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.Personal;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.event.Notifier;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.settings.SettingManager;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.UTCDisplayDateFormats;
import com.bralatix.sdk.util.httpclient.HttpBrowser;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.sdk.view.ViewType;

import core.traction.Engine;
import core.traction.journal.BasicEntryMetadata;
import core.traction.journal.JournalDriver;
import core.traction.journal.JournalDriverHolder;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.Personal_;
import core.traction.sdk.ProjectSet_;
import core.traction.sdk.ProjectSettings_;
import core.traction.sdk.UserContext;
import core.traction.sdk.event.Notifier_;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.security.ReadEntryPermission;
import core.traction.sdk.security.ReadEntryPermissionStatus;
import core.traction.sdk.util.VolumeUtil;
import core.traction.sdk.view.IncludeManager_;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.Cleaner;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.webdav.lib.WebdavClient;

import tsi.admin.CookieProperties;
import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.auth.AuthException;
import tsi.auth.PasswordChangeRequiredException;
import tsi.auth.pluggable.SecureAuthBypass;
import tsi.config.AbstractSkinFactory;
import tsi.config.ConfigurationManager;
import tsi.http.BrowserId;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.sdl.NoOpTemplate;
import tsi.sdk.settings.SettingManager_;
import tsi.sdk.settings.containers.ExportSetup;
import tsi.sdk.view.AbstractViewAssembly;
import tsi.ui.Handler;
import tsi.view.URLspec;

public final class Context_ extends Context {
    public static final String VIEW_COOKIE = "TractionView";

    public static final String EXECUTES_SEARCH = "executesearch";
    public final TsiServletRequest req;
    public final TsiServletResponse res;
    private final User_ user;
    public final FormParser formparser;
    private final IncludeManager_ includeManager;
    private final SharedData_ shared;
    public URLspec urlspec; // URL from the request, wrapped for SDK use
    private Logo logo;
    public boolean noProjectOK;

    static final Context_ createInstance(TsiServletRequest req, TsiServletResponse res,
            InitParameters params)
            throws AuthException {
        User_ verifiedUser = getAuthenticatedUserAndEnsureUserOnRequest(req, params.noUserOk());
        // Any other AuthException falls back to the visitor account when the caller accepts any
        // user or the request is for a public file. PasswordChangeRequiredException is rethrown
        // first, so it is never turned into a visitor login.
        return createInstance(req, res, verifiedUser, params.noProjectOk());
    }

    private static final Context_ createInstance(TsiServletRequest req, TsiServletResponse res,
            User_ verifiedUser, boolean noProjectOk) {
        JournalDriverHolder<?, ?> driverHolder = ServerAdmin.getJournalInfo().getDriverHolder();
        // If ctx is not successfully created, ensure we close the driverHolder
        Context_ ctx = null;
        try {
            // The constructor registers the Cleaner as its last step. If it throws before that,
            // nothing else owns driverHolder, so the finally block closes it here.
            ctx = new Context_(req, res, noProjectOk, verifiedUser, driverHolder);
            return ctx;
        } finally {
            // ctx is still null only when the constructor threw. On success, ownership of
            // driverHolder passes to the CleanupAction registered in the constructor.
            if (ctx == null)
                IOUtil.close(driverHolder);
            // Don't clear if ctx is not null because the context is just the wrapper. The
            // other objects like
            // driverHolder are still alive. The Cleaner will clear the driverHolder when
            // the ctx is cleaned.
        }
    }

    /**
     * Method provided for use by tests.
     */
    static final Context_ createInstanceForTesting(TsiServletRequest req, TsiServletResponse res, User_ asUser) {
        return createInstance(req, res, asUser, true);
    }

    /**
     * If unable to find authenticated user on incoming request, and
     * someUserOkButVisitorUserIsBest is true, uses visitor account instead.
     *
     * @param someUserOkButVisitorUserIsBest - if true, falls back to visitor
     *                                       account rather than denying access.
     *                                       Requests for public single files
     *                                       also fall back to visitor.
     */
    private static final User_ getAuthenticatedUserAndEnsureUserOnRequest(TsiServletRequest req,
            boolean someUserOkButVisitorUserIsBest) throws AuthException {
        try {
            return req.getUser();
        } catch (PasswordChangeRequiredException e) {
            throw e;
        } catch (AuthException ae) {
            if (someUserOkButVisitorUserIsBest || useVisitor(req)) {
                User_ user = Engine.atoms.getVisitorUser();
                // Make sure engine knows who user is
                req.setUser(user);
                return user;
            }
            throw ae;
        }
    }

    private static final boolean useVisitor(TsiServletRequest req) {
        if (isRequestForPublicFile(req))
            return true;
        return false;
    }

    private static final boolean isRequestForPublicFile(TsiServletRequest req) {
        URLspec url = req.getUrlspec();

        // If the path starts with "/pub/" and the view type is a single file download
        // of some sort,
        // we'll be optimistic and let it through with a visitor user.
        String path = FileUtil.getPathFromRequest(req, url.toReadOnly(), "");
        String viewType = url.fm.getViewType();
        if (path.startsWith("/pub/") && ViewType.isSingleFileOrDirectoryViewType(viewType)) {
            return true;
        }

        // If the "url" is under /pub/ and view type is "downloadfile", also let it
        // through as a visitor
        path = SimpleProperties.loadString(url, "url", "");
        if (path.startsWith("/pub/") && "downloadfile".equals(viewType)) {
            return true;
        }
        return false;
    }

    public interface InitParameters {
        boolean noUserOk();

        boolean noProjectOk();
    }

    private final class RequestingUserContext implements UserContext {
        @Override
        public final User_ getUser() {
            return Context_.this.user();
        }

        @Override
        public final TractionSecurityManager_ getSecurityManager() {
            return Context_.this.security();
        }

        @Override
        public final ProjectSet_ getProjects() {
            return Context_.this.projectSet();
        }

        @Override
        public final Context_ getContext() {
            return Context_.this;
        }
    }

    private final class DefaultRelativeDateFormatOptions implements UTCDisplayDateFormats.Options {
        @Override
        public final TractionLocale getLocale() {
            return null; // use user's locale or configuration
        }

        @Override
        public final TimeZone getTimeZone() {
            return null; // use user's time zone or configuration
        }

        @Override
        public final String getDateFormatSpec() {
            return "long";
        }

        @Override
        public final String getTimeFormatSpec() {
            return null;
        }

        @Override
        public final String getMode() {
            return "relative";
        }

        @Override
        public final DateFormat getViewDateFormat() {
            return null; // not needed for relative mode
        }

        @Override
        public final DateFormat getViewTimeFormat() {
            return null; // not needed for relative mode
        }

        @Override
        public final Date getTodaysDate() {
            return Context_.this.getTodaysDate();
        }

        @Override
        public final boolean skipTimeFormatWithDateFormatForAllDayDate() {
            return false; // use default (i.e. don't skip)
        }

        @Override
        public final boolean useAutoUpdateHtmlForRelativeDates() {
            return false;
        }
    }

    private AmbiguousExpression ambiguousExp_ = null;

    private Scope scope_ = null;

    private JournalRequest_ jreq;

    private ViewActionHandler curViewActionHandler = null;
    private TractionView curView = null;
    private AbstractViewAssembly<?> curAssembly = null;

    private RapidSelector_ rs_ = null;
    private SettingManager_ settingManager = null;
    private PrintWriter out = null;

    public Handler curViewHandler = null;
    public String curSkinName = null;
    private TractionSecurityManager_ security_ = null;

    // this gets set true if the default jreq is used in the absence of a valid
    // project URL argument
    private boolean isUsingDefaultProject = false;

    private TractionUrl_ url;
    private final TractionUrl_ originalUrl;

    private final JournalDriverHolder<?, ?> driverHolder;

    private VolumeUtil.ParsedVolume volumeInfo;

    private UserDataInterpreter userData;

    private CookieProperties cookieProps;

    private boolean closed = false;

    private DefaultRelativeDateFormatOptions defaultRelativeDateFormatOptions;
    private JavaUtil.CleanupTargetWrapper<HttpBrowser> browserWrapper;
    private JavaUtil.CleanupTargetWrapper<WebdavClient> webdavClientWrapper;

    private final RequestingUserContext userContext;
    private List<AbstractTempFile> transientTempFiles;
    private final Cleaner.Cleanable cleaner;
    private Personal_ personal;

    private Context_(TsiServletRequest req, TsiServletResponse res,
            boolean noProjectOkay, User_ user, JournalDriverHolder<?, ?> driverHolder) {

        this.req = req;
        this.res = res;
        this.noProjectOK = noProjectOkay;
        this.user = user;
        this.driverHolder = driverHolder;
        this.shared = new SharedData_();

        // must come before construction of TractionUrl_
        this.userContext = new RequestingUserContext();
        // For a request that is not self-induced, the browser id is resolved eagerly, so it exists
        // before any URL or cookie work happens. Self-induced requests skip this step.
        if (!req.isSelfInduced()) {
            getBrowserId();
        }
        URLspec urlspec = req.getUrlspec();
        urlspec.setUserContext(this.userContext);
        this.urlspec = urlspec;
        this.formparser = urlspec.fm;
        this.url = new TractionUrl_(this, urlspec);
        // originalUrl keeps the first URL even after setUrl replaces url, so getOriginalUrl stays
        // fixed for the life of the request.
        this.originalUrl = this.url;
        this.includeManager = new IncludeManager_(this);

        String action = this.formparser.getViewAction();
        if (action != null) {
            curViewActionHandler =
                    ConfigurationManager.getActionFactory().createAndInitActionHandler(action, this);
        }
        // The journal request is built after url and formparser are set. JournalRequest_ receives
        // this context and may read them through getProjectsForJournalRequest.
        this.jreq = new JournalRequest_(this);
        // Registration comes last, so a failure earlier in the constructor leaves cleanup to
        // createInstance. CleanupAction holds only driverHolder and shared, never this, so the
        // context can still become unreachable.
        this.cleaner = JavaUtil.RESOURCE_CLEANER.register(this,
                new CleanupAction(driverHolder, shared));
    }

    @Override
    public String toString() {
        return "Context [" + this.getClass().getName() + "] for "
                + (user == null ? "[no user]" : user);
    }

    @Override
    public final SharedData getSharedData() {
        checkOpenX();
        return shared;
    }

    public final User_ user() {
        return user;
    }

    public final JournalRequest_ jreq() {
        return jreq;
    }

    @Override
    public final CJournalRequest getDefaultJournalRequest() {
        return jreq();
    }

    @Override
    public final void setDefaultJournalRequest(CJournalRequest jreq) {
        this.jreq = (JournalRequest_) jreq;
        // The logo depends on the journal request's project, so it is reloaded lazily.
        this.logo = null;
    }

    @Override
    public final Scope getCurrentScope() {
        if (scope_ == null)
            scope_ = createScope(this);
        return scope_;
    }

    @Override
    public final Scope setCurrentScope(Scope scope) {
        Scope ret = scope_;
        this.scope_ = scope;
        return ret;
    }

    @Override
    public final TractionSecurityManager getSecurityManager() {
        return security();
    }

    @Override
    public final ProjectSet getProjects() {
        return projectSet();
    }

    @Override
    public final TractionSecurityManager getSecurityManager(User user) {
        return security((User_) user);
    }

    public final ProjectSet_ projectSet() {
        // Stats timing is kept around each project set lookup, because a new ProjectSet_ is built
        // on every call.
        long time = Stats.getProjects.enter();
        try {
            return ProjectSet_.createInstance(security());
        } finally {
            Stats.getProjects.exit(time);
        }
    }

    public final UserContext getUserContext(User_ user) {
        // Calls for the requesting user share this context's cached user context and security
        // manager. Any other user gets a separate context.
        if (this.user.equals(user))
            return userContext;
        return OtherUserContext.forUser(user);
    }

    public final TractionSecurityManager_ security() {
        // The security manager is created lazily, once per context, and then reused.
        if (security_ == null) {
            security_ = user.createSecurityManager(userContext);
        }
        return security_;
    }

    public final TractionSecurityManager_ security(User_ user) {
        if (this.user.equals(user))
            return security();
        return getUserContext(user).getSecurityManager();
    }

    @Override
    public final RapidSelector getRapidSelector() {
        if (rs_ == null)
            rs_ = new RapidSelector_(this);
        return rs_;
    }

    @Override
    public final AmbiguousExpression getAmbiguousRapidSelectorExpression() {
        return ambiguousExp_;
    }

    public final void setAmbiguousRapidSelectorExpression(AmbiguousExpression exp) {
        this.ambiguousExp_ = exp;
    }

    public final JournalDriver getDriver() {
        checkOpenX();
        return driverHolder.get();
    }

    /**
     * Checks if the given journal entry is visible to the current user by
     * examining permissions and possible restrictions. Also sets the value of
     * jreq.getHadPermissionsConflict() for use in status reporting.
     *
     * @param msg  journal entry under consideration
     * @param jreq current journal request, to be updated on issue encountered
     * @return a status flag describing whether user can access the entry
     */
    public final ReadEntryPermissionStatus checkEntryVisibleToUser(BasicEntryMetadata msg,
            JournalRequest_ jreq, PermissionsTestModerationMode mode) {
        ReadEntryPermissionStatus ret =
                ReadEntryPermission.checkEntryVisibleToUser(msg, security(), -1, false, mode);
        if (!ret.isAllowed())
            jreq.setHadPermissionsConflict(true);
        return ret;
    }

    @Override
    public final void close() {
        // close is idempotent. Only the first call runs closeImpl, and afterwards checkOpenX
        // rejects access to shared data, the driver and temp files.
        if (closed)
            return;
        closed = true;
        closeImpl();
    }

    @Override
    public final FormParser getFormParser() {
        return formparser;
    }

    @Override
    public final ViewGenUtil getViewGenUtil() {
        return req.getViewGenUtil();
    }

    private final void checkRequiresProject(boolean requiresCurrentProject) {
        // Self-induced or secure-bypass requests by visitor or super users skip the project check
        // entirely.
        if (!requiresCurrentProject || isSelfInducedVisitorOrSuperRequest())
            return;
        com.bralatix.sdk.Project jreqProj = jreq.getProject();
        if (jreqProj != null && jreqProj.isValid())
            return;
        Debug.auth.println("loadViewAssembly -> denyAccessForceLogin: curproj=", jreqProj);
        // Access is denied when the request needs a current project but jreq has none, or has an
        // invalid one.
        UserAdmin.denyAccessForceLogin(req, res, user);
    }

    private final void checkRequiresLicenseFeature(Configuration viewConfiguration)
            throws LicenseException {
        ServerAdmin.getLicenseInfo().getRules().checkHasRequiredLicenseComponentsX(viewConfiguration);
    }

    final boolean isSelfInducedVisitorOrSuperRequest() {
        // Both conditions must hold. The request has to be self-induced or a secure auth bypass,
        // and the user has to be the visitor or super.
        return (isSelfInduced() || req.wasSecureAuthBypass)
                && (getUser().isVisitor() || getUser().isSuper());
    }

    public final boolean isGwtSkin() {
        // This loads the assembly first, because the gwt-skin flag on urlspec is set while the
        // view assembly is set up.
        getViewAssembly();
        return urlspec.isGwtSkin();
    }

    @Override
    public final ViewActionHandler getViewActionHandler() {
        if (this.curViewActionHandler != null)
            checkRequiresProject(curViewActionHandler.requiresCurrentProject());
        return this.curViewActionHandler;
    }

    // Be very careful changing this method to set curView before we're
    // completely up and running.
    // Other methods (getTractionView in particular) assume that the entire context
    // is in an
    // initialized state once curAssembly exists.
    private final void loadViewAssembly() throws LicenseException {
        // find out what configuration is being used
        if (curViewHandler == null) {
            String type = this.formparser.getViewType();
            Skin skin = AbstractSkinFactory.getSkin(type, this);
            initWithViewAssembly(
                    ConfigurationManager.getViewFactory().getViewAssembly(this, skin, type));
        } else {
            String handler = SimpleProperties.loadString(this.url, "handler", null);
            String page = SimpleProperties.loadString(this.url, "page", null);
            initViewAssemblyForHandlerPage(
                    ConfigurationManager.getHandlerFactory().getHandlerPageConfiguration(handler, page));
        }
    }

    public final void initViewAssemblyForHandlerPage(Configuration config) {
        initWithViewAssembly(
                ConfigurationManager.getViewFactory().getViewAssemblyForHandler(this, config));
    }

    public final void initWithViewAssembly(AbstractViewAssembly<?> assembly)
            throws LicenseException {
        curAssembly = assembly;

        curView = curAssembly.getView();
        curSkinName = curAssembly.getSkin().getName();

        // set log level before doing anything else
        TsiServletRequest.LogLevel logLevel =
                TsiServletRequest.LogLevel.fromCode(SimpleProperties
                        .loadInt(curAssembly.getConfiguration(), "loglevel", -1), null);
        if (logLevel != null) {
            this.req.setLogLevel(logLevel);
        }

        // Optionally disable keep-alive
        if (SimpleProperties.loadBoolean(curAssembly.getConfiguration(), "keepalive_disabled", false)) {
            this.req.setDisableKeepalive(true);
        }

        // Make sure ViewGen has entry to current view assembly in case we have to
        // generate /html/ URLs from within View Initialization.
        setViewAssemblyForUrlGeneration(curAssembly);

        // onViewInitialized runs as a callback during init. It checks project and license
        // requirements and sets the volume, and it relies on curView and curAssembly already being
        // set above.
        curAssembly.init(this, this::onViewInitialized);
        initSettingManager();

        // If a valid project is required and it's not provided, make current
        // journal request
        // have no project
        if (!validateRequiredProject())
            jreq.setProjects(null);
        // View can provide a link target.
        String linkTargetFromView =
                SimpleProperties.loadString(curAssembly.getConfiguration(), "link_target", "");
        // The empty-string default means "no link target", so the current one on jreq stays
        // unchanged.
        if (!"".equals(linkTargetFromView)) {
            jreq.setLinkTarget(linkTargetFromView);
        }
    }

    /**
     * This can deny access and force a login, or throw LicenseException, before the volume cookie
     * is read. Nothing after the failing check runs.
     */
    private final void onViewInitialized() {
        checkRequiresProject(curView.requiresCurrentProject(url));
        checkRequiresLicenseFeature(curAssembly.getConfiguration());
        // Searching is turned on only when the loaded view can execute a search.
        jreq.setSearchActive(curView.canExecuteSearch());
        // The volume info is set only here. getVolumeCode and getCommentVolumeCode fail with a
        // null reference until a view assembly has been initialized.
        this.volumeInfo = VolumeUtil.getOrSetVolumeFromCookie(this);
    }

    public final void setViewAssemblyForUrlGeneration(AbstractViewAssembly<?> urlGenViewAssembly) {
        urlspec.setViewAssembly(urlGenViewAssembly);
        originalUrl.getUrlspec().setViewAssembly(urlGenViewAssembly);
    }

    private final void initSettingManager() {
        initSettingManager(curAssembly.getConfiguration(), null);
    }

    public final void initSettingManager(Configuration config, Set<String> requestedContainerNames) {
        if (settingManager == null) {
            settingManager = SettingManager_.createInstance(this, config, requestedContainerNames);
            settingManager.init();
        }
    }

    @Override
    public final ViewAssembly getViewAssembly() {
        if (curAssembly == null)
            loadViewAssembly();
        return curAssembly;
    }

    @Override
    public final TractionView getTractionView() {
        // An action handler may be present without a view; the view assembly is
        // only loaded when neither exists yet.
        if (curView == null && curViewActionHandler == null) {
            getViewAssembly();
        }
        return curView;
    }

    public final ViewAssembly getViewAssemblyIfAvailable() {
        return curAssembly;
    }

    private final boolean validateRequiredProject() {
        if (!requireValidProject())
            return true;
        String curProj = url.getUrlspec().getProj(1);
        if (curProj == null)
            curView.addErrorMessage(i18n.core("require_valid_project_message_missing"));
        else
            curView.addErrorMessage(i18n.core("require_valid_project_message_invalid",
                    new String[] {"<b>" + escapeHtml(curProj) + "</b>"}));
        return false;
    }

    /**
     * The five HTML-special characters are escaped. For example, a<b becomes a&lt;b. The extra 16
     * chars of capacity allow for a few entities without the builder growing.
     */
    private static final String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private final boolean requireValidProject() {
        // If the default project is being used in place of a valid project argument,
        // may require a valid project.
        // Will use global setting "require_valid_project" if it is provided in view
        // assembly;
        // if it isn't provided, will use default value based on view type.
        if (curViewHandler != null)
            return false;
        // The requirement only applies when the default project stood in for a missing or unusable
        // project argument, and the request did not allow having no project.
        if (noProjectOK || !isUsingDefaultProject)
            return false;
        else
            return SimpleProperties.loadBoolean(curAssembly.getConfiguration(), "require_valid_project",
                    viewTypeRequiresValidProjectByDefault());
    }

    private final boolean viewTypeRequiresValidProjectByDefault() {
        String type = url.getType();
        return "np".equals(type)
                || "dashboard".equals(type)
                || "rchron".equals(type)
                || "single".equals(type);
    }

    final Project_[] getProjectsForJournalRequest(URLspec url) {
        return getCurrentProjects(url.getProj(1), true, true, true);
    }

    final Project_[] getProjectsForSdkFactory(String curProj,
            boolean fallbackToDefaultProject) {
        return getCurrentProjects(curProj, false, fallbackToDefaultProject, false);
    }

    /**
     * Given the project argument, returns list of current projects.
     *
     * @param updateCookie             indicates whether cookie should be updated
     *                                 with current project value. false if caching
     *                                 values.
     * @param fallbackToDefaultProject indicates whether to fall back to default
     *                                 project if current proj arg is null or
     *                                 yields no visible projects.
     * @param isForJournalRequest      whether to record that the default project
     *                                 is in use
     * @return filtered list of current projects. If the project arg yields no
     *         visible projects and fallbackToDefaultProject is true, uses default
     *         project.
     */
    private final Project_[] getCurrentProjects(String curProj,
            boolean updateCookie, boolean fallbackToDefaultProject, boolean isForJournalRequest) {
        Project_[] ret = null;

        if (curProj == null) {
            if (fallbackToDefaultProject) {
                // isUsingDefaultProject is only set for journal-request lookups, so a lookup from
                // SdkFactory does not affect the valid-project check.
                ret = defaultProject();
                if (isForJournalRequest)
                    this.isUsingDefaultProject = true;
            }
        } else {
            // "*" means all projects. It returns null and never falls back to the default project,
            // though the cookie is still updated with "*".
            if ("*".equals(curProj)) {
                ret = null;
            } else {
                // parse value and return array of valid projects
                ArrayList<String> list = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(curProj);
                int sz = list.size();
                ArrayList<Project_> keep = new ArrayList<Project_>(sz);
                // Names or ids that are invalid or not visible to this user are dropped without
                // any message. For example, "a, b" where only a is visible yields [a].
                for (String s : list) {
                    Project_ potential = Engine.atoms.getProjectFromIdOrName(s);
                    if (potential.isValid() && potential.userCanSee(user, this)) {
                        keep.add(potential);
                    }
                }
                // If none of the listed projects survive, the default project is used when
                // fallback is allowed, and otherwise the result is null.
                if (!keep.isEmpty()) {
                    ret = new Project_[keep.size()];
                    keep.toArray(ret);
                } else {
                    if (fallbackToDefaultProject) {
                        // fall back to default project
                        ret = defaultProject();
                        if (isForJournalRequest)
                            this.isUsingDefaultProject = true;
                    } else {
                        ret = null;
                    }
                }
            }

        }

        if (updateCookie) {
            // A cookie cannot be added once the response is committed, so in that case the update
            // is skipped. A null curProj still writes a cookie with a null value.
            if (!res.isCommitted())
                updateProjectCookie(curProj);
        }

        return ret;
    }

    private final void updateProjectCookie(String curProj) {
        Cookie c = new Cookie("TractionProjectCookie", curProj);
        // 157680000 seconds is 365 × 5 × 86400, which is five 365-day years.
        c.setMaxAge(157680000); // lifetime of about 5 years
        res.addCookie(c);
    }

    private final Project_[] defaultProject() {
        Project_ defProj = ServerAdmin.getDefaultProject(userContext);
        // With no default project the result is an empty array, not null. Callers can tell "no
        // project" (empty) apart from "all projects" (null from "*").
        if (defProj != null)
            return new Project_[] {defProj};
        else
            return new Project_[0];
    }

    @Override
    public final User getUser() {
        return user;
    }

    @Override
    public final CTractionUrl getOriginalUrl() {
        return originalUrl;
    }

    @Override
    public final CTractionUrl getUrl() {
        return url;
    }

    /**
     * see {@link Context#setUrl(CTractionUrl)}
     */
    @Override
    public final void setUrl(CTractionUrl url) {
        this.url = (TractionUrl_) url;
        urlspec = this.url.getUrlspec();
        // The requesting user is attached only when the new urlspec has no user yet. A urlspec
        // already bound to another user keeps that user.
        if (urlspec.getUser() == null) {
            urlspec.setUserContext(userContext);
        }
    }

    @Override
    public final Resource changeUrlAndFullyQualifiedMode(TractionUrl url) {
        // The previous URL and mode are captured so that closing the returned Resource restores
        // them, which makes it suitable for try-with-resources.
        CTractionUrl originalUrl = this.url;
        int originalFqMode = getFullyQualifyMode();
        setUrl(url);
        setFullyQualifyMode(url.getFullyQualifyMode());
        return ResourceUtil.createResourceWithTaskOnClose(() -> {
            setUrl(originalUrl);
            setFullyQualifyMode(originalFqMode);
        });
    }

    @Override
    public final boolean getFullyQualifyLinks() {
        return req.getFqUrls();
    }

    @Override
    public final int getFullyQualifyMode() {
        return req.getFqUrlMode();
    }

    @Override
    public final void setFullyQualifyMode(int mode) {
        // The request-level mode changes only for self-induced requests, for server admins, or
        // while an export runs. The URL's own mode is always updated.
        if (canUseLocalFileUrls()) {
            req.setFqUrlMode(mode);
        }
        url.setFullyQualifyMode(mode);
    }

    @Override
    public final Resource changeFullyQualifiedMode(int mode) {
        int originalFqMode = getFullyQualifyMode();
        setFullyQualifyMode(mode);
        return ResourceUtil.createResourceWithTaskOnClose(() -> setFullyQualifyMode(originalFqMode));
    }

    public final boolean canUseLocalFileUrls() {
        if (!isSelfInduced()
                && !getSecurityManager().checkServerAdminQ()
                && ExportSetup.getCurrentExporter(this) == null) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean setDraftPreviewMode(boolean isDraftPreviewMode) {
        // These flags live in thread-local storage, not in the context. Callers should restore the
        // returned previous value when they are done.
        boolean ret = ThreadLocalData.isDraftPreviewMode();
        ThreadLocalData.setDraftPreviewMode(isDraftPreviewMode);
        return ret;
    }

    @Override
    public final boolean setIncludeHiddenArticles(boolean includeHiddenArticles) {
        boolean ret = ThreadLocalData.includeHiddenArticles();
        ThreadLocalData.setIncludeHiddenArticles(includeHiddenArticles);
        return ret;
    }

    @Override
    public final Journal getJournal() {
        return Engine.journal.getSdkJournal();
    }

    @Override
    public final IncludeManager getIncludeManager() {
        return includeManager;
    }

    @Override
    public final SdkFactory getSdkFactory() {
        return SdkFactory_.getUniversalInstance();
    }

    @Override
    public final SdlFactory getSdlFactory() {
        return ConfigurationManager.getSdlFactory();
    }

    @Override
    public final Notifier getNotifier() {
        return Notifier_.getInstance();
    }

    @Override
    public final SettingManager getSettingManager() {
        return this.settingManager;
    }

    char getVolumeCode() {
        return volumeInfo.getVolumeCode();
    }

    public final char getCommentVolumeCode() {
        return volumeInfo.getCommentVolumeCode();
    }

    @Override
    public final TractionOutputStream getOutputStream() {
        return res.getTractionOutputStream();
    }

    public final void setWriter(PrintWriter out) {
        this.out = out;
    }

    @Override
    public final PrintWriter getWriter() {
        try {
            // A writer set with setWriter takes precedence. An IOException from the response
            // yields null rather than an exception.
            return this.out != null ? this.out : res.getWriter();
        } catch (IOException io) {
            return null;
        }
    }

    @Override
    public final HttpResponse getHttpResponse() {
        return new HttpResponse_(res);
    }

    public final void addCookie(Cookie cookie) {
        res.addCookie(cookie);
    }

    @Override
    public final TractionRequest getRequest() {
        return req;
    }

    @Override
    public final TractionResponse getResponse() {
        return res;
    }

    @Override
    public final HttpServletRequest getServletRequest() {
        return req;
    }

    @Override
    public final HttpServletResponse getServletResponse() {
        return res;
    }

    @Override
    public final boolean isSelfInduced() {
        return req.isSelfInduced();
    }

    @Override
    public final UserAgent getUserAgent() {
        return req.getUserAgent();
    }

    @Override
    public final Server getServer() {
        return Server_.getInstance();
    }

    @Override
    public final com.bralatix.sdk.Logo getLogo() {
        // The logo is cached until setDefaultJournalRequest clears it, because it depends on the
        // project of the journal request.
        if (logo == null)
            setLogo(getViewProjectSettings().getLogo(this));
        return this.logo;
    }

    /** Sets the Logo for this Context. */
    @Override
    public final void setLogo(com.bralatix.sdk.Logo logo) {
        this.logo = logo;
    }

    @Override
    public final com.bralatix.sdk.Personal getPersonal() {
        return personal();
    }

    @Override
    public final String getBrowserIdValue() {
        return getBrowserId().getValue();
    }

    @Override
    public final UTCDisplayDateFormats.Options getDefaultRelativeDateFormatOptions() {
        if (defaultRelativeDateFormatOptions == null)
            defaultRelativeDateFormatOptions = new DefaultRelativeDateFormatOptions();
        return defaultRelativeDateFormatOptions;
    }

    /** A convenience method for getting an HTTP web browser. */
    @Override
    public final HttpBrowser getWebBrowser() {
        // The browser and WebDAV clients are created lazily once per context, wrapped for cleanup,
        // and closed explicitly in closeImpl.
        if (browserWrapper == null)
            browserWrapper =
                    JavaUtil.CleanupTargetWrapper.create(this, HttpBrowser.createDefaultInstanceForWebBrowser());
        return browserWrapper.get();
    }

    /** A convenience method for getting a Webdav client. */
    public final WebdavClient getWebdavClient() {
        if (webdavClientWrapper == null)
            webdavClientWrapper =
                    JavaUtil.CleanupTargetWrapper.create(this, WebdavClient.createDefaultInstance());
        return webdavClientWrapper.get();
    }

    /**
     * @return BrowserId instance representing this browser.
     */
    public final BrowserId getBrowserId() {
        return req.getBrowserId();
    }

    public final boolean verifyBrowserIdQ() {
        return getBrowserId().checkQ(url);
    }

    public final void verifyBrowserIdX() {
        getBrowserId().checkX(url);
    }

    public final CookieProperties getCookieProperties() {
        // Cookie properties are cached until resetCookieProperties is called, which also happens
        // on close.
        if (cookieProps == null) {
            cookieProps = userDataInterpreter().getCookieProperties(this);
        }
        return cookieProps;
    }

    /** Get the user data interpreter for the current user */
    public final UserDataInterpreter userDataInterpreter() {
        if (userData == null)
            userData = user().getUserDataInterpreter();
        return userData;
    }

    public final void resetCookieProperties() {
        cookieProps = null;
    }

    public final URLspec getUrlspec() {
        return url.getUrlspec();
    }

    public final UserContext getUserContext() {
        return userContext;
    }

    /**
     * Adds the transient temp file to the list that will be deleted when the context
     * is closed.
     */
    public final void addTransientTempFile(AbstractTempFile transientTempFile) {
        transientTempFiles().add(transientTempFile);
    }

    public final Personal_ personal() {
        if (personal == null)
            personal = new Personal_(this);
        return personal;
    }

    public final UserPreferences_ personalPreferences() {
        return personal().preferences();
    }

    private final List<AbstractTempFile> transientTempFiles() {
        // Adding temp files after close throws, so a file cannot be registered after the list has
        // already been deleted.
        checkOpenX();
        if (transientTempFiles == null)
            transientTempFiles = createTransientTempFileList(this);
        return transientTempFiles;
    }

    /**
     * This guard prevents use of the driver holder or shared data after close, when the cleanup
     * action has already released them.
     */
    private final void checkOpenX() {
        if (closed)
            throw new IllegalStateException("closed");
    }

    /**
     * @return Project Settings for current project, or default settings if no
     *         project is present.
     */
    private final ProjectSettings getViewProjectSettings() {
        Project onlyProject = getDefaultJournalRequest().getOnlyProject();
        // With no single project, or with several, the default settings are used.
        if (onlyProject == null)
            return ProjectSettings_.forDefaults();
        else
            return this.jreq().project().getSettings();
    }

    private SecureAuthBypass bypass = null;

    /**
     * If already created, return current instance, else create the instance. Should
     * only be created if needed.
     * <p>
     * Instance will be automatically closed when Context closes.
     */
    public final SecureAuthBypass getOrCreateSecureAuthBypass() {
        if (bypass == null)
            bypass = SecureAuthBypass.createInstance(this);
        return bypass;
    }

    /**
     * Must be careful to isolate the cleanup actions such that they do not capture
     * anything that would prevent the context from being GC-ed. References must be
     * only explicitly held hard references.
     */
    private static final class CleanupAction implements Runnable {
        private final JournalDriverHolder<?, ?> driverHolder;
        private final SharedData_ shared;
        /**
         * The meter starts when the action is built, which is at context construction, so the
         * measured span runs from creation to cleanup.
         */
        private final long meterStartNanos;

        public CleanupAction(JournalDriverHolder<?, ?> driverHolder, SharedData_ shared) {
            this.driverHolder = driverHolder;
            this.shared = shared;
            this.meterStartNanos = Meter.sdkObjectContext.start();
        }

        /**
         * This runs once, either from close() through cleaner.clean() or from the Cleaner after
         * the context is garbage collected, whichever happens first.
         */
        @Override
        public final void run() {
            IOUtil.close(driverHolder);
            shared.clear();
            Meter.sdkObjectContext.end(meterStartNanos);
        }
    }

    /**
     * Builds a cleanup task that closes the driver holder and clears the shared data,
     * always ending the meter.
     */
    private static final Runnable cleanupAction(JournalDriverHolder<?, ?> driverHolder, SharedData_ shared,
            long meterStartNanos) {
        return () -> {
            try {
                IOUtil.close(driverHolder);
                shared.clear();
            } finally {
                Meter.sdkObjectContext.end(meterStartNanos);
            }
        };
    }

    /**
     * Must be careful to isolate the cleanup action such that it does not capture
     * anything that would prevent transientTempFiles from being GC-ed.
     */
    private static final List<AbstractTempFile> createTransientTempFileList(Context_ ctx) {
        List<AbstractTempFile> transientTempFiles = new LinkedList<AbstractTempFile>();
        JavaUtil.registerCloseCleanerAction(ctx, () -> deleteTransientTempFiles(transientTempFiles));
        return transientTempFiles;
    }

    /**
     * Static method so it is clear what does not need to be captured from the
     * enclosing ctx when used in a Runnable.
     */
    private static final void deleteTransientTempFiles(List<AbstractTempFile> transientTempFiles) {
        if (transientTempFiles != null)
            FileUtil.deleteTemporaryFiles(transientTempFiles);
    }

    private static final Scope createScope(Context_ ctx) {
        SdlFactory sdl = ctx.getSdlFactory();
        // A no-op template provides a root block, so that a scope exists even when no SDL template
        // is being rendered.
        NoOpTemplate noop = new NoOpTemplate(sdl);
        return sdl.createScope(noop, ctx, noop.getRootBlock(sdl));
    }

    /**
     * cleaner.clean() runs CleanupAction immediately and at most once. The wrappers and bypass are
     * closed here explicitly because the Cleaner action does not reference them.
     */
    private final void closeImpl() {
        cleaner.clean();
        resetCookieProperties();
        if (webdavClientWrapper != null)
            webdavClientWrapper.close();
        if (browserWrapper != null)
            browserWrapper.close();
        // The field is nulled so that a later getOrCreateSecureAuthBypass builds a fresh instance
        // rather than returning a closed one.
        if (bypass != null) {
            bypass.close();
            bypass = null;
        }
    }
}
