/*
 * Builds and holds the per-request state that SDK code reads: the servlet request and response,
 * the authenticated user, a journal driver holder, the current and original URL, the form parser,
 * and the journal request over the requested projects. Static factories resolve the user first,
 * falling back to the visitor user where allowed, then get a driver holder and construct the
 * context, closing the holder again if construction throws. Helpers such as the security manager,
 * view assembly, setting manager, scope, logo and HTTP and WebDAV clients are created on first use
 * and cached in fields. The first view-assembly access chooses an assembly and runs an ordered
 * setup that can deny access, throw a license exception and reconfigure the journal request. A
 * Cleaner-registered action releases the driver holder, shared data and temporary files, either
 * from close() or once the context becomes unreachable.
 */
package tsi.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.Personal;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.VisibleProjects;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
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
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.Personal_;
import core.traction.sdk.ProjectSettings_;
import core.traction.sdk.UserContext;
import core.traction.sdk.VisibleProjectsImpl;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.security.ReadEntryPermission;
import core.traction.sdk.security.ReadEntryPermissionStatus;
import core.traction.sdk.util.ExternalResourceCaptureTest;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.sdk.util.VolumeUtil;
import core.traction.sdk.view.IncludeManager_;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.Cleaner;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Supplier;

import javax.servlet.Servlet;
import javax.servlet.http.Cookie;

import org.apache.webdav.lib.WebdavClient;

import tsi.admin.CookieProperties;
import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.auth.AuthException;
import tsi.auth.PasswordChangeRequiredException;
import tsi.auth.pluggable.SecureAuthBypass;
import tsi.config.ConfigurationManager;
import tsi.config.DefaultSkinChooser;
import tsi.config.SkinChooser;
import tsi.http.BrowserId;
import tsi.http.NoHttpServletRequest;
import tsi.http.NoHttpServletResponse;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.module.TractionModuleServlet;
import tsi.sdk.sdl.SdlFactory_;
import tsi.sdk.settings.SettingManager_;
import tsi.sdk.settings.containers.ExportSetup;
import tsi.sdk.view.AbstractViewAssembly;
import tsi.sdk.view.PlaceholderViewConfig;
import tsi.ui.Handler;
import tsi.view.URLspec;

/**
 * A context holds information about a request
 */
@SuppressWarnings("deprecation")
public final class Context_ extends Context {

	/**
	 * Flags read by createInstance: noUserOk lets a failed authentication fall back to the visitor
	 * user, and noProjectOk is stored in noProjectOK, which makes requireValidProject return
	 * false.
	 */
	public interface InitParameters {
		boolean noProjectOk();

		boolean noUserOk();
	}

	/**
	 * Holds only the resources to release and never the Context_ itself, because a Cleaner action
	 * that reached the context would keep it reachable and the action would never run
	 * automatically.
	 */
	private static final class CleanupAction implements Runnable {
		private final JournalDriverHolder<?, ?> driverHolder;
		private final SharedData_ shared;
		private final long meterStartNanos;
		private final List<AbstractTempFile> transientTempFiles;

		public CleanupAction(
				final JournalDriverHolder<?, ?> driverHolder, final SharedData_ shared, final List<AbstractTempFile> transientTempFiles) {
			this.driverHolder = driverHolder;
			this.shared = shared;
			this.transientTempFiles = transientTempFiles;
			// The meter starts when the action is built at the end of the constructor and ends in
			// run, so it measures the context's life from that point until cleanup.
			meterStartNanos = Meter.sdkObjectContext.start();
		}

		/**
		 * A Cleanable runs this at most once, either through cleaner.clean() in closeImpl or from
		 * the Cleaner thread after the context becomes unreachable; the driver holder is closed
		 * before shared data is cleared and temp files are deleted.
		 */
		@Override
		public final void run() {
			IOUtil.close(this.driverHolder);
			this.shared.clear();
			FileUtil.deleteTemporaryFiles(this.transientTempFiles);
			Meter.sdkObjectContext.end(this.meterStartNanos);
		}
	}

	/**
	 * Cookie key used to hold the current view
	 */
	public static final String VIEW_COOKIE = "TractionView";
	/**
	 * Key in cookie store to hold executes search setting
	 */
	public static final String EXECUTES_SEARCH = "executesearch";

	/**
	 * Request and response are fixed for the context's life; several getters delegate straight to
	 * them.
	 */
	public final TsiServletRequest req;
	public final TsiServletResponse res;

	private final User_ user; // user associated with this context

	/**
	 * formparser manages query parameters for this context.
	 */
	public final FormParser formparser;

	/**
	 * Created by getJournal on first call and reused after that.
	 */
	private SdkJournal journal;
	private SdkFactory_ sdk;
	private SdlFactory_ sdl;

	/**
	 * Built in the constructor with this context, after url exists.
	 */
	private final IncludeManager_ includeManager; // manager
													// for
													// included
													// handlers

	private final SharedData_ shared;

	/**
	 * Replaced by setUrl, so it can differ from originalUrl's URLspec after a URL change.
	 */
	public URLspec urlspec; // spec for current view

	private Logo logo; // logo for current project

	public boolean noProjectOK;

	/**
	 * Built in the constructor from the requested projects; setDefaultJournalRequest can replace
	 * it.
	 */
	private JournalRequest_ jreq; // current journal request for actions and
									// selections

	private final ViewActionHandler viewActionHandler;

