/*
 * Builds, configures and runs an embedded Jetty server that carries the application's servlets,
 * sessions and listening ports. startService calls initJettyConnectors, which creates one
 * connector per configured port (plus a WebDAV port unless WebDAV is disabled), sets up
 * cookie-only sessions, installs a servlet layout chosen by the startup mode, then hands every
 * connector plus an in-process local connector to Jetty and starts it. startService then blocks in
 * join until stopService stops the server. The root context handler, the file servlet holder and
 * the session handler are shared by every mode-specific layout, and configureSessions runs before
 * any layout so the session handler exists when configureRootContextHandler attaches it. Jetty
 * start and stop are reported as events through one static listener, and session administration
 * reads the data store behind the shared session handler.
 */
package core.traction.server.jetty;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.TractionHttpService;
import com.bralatix.sdk.admin.ExternalAuthenticationRedirectHandlerServlet;
import com.bralatix.sdk.admin.ExternalAuthenticationRedirectSenderServlet;
import com.bralatix.sdk.admin.ExternalAuthenticationServiceLogoutServlet;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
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
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.HttpSession;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.LocalConnector;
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
import tsi.file.webdav.slide.SlideMigrationInProgressServlet;
import tsi.file.webdav.slide.SlideServlet;
import tsi.module.TractionModuleServlet;
import tsi.sdk.TractionHttpServiceUtil;
import tsi.xml.soap.MessageServlet;
import tsi.xml.soap.RPCServlet;
import tsi.xmlrpc;

public final class JettyServer extends WebServer {

    /**
     * Relative path built with the platform separator; handed only to the RPC servlet holder, and
     * only when SOAP is not disabled.
     */
    private static final String SOAP_PROPERTIES_FILE_PATH = "config" + File.separator + "soap" + File.separator + "soap.properties";
    /**
     * Cookie name applied in configureSessions; public, so the name can be read from outside this
     * class.
     */
    public static final String SESSION_COOKIE_NAME = "TeamPageSession";

    /**
     * One listener shared by every instance; createJettyServer registers it, so each Jetty start
     * or stop becomes a ServerStartedEvent or ServerStoppedEvent posted on ServerAdmin.events.
     */
    private static final LifeCycle.Listener LIFE_CYCLE_LISTENER_ADAPTER = new LifeCycle.Listener() {
        @Override
        public final void lifeCycleStarted(LifeCycle event) {
            ServerAdmin.events.post(new ServerStartedEvent());
        }

        @Override
        public final void lifeCycleStopped(LifeCycle event) {
            ServerAdmin.events.post(new ServerStoppedEvent());
        }
    };

    /**
     * Handed to JavaxWebSocketServletContainerInitializer.configure; when the container
     * initializes, it sets a one-minute (60000 ms) default idle timeout for websocket sessions and
     * registers TractionWebSocketEndpoint as the endpoint.
     */
    private static final class TractionWebSocketConfigurator implements JavaxWebSocketServletContainerInitializer.Configurator {

        @Override
        public void accept(ServletContext servletContext, ServerContainer container) throws DeploymentException {
            container.setDefaultMaxSessionIdleTimeout(Duration.ofMinutes(1).toMillis());
            container.addEndpoint(TractionWebSocketEndpoint.class);
        }

    }

    private static final Server createJettyServer() {

        // configure the jetty server
        Server server = new Server();
        // With stop-at-shutdown off, Jetty adds no JVM shutdown hook of its own, so the server
        // stops only through an explicit stop call such as stopService.
        server.setStopAtShutdown(false);

        // pick up lifecycle events
        server.addEventListener(LIFE_CYCLE_LISTENER_ADAPTER);

        return server;

    }

