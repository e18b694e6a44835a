/*
 * Runs an embedded Jetty Server as the web server. On start it builds HTTP or HTTPS connectors for
 * every configured port, plus an optional WebDAV port, and sets up cookie-only sessions. It then
 * maps one set of servlets onto a single root context, chosen by the servlets mode (normal, WebDAV
 * migration, record import or indices rebuild), and starts Jetty, blocking in join until the
 * thread pool stops. The order is fixed inside initJettyConnectors: configureSessions must run
 * before any configure…Servlets method, because configureRootContextHandler installs the session
 * handler it builds, and the connectors reach Jetty only after every mapping is in place. Jetty
 * lifecycle events are forwarded to the engine's event bus, session administration goes through
 * the session handler and its data store, and enabled plugins add servlets through a wrapping
 * registrar.
 */
package core.traction.server.jetty;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.PluginServletProvider;
import com.bralatix.sdk.ServletRegistrar;
import com.bralatix.sdk.admin.ExternalAuthenticationRedirectHandlerServlet;
import com.bralatix.sdk.admin.ExternalAuthenticationRedirectSenderServlet;
import com.bralatix.sdk.admin.ExternalAuthenticationServiceLogoutServlet;
import com.bralatix.sdk.config.PluginFactory;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.http.TractionHttpService;
import com.bralatix.sdk.http.TractionRestServlet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.event.ServerMessageEvent;
import core.traction.event.ServerStartedEvent;
import core.traction.event.ServerStoppedEvent;
import core.traction.journal.record.log.RecordLogProcessorProgressServlet;
import core.traction.server.UrlRedirectServlet;
import core.traction.server.WebServer;
import core.traction.server.WebServerConnectorsFailedToBindException;
import core.traction.server.WebServerStartupFailureException;
import core.traction.util.bootstrap.RebuildProgressServlet;
import core.traction.util.bootstrap.UnavailableServerInformationServlet;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

import org.eclipse.jetty.http.CookieCompliance;
import org.eclipse.jetty.http.pathmap.MatchedResource;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionCacheFactory;
import org.eclipse.jetty.server.session.SessionDataStore;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;

import tsi.BlankServlet;
import tsi.CaptchaServlet;
import tsi.ClearCachesServlet;
import tsi.ProfileServlet;
import tsi.ProjectServlet;
import tsi.RsServlet;
import tsi.WikiServlet;
import tsi.admin.ServerAdmin;
import tsi.admin.security.CSecurityInfo;
import tsi.admin.security.CServerPort;
import tsi.admin.security.SecurityAdmin;
import tsi.admin.security.ServerPolicies;
import tsi.admin.security.ServerPort;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.config.GwtServiceConfig;
import tsi.file.FileServlet;
import tsi.file.webdav.slide.ArchiveServlet;
import tsi.file.webdav.slide.SlideMigrationInProgressServlet;
import tsi.file.webdav.slide.SlideServlet;
import tsi.http.TsiServletRequest;
import tsi.module.TractionModuleServlet;
import tsi.sdk.TractionHttpServiceUtil;
import tsi.xml.soap.MessageServlet;
import tsi.xml.soap.RPCServlet;
import tsi.xml.soap.SoapServiceManager;
import tsi.xmlrpc;

/**
 * Owns one Jetty Server for its whole life; the root context handler, module servlet and file
 * servlet are created once in the constructor and reused by whichever servlets mode is configured.
 */
public final class JettyServer extends WebServer {

	/**
	 * Added as a server bean in configureSessions, so Jetty's session handler builds its cache
	 * from this factory when it starts; save-on-create writes a new session to the data store as
	 * soon as it is created instead of waiting for its request to finish.
	 */
	private static final class TractionSessionCacheFactory implements SessionCacheFactory {

		public final SessionCache getSessionCache(SessionHandler manager) {
			DefaultSessionCache cache = new DefaultSessionCache(manager);
			cache.setSaveOnCreate(true);
			return cache;
		}
	}

	/**
	 * The path is relative, so it resolves against the process working directory:
	 * config/soap/soap.properties.
	 */
	private static final File soapPropertiesFile() {
		return new File("config" + File.separator + "soap" + File.separator + "soap.properties");
	}

	/**
	 * Any load failure becomes a CannotInitializeException, which aborts servlet setup; this is
	 * only called when SOAP is not disabled.
	 */
	private static final Properties soapProperties() {
		try {
			return PropertiesUtil.loadProperties(soapPropertiesFile());
		} catch (MessageException missing) {
			throw new CannotInitializeException(missing);
		}
	}

	// Adapts Jetty's lifecycle events to the engine's event bus.
	private static final LifeCycle.Listener LIFE_CYCLE_LISTENER_ADAPTER = new LifeCycle.Listener() {

		public final void lifeCycleStarted(LifeCycle event) {
			Engine.events.post(new ServerStartedEvent());
		}

		public final void lifeCycleStopped(LifeCycle event) {
			Engine.events.post(new ServerStoppedEvent());
		}
	};

	/**
	 * With stop-at-shutdown off, Jetty registers no JVM shutdown hook of its own, so stopping has
	 * to come through stopService; the listener added here makes the start in bindConnectors post
	 * a ServerStartedEvent.
	 */
	private static final Server createJettyServer() {
		Server server = new Server();
		server.setStopAtShutdown(false); // We should take on the responsibility for triggering the stop from a graceful shutdown hook
		server.addEventListener(LIFE_CYCLE_LISTENER_ADAPTER);
		return server;
	}

	/**
	 * Keeps no state of its own and reads the sessionHandler field at call time, so it must only
	 * be used after configureSessions has assigned that field.
	 */
	private final class JettySessionAdminOperations implements SessionAdminOperations {