	private AbstractViewAssembly<?> viewAssembly = null; // view assembly for
															// current request

	private RapidSelector_ rs_ = null; // current RapidSelector for detail view
										// select/edit

	private AmbiguousExpression ambiguousExp_ = null; // this is an optimization
														// to speed up rapid
														// selector evaluation,
														// and can be ignored

	private SettingManager_ settingManager = null; // settings

	/**
	 * When set through setWriter, getWriter returns this writer instead of the response writer.
	 */
	private PrintWriter out = null; // optional writer to replace
									// res.getWriter()

	public Handler curViewHandler = null; // current view handler, if this is a
											// custom view page

	public String curSkinName = null; // skin, set only when viewAssembly is
										// initialized

	private Scope scope_;

	/**
	 * Built by security() from the user and userContext; security(User_) returns it when the user
	 * matches.
	 */
	private TractionSecurityManager_ security = null; // this is lazy-loaded

	/**
	 * Starts as the same object as originalUrl; setUrl and the change methods swap it, while
	 * originalUrl keeps the URL of the request.
	 */
	private TractionUrl_ url;
	private final TractionUrl_ originalUrl;

	/**
	 * Shared with CleanupAction, which closes it; getDriver reads it only while the context is
	 * open.
	 */
	private final JournalDriverHolder<?, ?> driverHolder;

	/**
	 * Assigned in initWithViewAssembly, so getVolumeCode and getCommentVolumeCode only work after
	 * a view assembly has been set up.
	 */
	private VolumeUtil.ParsedVolume volumeInfo;

	private UserDataInterpreter userData;

	private CookieProperties cookieProps;

	/**
	 * Set by close(); checkOpenX throws once it is true, and it keeps closeImpl from running
	 * twice.
	 */
	private boolean closed = false;

	private DefaultRelativeDateFormatOptions defaultRelativeDateFormatOptions;

	private JavaUtil.CleanupTargetWrapper<HttpBrowser> browserWrapper;

	private JavaUtil.CleanupTargetWrapper<WebdavClient> webdavClientWrapper;

	private final RequestingUserContext userContext;

	/**
	 * The same list object is handed to CleanupAction, so files added here are deleted when
	 * cleanup runs; additions after close throw.
	 */
	private final List<AbstractTempFile> transientTempFiles = new LinkedList<>();

	/**
	 * Handle returned by registering CleanupAction; closeImpl calls clean() on it so cleanup
	 * happens right away instead of waiting for garbage collection.
	 */
	private final Cleaner.Cleanable cleaner;

	private Personal_ personal;

	private ExternalResourceCaptureTest captureTest;

	/**
	 * Created by getOrCreateSecureAuthBypass; closeImpl closes it and clears the field.
	 */
	private SecureAuthBypass bypass = null;

	/**
	 * All intialization is previously done by creator of context first, in
	 * order to reduce possibilities for recursive initialization.
	 */
	private Context_(
			final TsiServletRequest req, final TsiServletResponse res, final boolean noProjectOkay, final User_ user,
			final JournalDriverHolder<?, ?> driverHolder) {
		// Field order matters here: later steps hand this half-built context to other objects, and
		// those can only rely on fields assigned above them.
		this.req = req;
		this.res = res;

		this.noProjectOK = noProjectOkay;

		this.user = user;

		this.driverHolder = driverHolder;

		shared = new SharedData_();

		userContext = new RequestingUserContext();

		// The returned id is discarded; the call is made only for what it does on the request, and
		// self-induced requests skip it.
		if (!req.isSelfInduced()) {
			getBrowserId();
		}

		final URLspec urlspec = req.getUrlspec();

		// The requesting user's context is attached before the URLspec is used to build the form
		// parser, TractionUrl_, IncludeManager_ and view action handler.
		urlspec.setUserContext(userContext);

		this.urlspec = urlspec;

		formparser = urlspec.fm;

		url = new TractionUrl_(this, urlspec);
		originalUrl = url;

		includeManager = new IncludeManager_(this);

		viewActionHandler = req.loadViewActionHandler(this);

		// Receives this before jreq and cleaner are assigned, so it cannot read them yet.
		final RequestedProjects projs = RequestedProjects.createInstanceForInit(this);

		jreq = new JournalRequest_(this, projs);

		// Cookies go out as response headers, and headers cannot be added once the response is
		// committed, so the project cookie is set only before that point.
		if (!res.isCommitted()) {
			updateProjectCookie(projs.getProjsSpec());
		}

		// Registered last: if any earlier step throws, no cleanup action exists, and the factory
		// closes the driver holder itself instead.
		cleaner = JavaUtil.RESOURCE_CLEANER.register(this, new CleanupAction(driverHolder, shared, transientTempFiles));

	}

	@Override
	public final String toString() {
		// Prints "[no user]" when user is null, for example "Context [tsi.sdk.Context_] for [no
		// user]".
		return "Context [" + getClass().getName() + "] for "
				+ (this.user == null ? "[no user]" : this.user);
	}

	@Override
	public final void close() {
		// The flag is set before closeImpl runs, so later calls do nothing and checkOpenX already
		// fails while closing is under way.
		if (!this.closed) {
			this.closed = true;
			closeImpl();
		}
	}

	@Override
	public final SharedData getSharedData() {
		// Throws IllegalStateException once the context is closed, since the cleanup action clears
		// this data.
		checkOpenX();
		return shared;
	}

