package tsi.ui;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.DebugWriter;
import com.bralatix.sdk.view.IncludeManager;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;
import core.traction.sdk.ViewGenUtil_;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.Cleaner;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.sdk.RequestedProjects;
import tsi.sdk.TractionUrl_;
import tsi.view.URLgen;
import tsi.view.URLspec;

/**
 * Base class for Traction user interface classes.
 *
 * Represents a page sequence. Uses current page and user's input to determine the
 * next new page to be displayed to the user.
 *
 * Handler implementors override createPage and createAction to create "Page" and
 * "HandlerAction" derived objects.
 */
@Deprecated
public abstract class Handler extends HtmlSerializable implements Closeable
{
    /**
     * Public mutable fields make up the request state shared with pages and subclasses.
     */
    public boolean isDirty = false;
    public static final String ISDIRTY = "isDirty";

    public static final String PROJECT_COOKIE = "TractionProjectCookie";

    private Cleaner.Cleanable closer;

    public static final String PAGE_KEY = "page";

    /**
     * Handler property name preface.
     */
    public static final String HPRE = "h_";

    /**
     * Key for the Handler's referer.
     */
    public static final String REFERER_KEY = "referer";

    public String referer = null;
    public int userId;
    public String userName;
    public String curProj = null;
    /**
     * -101 means initHandler has not set the project yet; setProjectToDefault uses -1 for no
     * project.
     */
    public int curProjId = -101;
    public Page curPage = null;

    /**
     * Hold the page locally in this Handler instance that should be processed
     * on the current call to execute.  Might be null, indicating that no page
     * should be processed now.
     */
    public Page nextPage = null;

    /**
     * The name of this handler.
     */
    public String handler = null;

    /**
     * The URLspec is a little class for containing the 'user, project, client' specification
     * of the current URL.
     *
     */
    protected final URLspec urlspec;


    /**
     * Property namespace name for the URL specification.
     */
    private static final String URLSPEC = "url";

    /**
     * URL generator
     */
    public URLgen urlgen = null;

    /**
     * The servlet request object.
     */
    public final TsiServletRequest req;

    /**
     * The servlet response object.
     */
    public final TsiServletResponse res;

    /**
     * The HandlerAction determines what action should
     * be taken for this request.
     */
    private HandlerAction action = null;

    /**
     * The Project selected for this request.
     * The project that will be considered to process this request (null if no projects exist).
     */
    public Project_ targetProject = null;

    /**
     * The User who made this request.
     */
    public User_ requestingUser = null;

    /**
     * The license information for the current instance.
     */
    public CLicenseInfo licenseInfo = null;

    /**
     * The location of the gwt code server, from the URL request param "gwt.codesvr".
     * If not specified in the actual request URL, this is null.
     */
    private String gwtCodeSvr = null;

    //--------------------------------- Context/View Objects --------------------------------------------

    private Context_ ctx;

    //--------------------------------- End of Context/View Objects --------------------------------------------

    public CJournalRequest jreq() {
        return context().getDefaultJournalRequest();
    }

    protected final Context_ context() {
        // Creates the normal context on first use; after that the same context is returned, even
        // if it was made for login.
        if (ctx == null) {
            setNewContext(createContextNormal());
        }
        return ctx;
    }

    protected final void setNewContext(Context_ ctx) {
        // A context can be set only once, because the cleaner registered for it would otherwise be
        // replaced and the first context would never be closed.
        if (this.ctx != null) {
            throw new IllegalStateException();
        }
        // Register a Cleaner action so the context gets closed.
        this.closer = JavaUtil.registerCloseCleanerAction(this, ctx);
        setContext(ctx);
    }

    protected final void setExistingContext(Context_ ctx) {
        setContext(ctx);
    }

    private final void setContext(Context_ ctx) {
        this.ctx = ctx;
        // The URL spec and URL must follow the new context before the journal request and default
        // project are set up from it.
        urlspec.setUserContext(ctx.getUserContext());
        ctx.curViewHandler = this;
        ctx.setUrl(new TractionUrl_(ctx, this.urlspec));
        ctx.getCurrentScope().setCurrentJournalRequest(ctx.getDefaultJournalRequest());

        // Make sure a default target project is set.
        if (targetProject == null) {
            setProjectToDefault(ctx.getUserContext());
        }

        // The request refers to the same context, so later request code sees the one this handler
        // uses.
        this.req.ctx = ctx;
    }