		@Override
		public final Iterable<String> getAllSessionIds() {

			// Only a TractionSessionDataStore can enumerate its session ids; any other store gives
			// an empty list, and invalidateAllSessions then has nothing to act on.
			if (getSessionStore() instanceof TractionSessionDataStore tractionStore) {
				return tractionStore.getAllKnownSessionIds();
			} else {
				return Collections.emptyList();
			}

		}

		@Override
		public Iterable<HttpSession> getAllSessions() {

			// Ids come from the data store, but the sessions themselves are looked up through the
			// handler in getSessions.
			if (getSessionStore() instanceof TractionSessionDataStore tractionStore) {
				Collection<String> allSessionIds = tractionStore.getAllKnownSessionIds();
				return getSessions(allSessionIds);
			} else {
				return Collections.emptyList();
			}
		}

		@Override
		public final void invalidate(String sessionID) {

			// Notify any remote browser sessions
			ServerMessageEvent.sendLogoutEvent(sessionID);

			// A RuntimeException is logged as a warning and not rethrown, so a failing id does not
			// reach the caller; the logout event above has already been sent either way.
			try {
				sessionHandler.invalidate(sessionID);
			} catch (RuntimeException runtime) {
				Debug.logWarning(Debug.auth, runtime, "Failed to invalidate session ID " + sessionID);
			}
		}

		@Override
		public final void invalidateAllSessions() {
			Iterable<String> sessionIds = getAllSessionIds();
			this.invalidate(sessionIds);
		}

		/**
		 * Ids the handler returns no session for are left out through addIfNotNull, so the result
		 * can be shorter than the id collection; it is then sorted with the most recently accessed
		 * session first.
		 */
		private final Iterable<HttpSession> getSessions(Collection<String> sessionIds) {

			ArrayList<HttpSession> sessions = new ArrayList<>();

			for (String id : sessionIds) {
				CollectionsUtil.addIfNotNull(sessionHandler.getSession(id), sessions);
			}

			sessions.sort(SESSIONS_MOST_RECENTLY_ACCESSED_FIRST);
			return sessions;

		}

	}

	public final static String PATH_SUFFIX_WILDCARD = "*";

	/**
	 * Stays null until configureServletsForNormalOperation finishes; the other three modes never
	 * assign it, so getMessageRouter returns null in them.
	 */
	private volatile MessageRouter messageRouter;

	private final Server server;
	private final TractionContextHandler root;
	private final TractionModuleServlet moduleServlet;
	private final FileServlet fileServlet;
	/**
	 * Assigned in configureSessions and then attached to the root context in
	 * configureRootContextHandler.
	 */
	private volatile TractionSessionHandler sessionHandler;
	private final TractionServletHolder fileServletHolder;
	/**
	 * Null until configureWebdavServlets runs, and it stays null when WebDAV is disabled in normal
	 * mode and in record import mode; handleAsWebdavRequest dereferences it.
	 */
	private volatile TractionServletHolder webdavServletHolder = null;

	/**
	 * Cleared and refilled by initJettyConnectors, then handed to Jetty as an array in
	 * bindConnectors.
	 */
	private final List<Connector> connectors = new CopyOnWriteArrayList<Connector>();

	private final AtomicBoolean started = new AtomicBoolean(false);

	private final Thread stopper = new Thread(() -> {
		try {
			JettyServer.this.server.stop();
		} catch (Exception problem) {
			Debug.logError(problem, "Unexpected problem attempting to stop the jetty Server instance " + JettyServer.this.server);
		}
	});

	/**
	 * Passed to JavaxWebSocketServletContainerInitializer.configure, which calls accept with the
	 * root context's websocket container.
	 */
	private static final class TractionWebSocketConfigurator implements JavaxWebSocketServletContainerInitializer.Configurator {

		@Override
		public void accept(ServletContext servletContext, ServerContainer container) throws DeploymentException {

			// The default idle timeout for websocket sessions is one minute, which is 60000 ms.
			container.setDefaultMaxSessionIdleTimeout(Duration.ofMinutes(1).toMillis());

			// Add all websocket endpoints here please
			container.addEndpoint(TractionWebSocketEndpoint.class);

		}

	}

	/**
	 * Nothing is bound or mapped here; ports, sessions and servlets are set up only when
	 * startService runs initJettyConnectors.
	 */
	public JettyServer(char[] serverPassword) {
		super(serverPassword);
		this.server = createJettyServer();
		this.moduleServlet = new TractionModuleServlet();
		this.fileServlet = new FileServlet();
		this.fileServletHolder = TractionServletHolder.createInstance(this, this.fileServlet);
		this.root = TractionContextHandler.createInstanceForServer();
	}

	@Override
	public final TractionServletHolder getWebdavServletHolder() {
		return webdavServletHolder;
	}

	/**
	 * initJettyConnectors also maps the servlets and starts Jetty, so any exception from that
	 * whole chain, startup failures included, is rewrapped here as a failure to bind.
	 */
	@Override
	protected final void startService(InitializationParameters params) throws WebServerStartupFailureException {

		try {
			initJettyConnectors(params); // can fail fast if port is not available
		} catch (Exception e) {
			throw new WebServerConnectorsFailedToBindException("Failed to initialize connectors for Jetty server.", e);
		}

		try {
			// Blocks until the server's thread pool stops.
			server.join();

		} catch (InterruptedException missile) {
			Debug.logInfo(Debug.shutdown, missile, "Server thread pool was interrupted (which could be a normal part of the lifecycle)");
		} catch (RuntimeException runtime) {
			throw new WebServerStartupFailureException("There was an unexpected error after Jetty server connectors were initialized", runtime);
		}

	}

