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
import tsi.sdk.TractionUrl_;
import tsi.view.URLgen;
import tsi.view.URLspec;

/**
 * A Handler executes a MVC process
 */
@Deprecated
public abstract class Handler extends HtmlSerializable implements Closeable {

	/**
	 * Public mutable state is shared with the page classes that read and write it directly.
	 */
	public boolean isDirty = false;

	public static final String ISDIRTY = "isDirty";
	public static final String PROJECT_COOKIE = "TractionProjectCookie";
	public static final String PAGE_KEY = "page";
	public static final String HPRE = "h_";

	/**
	 * previous URL
	 */
	public static final String REFERER_KEY = "referer";
	public String referer = null;

	public int userId;

	/**
	 * current user (needed for setting defaults on handler page)
	 */
	public String userName;
	/**
	 * current project (if same as the current project already set in this handler,
	 * no need to setup roles etc)
	 */
	public String curProj = null;
	/**
	 * -101 is the value before any project lookup; setProjectToDefault sets -1 when no project is
	 * found.
	 */
	public int curProjId = -101;

	public Page curPage = null;
	public Page nextPage = null;
	public String handler = null;

	/**
	 * The handler's {@link URLspec}, taken from
	 * {@link TsiServletRequest#getUrlspec()} during construction; it remains
	 * constant.
	 */
	protected final URLspec urlspec;

	private static final String URLSPEC = "url";

	public URLgen urlgen = null;

	public final TsiServletRequest req;
	public final TsiServletResponse res;
	private HandlerAction action = null;

	public Project_ targetProject = null;

	public User_ requestingUser = null;

	public CLicenseInfo licenseInfo = null;

	private String gwtCodeSvr = null;
	
	private Context_ ctx;
	private Cleaner.Cleanable closer;
	
	public CJournalRequest jreq() {
		return context().getDefaultJournalRequest();
	}
	/**
	 * Creates the context lazily on first use; after that it is owned here and released by
	 * close().
	 */
	protected final Context_ context() {
		if(ctx==null) {
			setNewContext(ContextFactory.createNormal(req, res));
		}
		return ctx;
	}
	
	/**
	 * The Context provided will be closed when this handler is closed, and otherwise managed.
	 */
	protected final void setNewContext(Context_ newCtx) {if(ctx!=null) {throw new IllegalStateException();}
	// Registers a cleaner so the new context is also closed if this handler is discarded without
	// close().
	this.closer = JavaUtil.registerCloseCleanerAction(this, newCtx);
	setContext(newCtx);
	}
	protected final void setExistingContext(Context_ existingCtx) {
		setContext(existingCtx);
	}
	/**
	 * Order matters: the URL spec needs the user context before the URL is built from it, and the
	 * default project is resolved only after the context exists.
	 */
	private final void setContext(Context_ ctx) {
	this.ctx = ctx;
	urlspec.setUserContext(ctx.getUserContext());
	ctx.curViewHandler=this;
	ctx.setUrl(new TractionUrl_(ctx, urlspec));
	ctx.getCurrentScope().setCurrentJournalRequest(ctx.getDefaultJournalRequest());
	// Keeps a project already chosen, e.g. by initHandler, instead of replacing it with the user's
	// default.
	if(this.targetProject==null) {
		setProjectToDefault(ctx.getUserContext());}
	req.ctx=ctx;
	};
	
	/**
	 * Context for the login page; only takes effect if no context was created yet.
	 */
	protected final Context_ contextForLogin() {
		if(ctx==null) {
			setNewContext(ContextFactory.createForLogin(req, res));
		}
		return ctx;
	}
	protected final Context_ ctx() {
		return this.ctx;
	}
	
	
	/**
	 * Retrieves the {@link Configuration} information for the handler page being
	 * passed in.
	 * @param page the name of the handler page
	 * @return the corresponding {@link Configuration}
	 */
	public Configuration getConfiguration(String page) {
		return ConfigurationManager.getHandlerFactory().getHandlerPageConfiguration(handler, page);
	}
	
