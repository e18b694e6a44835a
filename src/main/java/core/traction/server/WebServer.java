/*
 * Holds the single process-wide server instance and the static helpers around it. createInstance
 * builds the JettyServer once and returns a Starter. Calling that Starter runs the instance's
 * guarded start, which then calls the subclass's startService. getInstance fails until
 * createInstance has run. Stopping calls stopService on a new daemon thread and logs any failure
 * instead of throwing it. getRealPath maps URL-style db paths to filesystem paths: attachments,
 * drafts and (while WebDAV is enabled) share each have their own location, and every other path
 * goes through the engine config.
 */
package core.traction.server;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.jetty.JettyServer;
import core.traction.server.jetty.MessageRouter;
import core.traction.server.jetty.TractionServletHolder;

import java.io.File;
import java.net.Socket;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;
import tsi.file.FileServlet;
import tsi.http.TsiServletRequest;

public abstract class WebServer
{
	public static final String
			SERVLET_PATH_RECORD_PROCESSOR	= "/traction/recproc",
			SERVLET_PATH_MIGRATION			= "/traction/migration",
			SERVLET_PATH_STATUS				= "/traction/status";

	public enum ServletsMode
	{
		NORMAL,

		WEBDAV_MIGRATION,

		INDICES_REBUILD,

		RECORD_IMPORT;
	}

	public static interface InitializationParameters
	{
		ServletsMode getServletsMode();

		void onBeforeBindWebServerConnectors() throws CannotInitializeException;

		void onAfterBindWebServerConnectors() throws CannotInitializeException;
	}

	public static interface Starter
	{
		void start( WebServer.InitializationParameters params ) throws WebServerStartupFailureException;
	}


	/**
	 * Set once under the class lock and never cleared here, so a second createInstance always
	 * throws.
	 */
	private static JettyServer jettyServer;

	public static final Starter createInstance( char[] serverPassword )
	{
		synchronized( WebServer.class )
		{
			if( jettyServer != null )
				throw new IllegalStateException( "Server already initialized." );

			jettyServer = new JettyServer( serverPassword );
		}

		// The Starter reads the static field when start is called; a second start call is rejected
		// by the instance's started flag.
		return new Starter() { public void start( WebServer.InitializationParameters params ) throws WebServerStartupFailureException { jettyServer.start( params ); } };
	}

	public static final synchronized WebServer getInstance()
	{
		synchronized( WebServer.class )
		{
			if( jettyServer == null )
				throw new IllegalStateException( "Server not initialized." );

			return jettyServer;
		}
	}

	/**Returns false if something already accepts connections on the given local port. */
	public static final boolean isPortAvailable( int port )
    {
		boolean ret = true;
    	try
    	{
    		// Connecting succeeds only if something is listening; any connection failure leaves
    		// ret true and is swallowed.
    		Socket s = new Socket( "localhost", port );
    		ret = false;
    		s.close();
    	}
    	catch( Exception e ) { }

    	return ret;
    }

    public static final String getRealPath( String filePath ) { return getRealPath( filePath, true ); }

	/**Maps the given db file URL path to a server filesystem path. */
    public static final String getRealPath( String filePath, boolean normalizeSlashes )
    {
    	// Converting to forward slashes first lets the '/'-based prefix checks below also match
    	// paths using the platform separator; the result is converted back afterwards.
    	if( normalizeSlashes )
	    	filePath = filePath.replace( File.separatorChar, '/' );

    	filePath = getRealPath_( filePath );

		if( normalizeSlashes )
			filePath = filePath.replace( '/', File.separatorChar );

	    return filePath;
    }