    protected final Context_ contextForLogin() {
        if (ctx == null) {
            setNewContext(createContextForLogin());
        }
        return ctx;
    }

    protected Context_ createContextNormal() {
        return ContextFactory.createNormal(this.req, this.res);
    }


    protected Context_ createContextForLogin() {
        return ContextFactory.createForLogin(this.req, this.res);
    }

    /**
     * Returns the current context without creating one; null if it has not been set.
     */
    protected final Context_ ctx() {
        return ctx;
    }

    public Configuration getConfiguration(String page) {
        return ConfigurationManager.getHandlerFactory().getHandlerPageConfiguration(handler, page);
    }

    public void initViewAssembly(String page) {
        context().initViewAssemblyForHandlerPage(getConfiguration(page));
    }

    public boolean setCacheControlNoCache() {
        return false;
    }

    //------------------------- Constructors --------------------------------------
    protected Handler(Context_ ctx)
    {
        // The user ID and name come from the context's user, and the existing context is attached
        // without registering a cleaner; closing it is left to its creator.
        this(ctx.req, ctx.res, ctx.user().getId(), ctx.user().getName());
        setExistingContext(ctx);
    }

    protected Handler(TsiServletRequest req, TsiServletResponse res, int userid, String userName) {
        this(req, res, userid, userName, null, null);
    }

    protected Handler(
            TsiServletRequest req,
            TsiServletResponse res,
            int userid,
            String userName,
            TsiServletRequest.LogLevel customLogLevel,
            DebugWriter customLogWriter) {
        // Calls an overridable method during construction, so subclass fields are not yet set when
        // it runs; the base version sends a null header value.
        res.setHeader("Cache-Control", setCacheControlNoCache() ? "no-cache" : null);

        this.dataparser = req.getDataParser();
        this.req = req;
        this.res = res;
        this.urlspec = req.getUrlspec();
        this.userId = userid;
        this.userName = userName;

        if (customLogWriter != null) {
            req.setLogWriter(customLogWriter);
        }
        if (customLogLevel != null) {
            req.setLogLevel(customLogLevel);
        }
    }

    /**
     * Base class for pages of this Handler that are rendered from an SDL template.
     */
    protected abstract class SdlPage extends Page
    {
        protected SdlPage()
        {
            // Login pages must create the login context before initViewAssembly, because that call
            // would otherwise create a normal context.
            if (bypassSecurityForContext()) {
                contextForLogin();
            }
            
            // Set up the View and Assembly for this page.
            initViewAssembly(getPageKey());
        }

        /**
         * Determines whether the context should be created with full security
         * checks bypassed. This is only true in certain login pages.
         */
        protected boolean bypassSecurityForContext() {
            return false;
        }

        protected abstract String getSdlTemplateSpec();

        protected abstract void modifyScope(Scope sc);

        protected abstract void modifyJournalRequest(JournalRequest jreq);

        protected abstract String getPageKey();

        protected abstract String getTitle();

        /**
         * Sends the sdl produced by the page to the writer.
         *
         */
        @Override
        public final void display() throws IOException
        {
            Context_ ctx = context();
            String pageKey = getPageKey();

            // The URL is copied before this page's parameters are set on it, so the context's
            // earlier URL object stays unchanged.
            TractionUrl url = ctx.getUrl().copy();
            url.setParameter(PAGE_KEY, pageKey);
            setHandlerParameters(url);
            ctx.setUrl(url);

            SdlEvaluator sdl = ctx.getSdlFactory().createSdlEvaluator(ctx, getSdlTemplateSpec());

            Scope sc = sdl.getScope();
            sc.setVariable("handlerName", handler);
            sc.setVariable("pageName", pageKey);
            sc.setVariable("pageTitle", getTitle());
            modifyScope(sc);

            // The journal request is copied before the page changes it, so the scope's earlier
            // request stays unchanged; the copy becomes both the scope's and the context's
            // default.
            JournalRequest jreq = sc.getCurrentJournalRequest().copy();
            modifyJournalRequest(jreq);
            sc.setCurrentJournalRequest(jreq);
            ctx.setDefaultJournalRequest(jreq);

            sdl.eval(res.getWriter());
        }
    }

