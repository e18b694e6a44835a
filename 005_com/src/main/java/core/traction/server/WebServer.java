/*
 * Holds the single process-wide web server and the operations built on it. createInstance must run
 * once, before anything else, to create the Jetty-backed instance; the Starter it returns starts
 * that instance, and getInstance then hands it to callers such as handleWebdavRequest. Subclasses
 * supply connectors, servlet holders and session operations, while this class lets the service
 * start at most once and stop on a background thread. It also maps paths under /db to file
 * locations through the journal, temporary-file and configuration services.
 */
package core.traction.server;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.jetty.JettyServer;
import core.traction.server.jetty.MessageRouter;
import core.traction.server.jetty.TractionServletHolder;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Request;

import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;
import tsi.admin.security.SecurityAdmin;
import tsi.file.FileServlet;

public abstract class WebServer {

	public static final String SERVLET_PATH_RECORD_PROCESSOR = "/traction/recproc";
	public static final String SERVLET_PATH_MIGRATION = "/traction/migration";
	public static final String SERVLET_PATH_STATUS = "/traction/status";

	/**
	 * Set once under the class lock by createInstance and never cleared, so a second
	 * createInstance always fails.
	 */
	private static JettyServer jettyServer;

	/**
	 * Creating and starting are split: the returned Starter calls start on the new instance, whose
	 * started flag makes a second start throw IllegalStateException.
	 */
	public static final Starter createInstance(final char[] serverPassword) {
		synchronized (WebServer.class) {
			if (jettyServer != null) {
				throw new IllegalStateException("Server already initialized.");
			}
			jettyServer = new JettyServer(serverPassword);
		}
		return params -> jettyServer.start(params);
	}

	public static final synchronized WebServer getInstance() {
		synchronized (WebServer.class) {
			if (jettyServer == null) {
				throw new IllegalStateException("Server not initialized.");
			}
			return jettyServer;
		}
	}

	/**
	 * Selects which set of servlets the web server installs.
	 */
	public enum ServletsMode {
		/**
		 * Normal operation.
		 */
		NORMAL,
		/**
		 * Special mode for WebDAV migration.
		 */
		WEBDAV_MIGRATION,
		/**
		 * Special mode for rebuilding indices.
		 */
		INDICES_REBUILD,
		/**
		 * Special mode for importing records.
		 */
		RECORD_IMPORT
	}

	/**
	 * Routes the request to the WebDAV servlet holder of the singleton, so it fails with
	 * IllegalStateException if no server has been created.
	 */
	public static void handleWebdavRequest(final Request baseRequest,
			final ServletRequest request, final ServletResponse response)
			throws ServletException, IOException {
		getInstance().getWebdavServletHolder().handle(baseRequest, request, response);
	}

	/**
	 * Probes by opening a client socket to localhost: if the connection succeeds something is
	 * listening and false is returned; any exception, such as a refused connection, leaves the
	 * result true.
	 */
	public static final boolean isPortAvailable(final int port) {
		boolean ret = true;
		Socket s;
		try {
			s = new Socket("localhost", port);
			ret = false;
			s.close();
		} catch (final Exception e) {
			// this is true if the port is unused.
		}
		return ret;
	}

	/**
	 * Stored by reference, not copied, so forgetPassword acts on the same array the caller passed
	 * in.
	 */
	protected final char[] serverPassword;

	protected WebServer(final char[] serverPassword) {
		this.serverPassword = serverPassword;
	}

	protected final void forgetPassword() {
		SecurityAdmin.forgetPassword(serverPassword);
	}

	public abstract boolean isPortUsable(final CServerPort port);

	public static final String getRealPath(String filePath) {
		return getRealPath(filePath, true);
	}

	/**
	 * With normalize set, platform separators become '/' before mapping and go back afterwards; on
	 * Windows "db\attachments\a.png" becomes "db/attachments/a.png", is mapped, and the result's
	 * slashes become backslashes again.
	 */
	public static final String getRealPath(String filePath, final boolean normalize) {
		if (normalize) {
			filePath = filePath.replace(File.separatorChar, '/');
		}

		filePath = getRealPath_(filePath);

		if (normalize) {
			filePath = filePath.replace('/', File.separatorChar);
		}
		return filePath;
	}