	@Override
	public final CJournalRequest getDefaultJournalRequest() {
		return jreq();
	}

	@Override
	public final void setDefaultJournalRequest(final CJournalRequest jreq) {
		// The cast throws ClassCastException for any other CJournalRequest type; the logo is
		// cleared so getLogo recomputes it from the new request's project.
		this.jreq = (JournalRequest_) jreq;
		this.logo = null; // reset logo for new project
	}

	@Override
	public final User getUser() {
		return this.user;
	}

	@Override
	public final CTractionUrl getOriginalUrl() {
		return originalUrl;
	}

	@Override
	public final CTractionUrl getUrl() {
		return this.url;
	}

	@Override
	public final void setUrl(final CTractionUrl url) {
		Objects.requireNonNull(url, "URL");
		// The cast needs a TractionUrl_; urlspec is kept in step with the new URL so fields and
		// getters agree.
		this.url = (TractionUrl_) url;
		this.urlspec = this.url.getUrlspec();
		// A URLspec that already names a user keeps it; only one without a user is bound to the
		// requesting user's context.
		if (this.urlspec.getUser() == null) {
			/*
			 * no user set.
			 */
			this.urlspec.setUserContext(this.userContext);
		}
	}

	@Override
	public final Resource changeUrl(final TractionUrl url) {
		// Saves the current URL and returns a Resource whose close restores it, meant for
		// try-with-resources; nested changes must close in reverse order, or an outer restore is
		// overwritten by an inner one.
		final CTractionUrl oldUrl = this.url;
		setUrl(url);
		return ResourceUtil.createResourceWithTaskOnClose(() -> {
			setUrl(oldUrl);
		});
	}

	@Override
	public final Resource changeUrlAndFullyQualifiedMode(final TractionUrl url) {
		// Saves both URL and fully-qualify mode and restores them in that same order on close, so
		// the restored URL also receives the old mode.
		final CTractionUrl oldUrl = this.url;
		final int oldFqMode = getFullyQualifyMode();
		setUrl(url);
		setFullyQualifyMode(url.getFullyQualifyMode());
		return ResourceUtil.createResourceWithTaskOnClose(() -> {
			setUrl(oldUrl);
			setFullyQualifyMode(oldFqMode);
		});
	}

	@Override
	public final boolean getFullyQualifyLinks() {
		return this.req.getFqUrls();
	}

	@Override
	public final int getFullyQualifyMode() {
		return this.req.getFqUrlMode();
	}

	@Override
	public final void setFullyQualifyMode(final int mode) {
		// The request and the current URL each hold a mode, and both are updated so links from
		// either side agree.
		this.req.setFqUrlMode(mode);
		this.url.setFullyQualifyMode(mode);
	}

	@Override
	public final Resource changeFullyQualifiedMode(final int mode) {
		// Same restore pattern as changeUrl, for the mode alone.
		final int originalFqMode = getFullyQualifyMode();
		setFullyQualifyMode(mode);
		return ResourceUtil.createResourceWithTaskOnClose(() -> {
			setFullyQualifyMode(originalFqMode);

		});
	}

	@Override
	public final boolean setDraftPreviewMode(final boolean isDraftPreviewMode) {
		// The flag lives in thread-local data, not in this context; the previous value is returned
		// so the caller can put it back.
		final boolean ret = ThreadLocalData.isDraftPreviewMode();
		ThreadLocalData.setDraftPreviewMode(isDraftPreviewMode);
		return ret;
	}

	@Override
	public final boolean setIncludeHiddenArticles(final boolean includeHiddenArticles) {
		// Same thread-local swap as setDraftPreviewMode: the old value is returned for restoring.
		final boolean ret = ThreadLocalData.includeHiddenArticles();
		ThreadLocalData.setIncludeHiddenArticles(includeHiddenArticles);
		return ret;
	}

	@Override
	public final Journal getJournal() {
		if (journal == null) {
			journal = new SdkJournal(this);
		}
		return journal;
	}

	@Override
	public final IncludeManager getIncludeManager() {
		return includeManager;
	}

	@Override
	public final SdkFactory getSdkFactory() {
		return sdkFactory();
	}

	@Override
	public final SdlFactory getSdlFactory() {
		return sdlFactory();
	}

	@Override
	public final SettingManager getSettingManager() {
		// Returns null until initSettingManager has run, normally through view-assembly setup;
		// this getter does not trigger that setup.
		return settingManager;
	}

	@Override
	public final TractionOutputStream getOutputStream() throws IOException {
		return this.res.getTractionOutputStream();
	}

	/**
	 * Return the PrintWriter used by this Context.
	 *
	 * @return PrintWriter object, or null if the response writer is unavailable.
	 */
	@Override
	public final PrintWriter getWriter() {
		try {
			// A writer set by setWriter wins over the response writer.
			return this.out != null ? this.out : this.res.getWriter();
		} catch (final IOException io) {
			// Really?? Make them handle this!
		}
		return null;
	}

	@Override
	public final TractionRequest getRequest() {
		return this.req;
	}

	@Override
	public final TractionResponse getResponse() {
		return this.res;
	}

	@Override
	public final void checkSecureBackgroundRequestX(final Supplier<String> logMessageDescriptionProvider)
			throws AuthenticationException {
		// Interactive requests must pass the dev-mode, named-account and server-admin checks;
		// other requests go to the self-induced check, where the supplier is only called to build
		// the log message on denial.
		if (isInteractive()) {
			checkSecureInteractiveBackgroundRequestX();
		} else {
			checkSecureSelfInducedBackgroundRequestX(logMessageDescriptionProvider);
		}
	}