    private static final String getRealPath_( String path )
    {
		// Adding a missing leading slash makes the prefix tests work either way, e.g.
		// "db/attachments/x" becomes "/db/attachments/x" and maps to the journal's attachments URL
		// plus "/x".
		boolean hasLeadingSlash = path.startsWith( "/" );
		if( !hasLeadingSlash )
			path = "/" + path;

		String pathComponent = "/db/attachments";
		// An exact match or a following slash is required, so "/db/attachmentsX" does not count as
		// an attachments path.
		if( path.equals( pathComponent ) || path.startsWith( pathComponent + "/" ) )
			return getJournalRelativePath( "attachments" ) + path.substring( pathComponent.length() );

		pathComponent = "/db/drafts";
		if( path.equals( pathComponent ) || path.startsWith( pathComponent + "/" ) )
			return Engine.files.getTempFilePath( path );

		// With WebDAV disabled, "/db/share" paths skip this branch and fall through to the config
		// mapping.
		if( !ServerAdmin.getDisableWebDAV() )
		{
			pathComponent = "/db/share";
			if( path.equals( pathComponent ) || path.startsWith( pathComponent + "/" ) )
				return getJournalRelativePath( "share" ) + path.substring( pathComponent.length() );
		}

		path = Engine.config.getMappedSystemPlatformIndependentFilePath( path.substring( 1 ) ); // strip leading slash

		// Without a leading slash in the input, the config's result is returned unchanged.
		if( !path.startsWith( "/" ) && hasLeadingSlash ) // restore the leading slash the caller supplied
			path = ("/" + path);
	    return path;
    }

    public static final String getJournalRelativePath( String path ) { return ServerAdmin.getJournalInfo().getDbUrl( path ); }

	protected final ServerPortRegistry ports = new ServerPortRegistry();

	public final void requestStop() { stopper().start(); }


	public abstract TractionServletHolder getWebdavServletHolder();

	public abstract boolean isPortUsable( CServerPort port );

	/**Returns the TeamPage port on which this request was received */
	public final CServerPort getPort( HttpServletRequest request ) { return this.ports.getPort( request ); }

	protected WebServer( char[] serverPassword ) { this.serverPassword = serverPassword; }

	/**
	 * During shutdown, only self-induced requests whose requested view type is "requesttask" are
	 * let through.
	 */
	public final boolean allowRequestDuringShutdown( TsiServletRequest req ) { if( req.isSelfInduced() && "requesttask".equals( req.getRequestedViewType() ) ) return true; else return false; }



	public abstract MessageRouter getMessageRouter();

	public abstract FileServlet getFileServlet();

	public abstract SessionAdminOperations getSessionAdminOperations();

	public abstract HttpServlet getServlet( String name );

	protected abstract void startService( InitializationParameters params ) throws WebServerStartupFailureException;

	protected abstract void stopService() throws Exception;

	private final AtomicBoolean started = new AtomicBoolean( false );

	protected final char[] serverPassword;

	/**Delegates to {@link #startService(InitializationParameters)}, refusing to start more than once. */
	protected final void start( InitializationParameters params ) throws WebServerStartupFailureException
	{
		// getAndSet checks and marks in one atomic step, so two concurrent calls cannot both
		// proceed. The flag stays true even if startService throws, so a failed start cannot be
		// retried on this instance.
		if( this.started.getAndSet( true ) )
			throw new IllegalStateException( "Already started." );

		startService( params );
	}

	/**
	 * A daemon thread does not keep the JVM alive, and requestStop returns without waiting for the
	 * stop to finish.
	 */
	private final Thread stopper() { Thread t = new Thread( this::stop ); t.setDaemon(true); return t; }

	private final void stop() { try { stopService(); } catch( Exception e ) { Debug.logError( e, "Unexpected problem attempting to stop the "+this ); } }

	/**
	 * Sorts by last access time, descending; e.g. times 100, 300, 200 come out as 300, 200, 100.
	 */
	public static final Comparator<HttpSession> SESSIONS_MOST_RECENTLY_ACCESSED_FIRST = Comparator.comparing( HttpSession::getLastAccessedTime, Long::compare ).reversed();


	public interface SessionAdminOperations
	{
		public Iterable<String> getAllSessionIds();

		/**Be judicious in using this API.  Do not pass the Iterable to an alternate thread.  Do not store the HttpSessions thus retrieved within Traction's own objects. */
		public Iterable<HttpSession> getAllSessions();

		public void invalidate( String sessionId );

		public default void invalidate( Iterable<String> sessionIds ) { for( String sessionId : sessionIds ) invalidate( sessionId ); }

		/**
		 * Collects every session id, then invalidates each one by id through the single-id method.
		 */
		public default void invalidateAllSessions() { invalidate( getAllSessionIds() ); }
	}
}