    /**
     * Get the HTML output stream that helps write non-encoded text (html).
     *
     * @return The HTML output stream for writing non-encoded html.
     * @throws IOException If the writer cannot be selected from the response object.
     */
    protected final HtmlOutputStream getHtmlOutputStream() throws IOException
    {
        return (new HtmlOutputStream(res.getWriter()));
    }

    //---------------------------------------------------------------------------------
    /**
     * Set the target project to the default project of the requesting user.
     */
    private final void setProjectToDefault() {
        // Without a context, the default project is chosen for requestingUser through another-user
        // context.
        final UserContext userContext = ctx == null ? OtherUserContext.forUser(requestingUser) : ctx.getUserContext();
        setProjectToDefault(userContext);
    }

    private final void setProjectToDefault(UserContext userContext) {

        // No project to initialize to if there isn't a journal yet.
        if (ServerAdmin.hasCurrentJournal()) {
            targetProject = RequestedProjects.getDefaultActiveVisibleProject(userContext);
        }
        else {
            targetProject = null;
        }

        if (targetProject == null) {
            curProj = null;
            curProjId = -1;
        }
        else {
            curProj = targetProject.getName();
            curProjId = targetProject.getId();
        }
    }

    /**
     * Initializes the handler state for a new request.
     */
    public void initHandler() {
        // loadInstance runs first because it can set the handler name and referer used below.
        loadInstance(this.dataparser);
        this.urlgen = this.urlspec.getUrlgen();
        this.curProj = this.urlspec.getProj();
        this.licenseInfo = ServerAdmin.getLicenseInfo();

        Project_ proj;

        // See if the user is explicitly specified.
        if (this.userName != null) {
            this.requestingUser = Engine.atoms.getUser(this.userName);
            this.urlspec.setUser(this.requestingUser);
        }

        // Use the project given in the URL spec, if any.
        if ((this.curProj != null) && !this.curProj.equals("null")) {
            proj = Engine.atoms.getProjectFromIdOrName(this.curProj);
            this.targetProject = proj;
            this.curProjId = proj.getId();

            // If the specified project is not valid, fall back to the default project.
            if (!proj.isValid()) {
                // The invalid project's ID was set above but is overwritten by the default.
                setProjectToDefault();
            }
        }

        // Otherwise, consult the cookie to see which project the user was on last.
        else {
            Cookie projCookie = this.req.getCookie(PROJECT_COOKIE);
            if (projCookie != null) {
                // The cookie is used only when the URL names no project; its value may be a
                // project ID or name.
                this.curProj = projCookie.getValue();
                proj = Engine.atoms.getProjectFromIdOrName(this.curProj);
                this.curProjId = proj.getId();
                this.targetProject = proj.isValid() ? proj : null;
            }

            // If all else fails we look for a default project.
            if (this.targetProject == null) {
                setProjectToDefault();
            }

        }

    }

    /**
     * Check if the first page must be created.
     *
     * @param pg The current page.
     */
    protected boolean needFirstPage(String pg) {
        return pg == null;
    }

    private final long execEnter(final Stats.Counter execCounter) {
        // Without a counter the start time stays 0 and nothing is recorded.
        long startTime = 0;
        if (null != execCounter) {
        	startTime = execCounter.enter();
        }

        return startTime;
    }

    private final void execExit(final Stats.Counter execCounter, final long startTime) {
        if (null != execCounter) {
        	execCounter.exit(startTime);
        }

        // delete any temporary files
        FileUtil.deleteTemporaryFiles(req.getFiles());
    }

    /**
     * The main action method to process and display content for the current
     * page, and transition to an new page if desired.
     *
     * @throws IOException If any action is attempted that throws IOException.
     */
    protected final void exec(final Stats.Counter execCounter) throws IOException {
    	final long startNanos = this.execEnter(execCounter);
    	try {
    		this.exec();
    	} finally {
    		this.execExit(execCounter, startNanos);
    	}
	}