	@Override
	public final UserAgent getUserAgent() {
		return this.req.getUserAgent();
	}

	@Override
	public final Server getServer() {
		return Server_.getInstance();
	}

	@Override
	public final Logo getLogo() {
		// Cached until setDefaultJournalRequest clears it; the logo comes from the only project's
		// settings, or from default settings when there is no single project.
		if (this.logo == null) {
			setLogo(getViewProjectSettings().getLogo(this));
		}
		return this.logo;
	}

	@Override
	public final void setLogo(final Logo logo) {
		this.logo = logo;
	}

	@Override
	public final Personal getPersonal() {
		return personal();
	}

	@Override
	public final String getBrowserIdValue() {
		return getBrowserId().getValue();
	}

	@Override
	public final UTCDisplayDateFormats.Options getDefaultRelativeDateFormatOptions() {
		// Created once; it gives a long date format in relative mode with null locale, time zone
		// and formats, and takes today's date from this context.
		if (this.defaultRelativeDateFormatOptions == null) {
			this.defaultRelativeDateFormatOptions = new DefaultRelativeDateFormatOptions();
		}
		return this.defaultRelativeDateFormatOptions;
	}

	@Override
	public final HttpBrowser getWebBrowser() {
		// The wrapper is tied to this context and closed in closeImpl; later calls return the same
		// client.
		if (this.browserWrapper == null) {
			this.browserWrapper = JavaUtil.CleanupTargetWrapper.create(this, HttpBrowser.createDefaultInstanceForWebBrowser());
		}
		return this.browserWrapper.get();
	}

	@Override
	public final Scope getCurrentScope() {
		// Built from the SDL factory on first call unless setCurrentScope has already set one.
		if (scope_ == null) {
			scope_ = sdlFactory().createScope(this);
		}
		return scope_;
	}

	@Override
	public final Scope setCurrentScope(final Scope scope) {
		// returns the previous scope so the caller can restore it
		final Scope ret = scope_;
		scope_ = scope;
		return ret;
	}

	@Override
	public final TractionSecurityManager getSecurityManager() {
		return security();
	}

	@Override
	public final VisibleProjects getProjects() {
		return projectSet();
	}

	@Override
	public final TractionSecurityManager getSecurityManager(final User user) {
		// The cast needs a User_; the requesting user gets the cached manager, any other user gets
		// one through its own user context.
		return security((User_) user);
	}

	@Override
	public final RapidSelector getRapidSelector() {
		// Created once and shared by every caller for the life of the context.
		if (this.rs_ == null) {
			this.rs_ = new RapidSelector_(this);
		}
		return this.rs_;
	}

	@Override
	public final AmbiguousExpression getAmbiguousRapidSelectorExpression() {
		// Stays null until setAmbiguousRapidSelectorExpression is called.
		return this.ambiguousExp_;
	}

	@Override
	public final FormParser getFormParser() {
		return formparser;
	}

	@Override
	public final ViewGenUtil getViewGenUtil() {
		return this.req.getViewGenUtil();
	}

	@Override
	public final ViewAssembly getViewAssembly() {
		// The first call picks and sets up an assembly, which may deny access through
		// checkRequiresProject or throw LicenseException; after that the cached assembly is
		// returned.
		if (viewAssembly == null) {
			loadViewAssembly();
		}
		return viewAssembly;
	}

	@Override
	public final TractionView getTractionView() {
		return getViewAssembly().getView();
	}

	@Override
	public final ViewActionHandler getViewActionHandler() {
		// The project check runs on every call, not only the first, and it may deny access.
		if (this.viewActionHandler != null) {
			checkRequiresProject(this.viewActionHandler.requiresCurrentProject());
		}
		return this.viewActionHandler;
	}

	/**
	 * Returns user associated with this context.
	 *
	 * @return user.
	 */
	public final User_ user() {
		return this.user;
	}

	/**
	 * Returns journal request associated with this context.
	 *
	 * @return current journal request.
	 */
	public final JournalRequest_ jreq() {
		return jreq;
	}

	/**
	 * Returns set of visible projects for this context.
	 *
	 * @return visible projects.
	 */
	public final VisibleProjectsImpl projectSet() {
		// A new instance is built on each call; the try-with-resources stops the stats timer even
		// if building it throws.
		try (Resource runningTimer = Stats.getProjects.getTimer().start()) {
			return VisibleProjectsImpl.createInstance(security());
		}
	}

	public final UserContext getUserContext(final User_ user) {
		// Matching users get the shared context, so its cached security manager is reused; other
		// users get a context from OtherUserContext.
		if (this.user.equals(user)) {
			return this.userContext;
		} else {
			return OtherUserContext.forUser(user);
		}
	}

	public final TractionSecurityManager_ security() {
		// Built once from the user with this context's user context and reused by both security
		// methods.
		if (security == null) {
			security = user.createSecurityManager(this.userContext);
		}
		return security;
	}

	public final TractionSecurityManager_ security(final User_ user) {
		if (this.user.equals(user)) {
			return security();
		} else {
			return getUserContext(user).getSecurityManager();
		}
	}

	public final void setAmbiguousRapidSelectorExpression(final AmbiguousExpression exp) {
		this.ambiguousExp_ = exp;
	}