	/**
	 * Initializes the view assembly for the handler page being passed in.
	 * @param page the name of the handler page
	 */
	public void initViewAssembly(String page) {
		context().initViewAssemblyForHandlerPage(getConfiguration(page));
	}

	public boolean setCacheControlNoCache() {
		return false;
	}

	protected Handler(Context_ ctx) {
		// Reuses an existing context; it is not registered for cleanup, so close() leaves it open.
		this(ctx.req, ctx.res, ctx.user().getId(), ctx.user().getName());
		setExistingContext(ctx);
	}
	protected Handler(TsiServletRequest req, TsiServletResponse res, int userid, String userName) {
		this(req, res, userid, userName, null, null);
	}
	
	protected Handler(TsiServletRequest req, TsiServletResponse res, int userid, String userName, final TsiServletRequest.LogLevel customLogLevel, final DebugWriter customLogWriter) {

		// Runs before the fields are set, so an override of setCacheControlNoCache must not read
		// instance state.
		res.setHeader("Cache-Control", this.setCacheControlNoCache() ? "no-cache" : null);

		dataparser = req.getDataParser(); // get dataparser from servlet

		this.req = req;
		this.res = res;
		this.urlspec = req.getUrlspec();
		this.userId = userid;
		this.userName = userName;

		if (customLogWriter != null) {
			req.setLogWriter(customLogWriter);
		}
		if(customLogLevel!=null) {
			req.setLogLevel(customLogLevel);
		}
	}

	/**
	 * An SdlPage is a special {@link Page} that knows how to use an SDL template to
	 * display itself.
	 */
	protected abstract class SdlPage extends Page {
		
		protected SdlPage() {
			
			// Pages bypassing security get a login context first, so the later context() call
			// reuses it instead of creating a normal one.
			if(bypassSecurityForContext())
			contextForLogin();
			
			Handler.this.initViewAssembly(getPageKey());
		}
		
		protected boolean bypassSecurityForContext() {return false;/*subclasses to override if needed*/}
		
		/**
		 * Gets the SDL template spec for the page. The template spec will include the
		 * code base and SDL file path.
		 * 
		 * @return the SDL template spec for the page
		 */
		protected abstract String getSdlTemplateSpec();

		protected abstract void modifyScope(Scope scope);

		protected abstract void modifyJournalRequest(JournalRequest jreq);
		
		protected abstract String getPageKey();
		
		protected abstract String getTitle();

		@Override
		public final void display() throws IOException {
			
			
			Context_ context = context();
			
			String pageKey = getPageKey();
			// The URL is copied so adding the page and handler parameters does not change the URL
			// object already in the context.
			TractionUrl url = context.getUrl().copy();
			
			url.setParameter(PAGE_KEY, pageKey);
			setHandlerParameters(url);
			
			context.setUrl(url);
			
			SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, getSdlTemplateSpec());

			Scope scope = sdl.getScope();

			scope.setVariable("handlerName", Handler.this.handler);
			scope.setVariable("pageName", pageKey);
			scope.setVariable("pageTitle", getTitle());

			modifyScope(scope);
			
			// A copy is edited so the page's journal changes do not alter the shared request; it
			// then becomes the scope's and context's default.
			JournalRequest jreq = scope.getCurrentJournalRequest().copy();
			
			modifyJournalRequest(jreq);
			
			scope.setCurrentJournalRequest(jreq);
			
			context.setDefaultJournalRequest(jreq);