    private final void exec() throws IOException
    {
        String pg = dataparser.getValue(PAGE_KEY);
        String trigger = findTrigger();
        // With no page parameter the first page is shown and no action is created or processed.
        if (needFirstPage(pg)) {
            nextPage = createFirstPage();
        }
        else {
            curPage = createPage(pg);
            if (null == curPage) {
                // An unknown page name falls back to the first page.
                curPage = createFirstPage();
            }
            action = createAction(trigger);
            // With no destination the next page comes from determineNextPage; page names are
            // compared without regard to case.
            if (null == action.destPage) {
                nextPage = determineNextPage(req, curPage);
            }
            else if (!pg.equalsIgnoreCase(action.destPage)) {
                // Not the same page, so create the next page.
                nextPage = createPage(action.destPage);
            }
            else {
                // same page;
                nextPage = curPage;
            }
            // processMethod runs only when the current page did not handle the action.
            boolean done = curPage.process(action);
            if (!done) {
                processMethod(action);
            }
        }
        // A null nextPage means nothing is displayed on this request.
        if (null != nextPage) {
            nextPage.display();
        }
    }

    /**
     * Add the required properties from this Handler into the given property list.
     */
    @Override
    public void saveInstance(GetPutProperty dp)
    {
        SimpleProperties.saveString(dp, "handler", handler);

        if (this.curProj != null) {
            SimpleProperties.saveString(dp, "proj", this.curProj);
        }

        if (urlspec.getClient() != null) {
            SimpleProperties.saveString(dp, "client", urlspec.getClient());
        }

        // The referer is saved even when null, unlike proj and client.
        SimpleProperties.saveString(dp, HPRE + REFERER_KEY, referer);

        urlspec.saveInstance(dp.getNamespace(HPRE + URLSPEC, '.'));

        // setup the empty submit flag.
        SimpleProperties.saveString(dp, "fb_submit", "");

        context().getBrowserId().apply(dp);

        if (null != gwtCodeSvr) {
            SimpleProperties.saveString(dp, "gwt.codesvr", gwtCodeSvr);
        }
    }

    protected void setHandlerParameters(TractionUrl url) {
        url.setParameter("handler", handler);
        if (curProj != null) {
            url.setProj(curProj);
        }
        if (urlspec.getClient() != null) {
            url.setParameter("client", urlspec.getClient());
        }
        url.setParameter(HPRE + REFERER_KEY, referer);
        url.setParameter("fb_submit", "");
    }

    /**
     * Implement state recovery
     * of the Handler object
     *
     * @param dp The dataproperties to recover state from.
     * @return true If recovery was successfully completed.
     */
    @Override
    public boolean loadInstance(GetProperty dp)
    {
        String temp = SimpleProperties.loadString(dp, "handler");
        if (temp != null)
        {
            handler = temp;
        }
        referer = SimpleProperties.loadString(dp, HPRE + REFERER_KEY);

        if (StringUtils.isBlank(referer))
        {
            referer = dataparser.getHeaderValue("referer");
        }

        // A referer not accepted as a cancel URL is replaced with the start page URL.
        if (!URLgen.isValidCancelURL(context(), referer))
        {
            referer = urlspec.getUrlgen().startpage(context());
        }

        gwtCodeSvr = SimpleProperties.loadString(dp, "gwt.codesvr", null);

        return (true);
    }

    /**
     * Overridable to set or reset the state of data prior to executing on a page.
     * @param req The servlet request object
     * @param curPage The current page that is being processed.
     * @return The page.
     */
    protected Page determineNextPage(TsiServletRequest req, Page curPage)
    {
        return curPage;
    }

    /**
     * Overridable method for processing a given action when the current page
     * did not handle it.
     */
    protected boolean processMethod(HandlerAction action) throws IOException
    {
        return false;
    }

    /**
     * Creates the page with the given name.
     */
    protected abstract Page createPage(String msg);

    protected abstract Page createFirstPage();

    /**
     * Create an action for the given trigger.
     */
    protected abstract HandlerAction createAction(String name);

    private final String findTrigger() {
        return dataparser.findTrigger();
    }

    /**
     * Writes the classic stylesheets.
     *
     * @param out The writer to write to.
     */
    protected final void writeStylesheets(PrintWriter out) {
        context().getIncludeManager().includeStylesheetByUrl(out,
            ViewGenUtil_.getClassicStylesheetUrl(), null, null, this.urlgen, null, IncludeManager.Mode.NORMAL);
    }

    @Override
    public final void close() {
        // close runs the cleaner only if a context was created here; a Cleanable runs its action
        // at most once.
        if (closer != null) {
            closer.clean();
        }
    }
}