	public final JournalDriver getDriver() {
		// Throws after close, because cleanup closes the driver holder.
		checkOpenX();
		return driverHolder.get();
	}

	public final ReadEntryPermissionStatus checkEntryVisibleToUser(final BasicEntryMetadata msg, final JournalRequest_ jreq,
			final PermissionsTestModerationMode mode) {
		// A denial also marks the passed journal request, which need not be this context's own
		// jreq, as having had a permissions conflict.
		final ReadEntryPermissionStatus ret = ReadEntryPermission.checkEntryVisibleToUser(msg, security(), -1, false, mode);
		if (!ret.isAllowed()) {
			jreq.setHadPermissionsConflict(true);
		}
		return ret;
	}

	public final ExternalResourceCaptureTest getResourceCaptureTest() {
		// Which debug channel is used is fixed by whether an export was active at the first call;
		// later changes to export state do not affect it.
		if (captureTest == null) {
			if (isExportActive()) {
				captureTest = ExternalResourceCaptureTest.createInstance(this, Debug.export);
			} else {
				captureTest = ExternalResourceCaptureTest.createInstance(this, Debug.sdk);
			}
		}
		return captureTest;
	}

	public final boolean canUseLocalFileUrls() {
		// Self-induced requests are checked first, and the security check runs only if that is
		// false; export state is checked last.
		return isSelfInduced() || getSecurityManager().checkServerAdminQ() || isExportActive();
	}

	public final boolean canCaptureExternalResource(final URI externalUri) {
		return getResourceCaptureTest().test(externalUri);
	}

	public final boolean isExportActive() {
		// Export counts as active whenever ExportSetup has a current exporter for this context.
		return ExportSetup.getCurrentExporter(this) != null;
	}

	public final boolean isGwtSkin() {
		// Called only to make sure the view assembly exists before the URLspec is asked.
		getViewAssembly();
		return this.urlspec.isGwtSkin();
	}

	public final void initViewAssemblyForHandlerPage(final Configuration handlerPageConfig) {
		initWithViewAssembly(ConfigurationManager.getViewFactory().getViewAssemblyForHandler(this, handlerPageConfig));
	}

	public final void initWithViewAssembly(final AbstractViewAssembly<?> assembly) throws LicenseException {
		// The steps below run in a fixed order: URL generation and settings need the assembly,
		// project checks need the view, and the journal request changes come last.
		viewAssembly = assembly;
		curSkinName = viewAssembly.getSkin().getName();

		// A code that fromCode does not map leaves the request's current log level in place.
		final TsiServletRequest.LogLevel logLevel = TsiServletRequest.LogLevel.fromCode(SimpleProperties.loadInt(viewAssembly.getConfiguration(), "loglevel"));
		if (logLevel != null) {
			this.req.setLogLevel(logLevel);
		}

		if (SimpleProperties.loadBoolean(viewAssembly.getConfiguration(), "keepalive_disabled")) {
			this.req.setDisableKeepalive(true);
		}

		setViewAssemblyForUrlGeneration(viewAssembly);

		initSettingManager();

		final TractionView view = viewAssembly.getView();

		// May deny access and force a login when the view needs a current project and there is no
		// valid one.
		checkRequiresProject(view.requiresCurrentProject(url));

		checkRequiresLicenseFeature(viewAssembly.getConfiguration());

		jreq.setSearchActive(view.canExecuteSearch());

		// Reads the volume from a cookie or sets it, giving volumeInfo its first value.
		volumeInfo = VolumeUtil.getOrSetVolumeFromCookie(this);

		// When a required project is missing, an error message has been added to the view and the
		// journal request is left with no projects.
		if (!validateRequiredProject()) {
			// this is less than ideal but let's set no projects
			jreq.setProjects(null);
		}
		final String linkTargetFromView = SimpleProperties.loadTrimmedOrEmpty(viewAssembly.getConfiguration(), "link_target");
		// A missing or blank link_target leaves the journal request's link target unchanged.
		if (!linkTargetFromView.isEmpty()) {
			jreq.setLinkTarget(linkTargetFromView);
		}
		jreq.setTargetSections(view.getTargetSections());
	}

	public final void setViewAssemblyForUrlGeneration(final AbstractViewAssembly<?> urlGenViewAssembly) {
		/*
		 * We need to set this in two URLspecs, any 'current' action generated
		 * link will involve a copy of the original.
		 */
		this.urlspec.setViewAssembly(urlGenViewAssembly);
		// The original URL's spec is updated too, because links built from the original URL would
		// otherwise lack the assembly.
		this.originalUrl.getUrlspec().setViewAssembly(urlGenViewAssembly);
	}

	public final void initSettingManager(final Configuration config, final Set<String> requestedContainerNames) {
		// Only the first call builds the manager; later calls are ignored even with a different
		// config or container names.
		if (settingManager == null) {
			/*
			 * After creation, 'automatic' triggers are processed if necessary.
			 */
			settingManager = SettingManager_.createInstance(this, config, requestedContainerNames);
			settingManager.processTriggerAutomaticIfNecessary();
		}
	}

	public final ViewAssembly getViewAssemblyIfAvailable() {
		return viewAssembly;
	}

	public final char getCommentVolumeCode() {
		// volumeInfo is null until initWithViewAssembly runs.
		return volumeInfo.getCommentVolumeCode();
	}