    private final Server server;
    /**
     * Created once in the constructor and reused by whichever servlet layout initJettyConnectors
     * picks; every layout adds its servlets to this same handler.
     */
    private final TractionContextHandler root;
    private final FileServlet fileServlet;
    /**
     * One holder wrapping fileServlet, mapped to many path patterns in the normal and reduced
     * layouts.
     */
    private final TractionServletHolder fileServletHolder;
    /**
     * Replaced by configureWebdavServlets with whatever holder the journal returns; stays null
     * when WebDAV is disabled in normal mode. Volatile so getWebdavServletHolder sees the latest
     * value from other threads.
     */
    private volatile TractionServletHolder webdavServletHolder = null;
    /**
     * In-process connector bound to this server; bindConnectors appends it to the connector list
     * on every start.
     */
    private final LocalConnector localConnector;
    /**
     * Filled by initJettyConnectors (which clears it first) and passed to bindConnectors;
     * copy-on-write so readers iterating it are not disturbed by additions.
     */
    private final List<Connector> connectors = new CopyOnWriteArrayList<Connector>();
    /**
     * Set only at the end of configureServletsForNormalOperation, so getMessageRouter returns null
     * in migration, import and rebuild modes.
     */
    private volatile MessageRouter messageRouter;
    /**
     * Assigned in configureSessions; session admin operations and getSessionStore dereference it,
     * so they need configureSessions to have run.
     */
    private volatile TractionSessionHandler sessionHandler;

    /** for tracking if we are running (or have run) */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Thread whose body stops the Jetty server and logs, instead of propagating, any exception
     * raised while stopping.
     */
    private final Thread stopper = new Thread(() -> {
        try {
            JettyServer.this.server.stop();
        } catch (Exception e) {
            Debug.logError(e, "Unexpected problem attempting to stop the jetty Server instance " + JettyServer.this.server);
        }
    });

    /**
     * Session administration over the shared session handler; listing works only when the data
     * store is a TractionSessionDataStore, and any other store yields empty results rather than an
     * error.
     */
    private final class JettySessionAdminOperations implements SessionAdminOperations {

        @Override
        public final Iterable<String> getAllSessionIds() {
            final SessionDataStore store = getSessionStore();
            if (store instanceof TractionSessionDataStore) {
                return ((TractionSessionDataStore) store).getAllKnownSessionIds();
            }
            return Collections.emptyList();
        }

        @Override
        public Iterable<HttpSession> getAllSessions() {

            // Resolves every known ID to a live session through getSessions, so IDs the handler no
            // longer holds are dropped.
            final SessionDataStore store = getSessionStore();
            if (store instanceof TractionSessionDataStore) {
                return getSessions(((TractionSessionDataStore) store).getAllKnownSessionIds());
            }

            return Collections.emptyList();

        }

        @Override
        public final void invalidate(String sessionId) {
            // The logout event is sent before invalidation, so it goes out even when invalidate
            // throws; runtime failures are logged and swallowed so callers looping over many IDs
            // keep going.
            ServerMessageEvent.sendLogoutEvent(sessionId);
            try {
                sessionHandler.invalidate(sessionId);
            } catch (RuntimeException re) {
                Debug.logWarning(Debug.auth, re, "Failed to invalidate session ID " + sessionId);
            }
        }

        @Override
        public final void invalidateAllSessions() {
            // Collects every known ID (empty when the store cannot list them) and hands the whole
            // set to the Iterable form of invalidate.
            invalidate(getAllSessionIds());
        }

        private final Iterable<HttpSession> getSessions(final Collection<String> sessionIds) {
            final ArrayList<HttpSession> sessions = new ArrayList<>();
            for (String sessionId : sessionIds) {
                // IDs for which getSession returns null are skipped, so the result can be shorter
                // than the ID list; the survivors are then ordered by
                // SESSIONS_MOST_RECENTLY_ACCESSED_FIRST.
                CollectionsUtil.addIfNotNull(sessionHandler.getSession(sessionId), sessions);
            }
            sessions.sort(SESSIONS_MOST_RECENTLY_ACCESSED_FIRST);
            return sessions;
        }

    }

    /**
     * Only builds objects: the Jetty server, the file servlet and its holder, the root handler and
     * a local connector tied to the server. Ports, sessions and servlets are configured later, in
     * startService.
     */
    public JettyServer(char[] serverPassword) {
        super(serverPassword);
        this.server = createJettyServer();
        this.fileServlet = new FileServlet();
        this.fileServletHolder = new TractionServletHolder(fileServlet);
        this.root = TractionContextHandler.createInstanceForServer();
        this.localConnector = new LocalConnector(server);
    }