	/**
	 * Prefixes match either exactly or with a trailing slash, so "/db/attachmentsX" falls through
	 * to the general mapping. For attachments, and for share unless WebDAV is disabled, the
	 * remainder after the prefix is appended to the journal location; drafts pass the whole path
	 * to the temporary-file service.
	 */
	private static final String getRealPath_(String path) {
		final boolean hasLeadingSlash = path.startsWith("/");
		if (!hasLeadingSlash) {
			path = "/" + path;
		}
		if (path.equals("/db/attachments") || path.startsWith("/db/attachments/")) {
			return WebServer.getJournalRelativePath("attachments")
				+ path.substring("/db/attachments".length());
		}
		if (path.equals("/db/drafts") || path.startsWith("/db/drafts/")) {
			return Engine.files.getTempFilePath(path);
		}
		if (!ServerAdmin.getDisableWebDAV() && (path.equals("/db/share") || path.startsWith("/db/share/"))) {
			return WebServer.getJournalRelativePath("share") + path.substring("/db/share".length());
		}
		// The config mapping receives the path without its leading slash; one is restored only if
		// the input had it, so "db/x" stays relative while "/db/x" stays absolute.
		path = Engine.config.getMappedSystemPlatformIndependentFilePath(path.substring(1));
		if (!path.startsWith("/") && hasLeadingSlash) {
			path = "/" + path;
		}
		return path;
	}

	public static final String getJournalRelativePath(final String path) {
		return ServerAdmin.getJournalInfo().getDbUrl(path);
	}

	public abstract LocalConnector getLocalConnector();

	public abstract TractionServletHolder getWebdavServletHolder();

	public abstract MessageRouter getMessageRouter();

	public abstract FileServlet getFileServlet();

	/**
	 * Global operations that do not pertain to one particular web session but to all of them.
	 */
	public interface SessionAdminOperations {
		public Iterable<String> getAllSessionIds();
		public Iterable<HttpSession> getAllSessions();
		public void invalidate(String id);
		public default void invalidate(final Iterable<String> sessions) {
			for (final String id : sessions) {
				this.invalidate(id);
			}
		}
		public default void invalidateAllSessions() {
			this.invalidate(this.getAllSessionIds());
		}
	}

	public abstract SessionAdminOperations getSessionAdminOperations();

	/**
	 * Lets startService run at most once per instance; getAndSet makes the check and the update
	 * one atomic step across threads.
	 */
	private final AtomicBoolean started = new AtomicBoolean(false);

	protected abstract void startService(final WebServer.InitializationParameters params)
			throws WebServerStartupFailureException;

	protected abstract void stopService() throws Exception;

	public static interface Starter {
		public abstract void start(final WebServer.InitializationParameters params)
				throws WebServerStartupFailureException;
	}
	
	protected final void start(final InitializationParameters params)
			throws WebServerStartupFailureException {
		if (started.getAndSet(true)) {
			throw new IllegalStateException("Already started.");
		}
		startService(params);
	}

	/**
	 * Returns at once; stopService runs on a new daemon thread, which does not keep the JVM alive,
	 * and any exception from it is only logged by stop.
	 */
	public final void requestStop() {
		stopper().start();
	}

	private final Thread stopper() {
		final Thread stopper = new Thread(this::stop);
		stopper.setDaemon(true);
		return stopper;
	}

	private final void stop() {
		try {
			stopService();
		}
		catch (final Exception e) {
			Debug.logError(e, "Unexpected problem attempting to stop the " + this);
		}
	}

	/**
	 * Orders sessions by last access time, descending, so a session last used at 2000 ms sorts
	 * before one last used at 1000 ms.
	 */
	public static final Comparator<HttpSession> SESSIONS_MOST_RECENTLY_ACCESSED_FIRST =
			Comparator.comparing(HttpSession::getLastAccessedTime, Long::compare).reversed();

	public static interface InitializationParameters {
		public ServletsMode getServletsMode();

		/**
		 * Called before the web server connectors are bound.
		 * @throws CannotInitializeException if initialization fails
		 */
		public abstract void onBeforeBindWebServerConnectors() throws CannotInitializeException;

		/**
		 * Called after the web server connectors have been bound.
		 * @throws CannotInitializeException if initialization fails
		 */
		public abstract void onAfterBindWebServerConnectors() throws CannotInitializeException;
	}

}