	/**
	 * This method allows the redirect of output to something other than
	 * res.getWriter(). For instance if you need output to be written to a
	 * MailEntry or other object, you can set that as your writer.
	 *
	 * @param out
	 *            PrintWriter object to replace default res.getWriter
	 */
	public final void setWriter(final PrintWriter out) {
		this.out = out;
	}

	public final void addCookie(final Cookie cookie) {
		this.res.addCookie(cookie);
	}

	/**
	 * Returns a WebDAV client for this context.
	 *
	 * @return webdav client.
	 */
	public final WebdavClient getWebdavClient() {
		if (this.webdavClientWrapper == null) {
			this.webdavClientWrapper = JavaUtil.CleanupTargetWrapper.create(this, WebdavClient.createDefaultInstance());
		}
		return this.webdavClientWrapper.get();
	}

	/**
	 * Returns the browser id for this context.
	 *
	 * @return browser id class
	 */
	public final BrowserId getBrowserId() {
		return this.req.getBrowserId();
	}

	@Override
	public final boolean checkBrowserIdQ() {
		// Checked against the current URL, which may differ from the original one after setUrl.
		return getBrowserId().checkQ(url);
	}

	@Override
	public final void checkBrowserIdX() {
		getBrowserId().checkX(url);
	}

	/**
	 * Returns cookie properties for this context.
	 *
	 * @return cookie properties.
	 */
	public final CookieProperties getCookieProperties() {
		if (cookieProps == null) {
			// Cached until resetCookieProperties clears it, which closeImpl also does.
			cookieProps = userDataInterpreter().getCookieProperties(this);
		}
		return cookieProps;
	}

	public final UserDataInterpreter userDataInterpreter() {

		if (userData == null) {
			// Taken from the user once and reused.
			userData = user().getUserDataInterpreter();
		}
		return userData;
	}

	/**
	 * Forces cookieProps to be regenerated.
	 *
	 * This is to be used if they get changed.
	 */
	public final void resetCookieProperties() {
		cookieProps = null;
	}

	public final URLspec getUrlspec() {
		return this.url.getUrlspec();
	}

	public final UserContext getUserContext() {
		return this.userContext;
	}

	public final void addTransientTempFile(final AbstractTempFile transientTempFile) {
		// Goes through transientTempFiles(), so adding after close throws IllegalStateException.
		transientTempFiles().add(transientTempFile);
	}

	public final Personal_ personal() {
		if (this.personal == null) {
			// Built once with this context; personalPreferences reads from the same instance.
			this.personal = new Personal_(this);
		}
		return this.personal;
	}

	public final UserPreferences_ personalPreferences() {
		return personal().preferences();
	}

	public final SkinChooser getSkinChooser() {
		return DefaultSkinChooser.getInstance();
	}

	public final SdlFactory_ sdlFactory() {
		if (sdl == null) {
			// Taken from the configuration manager once and cached.
			sdl = ConfigurationManager.getSdlFactory();
		}
		return sdl;
	}

	public final SdkFactory_ sdkFactory() {
		if (sdk == null) {
			// Created with this context once and reused.
			sdk = SdkFactory_.createInstance(this);
		}
		return sdk;
	}

	final char getVolumeCode() {
		return volumeInfo.getVolumeCode();
	}

	final boolean isSelfInducedVisitorOrSuperRequest() {
		// True only when the request is self-induced or came through a secure auth bypass, and the
		// user is the visitor or super; such requests skip checkRequiresProject.
		return (isSelfInduced() || this.req.wasSecureAuthBypass) && (getUser().isVisitor() || getUser().isSuper());
	}

	static final Context_ createInstance(
			final TsiServletRequest req, final TsiServletResponse res, final InitParameters params)
			throws AuthException {
		// Authentication runs before a driver holder is acquired, so an AuthException leaves
		// nothing to close.
		final User_ verifiedUser = getAuthenticatedUserAndEnsureUserOnRequest(req, params.noUserOk());
		return createInstance(req, res, verifiedUser, params.noProjectOk());
	}

	static final Context_ createInstanceWithAlreadyVerifiedUser(
			final TsiServletRequest req, final TsiServletResponse res, final User_ verifiedUser, final boolean noProjectOkay) {
		return createInstance(req, res, verifiedUser, noProjectOkay);
	}

	private static final Context_ createInstance(
			final TsiServletRequest req, final TsiServletResponse res, final User_ verifiedUser, final boolean noProjectOk) {
		// If the constructor throws, ctx stays null and the finally block closes the holder; on
		// success the context's cleanup owns it.
		final JournalDriverHolder<?, ?> driverHolder = ServerAdmin.getJournalInfo().getDriverHolder();
		Context_ ctx = null;
		try {
			ctx = new Context_(req, res, noProjectOk, verifiedUser, driverHolder);
			return ctx;
		} finally {
			if (ctx == null) {
				IOUtil.close(driverHolder);
			}
		}
	}

	static final Context_ createInstanceForNoHttp(
			final NoHttpServletRequest req, final NoHttpServletResponse res, final User_ asUser) {
		// Requests without HTTP always allow having no project.
		return createInstance(req, res, asUser, true);
	}

	private final void initSettingManager() {
		initSettingManager(this.viewAssembly.getConfiguration(), null);
	}