    /**
     * Any exception from initJettyConnectors, including a startup failure thrown while binding, is
     * wrapped as WebServerConnectorsFailedToBindException. After that, join blocks until the
     * server stops; an interrupt is logged at info level and the method returns normally.
     */
    @Override
    protected final void startService(
        InitializationParameters params
    ) throws WebServerStartupFailureException {

        try {
            // sets up the connectors and servlets, then starts the
            // Jetty server
            initJettyConnectors(params);
        } catch (Exception e) {
            throw new WebServerConnectorsFailedToBindException("Failed to initialize connectors for Jetty server.", e);
        }

        try {
            // wait around to be stopped
            server.join();
        } catch (InterruptedException ie) {
            Debug.logInfo(Debug.shutdown, ie, "Server thread pool was interrupted (which could be a normal part of the lifecycle)");
        } catch (RuntimeException re) {
            throw new WebServerStartupFailureException("There was an unexpected error after Jetty server connectors were initialized", re);
        }

    }

    /**
     * Stopping the server also closes every connector and lets the join in startService return.
     */
    @Override
    protected final void stopService() throws Exception {
        // stop the server (and all connectors)
        server.stop();
    }

    @Override
    public LocalConnector getLocalConnector() {
        return localConnector;
    }

    @Override
    public TractionServletHolder getWebdavServletHolder() {
        return webdavServletHolder;
    }

    /**
     * Layout for ordinary operation. The root handler is added first, then file, module, project,
     * WebDAV, SOAP, XML-RPC, redirect, captcha, wiki, profile, GWT and login servlets. Handlers
     * are installed after every mapping, and websockets and the message router are set up last.
     */
    private void configureServletsForNormalOperation() {
        final ArrayList<Handler> handlers = new ArrayList();
        configureRootContextHandler(handlers);

        // Short prefixes served by the file servlet; the same three are mapped in
        // addServletsForPublicStaticResources for the reduced layouts.
        root.addServlet(fileServletHolder, "/j/*");
        root.addServlet(fileServletHolder, "/c/*");
        root.addServlet(fileServletHolder, "/i/*");

        // final fallthrough
        root.addServlet(fileServletHolder, "/*");

        // A single module servlet instance serves all of these exact and prefix paths, so any
        // state it keeps is shared across them.
        final TractionServletHolder traction = new TractionServletHolder(new TractionModuleServlet());
        root.addServlet(traction, "/servlet/tsi.tsiLookup");
        root.addServlet(traction, "/servlet/tsi.tsiUI");
        root.addServlet(traction, "/traction/pdf/*");
        root.addServlet(traction, "/traction/export/*");
        root.addServlet(traction, "/traction");
        root.addServlet(traction, "/traction/read");
        root.addServlet(traction, "/servlet/tsi.Traction");
        root.addServlet(traction, "/traction/post");
        root.addServlet(traction, "/servlet/tsi.Submit");
        root.addServlet(traction, "/traction/recproc");

        // targeted servlets (unrelated to module routing)
        final TractionServletHolder proj = new TractionServletHolder(new ProjectServlet());
        root.addServlet(proj, "/traction/project/*");
        root.addServlet(proj, "/traction/space/*");

        // add in webdav if needed
        configureWebdavServletsForNormalOperation(handlers, root);

        // Both switches default to false, so SOAP and XML-RPC are on unless a property explicitly
        // disables them.
        GetProperty sp = ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults();
        // add in SOAP routers, unless disabled
        if (!SimpleProperties.loadBoolean(sp, "disable_soap", false)) {
            // add in the SOAP support
            final TractionServletHolder rpc = new TractionServletHolder(new RPCServlet(), SOAP_PROPERTIES_FILE_PATH);
            final TractionServletHolder msg = new TractionServletHolder(new MessageServlet());

            root.addServlet(rpc, "/soap/rpcrouter");
            root.addServlet(msg, "/soap/messagerouter");
            root.addServlet(rpc, "/soap/servlet/rpcrouter");
            root.addServlet(msg, "/soap/servlet/messagerouter");

            root.addServlet(rpc, "/rpc");
            root.addServlet(msg, "/msg");
        }

        // Add in XML-RPC support, unless it's disabled
        if (!SimpleProperties.loadBoolean(sp, "disable_xmlrpc", false)) {
            final TractionServletHolder xmlrpc = new TractionServletHolder(new xmlrpc());
            root.addServlet(xmlrpc, "/xmlrpc");
        }

        final TractionServletHolder url = new TractionServletHolder(new UrlRedirectServlet());
        root.addServlet(url, "/url");

        final TractionServletHolder rs = new TractionServletHolder(new RsServlet());
        root.addServlet(rs, "/rs");
        root.addServlet(rs, "/traction/rs");
        root.addServlet(rs, "/traction/permalink");

        // the captcha servlets
        root.addServlet(new TractionServletHolder(CaptchaServlet.createInstanceForImage()), "/traction/captcha/image/*");
        root.addServlet(new TractionServletHolder(CaptchaServlet.createInstanceForAudio()), "/traction/captcha/audio/*");

        final TractionServletHolder wiki = new TractionServletHolder(new WikiServlet());
        root.addServlet(wiki, "/traction/page/*");
        root.addServlet(wiki, "/traction/wiki/*");

        final TractionServletHolder profiles = new TractionServletHolder(new ProfileServlet());
        root.addServlet(profiles, "/traction/profile/*");

        // gwt
        GwtServiceConfig[] services = ConfigurationManager.getGwtFactory().getServices();
        for (GwtServiceConfig service : services) {
            TractionServiceServlet s = service.getService();
            if (null != s) {
                root.addServlet(new TractionServletHolder(s), "/traction/gwt/" + service.getConfiguration().getName());
            }
        }

        // blank page
        final TractionServletHolder blank = new TractionServletHolder(new BlankServlet());
        root.addServlet(blank, "/blank");

        // add in cache clearing for dev
        if (Engine.startup.getArguments().dev) {
            root.addServlet(new TractionServletHolder(new ClearCachesServlet()), "/cc");
        }

        // login/logout related servlets
        if (ServerAdmin.hasCurrentJournal()) {

            final TractionHttpService useService = TractionHttpServiceUtil.createInstanceForLogin();

            // servlet for the external logins to send users off to the external service
            final ExternalAuthenticationRedirectSenderServlet preAuthenticationServlet = new ExternalAuthenticationRedirectSenderServlet(useService, AuthProvider::getCurrentUserDirectory, AuthProvider::getUserDirectoryForTesting);
            root.addServlet(new TractionServletHolder(preAuthenticationServlet), "/traction/login/redirect/*");

            // handler for the external service to send the user back to Traction after authenticating
            final ExternalAuthenticationRedirectHandlerServlet postAuthenticationServlet = new ExternalAuthenticationRedirectHandlerServlet(useService, AuthProvider::getCurrentUserDirectory, AuthProvider::getUserDirectoryForTesting, AuthProvider::getExternalAuthenticationLoginHandler);
            root.addServlet(new TractionServletHolder(postAuthenticationServlet), "/traction/login/handle/*");

            // servlet for the external logins to send users off to the external service to clear their session
            final ExternalAuthenticationServiceLogoutServlet externalLogoutServlet = new ExternalAuthenticationServiceLogoutServlet(useService, AuthProvider::getCurrentUserDirectory, AuthProvider::getUserDirectoryForTesting);
            root.addServlet(new TractionServletHolder(externalLogoutServlet), "/traction/logout/handle/*");

        }


        // Installed only after every servlet above has been mapped onto the root handler, which is
        // the only handler in the list.
        setHandlers(handlers);

        // get web sockets initialized
        if (ServerAdmin.getServerSettings().supportsWebSockets()) {
            initializeWebsockets(root);
        }

        // Only the normal layout creates and registers a message router.
        this.messageRouter = MessageRouter.createAndRegisterInstance();

    }