	@Override
	protected final void stopService() throws Exception {
		// Stopping Jetty ends the join in startService, which lets that call return.
		this.server.stop();
	}

	private void configureServletsForNormalOperation() {

		final ArrayList<Handler> handlers = new ArrayList<>();
		configureRootContextHandler(handlers);

		/* register all servlets */

		// files
		this.addServletWildcardPath(this.fileServletHolder, "/j/");
		this.addServletWildcardPath(this.fileServletHolder, "/c/");
		this.addServletWildcardPath(this.fileServletHolder, "/i/");
		this.addServletWildcardPath(this.fileServletHolder, "/");

		// rest
		this.addServletWildcardPath(TractionServletHolder.createInstance(this, new TractionRestServlet(TractionHttpServiceUtil.createInstanceForCustomAuthExceptionHandling())), "/traction/rest/");

		// core
		final TractionServletHolder traction = TractionServletHolder.createInstance(this, this.moduleServlet);

		// legacy redirects
		root.addServlet(traction, "/servlet/tsi.tsiLookup");
		root.addServlet(traction, "/servlet/tsi.tsiUI");

		// PDF and export
		this.addServletWildcardPath(traction, "/traction/pdf/");
		this.addServletWildcardPath(traction, "/traction/export/");

		// main servlet dispatcher
		root.addServlet(traction, "/traction");
		root.addServlet(traction, "/traction/read");
		root.addServlet(traction, "/servlet/tsi.Traction");

		// post actions
		root.addServlet(traction, "/traction/post");
		root.addServlet(traction, "/servlet/tsi.Submit"); // legacy redirect

		// programmatic import
		root.addServlet(traction, "/traction/recproc");

		// projects
		final TractionServletHolder proj = TractionServletHolder.createInstance(this, new ProjectServlet());
		this.addServletWildcardPath(proj, "/traction/project/");
		this.addServletWildcardPath(proj, "/traction/space/");

		// WebDAV servlets added into the chain at appropriate place
		configureWebdavServletsForNormalOperation(handlers);

		// Both disable flags default to false, so SOAP and XML-RPC are mapped unless a property
		// turns them off.
		final GetProperty sp = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();

		// SOAP
		if (!SimpleProperties.loadBoolean(sp, "disable_soap", false)) {

			// SOAP (with properties)
			final TractionServletHolder rpc = TractionServletHolder.createInstance(this, new RPCServlet(), soapProperties());
			final TractionServletHolder msg = TractionServletHolder.createInstance(this, new MessageServlet());
			// Both routers take their service manager from this context attribute (Apache SOAP's
			// ServerHTTPUtils): the admin-only one, reading soap.xml and the services it names.
			root.getServletContext().setAttribute("serviceManager", new SoapServiceManager(root.getServletContext()));

			// Each router is reachable under three paths, and all three share one holder and
			// therefore one servlet instance.
			root.addServlet(rpc, "/soap/rpcrouter");
			root.addServlet(msg, "/soap/messagerouter");

			// legacy paths
			root.addServlet(rpc, "/soap/servlet/rpcrouter");
			root.addServlet(msg, "/soap/servlet/messagerouter");

			root.addServlet(rpc, "/rpc");
			root.addServlet(msg, "/msg");
		}

		// XML-RPC
		if (!SimpleProperties.loadBoolean(sp, "disable_xmlrpc", false)) {
			final TractionServletHolder xmlrpc1 = TractionServletHolder.createInstance(this, new xmlrpc());
			root.addServlet(xmlrpc1, "/xmlrpc");
		}

		// Redirects
		final TractionServletHolder url = TractionServletHolder.createInstance(this, new UrlRedirectServlet());
		root.addServlet(url, "/url");

		// rs and permalinks
		final TractionServletHolder rs = TractionServletHolder.createInstance(this, new RsServlet());
		root.addServlet(rs, "/rs");
		root.addServlet(rs, "/traction/rs");
		root.addServlet(rs, "/traction/permalink");

		// CAPTCHA
		this.addServletWildcardPath(TractionServletHolder.createInstance(this, CaptchaServlet.createInstanceForImage()), "/traction/captcha/image/");
		this.addServletWildcardPath(TractionServletHolder.createInstance(this, CaptchaServlet.createInstanceForAudio()), "/traction/captcha/audio/");

		// wiki
		final TractionServletHolder wiki = TractionServletHolder.createInstance(this, new WikiServlet());
		this.addServletWildcardPath(wiki, "/traction/page/");
		this.addServletWildcardPath(wiki, "/traction/wiki/");

		// profiles
		final TractionServletHolder profiles = TractionServletHolder.createInstance(this, new ProfileServlet());
		this.addServletWildcardPath(profiles, "/traction/profile/");

		// GWT services whose servlet is null are skipped; the others get an exact mapping built
		// from the configuration name, so a service named "x" answers at "/traction/gwt/x".
		final GwtServiceConfig[] services = ConfigurationManager.getGwtFactory().getServices();

		for (final GwtServiceConfig service : services) {

			final TractionServiceServlet s = service.getService();

			if (s != null) {
				root.addServlet(TractionServletHolder.createInstance(this, s), "/traction/gwt/" + service.getConfiguration().getName());
			}

		}

		final TractionServletHolder blank = TractionServletHolder.createInstance(this, new BlankServlet());
		root.addServlet(blank, "/blank");

		// development only
		if (Engine.startup.getArguments().dev) {
			root.addServlet(TractionServletHolder.createInstance(this, new ClearCachesServlet()), "/cc");
		}

		// Login via a remote service.
		if (ServerAdmin.hasCurrentJournal()) {
			// The three external login servlets are created only when a current journal exists,
			// and they share this one HTTP service instance. The user directories are passed as
			// method references, so each lookup happens when a servlet calls it, not now.
			TractionHttpService httpServiceForExtAuth = TractionHttpServiceUtil.createInstanceForLogin();

			ExternalAuthenticationRedirectSenderServlet preAuthenticationServlet = new ExternalAuthenticationRedirectSenderServlet(httpServiceForExtAuth,
					AuthProvider::getCurrentUserDirectory, AuthProvider::getUserDirectoryForTesting);
			addServletWildcardPath(TractionServletHolder.createInstance(this, preAuthenticationServlet), "/traction/login/redirect/");

			ExternalAuthenticationRedirectHandlerServlet postAuthenticationServlet = new ExternalAuthenticationRedirectHandlerServlet(httpServiceForExtAuth,
					AuthProvider::getCurrentUserDirectory, AuthProvider::getUserDirectoryForTesting, AuthProvider::getExternalAuthenticationLoginHandler);
			addServletWildcardPath(TractionServletHolder.createInstance(this, postAuthenticationServlet), "/traction/login/handle/");

			// The logout servlet handles logout through the external service.
			ExternalAuthenticationServiceLogoutServlet logoutServlet = new ExternalAuthenticationServiceLogoutServlet(httpServiceForExtAuth, AuthProvider::getCurrentUserDirectory,
					AuthProvider::getUserDirectoryForTesting);

			// Logout handling goes through its own servlet.
			addServletWildcardPath(TractionServletHolder.createInstance(this, logoutServlet), "/traction/logout/handle/");

		}

		// ********** REGISTER PLUGIN SERVLETS **********
		registerPluginServlets();

		setHandlers(handlers);

		if (ServerAdmin.getServerSettings().supportsWebSockets()) {
			// Called after the handlers have been set on the server
			initializeWebsockets();
		}

		// Created last, so it is non-null only once every normal-mode mapping and the websocket
		// setup have completed.
		this.messageRouter = MessageRouter.createAndRegisterInstance();

	}