	private final void checkRequiresProject(final boolean requiresCurrentProject) {
		if (requiresCurrentProject && !isSelfInducedVisitorOrSuperRequest()) {
			final Project jreqProj = jreq.getProject();
			// A missing project and an invalid one are handled the same way: access is denied and
			// a login is forced.
			if (jreqProj == null || !jreqProj.isValid()) {
				Debug.auth.println("loadViewAssembly -> denyAccessForceLogin: curproj=", jreqProj);
				UserAdmin.denyAccessForceLogin(this.req, this.res, this.user);
			}
		}
	}

	private final void checkRequiresLicenseFeature(final Configuration viewConfiguration) throws LicenseException {
		ServerAdmin.getLicenseInfo().getRules().checkHasRequiredLicenseComponentsX(viewConfiguration);
	}

	private enum ViewAssemblyInitMode {
		HANDLER, VIEW, PLACEHOLDER
	}

	private final ViewAssemblyInitMode getViewAssemblyInitMode() {
		// A set view handler wins; otherwise module and service servlets get a normal view, and
		// every other servlet gets a placeholder.
		if (curViewHandler != null) {
			return ViewAssemblyInitMode.HANDLER;
		} else {
			final Servlet servlet = req.getServlet();
			if (servlet instanceof TractionModuleServlet || servlet instanceof TractionServiceServlet) {
				return ViewAssemblyInitMode.VIEW;
			} else {
				return ViewAssemblyInitMode.PLACEHOLDER;
			}
		}
	}

	private final void loadViewAssembly() throws LicenseException {
		switch (getViewAssemblyInitMode()) {
		case HANDLER:
			initViewAssemblyForHandlerPage();
			break;
		case VIEW:
			initWithNormalViewAssembly();
			break;
		case PLACEHOLDER:
			initWithPlaceholderViewAssembly();
			break;
		}
	}

	private final void initWithNormalViewAssembly() {
		// The view type from the form parser picks the skin, and both together pick the assembly.
		final String type = formparser.getViewType();
		final Skin skin = getSkinChooser().getSkin(this, type);
		initWithViewAssembly(ConfigurationManager.getViewFactory().getViewAssembly(this, skin, type));
	}

	private final void initWithPlaceholderViewAssembly() {
		// Skin chosen with a null view type.
		initWithViewAssembly(PlaceholderViewConfig.getInstance().createViewAssembly(this, getSkinChooser().getSkin(this, null)));
	}

	private final void initViewAssemblyForHandlerPage() {
		// The handler page configuration is found from the current URL's handler and page.
		initViewAssemblyForHandlerPage(ConfigurationManager.getHandlerFactory().getHandlerPageConfiguration(url.getHandler(), url.getPage()));
	}

	/*
	 * Returns true if the view continues
	 */
	private final boolean validateRequiredProject() {
		// Don't require a project if this isn't indicated
		if (!requireValidProject())
			return true;

		// The first project on the URL decides the message: a missing name gets one message, and a
		// present but unusable name gets another that shows the name.
		final String curProj = url.getUrlspec().getProj(1);
		if (curProj == null) {
			this.viewAssembly.getView().addErrorMessage(i18n.core("require_valid_project_message_missing"));
		} else {
			// The name is escaped before it is wrapped in bold tags, since the message carries
			// HTML; for example "a&b" shows as "<b>a&amp;b</b>".
			this.viewAssembly.getView().addErrorMessage(i18n.core("require_valid_project_message_invalid", new String[] { "<b>" + escapeHtmlText(curProj) + "</b>" }));
		}
		return false;
	}