    /**
     * Receives the newly created web-socket enabled {@link
     * TractionContextHandler} so that it may be initialized (optional).
     *
     * @see TractionContextHandler#createInstanceForServer()
     * @param root the root context handler
     */
    public void initializeWebsockets(TractionContextHandler root) {
        JavaxWebSocketServletContainerInitializer.configure(root, new TractionWebSocketConfigurator());
    }

    /**
     * Factory for the session cache; save-on-create writes each new session to the data store as
     * soon as it is created, not only when its request releases it.
     */
    private static final class TractionSessionCacheFactory implements SessionCacheFactory {

        @Override
        public final SessionCache getSessionCache(SessionHandler handler) {
            DefaultSessionCache cache = new DefaultSessionCache(handler);
            // save sessions as soon as they are created
            cache.setSaveOnCreate(true);
            return cache;
        }

    }

    /**
     * Must run before configureRootContextHandler, which attaches sessionHandler to the root. The
     * data store and cache factories are added as server beans, from which Jetty's session
     * handling looks them up when it starts.
     */
    private void configureSessions() {

        // configure the session data store and cache
        server.addBean(new TractionSessionDataStore.Factory());
        server.addBean(new TractionSessionCacheFactory());

        this.sessionHandler = new TractionSessionHandler();

        // the session id manager
        DefaultSessionIdManager sessionIdManager = new DefaultSessionIdManager(server);
        sessionIdManager.setWorkerName("a");
        // The same ID manager is given to the handler here and to the server below, so both use
        // one ID generator.
        sessionHandler.setSessionIdManager(sessionIdManager);

        // configure sessions to use only cookies
        sessionHandler.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));

        // configure the session cookie name
        SessionCookieConfig cookieConfig = sessionHandler.getSessionCookieConfig();
        cookieConfig.setName(SESSION_COOKIE_NAME);
        cookieConfig.setHttpOnly(true);

        // configure the idle expiry
        sessionHandler.setMaxInactiveInterval((int) Duration.ofHours(1).getSeconds());

        server.setSessionIdManager(sessionIdManager);

    }

    /**
     * Each call builds a new collection and replaces the server's handler, so calling it again
     * drops the handlers installed before.
     */
    private void setHandlers(ArrayList<Handler> handlers) {
        // Create a context handler collection holding the given handlers
        final ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.setHandlers(handlers.toArray(new Handler[handlers.size()]));
        server.setHandler(contexts);
    }

    /**
     * Shared first step of every layout: root context at "/", resource base in the working
     * directory, the session handler from configureSessions, optional gzip, then the DoS filter,
     * and finally root is added to the handler list.
     */
    private void configureRootContextHandler(ArrayList<Handler> handlers) {

        // the root -- every operation in the server happens in here
        root.setContextPath("/");
        root.setResourceBase(".");

        // add the session handler
        root.setSessionHandler(sessionHandler);

        // add the gzip handler if it's configured to be enabled
        TractionGzipHandler.createAndRegisterDefaultInstance(root);

        // add the denial of service filter here
        root.addFilter(new FilterHolder(TractionDoSFilter.getInstance()), "/*", EnumSet.allOf(DispatcherType.class));

        handlers.add(root);

    }

    /**
     * Index rebuild always configures WebDAV in rebuild mode, whatever the WebDAV disable setting
     * says.
     */
    private final void configureWebdavServletsForRebuild(ArrayList<Handler> handlers, TractionContextHandler root) {
        configureWebdavServlets(handlers, root, SlideServlet.Mode.INDICES_REBUILD);
    }

    /**
     * Only the normal-operation path checks the disable setting; when WebDAV is off,
     * webdavServletHolder keeps its current value.
     */
    private void configureWebdavServletsForNormalOperation(ArrayList<Handler> handlers, TractionContextHandler root) {
        // skip webdav when it is disabled
        if (ServerAdmin.getDisableWebDAV()) {
            Debug.log.println("WebDAV servlet configuration skipped.");
            return;
        }
        configureWebdavServlets(handlers, root, SlideServlet.Mode.NORMAL);
    }

    /**
     * Migration always configures WebDAV in migration mode, with no disable check.
     */
    private void configureWebdavServletsForMigration(ArrayList<Handler> handlers, TractionContextHandler root) {
        configureWebdavServlets(handlers, root, SlideServlet.Mode.MIGRATION_TO_SLIDE);
    }

    /**
     * Synchronized so concurrent calls do not race on the read-then-replace of
     * webdavServletHolder; the journal receives the current holder and returns the one to keep.
     */
    private synchronized void configureWebdavServlets(final ArrayList<Handler> handlers, final TractionContextHandler root, final SlideServlet.Mode mode) {
        this.webdavServletHolder = Engine.journal.configureWebdavServlets(this.webdavServletHolder, root, mode);
    }

    /**
     * Used when WebDAV is disabled, so that the journal still has a file repository configured.
     */
    private void ensureAttachmentStoreSelected() {
        Engine.journal.configureFileRepositoryNoWebdav();
    }

    /**
     * Configures the root webapp while a WebDAV migration is running.
     */
    private void configureServletsForWebdavMigration() {
        final ArrayList<Handler> handlers = new ArrayList();
        configureRootContextHandler(handlers);

        // add the usual static resources
        addServletsForPublicStaticResources();

        // the primary module servlet has a /traction/migration (that handles status and such)
        final TractionServletHolder traction = new TractionServletHolder(new TractionModuleServlet());
        root.addServlet(traction, "/traction/migration");

        // add the page that says what's happening
        final TractionServletHolder progress = new TractionServletHolder(new SlideMigrationInProgressServlet());
        // Every request not claimed by a static prefix or the exact migration path gets the
        // migration progress page.
        root.addServlet(progress, "/*");

        configureWebdavServletsForMigration(handlers, root);

        setHandlers(handlers);
    }

    /**
     * Import layout: static resources, the record-processing endpoint and a status page; any other
     * path gets the unavailable-server page.
     */
    private final void configureServletsForImport() {
        final ArrayList<Handler> handlers = new ArrayList();
        configureRootContextHandler(handlers);

        // add the usual static resources
        addServletsForPublicStaticResources();

        // the primary module servlet has a /traction/recproc
        final TractionServletHolder traction = new TractionServletHolder(new TractionModuleServlet());
        root.addServlet(traction, "/traction/recproc");

        // Status requests go to the record log processor's progress servlet instead of the module
        // servlet.
        final TractionServletHolder progress = new TractionServletHolder(new RecordLogProcessorProgressServlet());
        root.addServlet(progress, "/traction/status");

        final TractionServletHolder noOp = new TractionServletHolder(new UnavailableServerInformationServlet());
        root.addServlet(noOp, "/*");

        setHandlers(handlers);
    }

    /**
     * Same shape as the import layout, but with a rebuild progress page and WebDAV configured in
     * rebuild mode.
     */
    private final void configureServletsForIndicesRebuild() {
        final ArrayList<Handler> handlers = new ArrayList();
        configureRootContextHandler(handlers);

        // add the usual static resources
        addServletsForPublicStaticResources();

        // the primary module servlet has a /traction/recproc
        final TractionServletHolder traction = new TractionServletHolder(new TractionModuleServlet());
        root.addServlet(traction, "/traction/recproc");

        final TractionServletHolder progress = new TractionServletHolder(new RebuildProgressServlet());
        root.addServlet(progress, "/traction/status");

        configureWebdavServletsForRebuild(handlers, root);

        // Catch-all mapped last in this method, but servlet matching is by path, so the more
        // specific mappings above still win.
        final TractionServletHolder noOp = new TractionServletHolder(new UnavailableServerInformationServlet());
        root.addServlet(noOp, "/*");

        setHandlers(handlers);
    }

    /** add the static files needed for the gui in certain scenarios without database */
    private final void addServletsForPublicStaticResources() {
        // ensure we can serve some files when there's no selected database
        root.addServlet(fileServletHolder, "/images/*");
        root.addServlet(fileServletHolder, "/html/*");
        root.addServlet(fileServletHolder, "/share/tsi/*");

        root.addServlet(fileServletHolder, "/j/*");
        root.addServlet(fileServletHolder, "/c/*");
        root.addServlet(fileServletHolder, "/i/*");

    }

    @Override
    public MessageRouter getMessageRouter() {
        return messageRouter;
    }

    @Override
    public final FileServlet getFileServlet() {
        return fileServlet;
    }

    @Override
    public final SessionAdminOperations getSessionAdminOperations() {
        // A new operations object is returned on each call. Its methods read the shared session
        // handler, so using them before configureSessions throws a NullPointerException.
        return new JettySessionAdminOperations();
    }

    /**
     * First checks that the port is free, then builds a connector into a throwaway list that is
     * never handed to the server. That build has side effects: it registers the port with
     * TractionServletHolder, prints the startup message, and may switch the port's secure mode
     * off.
     */
    @Override
    public final boolean isPortUsable(CServerPort port) {

        // the port must be available
        if (!isPortAvailable(port.getPort())) {
            return false;
        }

        // and it needs to connect successfully
        final ArrayList<Connector> connectors = new ArrayList<>();
        boolean isOk = initJettyConnector(port, this.serverPassword, connectors);
        // initJettyConnector returns true only after adding a connector, so both tests agree; the
        // emptiness check only guards the result.
        return isOk && !connectors.isEmpty();

    }

    /**
     * Returns the main port, which startService ignores. Order is WebDAV port, then the remaining
     * ports, then the main port last; each one is recorded with the lock manager before its
     * connector is built. A failed port does not stop the loop, so every bind error is printed
     * before the combined failure is thrown.
     */
    private final CServerPort initJettyConnectors(InitializationParameters params) throws Exception {

        // first level of initialization here
        ServerPolicies.init();

        final CSecurityInfo securityInfo = SecurityAdmin.getSecurityInfo();
        final CServerPort[] ports = new CServerPort[]{
            securityInfo.getPort1(),
            securityInfo.getPort2(),
            securityInfo.getPort3()
        };

        // the first configured port becomes the main port, which is
        // initialized after all the others
        CServerPort mainThreadPort = null;
        // The first non-null of port1, port2 and port3 becomes the main port and is nulled out of
        // the array so the loop below skips it. Example: port1 null, port2 and port3 set gives
        // main port2, and the loop handles only port3.
        for (int p = 0; p < ports.length; p++) {
            if (ports[p] != null) {
                mainThreadPort = ports[p];
                ports[p] = null;
                break;
            }
        }

        if (mainThreadPort == null) {
            throw new CannotInitializeException("Failed to identify a main port for the web server.");
        }

        // make sure we're clean when we start
        this.connectors.clear();

        boolean connectorsOk = true;

        // initialize webdav, if needed and available
        if (!ServerAdmin.getDisableWebDAV()) {
            connectorsOk = initJettyConnectorForWebdav(ServerPort.getOrCreateWebdavPort(), this.serverPassword, connectors);
        } else {
            // WebDAV is disabled. Ensure that some file repository is selected.
            ensureAttachmentStoreSelected();
        }

        // now initialize the rest of the ports
        for (CServerPort port : ports) {

            if (port != null) {

                // record the port with the lock manager before initializing its connector
                Engine.admin.getJournalManager().getLockManager().recordServerPort(port);

                final boolean ok = initJettyConnector(port, this.serverPassword, connectors);
                connectorsOk = (connectorsOk && ok);

            }

        }

        // and add the main thread port last
        Engine.admin.getJournalManager().getLockManager().recordServerPort(mainThreadPort);
        final boolean mainOk = initJettyConnector(mainThreadPort, this.serverPassword, connectors);
        connectorsOk = connectorsOk && mainOk;

        // configure sessions
        configureSessions();

        // Bind failures are reported only after sessions are configured, but before any servlets
        // are installed or the server is started.
        if (!connectorsOk) {
            throw new WebServerConnectorsFailedToBindException("One or more sockets failed to bind. The server process will now exit.");
        }

        // configure the servlets for the requested mode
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

        // Binding happens only after the servlet layout is installed, so the server never starts
        // without its handlers.
        doBindConnectors(connectors, params);

        return mainThreadPort;

    }

    private final void doBindConnectors(List<Connector> connectors,
            InitializationParameters params) throws CannotInitializeException, WebServerStartupFailureException {
        // Hooks around binding; the after-hook runs only if bindConnectors does not throw.
        params.onBeforeBindWebServerConnectors();
        this.bindConnectors(connectors);
        params.onAfterBindWebServerConnectors();
    }

    /**
     * The local connector is appended to the list it receives, which is the connectors field when
     * called from initJettyConnectors. setConnectors replaces the server's whole set, and start
     * runs only if the server is not already started.
     */
    private final void bindConnectors(List<Connector> connectors) throws WebServerStartupFailureException {

        // adds the local server connector to the
        // list of connectors, unconditionally
        connectors.add(localConnector);

        // hand the connectors to the server
        server.setConnectors(connectors.toArray(new Connector[connectors.size()]));

        // make sure we're started
        if (!server.isStarted()) {
            try {
                server.start();
            } catch (Exception e) {
                throw new WebServerStartupFailureException(e);
            }
        }

    }

    /**
     * Returns false, adding nothing, when the port is in use. Secure levels above zero request
     * HTTPS. If the level exceeds what the license allows, or the SSL factory cannot be built, the
     * port's secure mode is disabled and a plain HTTP connector is built instead. Example: level 3
     * with a license allowing 1 gives plain HTTP.
     */
    private final boolean initJettyConnector(CServerPort port, char[] serverPassword, List<Connector> connectors) {

        // only if the port is available
        if (isPortAvailable(port.getPort())) {

            final HttpConfiguration http = getHttpConfiguration(port);

            ServerConnector connector = null;
            if (port.getSecure() > 0) {
                if (port.getSecure() > ServerAdmin.getLicenseInfo().allowSecure()) {
                    // the license does not allow this secure mode
                    ((ServerPort) port).setSecureDisabled();
                    SecurityAdmin.warnInsecureServer(true);
                } else {

                    // https configuration
                    final HttpConfiguration https = new HttpConfiguration(http);
                    https.addCustomizer(new SecureRequestCustomizer());

                    // create the ssl context
                    SslContextFactory.Server sslContextFactory = getSslContextFactory(port, serverPassword);

                    if (sslContextFactory != null) {
                        // TLS is negotiated first, then handed to the HTTP/1.1 connection factory
                        // named here.
                        SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, "http/1.1");
                        connector = new ServerConnector(server, ssl, new HttpConnectionFactory(https));
                    }

                }
            }

            // if no connector created, build it here (as a fallback)
            if (null == connector) {
                connector = new ServerConnector(server, new HttpConnectionFactory(http));
            }

            // Configured before registration, so the host and port are set before the connector is
            // added to the list and the startup message is printed.
            configureConnector(port, connector);

            // and add it to the list
            connectors.add(connector);

            // register the port for URL construction
            TractionServletHolder.addPort(port);

            // show them what started here
            Debug.err.println(port.getStartupMessage());

            return true;

        } else {

            Debug.err.println("\n*** Error ***");
            // Ports below 1025 add a hint about root or Administrator rights to the message; port
            // 80, for example, gets it and 8080 does not.
            Debug.err.println("Could not initialize server on port " + port
                    + ". Either another process is using\nthe port"
                    + ((port.getPort() < 1025) ? ",  you are not running as root/Administrator,\n" : ", ") + "or the bind address specified (see URL below) is not on this machine.\n");
            Debug.err.println(port.getStartupErrorMessage());

            return false;

        }

    }

    /**
     * Request headers are capped at 32 * 1024 = 32768 bytes; the Date header is sent and the Jetty
     * version is left out of responses.
     */
    private HttpConfiguration getHttpConfiguration(CServerPort port) {

        final HttpConfiguration http = new HttpConfiguration();
        http.setRequestHeaderSize(32 * 1024);
        http.setSendDateHeader(true);
        http.setSendServerVersion(false);

        return http;

    }

    private final void configureConnector(CServerPort port, ServerConnector connector) {

        // The host is set only when binding is enabled and an address is present; otherwise the
        // connector keeps Jetty's default and listens on all interfaces.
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
        // sets the idle timeout for connections
        connector.setIdleTimeout(Duration.ofMinutes(4).toMillis());
    }

    /**
     * Builds the SSL factory from an SSLContext that SecurityAdmin creates with the server
     * password. An unknown cipher suite is only printed, and the factory is still returned. Any
     * other failure prints a warning, disables secure mode on the port and returns null, which
     * makes the caller fall back to plain HTTP.
     */
    private SslContextFactory.Server getSslContextFactory(CServerPort port, char[] serverPassword) {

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
            }

            // Level 3 requires a client certificate, level 4 asks for one but accepts clients
            // without; any other level does no client authentication.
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

        } catch (Exception e) {
            e.printStackTrace();
            SecurityAdmin.warnInsecureServer(false);
            ((ServerPort) port).setSecureDisabled();
            return null;
        }

    }

    /**
     * The port object is moved to a free number first, then goes through the same connector setup
     * as every other port.
     */
    private final boolean initJettyConnectorForWebdav(ServerPort port, char[] serverPassword, List<Connector> connectors) {

        // find a free port for webdav first
        findAvailableWebdavPort(port);

        return initJettyConnector(port, serverPassword, connectors);
    }

    /**
     * Tries up to 300 ports, starting at the current number and stepping by 21. Starting at 8080
     * that is 8080, 8101, 8122 and so on up to 8080 + 299 * 21 = 14359. The first free one is
     * kept; if none is free, the port is left on the last number tried and Engine.shutdown.exit(2)
     * is called.
     */
    private void findAvailableWebdavPort(ServerPort port) {
        // probe ports from the one now set in this object, in steps of 21
        final int start = port.getPort();
        for (int i = 0; i < 300; i++) {

            port.setPort(start + (i * 21));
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

    /**
     * Reaches the data store through the handler's session cache; the data store and cache come
     * from the factory beans added in configureSessions.
     */
    private final SessionDataStore getSessionStore() {
        return sessionHandler.getSessionCache().getSessionDataStore();
    }

}