	/**
	 * Resolves a path to the servlet instance the root context's mappings select. "/traction" and
	 * "/traction/recproc" skip the lookup and return the module servlet, and so does any path with
	 * no match or whose holder fails to give up its servlet.
	 */
	@Override
	public final HttpServlet getServlet(final String path) {

		// Fast path for the paths handled by the module servlet.
		if ("/traction".equals(path) || "/traction/recproc".equals(path)) {
			return moduleServlet;
		}

		MatchedResource<ServletHandler.MappedServlet> matched = root.getServletHandler().getMatchedServlet(path);

		if (matched == null) {
			// No mapping matched; default to the module servlet.
			return moduleServlet;
		}

		try {
			return (HttpServlet) matched.getResource().getServletHolder().getServlet();
		} catch (ServletException missing) {
			Debug.logError(missing, "Failed to retrieve servlet corresponding to path '" + path + "'");
			return moduleServlet;
		}

	}

	private final void initializeWebsockets() {

		JavaxWebSocketServletContainerInitializer.configure(root, new TractionWebSocketConfigurator());

	}

	/**
	 * The two factories are added as server beans because Jetty's session handler looks them up on
	 * the server when it starts, so they must be in place before bindConnectors calls start.
	 */
	private void configureSessions() {

		server.addBean(new TractionSessionDataStore.Factory());

		server.addBean(new TractionSessionCacheFactory());

		sessionHandler = new TractionSessionHandler();

		DefaultSessionIdManager sessionIdManager = new DefaultSessionIdManager(server);
		sessionIdManager.setWorkerName("a");
		// The same id manager is set on both the handler and the server, so they generate and
		// check ids the same way.
		sessionHandler.setSessionIdManager(sessionIdManager);

		// Sessions are tracked by cookie only
		sessionHandler.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));

		SessionCookieConfig cookieConfig = sessionHandler.getSessionCookieConfig();
		cookieConfig.setName(SESSION_COOKIE_NAME);
		cookieConfig.setHttpOnly(true); // this keeps JavaScript (and other XSS-style attacks) from reading the session cookie
		// A session unused for 3600 seconds expires.
		sessionHandler.setMaxInactiveInterval((int) Duration.ofHours(1).getSeconds()); // 60 minutes in seconds

		server.setSessionIdManager(sessionIdManager);

	}

	/**
	 * Installs a ContextHandlerCollection as Jetty's only handler and replaces whatever was set
	 * before; in every mode the list holds only the root context handler.
	 */
	private void setHandlers(ArrayList<Handler> handlers) {

		ContextHandlerCollection contexts = new ContextHandlerCollection();
		Handler[] handlerArray = handlers.toArray(new Handler[handlers.size()]);
		contexts.setHandlers(handlerArray);

		server.setHandler(contexts);
	}

	private void configureRootContextHandler(ArrayList<Handler> handlers) {

		// With context path "/", every request path is matched against the root context's own
		// mappings; the resource base "." is the working directory.
		root.setContextPath("/");
		root.setResourceBase(".");

		root.setSessionHandler(sessionHandler); // sessionHandler has already been configured
		// The compression handler is registered on the root context before any servlet is mapped.
		TractionGzipHandler.createAndRegisterDefaultInstance(root);

		root.addFilter(new FilterHolder(TractionDoSFilter.getInstance()), "/*", EnumSet.allOf(DispatcherType.class));

		handlers.add(root);
	}

	private final void configureWebdavServletsForRebuild(final ArrayList<Handler> handlers) {
		configureWebdavServlets(handlers, SlideServlet.Mode.INDICES_REBUILD);
	}

	private void configureWebdavServletsForNormalOperation(final ArrayList<Handler> handlers) {

		// When WebDAV is disabled, no "/db/" mappings are made and webdavServletHolder stays null.
		if (ServerAdmin.getDisableWebDAV()) {
			Debug.log.println("WebDAV servlet configuration skipped.");
			return;
		}

		configureWebdavServlets(handlers, SlideServlet.Mode.NORMAL);

	}

	private void configureWebdavServletsForMigration(final ArrayList<Handler> handlers) {
		configureWebdavServlets(handlers, SlideServlet.Mode.MIGRATION_TO_SLIDE);
	}

	/**
	 * Synchronized because it reads and replaces webdavServletHolder. An existing SlideServlet is
	 * reused only if it was built for the requested mode, but a new holder is created every time.
	 * The share and history paths go straight to the slide servlet, and the archive path goes to
	 * an ArchiveServlet wrapping that same instance.
	 */
	private synchronized void configureWebdavServlets(final ArrayList<Handler> handlers, final SlideServlet.Mode mode) {

		// The journal is notified before any WebDAV servlet or its init properties are set up.
		Engine.journal.onBeforeWebdavServletInit();

		SlideServlet slide = null;

		if (webdavServletHolder != null) {

			try {

				final SlideServlet candidate = (SlideServlet) (webdavServletHolder.getServlet());

				if (candidate.getMode().equals(mode)) {
					// The servlet was set up for the desired mode.
					slide = candidate;
				} // Otherwise we'll set up a new one below.

			} catch (ServletException shouldNotHappen) {
				Debug.logError(shouldNotHappen, "Failed to retrieve existing SlideServlet for configuration");
			}

		}

		if (slide == null) {
			slide = new SlideServlet(mode);
		}

		final Properties slideInitProperties = Engine.journal.getSlideInitProperties();

		final TractionServletHolder newWebdavServletHolder = TractionServletHolder.createInstance(this, slide, slideInitProperties);

		final TractionServletHolder archive = TractionServletHolder.createInstance(this, new ArchiveServlet(slide), slideInitProperties);

		// Share
		this.addServletWildcardPath(newWebdavServletHolder, "/db/share/");
		// History
		this.addServletWildcardPath(newWebdavServletHolder, "/db/history/");
		// Archive
		this.addServletWildcardPath(archive, "/db/archive/");

		// Migration always maps attachments to the slide servlet. Otherwise attachments are mapped
		// only when the file repository names a servlet type; a null type leaves
		// "/db/attachments/" unmapped, and a type the slide servlet is not an instance of throws
		// ConfigurationException.
		if (mode == SlideServlet.Mode.MIGRATION_TO_SLIDE) {

			this.addServletWildcardPath(newWebdavServletHolder, "/db/attachments/");

		} else {

			final FileRepository repo = Engine.journal.getFileRepository();
			final Class<? extends Servlet> fileServletType = repo.getServlet();

			if (fileServletType != null) {

				if (!(fileServletType.isInstance(slide))) {
					throw new ConfigurationException("The file servlet for " + repo + " is not of a supported type (must be " + slide.getClass()
							+ " but was " + fileServletType + ").");
				}

				this.addServletWildcardPath(newWebdavServletHolder, "/db/attachments/");

			}

		}

		// The holder is stored only after all of its mappings are made; handleAsWebdavRequest uses
		// this field.
		this.webdavServletHolder = newWebdavServletHolder;

	}

	/**
	 * Called from initJettyConnectors when WebDAV is disabled, so the journal still chooses an
	 * attachment store without WebDAV.
	 */
	private void ensureAttachmentStoreSelected() {
		Engine.journal.configureFileRepositoryNoWebdav();
	}

	private void configureServletsForWebdavMigration() {

		final ArrayList<Handler> handlers = new ArrayList<>();
		configureRootContextHandler(handlers);

		// files
		this.addServletsForPublicStaticResources();

		final TractionServletHolder traction = TractionServletHolder.createInstance(this, this.moduleServlet);

		root.addServlet(traction, "/traction/migration");

		// Everything else shows the migration progress.
		final TractionServletHolder progress = TractionServletHolder.createInstance(this, new SlideMigrationInProgressServlet());
		this.addServletWildcardPath(progress, "/");
		configureWebdavServletsForMigration(handlers);

		setHandlers(handlers);
	}

	/**
	 * Record import mode has no WebDAV: "/traction/recproc" feeds the module servlet,
	 * "/traction/status" reports progress, and every other path that is not a static resource gets
	 * the unavailable-server page.
	 */
	private final void configureServletsForImport() {

		final ArrayList<Handler> handlers = new ArrayList<>();
		configureRootContextHandler(handlers);

		// files
		this.addServletsForPublicStaticResources();

		final TractionServletHolder traction = TractionServletHolder.createInstance(this, this.moduleServlet);

		root.addServlet(traction, "/traction/recproc");

		final TractionServletHolder progress = TractionServletHolder.createInstance(this, new RecordLogProcessorProgressServlet());
		root.addServlet(progress, "/traction/status");

		final TractionServletHolder noOp = TractionServletHolder.createInstance(this, new UnavailableServerInformationServlet());
		this.addServletWildcardPath(noOp, "/");

		setHandlers(handlers);

	}

	/**
	 * Like import mode, but with a progress servlet for the rebuild and with the WebDAV servlets
	 * mapped in INDICES_REBUILD mode.
	 */
	private final void configureServletsForIndicesRebuild() {

		final ArrayList<Handler> handlers = new ArrayList<>();
		configureRootContextHandler(handlers);

		// files
		this.addServletsForPublicStaticResources();

		final TractionServletHolder traction = TractionServletHolder.createInstance(this, this.moduleServlet);
		root.addServlet(traction, "/traction/recproc");

		final TractionServletHolder progress = TractionServletHolder.createInstance(this, new RebuildProgressServlet());
		root.addServlet(progress, "/traction/status");

		configureWebdavServletsForRebuild(handlers);

		// Everything else gets the unavailable server information.
		final TractionServletHolder noOp = TractionServletHolder.createInstance(this, new UnavailableServerInformationServlet());
		this.addServletWildcardPath(noOp, "/");

		setHandlers(handlers);

	}

	private final void addServletsForPublicStaticResources() {
		this.addServletWildcardPath(this.fileServletHolder, "/images/");
		this.addServletWildcardPath(this.fileServletHolder, "/html/");
		this.addServletWildcardPath(this.fileServletHolder, "/share/tsi/");
		this.addServletWildcardPath(this.fileServletHolder, "/j/");
		this.addServletWildcardPath(this.fileServletHolder, "/c/");
		this.addServletWildcardPath(this.fileServletHolder, "/i/");
	}

	@Override
	public MessageRouter getMessageRouter() {
		return messageRouter;
	}

	@Override
	public final FileServlet getFileServlet() {
		return this.fileServlet;
	}

	@Override
	public final SessionAdminOperations getSessionAdminOperations() {
		// A new wrapper is made on every call; the sessions themselves live in sessionHandler.
		return new JettySessionAdminOperations();
	}

	/**
	 * The cheap socket check runs first. The second stage builds a connector into a local list
	 * that is never given to Jetty, but it still runs initJettyConnector's bookkeeping: the port
	 * is added to ports, its startup message is printed, and a secure port may be marked
	 * secure-disabled.
	 */
	@Override
	public final boolean isPortUsable(CServerPort port) {

		// First check if the port is available as a socket (low cost)
		if (!isPortAvailable(port.getPort())) {
			return false;
		}

		// Second, try to create a connector for the port
		final ArrayList<Connector> connectors = new ArrayList<>();
		boolean isOk = initJettyConnector(port, serverPassword, connectors);

		return isOk && !connectors.isEmpty();

	}

	public final void handleAsWebdavRequest(final Request baseRequest, final ServletRequest request, final ServletResponse response) throws ServletException,
			IOException {
		// Only usable after configureWebdavServlets has assigned the holder.
		this.getWebdavServletHolder().handle(baseRequest, request, response);
	}

	/**
	 * The first configured port is the main port. Connectors are built for the WebDAV port if
	 * enabled, then the extra ports, then the main port. Each of these ports is recorded with the
	 * lock manager before its attempt, and every attempt runs even after an earlier one fails. For
	 * ports [8080, 8443], the list order is WebDAV, 8443, 8080. Sessions are configured before the
	 * failure check, the servlets for the requested mode are mapped next, and binding comes last.
	 */
	private final CServerPort initJettyConnectors(final InitializationParameters params) throws Exception {

		ServerPolicies.init();
		CSecurityInfo si = SecurityAdmin.getSecurityInfo();

		// The first configured port is the main port; the rest are extra ports.
		CServerPort mainThreadPort = null;
		List<CServerPort> extraPorts = new ArrayList<CServerPort>();

		for (CServerPort configuredPort : si.getPorts()) {

			if (mainThreadPort == null) {
				mainThreadPort = configuredPort;
			} else {
				extraPorts.add(configuredPort);
			}

		}

		if (mainThreadPort == null) {
			throw new CannotInitializeException("Failed to identify a main port for the web server.");
		}

		// Clearing first keeps connectors from an earlier call out of this start.
		connectors.clear();

		// This starts as true, so when WebDAV is disabled only the configured ports decide the
		// outcome.
		boolean connectorsOk = true;

		if (!ServerAdmin.getDisableWebDAV()) {
			connectorsOk = initJettyConnectorForWebdav(ServerPort.getOrCreateWebdavPort(), serverPassword, connectors);
		} else {
			ensureAttachmentStoreSelected();
		}

		// Every connector gets a chance to initialize before failing, so that a full error report can be generated.

		for (CServerPort port : extraPorts) {
			Engine.admin.getJournalManager().getLockManager().recordServerPort(port);
			boolean ok = initJettyConnector(port, serverPassword, connectors);
			connectorsOk = connectorsOk && ok;
		}

		Engine.admin.getJournalManager().getLockManager().recordServerPort(mainThreadPort);
		boolean mainOk = initJettyConnector(mainThreadPort, serverPassword, connectors);
		connectorsOk = connectorsOk && mainOk;

		configureSessions();

		if (!connectorsOk) {

			throw new WebServerConnectorsFailedToBindException("One or more sockets failed to bind. The server process will now exit.");

		}

		switch (params.getServletsMode()) {
		case WEBDAV_MIGRATION:
			configureServletsForWebdavMigration();
			break;
		case RECORD_IMPORT:
			configureServletsForImport();
			break;
		case INDICES_REBUILD:
			configureServletsForIndicesRebuild();
			break;
		default:
			configureServletsForNormalOperation();
			break;
		}

		doBindConnectors(connectors, params);

		return mainThreadPort;

	}

	/**
	 * Binds the connectors to the server, notifying the initialization parameters before and after.
	 *
	 * @param connectors
	 * @param params
	 * @throws WebServerStartupFailureException
	 */
	private final void doBindConnectors(final List<Connector> connectors, final InitializationParameters params) throws CannotInitializeException,
			WebServerStartupFailureException {

		// If bindConnectors throws, the after-bind callback is never made.
		params.onBeforeBindWebServerConnectors();

		bindConnectors(connectors);

		params.onAfterBindWebServerConnectors();

	}

	private final void bindConnectors(final List<Connector> connectors) throws WebServerStartupFailureException {

		// setConnectors replaces any earlier connectors. Jetty is started only if it is not
		// already running, and starting opens the sockets and fires the lifecycle listener that
		// posts ServerStartedEvent.
		server.setConnectors(connectors.toArray(new Connector[connectors.size()]));

		if (!(server.isStarted())) {

			try {
				server.start();
			} catch (Exception missile) {
				throw new WebServerStartupFailureException(missile);
			}

		}

	}

	/**
	 * Creates a connector for the given port and adds it to the given list.
	 *
	 * @return false if the port is not available
	 */
	private final boolean initJettyConnector(final CServerPort port, final char[] serverPassword, final List<Connector> connectors) {

		// An unavailable port returns false with nothing added. The hint about root or
		// Administrator appears only for port numbers up to 1024; port 80 gets it, for example,
		// and 8080 does not.
		if (!isPortAvailable(port.getPort())) {

			Debug.err.println("\n*** Error ***");
			Debug.err.println("Could not initialize server "
					+ "on port " + port + ". " + "Either another process is using\n" + "the port"
					+ ((port.getPort() < 1025) ? ",  you are not running as root/Administrator,\n" : ", ")
					+ "or the bind address specified (see URL below) is not on this machine.\n");
			Debug.err.println(port.getStartupErrorMessage());

			return false;

		} else {

			HttpConfiguration http = getHttpConfiguration(port);
			ServerConnector connector = null;

			// Do we need https?
			if (port.getSecure() > 0) {

				// Do not start an https port if the license does not allow it.
				int allowSecure = ServerAdmin.getLicenseInfo().allowSecure();
				if (port.getSecure() > allowSecure) {

					// This port was marked as running securely, but server does not support it.
					((ServerPort) port).setSecureDisabled();
					SecurityAdmin.warnInsecureServer(true);

				} else {

					// The HTTPS configuration copies the plain settings and adds
					// SecureRequestCustomizer, which marks requests as secure and exposes TLS
					// details to servlets.
					HttpConfiguration https = new HttpConfiguration(http);
					https.addCustomizer(new SecureRequestCustomizer());

					SslContextFactory.Server sslContextFactory = getSslContextFactory(port, serverPassword);

					if (sslContextFactory != null) {

						SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, "http/1.1");
						connector = new ServerConnector(server, ssl, new HttpConnectionFactory(https));

					}
				}
			}

			// Default to an HTTP connector if no https is requested
			// or if we fail to attach SSL context factory to the connector
			if (connector == null) {
				connector = new ServerConnector(server, new HttpConnectionFactory(http));
			}

			configureConnector(port, connector);
			connectors.add(connector);

			// Reached whether the port ended up as HTTPS or HTTP, so true means a connector was
			// added, not that it is secure.
			this.ports.addPort(port);

			Debug.err.println(port.getStartupMessage());

			return true;

		}

	}

	private HttpConfiguration getHttpConfiguration(final CServerPort port) {

		HttpConfiguration http = new HttpConfiguration();

		// Request headers may take up to 32768 bytes (32 KiB); Jetty rejects larger ones.
		http.setRequestHeaderSize(32768);

		http.setSendDateHeader(true);
		// The Date header is sent, and Jetty's version is left out of the response headers.
		http.setSendServerVersion(false);
		// The program's cookies hold comma-separated lists (the browser preferences, name=value pairs), which
		// Jetty's default RFC 6265 parsing drops.
		http.setRequestCookieCompliance(CookieCompliance.RFC6265_LEGACY);

		return http;
	}

	/**
	 * A host is set only when bind is enabled and an address resolves; otherwise Jetty's null host
	 * listens on all interfaces.
	 */
	private final void configureConnector(final CServerPort port, final ServerConnector connector) {

		// Adjust some basic attributes on the connector based on the server port configuration.

		if (port.getEnableBind()) {
			InetAddress bind = port.getBindAddress();
			if (bind != null) {
				connector.setHost(bind.getHostAddress());
			}
		}

		connector.setPort(port.getPort());

		configureConnectorTimeouts(connector);

	}

	private void configureConnectorTimeouts(ServerConnector connector) {

		// A connection idle for four minutes, 240000 ms, is closed.
		connector.setIdleTimeout(Duration.ofMinutes(4).toMillis());

	}

	/**
	 * The SSL context is built from the server password. An unknown cipher suite is reported, and
	 * setup continues with the factory's default suites.
	 */
	private SslContextFactory.Server getSslContextFactory(final CServerPort port, final char[] serverPassword) {

		try {

			SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

			SSLContext sslContext = SecurityAdmin.createSSLContext(serverPassword);
			sslContextFactory.setSslContext(sslContext);

			try {
				sslContextFactory.setIncludeCipherSuites(SecurityAdmin.getPermittedCipherSuites());
			} catch (IllegalArgumentException iae) {
				Debug.err.println("");
				Debug.err.println("Unknown cipher suite " + iae.getMessage());
				Debug.err.println("Please fix the ciphersuites property in Traction.properties.");
				Debug.err.println("");
				// continue
			}

			// Level 3 makes the handshake require a client certificate, level 4 asks for one but
			// accepts a connection without it, and other levels do not request one.
			switch (port.getSecure()) {

			case 3:
				sslContextFactory.setNeedClientAuth(true);
				break;

			case 4:
				sslContextFactory.setWantClientAuth(true);
				break;

			default:
				break;

			}

			return sslContextFactory;

		} catch (Exception missile) {
			// Warn and fall back to a plain HTTP connector
			missile.printStackTrace();
			SecurityAdmin.warnInsecureServer(false);
			((ServerPort) port).setSecureDisabled();

			return null;
		}

	}

	private final boolean initJettyConnectorForWebdav(final ServerPort port, final char[] serverPassword, final List<Connector> connectors) {

		// The port's number is moved to a free one in place before initJettyConnector checks it
		// again; if no free port is found, the process exits instead of returning.
		this.findAvailableWebdavPort(port);

		return initJettyConnector(port, serverPassword, connectors);

	}

	/**
	 * Tries up to 300 ports in steps of 21 from the configured one and changes the port object's
	 * number as it goes. Starting at 8090, it tries 8090, 8111, 8132 and so on up to 8090 + 299 ×
	 * 21 = 14369, then exits with status 2.
	 */
	private void findAvailableWebdavPort(final ServerPort port) {

		final int start = port.getPort();

		for (int i = 0; i < 300; i++) {

			// increment port
			port.setPort(start + i * 21);

			if (isPortAvailable(port.getPort())) {
				return;
			}

			Debug.webdav.println("WebDAV system unable to start on " + port.getPort());

		}

		Debug.err.println("*******************************************************");
		Debug.err.println();
		Debug.err.println("  WebDAV system unable to find an open port");
		Debug.err.println("  Please modify webdav_port= in Traction.properties");
		Debug.err.println();
		Debug.err.println("*******************************************************");

		Engine.shutdown.exit(2);

	}

	private final SessionDataStore getSessionStore() {
		// Needs configureSessions to have assigned sessionHandler, and reaches the store through
		// the cache that TractionSessionCacheFactory built.
		return sessionHandler.getSessionCache().getSessionDataStore();
	}

	private final void addServletWildcardPath(final TractionServletHolder holder, final String path) {

		root.addServlet(holder, path + JettyServer.PATH_SUFFIX_WILDCARD);

	}

	/**
	 * Wraps a plugin servlet so that Jetty's servlet lifecycle callbacks
	 * ({@link HttpServlet#init(ServletConfig)} and {@link HttpServlet#destroy()})
	 * delegate to the plugin instance.
	 */
	private static final HttpServlet wrapPluginServlet(final HttpServlet delegate) {

		// The wrapper initializes itself before the delegate. On destroy it tears down the
		// delegate first and uses finally so its own destroy runs even if the delegate throws. A
		// TsiServletRequest is initialized before the plugin sees it, and other request types pass
		// straight through.
		return new HttpServlet() {
			@Override
			public void init(ServletConfig config) throws ServletException {
				super.init(config); // initializes this wrapper
				delegate.init(config); // ensures the underlying plugin servlet is initialized
			}

			@Override
			public void destroy() {
				try {
					delegate.destroy();
				} finally {
					super.destroy();
				}
			}

			@Override
			public String getServletInfo() {
				return delegate.getServletInfo();
			}

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				if (req instanceof TsiServletRequest tsiReq) {
					tsiReq.init();
				}
				delegate.service(req, resp);
			}

		};

	}

	/**
	 * Registers servlets contributed by enabled plugins. Each enabled plugin that
	 * declares a servlet_providers property will have each named class
	 * instantiated and asked to register its servlets.
	 */
	private final void registerPluginServlets() {
		// With no plugin factory, no plugin servlets are registered.
		final PluginFactory factory = ConfigurationManager.getPluginFactory();
		if (factory == null) {
			return;
		}

		final JettyServer self = this;
		// The registrar wraps every plugin servlet in wrapPluginServlet and maps it on the root
		// context, adding "*" for wildcard paths and using exact paths as given.
		final ServletRegistrar registrar = new ServletRegistrar() {
			@Override
			public void addServletWildcardPath(final HttpServlet servlet, final String path) {
				self.addServletWildcardPath(TractionServletHolder.createInstance(self, wrapPluginServlet(servlet)), path);
			}

			@Override
			public void addServlet(final HttpServlet servlet, final String exactPath) {
				root.addServlet(TractionServletHolder.createInstance(self, wrapPluginServlet(servlet)), exactPath);
			}
		};

		for (final Plugin plugin : factory.getPlugins()) {
			if (!factory.isEnabled(plugin)) {
				continue;
			}
			final String providers = plugin.getConfiguration().getProperty("servlet_providers");
			if (providers == null || providers.trim().isEmpty()) {
				continue;
			}
			// The property is split on commas and blank entries are skipped, so "a.B, ,c.D" loads
			// a.B and c.D.
			for (String className : providers.split(",")) {
				className = className.trim();
				if (className.isEmpty()) {
					continue;
				}
				try {
					// The class must have a no-argument constructor. Classes that are not
					// PluginServletProvider are skipped with a warning. Throwable is caught, so a
					// provider that fails to load or register is logged and the remaining
					// providers still run.
					final Class<?> c = Class.forName(className);
					final Object instance = c.getDeclaredConstructor().newInstance();
					if (!(instance instanceof PluginServletProvider)) {
						Debug.logWarning("Plugin " + plugin.getUniqueId() + " declares servlet_providers class "
								+ className + " which is not a PluginServletProvider; skipping");
						continue;
					}
					((PluginServletProvider) instance).registerServlets(registrar);
					Debug.logInfo("Registered plugin servlets via " + className + " for plugin " + plugin.getUniqueId());
				} catch (final Throwable t) {
					Debug.logError(t, "Failed to load PluginServletProvider " + className + " from plugin "
							+ plugin.getUniqueId());
				}
			}
		}
	}

	/**
	 * configureSessions sets this as the session cookie name.
	 */
	public static final String SESSION_COOKIE_NAME = "TeamPageSession";

}