	/**
	 * Escapes the five HTML-significant characters. For example, a<b becomes a&lt;b. The builder
	 * reserves 16 extra characters for expansions.
	 */
	private static String escapeHtmlText(final String text) {
		// The capacity is only a starting size; text with many special characters simply makes the
		// builder grow.
		final StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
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
			// The apostrophe is written as a numeric character reference.
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * Returns whether the current view requires a valid project. This is
	 * controlled by require_valid_project in the view config, with a default
	 * that depends on the view type.
	 */
	private final boolean requireValidProject() {
		// don't delegate real views
		if (this.curViewHandler != null)
			return false;

		// bypass if user has set explicit project on the URL, or if the page
		// requires no project
		if (this.noProjectOK || !jreq.isUsingDefaultProject())
			return false;

		boolean defaultRequireValidProject;

		// The default comes from the URL's view type, and the require_valid_project key in the
		// view config overrides it; for example type "dashboard" with no key gives true, and with
		// the key set to false gives false.
		defaultRequireValidProject = viewTypeRequiresValidProjectByDefault();

		// viewtypes which require a valid project by default: 'np',
		// 'dashboard', 'rchron' and 'single'
		return SimpleProperties.loadBoolean(viewAssembly.getConfiguration(), "require_valid_project",
				defaultRequireValidProject);
	}

	/*
	 * For view types which require a valid project
	 */
	private final boolean viewTypeRequiresValidProjectByDefault() {
		String type;

		// Reads the type from the current URL, so a URL changed through setUrl changes the result.
		type = url.getType();

		// 'np', 'dashboard', 'rchron' and 'single'
		return "np".equals(type) || "dashboard".equals(type) || "rchron".equals(type) || "single".equals(type);
	}

	private final void updateProjectCookie(final String curProj) {
		// The value is the projects spec from the requested projects, written on every request
		// whose response is not yet committed.
		final Cookie c = new Cookie("TractionProjectCookie", curProj);
		// setMaxAge takes seconds, so the cookie is persistent and outlives the browser session.
		c.setMaxAge(157680000);
		this.res.addCookie(c);
	}

	private static final User_ getAuthenticatedUserAndEnsureUserOnRequest(
			final TsiServletRequest req,
			final boolean noUserOK) throws AuthException {
		try {
			// req.getUser throws when the request has no authenticated user.
			return req.getUser();
		} catch (final PasswordChangeRequiredException e) {
			/* don't eat the password exception */
			throw e;
		} catch (final AuthException ae) {
			if (noUserOK || useVisitor(req)) {
				final User_ user = Engine.atoms.getVisitorUser();
				// The visitor is stored on the request so later req.getUser calls return it too.
				req.setUser(user);
				return user;
			}

			// Rethrown when neither the caller nor the URL allows a visitor.
			throw ae;
		}
	}

	// If this is a URL that can be accessed by visitor... bypass all login
	// related things and just return visitor
	private static final boolean useVisitor(final TsiServletRequest req) {
		if (isRequestForPublicFile(req))
			return true;
		return false;
	}

	/* move this to request? */
	private static final boolean isRequestForPublicFile(final TsiServletRequest req) {
		final URLspec url = req.getUrlspec();
		// First test: the file path from the request is under /pub/ and the view type shows a
		// single file or directory.
		String path = FileUtil.getPathFromRequest(req, url.toReadOnly(), "");
		final String viewType = url.fm.getViewType();
		if (path.startsWith("/pub/") && ViewType.isSingleFileOrDirectoryViewType(viewType))
			return true;

		// Second test: the URLspec's "url" property is under /pub/ and the view type is
		// downloadfile.
		path = SimpleProperties.loadString(url, "url", "");
		if (path.startsWith("/pub/") && "downloadfile".equals(viewType))
			return true;
		return false;
	}

	/**
	 * Fixed defaults for relative date display; only today's date comes from the enclosing
	 * context.
	 */
	private final class DefaultRelativeDateFormatOptions implements UTCDisplayDateFormats.Options {
		@Override
		public final TractionLocale getLocale() {
			return null;
		}

		@Override
		public final TimeZone getTimeZone() {
			return null;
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
			return null;
		}

		@Override
		public final DateFormat getViewTimeFormat() {
			return null;
		}

		@Override
		public final Date getTodaysDate() {
			return Context_.this.getTodaysDate();
		}

		@Override
		public final boolean skipTimeFormatWithDateFormatForAllDayDate() {
			return false;
		}

		@Override
		public final boolean useAutoUpdateHtmlForRelativeDates() {
			return false;
		}
	}

	private final List<AbstractTempFile> transientTempFiles() {
		// Throws after close, so no temp file can be added once cleanup may already have deleted
		// the list.
		checkOpenX();
		return transientTempFiles;
	}

	private final void checkOpenX() {
		if (this.closed) {
			throw new IllegalStateException("closed");
		}
	}

	private final ProjectSettings getViewProjectSettings() {
		// Project settings are used only when the request has exactly one project; otherwise
		// defaults apply.
		final Project onlyProject = getDefaultJournalRequest().getOnlyProject();
		if (onlyProject == null) {
			return ProjectSettings_.forDefaults();
		} else {
			return jreq().project().getSettings();
		}
	}

	public final SecureAuthBypass getOrCreateSecureAuthBypass() {
		// Created once and closed in closeImpl, which also clears the field.
		if (this.bypass == null) {
			this.bypass = SecureAuthBypass.createInstance(this);
		}
		return this.bypass;
	}

	/**
	 * Every method delegates to the enclosing context, so users of this object see its cached
	 * user, security manager and project set.
	 */
	private final class RequestingUserContext implements UserContext {
		@Override
		public final User_ getUser() {
			return user();
		}

		@Override
		public final TractionSecurityManager_ getSecurityManager() {
			return security();
		}

		@Override
		public final VisibleProjectsImpl getProjects() {
			return projectSet();
		}

		@Override
		public final Context_ getContext() {
			return Context_.this;
		}
	}

	private final void closeImpl() {
		// Runs CleanupAction now and deregisters it, so the Cleaner will not run it again.
		cleaner.clean();

		resetCookieProperties();

		// Clients exist only if their getters were called; each is closed here rather than by the
		// cleanup action.
		if (this.webdavClientWrapper != null) {
			this.webdavClientWrapper.close();
		}

		if (this.browserWrapper != null) {
			this.browserWrapper.close();
		}

		if (this.bypass != null) {
			this.bypass.close();
			this.bypass = null;
		}
	}

	private final void checkSecureInteractiveBackgroundRequestX() throws AuthenticationException {
		// Each check throws on failure, so a request must pass dev mode, a named account and
		// server admin, in that order.
		this.req.checkRequireDevModeX();
		security().checkNamedAccountX();
		security().checkServerAdminX();
	}

	private final void checkSecureSelfInducedBackgroundRequestX(final Supplier<String> logMessageDescriptionProvider)
			throws AuthenticationException {
		// Non-super users are logged with the supplied description and denied; super users must
		// still pass the server-admin check.
		if (!user.isSuper()) {
			// never allow this for non-super users.
			Debug.logWarning(user + " illegally requested " + logMessageDescriptionProvider.get() + " from a self-induced request thread.");
			throw SecurityExceptionUtil.accessDeniedException(user);
		}
		security().checkServerAdminX();
	}
}