			sdl.eval(Handler.this.res.getWriter());
		}
	}
	
	/**
	 * Returns an {@link HtmlOutputStream} that writes directly to the response
	 * writer.
	 */
	protected final HtmlOutputStream getHtmlOutputStream() throws IOException {
		return new HtmlOutputStream(res.getWriter());
	}
	/**
	 * Before a context exists the default project comes from the requesting user, so
	 * requestingUser should be set first.
	 */
	private final void setProjectToDefault() {
		if (ctx == null) {
			setProjectToDefault(OtherUserContext.forUser(requestingUser));
		} else {
			setProjectToDefault(ctx.getUserContext());
		}
	}
	private final void setProjectToDefault(UserContext userContext) {
		if (ServerAdmin.hasCurrentJournal()) {
			this.targetProject = ServerAdmin.getDefaultProject(userContext);
		} else {
			this.targetProject = null;
		}
		if (this.targetProject == null) {
			curProj = null;
			curProjId = -1;
		} else {
			curProj = this.targetProject.getName();
			curProjId = this.targetProject.getId();
		}
	}
	/**
     * Initializes the handler for view. This typically includes filling in fields
     * of the handler from cookies and the URL.
     */
	public void initHandler() {
		loadInstance(dataparser); // get handler field defaults from cookies

		this.urlgen = this.urlspec.getUrlgen();
		this.curProj = this.urlspec.getProj(); // param has precedence over cookie

		this.licenseInfo = ServerAdmin.getLicenseInfo();

		if (this.userName != null) {
			this.requestingUser = Engine.atoms.getUser(this.userName);
			this.urlspec.setUser(this.requestingUser);
		}

		// The literal string "null" is treated as no project, as when a null was written into the
		// URL.
		if (this.curProj != null && !this.curProj.equals("null")) {
			this.targetProject = Engine.atoms.getProjectFromIdOrName(this.curProj);
			this.curProjId = this.targetProject.getId();

			// An unknown project from the URL falls back to the user's default project.
			if (!this.targetProject.isValid()) {
				setProjectToDefault();
			}
		} else {
			// Without a project parameter the project cookie is used; an invalid project falls
			// back to the default.
			Cookie projCookie = this.req.getCookie(PROJECT_COOKIE);
			if (projCookie != null) {
				this.curProj = projCookie.getValue();
				this.targetProject = Engine.atoms.getProjectFromIdOrName(this.curProj);
				this.curProjId = this.targetProject.getId();
				if (!this.targetProject.isValid()) {
					this.targetProject = null;
				}
			}

			if (this.targetProject == null) {
				setProjectToDefault();
			}
		}
	}

	/**
	 * Determines whether the initial {@link Page} of the handler is needed, based
	 * on the current page key being passed in. By default, this will return
	 * {@code true} if the current page key is null.
	 * 
	 * @param pg the current page key
	 * @return whether the initial page should be used
	 */
	protected boolean needFirstPage(String pg) {
		return pg == null;
	}

	private final long execEnter(Stats.Counter counter) {
		return counter == null ? 0L : counter.enter();
	}
	private final void execExit(Stats.Counter counter, long start) {
		if (counter != null) {
			counter.exit(start);
		}
		
		// Request temporary files are deleted after every execution, including one that threw,
		// since this runs from a finally block.
		FileUtil.deleteTemporaryFiles(this.req.getFiles());
	}

	/**
	 * Executes the handler.
	 * 
	 * @param counter the execution counter for the handler
	 * @throws IOException if an I/O exception occurs
	 */
	protected final void exec(Stats.Counter counter) throws IOException {
		long enter = execEnter(counter);
		try {
			exec();
		} finally {
			execExit(counter, enter);
		}
	}

	/**
	 * Executes the handler.
	 * 
	 * @throws IOException if an I/O exception occurs
	 */
	private final void exec() throws IOException {
		String pg = this.dataparser.getValue(PAGE_KEY);
		String trigger = findTrigger();

		if (needFirstPage(pg)) {
			this.nextPage = createFirstPage();
		} else {
			this.curPage = createPage(pg);

			// An unknown or malformed page key falls back to the first page instead of failing.
			if (this.curPage == null) { // maybe someone tried to access a page that we no longer have, or that has something bad in it
				this.curPage = createFirstPage();
			}

			this.action = createAction(trigger);

			// now set the next Page
			if (this.action.destPage == null) {
				this.nextPage = determineNextPage(this.req, this.curPage);
			} else if (!pg.equalsIgnoreCase(this.action.destPage)) {
				this.nextPage = createPage(this.action.destPage);
			} else {
				this.nextPage = this.curPage;
			}

			// The page handles the action first; only if it returns false does the handler's
			// processMethod get it.
			boolean done = this.curPage.process(this.action); // any methods get processed on the curPage

			if (!done) {
				processMethod(this.action);
			}
		}

		if (this.nextPage != null) {
			this.nextPage.display();
		}
	}

	@Override
	public void saveInstance(GetPutProperty out) {
		SimpleProperties.saveString(out, "handler", this.handler);
		if (this.curProj != null) {
			SimpleProperties.saveString(out, "proj", this.curProj);
		}
		if (this.urlspec.getClient() != null) {
			SimpleProperties.saveString(out, "client", this.urlspec.getClient());
		}
		SimpleProperties.saveString(out, "h_referer", this.referer);
		// URL spec fields are written under the "h_url." namespace.
		this.urlspec.saveInstance(out.getNamespace(HPRE + URLSPEC, '.'));
		SimpleProperties.saveString(out, "fb_submit", "");
		context().getBrowserId().apply(out);

		if (this.gwtCodeSvr != null) {
			SimpleProperties.saveString(out, "gwt.codesvr", this.gwtCodeSvr);
		}
	}
	
	/**
	 * Using this {@link TractionUrl} save the standard handler parameters
	 */
	protected void setHandlerParameters(TractionUrl url) {
		url.setParameter("handler", handler);
		if (curProj != null) {
			url.setProj(curProj);
		}
		if (urlspec.getClient() != null) {
			url.setParameter("client", urlspec.getClient());
		}
		url.setParameter("h_referer", referer);
		url.setParameter("fb_submit", "");
	}
	

	@Override
	public boolean loadInstance(GetProperty dp) {
		String temp = SimpleProperties.loadString(dp, "handler");
		if (temp != null) {
			handler = temp;
		}
		this.referer = SimpleProperties.loadString(dp, "h_referer");
		// With no saved referer, the HTTP Referer header is used; an invalid result is replaced by
		// the start page.
		if (StringUtils.isBlank(referer)) {
			referer = dataparser.getHeaderValue(Handler.REFERER_KEY);
		}

		// fall back to the start page when the referer is not a valid cancel URL
		if (!URLgen.isValidCancelURL(this.referer)) {
			this.referer = this.urlspec.getUrlgen().startpage(this.requestingUser);
		}

		this.gwtCodeSvr = SimpleProperties.loadString(dp, "gwt.codesvr", null);
		return true;
	}

	/** determine the next page based on the current page */
	protected Page determineNextPage(TsiServletRequest req, final Page curPage) {
		return curPage;
	}

	/**
	 * this routine is for methods where a page is not interested in catching them.
	 */
	protected boolean processMethod(final HandlerAction action) throws IOException {
		return false;
	}

	/** create the page (must be subclassed) */
	protected abstract Page createPage(String pageName);

	protected abstract Page createFirstPage();

	protected abstract HandlerAction createAction(String trigger);

	private final String findTrigger() {
		return this.dataparser.findTrigger();
	}
	
	
	
	
	
	/**
	 * Writes the include for the classic stylesheet to the given PrintWriter.
	 * 
	 * @param out PrintWriter to write the stylesheets to
	 */
	protected final void writeStylesheets(PrintWriter out) {
		context().getIncludeManager().includeStylesheetByUrl(out, ViewGenUtil_.getClassicStylesheetUrl(), null, null, this.urlgen, null, IncludeManager.Mode.NORMAL);
	}
	
	

	@Override
	public final void close() {
		if(this.closer!=null) {
		closer.clean();
		}
		
	}
}
