/*
 * Builds the standard listeners for user, project, journal and server changes and registers them
 * with the admin managers in initAll. Some property changes act at once, such as expiring
 * permission-cache entries or clearing cached templates. Others are recorded in the shared
 * QueuedUpdates instance. A property event whose name is null ends a batch and calls
 * flushQueuedChanges, which runs each pending refresh once, so several related changes in one
 * batch cause a single refresh. The name sets passed at registration list the properties each
 * listener subscribes to, and the handlers branch on the same names or prefixes.
 */
package tsi.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.ActivityLogType;
import com.bralatix.sdk.util.log.BuiltInLogType;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugLogType;
import com.bralatix.sdk.util.log.StatsLogType;
import com.bralatix.sdk.util.log.UserCreationLogType;
import com.bralatix.sdk.util.log.W3cLogType;

import core.traction.Engine;
import core.traction.event.GzipMimeTypesChangedEvent;
import core.traction.event.MaxRequestSizeChangedEvent;
import core.traction.event.UserActivityEvent;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.event.JournalChangeListener;
import core.traction.journal.admin.event.ProjectActiveChangeEvent;
import core.traction.journal.admin.event.ProjectChangeListener;
import core.traction.journal.admin.event.ProjectCreateEvent;
import core.traction.journal.admin.event.ProjectDeleteEvent;
import core.traction.journal.admin.event.ProjectRenameEvent;
import core.traction.journal.admin.event.PropertyChangeEvent;
import core.traction.journal.admin.event.ServerChangeListener;
import core.traction.journal.admin.event.UserActiveChangeEvent;
import core.traction.journal.admin.event.UserChangeListener;
import core.traction.journal.admin.event.UserCreateEvent;
import core.traction.journal.admin.event.UserPasswordChangeEvent;
import core.traction.journal.admin.event.UserPrincipalChangeEvent;
import core.traction.journal.admin.event.UserRenameEvent;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.content.token.JaxoParserAdapter;
import core.traction.sdk.AbstractJournalImpl;
import core.traction.sdk.admin.LiveGroupDefinition;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;
import core.traction.sdk.util.PMUtil;
import core.traction.server.background.MailThread;
import core.traction.server.jetty.TractionDoSFilter;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.security.ServerPolicies;
import tsi.admin.security.TractionX509TrustManagerFactory;
import tsi.cache.CacheManager;
import tsi.cache.FastProjectSort;
import tsi.cache.PermissionsCache;
import tsi.config.ConfigurationManager;
import tsi.file.webdav.slide.SlideLogger;
import tsi.file.webdav.slide.VerifyProjectShareFolders;
import tsi.sdk.Server_;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.DefaultProperties;
import tsi.util.LogCleanupTask;
import tsi.util.ThreadLocalData_;

/**
 * Standard listeners for user, project, journal and server change events.
 */
public final class StandardAdminEventListeners {

	/**
	 * Holds work that is deferred until a batch of property changes ends. Boolean flags are
	 * AtomicBooleans set without a lock, while the HashSet and EnumSet are only touched inside
	 * methods synchronized on this instance, because neither set is thread-safe. A flag or set
	 * entry recorded twice before a flush still yields one action.
	 */
	private static final class QueuedUpdates {

		/**
		 * Being a set, ten "log_" changes in one batch enqueue the activity log type once, so its
		 * options are re-read once.
		 */
		private final Set<BuiltInLogType<?>> logOptionsUpdates = new HashSet<>();
		private final AtomicBoolean runtimeCacheUpdate = new AtomicBoolean( false );
		private final AtomicBoolean expireProjectSortOrder = new AtomicBoolean( false );
		private final AtomicBoolean jettyDosFilterUpdate = new AtomicBoolean( false );
		private final AtomicBoolean jdbcSettingChangeNotification = new AtomicBoolean( false );
		private final AtomicBoolean cspUpdate = new AtomicBoolean( false );
		private final AtomicBoolean corsUpdate = new AtomicBoolean( false );
		private final AtomicBoolean corpUpdate = new AtomicBoolean( false );
		private final AtomicBoolean coepUpdate = new AtomicBoolean( false );
		private final AtomicBoolean coopUpdate = new AtomicBoolean( false );
		private final AtomicBoolean referrerUpdate = new AtomicBoolean( false );
		private final Set<CacheType> cachesNeedClearing = EnumSet.noneOf( CacheType.class );
		private final AtomicBoolean requestTimeoutUpdate = new AtomicBoolean( false );
		private final AtomicBoolean gzipMimeTypesChanged = new AtomicBoolean( false );
		private final AtomicBoolean maxRequestSizeChanged = new AtomicBoolean( Boolean.FALSE );

		public final synchronized void enqueueLogOptionsUpdate(final BuiltInLogType<?> logType)
		{
			logOptionsUpdates.add( logType );
		}
		public final synchronized void enqueueUpdateAllLogOptions(){
			// Used after the default timezone changes, so every built-in log type re-reads its
			// options at the next flush.
			logOptionsUpdates.addAll( BuiltInLogType.getAllTypes() );
		}
		public final void enqueueRuntimeCacheUpdate() { runtimeCacheUpdate.set( true ); }
		public final synchronized void enqueueCacheClear(final CacheType type){
			cachesNeedClearing.add( type );
		}
		/**
		 * Writes the cache set under the same lock that enqueueCacheClear takes.
		 */
		public final synchronized void enqueueJdbcUpdate(){
			cachesNeedClearing.add( CacheType.JDBC );
		}
		/**
		 * Only leads to a restart reminder at flush time; unlike enqueueJdbcUpdate, it clears no
		 * cache.
		 */
		public final void enqueueJdbcSettingChangeNotification() { jdbcSettingChangeNotification.set( true ); }
		public void enqueueExpireProjectSortOrder() {
			expireProjectSortOrder.set( true );
		}
		public final void enqueueJettyDosFilterUpdate() {
		    jettyDosFilterUpdate.set( true );
		}
		public final void enqueueCSPUpdate() {
			this.cspUpdate.set( true );
		}
		public final void enqueueCORSUpdate() {
			this.corsUpdate.set( true );
		}
		public final void enqueueCORPUpdate() {
			this.corpUpdate.set( true );
		}
		public final void enqueueCOEPUpdate() {
			this.coepUpdate.set( true );
		}
		public final void enqueueCOOPUpdate() {
			this.coopUpdate.set( true );
		}
		public final void enqueueReferrerPolicyUpdate() {
			this.referrerUpdate.set( true );
		}
		public final void enqueueRequestTimeoutUpdate() {
			requestTimeoutUpdate.set( true );
		}
		public final void enqueueGzipMimeTypesChange() {
			gzipMimeTypesChanged.set( true );
		}
		public final void enqueueMaxRequestSizeChange() {
			maxRequestSizeChanged.set( Boolean.TRUE );
		}

		/**
		 * Order matters: log options are updated first, then queued caches are cleared, then log
		 * cleanup is requested, then the flag-driven refreshes run. If any step throws, the later
		 * steps are skipped and their flags or entries stay set for the next flush.
		 */
		public final synchronized void execute()
		{
			// Captured before the loop empties the set, so log cleanup is requested only when at
			// least one log type was queued.
			boolean logCleanup = !logOptionsUpdates.isEmpty();
			for( Iterator<BuiltInLogType<?>> iter = logOptionsUpdates.iterator(); iter.hasNext(); ){
				BuiltInLogType<?> logType = iter.next();
				logType.updateOptionsSafe();
				// Each entry is removed only after its update returns, so if one update throws,
				// the remaining types stay queued.
				iter.remove();
			}
			logOptionsUpdates.clear(); //Just in case.

			if( !cachesNeedClearing.isEmpty() )
			{
				// The set is cleared only after clearCaches returns, so a failed clear is retried
				// on the next flush.
				ServerAdmin.clearCaches( cachesNeedClearing );
				cachesNeedClearing.clear();
			}
			if ( logCleanup ) { LogCleanupTask.requestCleanup(); }
			// compareAndSet tests and resets the flag in one step, so a set() from another thread
			// that comes after this check is kept for the next flush rather than lost.
			if ( runtimeCacheUpdate.compareAndSet( true, false ) ) { CacheManager.updateRuntimeCacheSize(); }
			if( expireProjectSortOrder.compareAndSet( true, false ) ) { FastProjectSort.expire(); }
			if( jettyDosFilterUpdate.compareAndSet( true, false ) ) { TractionDoSFilter.updateConfiguration(); }
			if( jdbcSettingChangeNotification.compareAndSet( true, false ) ){
				//The auxiliary JDBC properties only take effect after a restart, so remind the user if they differ.
				if( ! Engine.journal.getAuxiliaryJdbcVal().equals( JournalAuxiliaryJdbcParameters.loadInstance( Engine.journal ) ) ){
					Debug.logImportantInfo( "Changes are pending for the JDBC properties used for auxiliary tables. Restart TeamPage to apply them." );
				}
			}
			if( cspUpdate.compareAndSet( true, false ) ) {
				ServerPolicies.getInstance().refreshCSP();
			}
			if( corsUpdate.compareAndSet( true, false ) ) {
				ServerPolicies.getInstance().refreshCORS();
			}
			if( corpUpdate.compareAndSet( true, false ) ) {
				ServerPolicies.getInstance().refreshCORP();
			}
			if( coepUpdate.compareAndSet( true, false ) ) {
				ServerPolicies.getInstance().refreshCOEP();
			}
			if( coopUpdate.compareAndSet( true, false ) ) {
				ServerPolicies.getInstance().refreshCOOP();
			}
			if( referrerUpdate.compareAndSet( true, false ) ) {
				ServerPolicies.getInstance().refreshReferrerPolicy();
			}
			if( requestTimeoutUpdate.compareAndSet( true, false ) ) {
				ThreadLocalData_.initRequestTimeoutDuration();
			}
			if( gzipMimeTypesChanged.compareAndSet( true, false ) ){
				Engine.events.post( new GzipMimeTypesChangedEvent() );
			}
			if( maxRequestSizeChanged.compareAndSet( true, false ) ) {
				Engine.events.post( new MaxRequestSizeChangedEvent() );
			}
		}
	}
	/**
	 * One static queue shared by every listener instance; a batch end seen by the project, journal
	 * or server listener also runs work queued by the other two.
	 */
	private static final QueuedUpdates queuedChanges = new QueuedUpdates();
	/**
	 * Synchronized on the class, so flushes from different listeners never overlap; enqueue calls
	 * do not take this lock and can interleave with a flush.
	 */
	private static final synchronized void flushQueuedChanges()
	{ queuedChanges.execute(); }


	/**
	 * The user listener subscribes to no property names; its propertyChanged does nothing anyway.
	 */
	private static final Set<String> getUserChangeListenerPropertyNames()
	{
		return ImmutableSet.of();
	}

	/**
	 * Exactly the three names the project listener's propertyChanged branches on.
	 */
	private static final Set<String> getProjectChangeListenerPropertyNames()
	{
		return ImmutableSet.<String>of(
			"displayname"
			, SimplePropertyNameMapper.ns( "acl", "data" )
			, SimplePropertyNameMapper.ns( "groups", "data" )
		);
	}

	/**
	 * Each entry matches a branch of the journal listener's propertyChanged; the two namespace
	 * wildcards cover the "jdbc_" and "conn_" prefix checks.
	 */
	private static final Set<String> getJournalChangeListenerPropertyNames()
	{
		return ImmutableSet.<String>of(
			SimplePropertyNameMapper.ns( DefaultProperties.NAMESPACE_USER_DEFAULTS, "timezone" ) //Notification of default timezone change.
			, nsPropertyNamePrefix( "jdbc" ) //Changes only apply after a restart.
			, nsPropertyNamePrefix( "conn" ) //Changes clear the JDBC caches.
			, "filter_entry_types_normal"
			, "mailinterval"
			, "default_task_estimate_hours"
			, SimplePropertyNameMapper.ns( "acl", "data" )
			, SimplePropertyNameMapper.ns( "groups", "data" )
		);
	}

	/**
	 * Names the server listener subscribes to.
	 */
	private final static Set<String> getServerChangeListenerPropertyNames(){
		// LinkedHashSet keeps the names in insertion order; the returned set is mutable.
		Set<String> allProps = new LinkedHashSet<>();
		allProps.add( "custom_html_tokens" );
		allProps.add( "vmmaxheapsize" );
		allProps.add( "runtime_cache_percentage" );
		allProps.add( nsPropertyNamePrefix( "log" ) );
		allProps.add( nsPropertyNamePrefix( "debug" ) );
		allProps.add( nsPropertyNamePrefix( "stats" ) );
		allProps.add( nsPropertyNamePrefix( "w3c" ) );
		allProps.add( nsPropertyNamePrefix( "usercreation" ) );
		allProps.add( nsPropertyNamePrefix( "jetty_dos" ) );
		allProps.add( nsPropertyNamePrefix( "http_policy_csp" ) );
		allProps.add( "http_policy_cors" );
		allProps.add( "http_policy_corp" );
		allProps.add( "http_policy_coep" );
		allProps.add( "http_policy_coop" );
		allProps.add( "http_policy_referrer" );
		allProps.add( "ftbuild_interval_seconds" );
		allProps.add( "ftparselocale" );
		// The field is declared further down, but it is read when this method runs from initAll,
		// after class initialization has assigned it.
		allProps.add( SERVER_PROP_NAME_KEY_STORE_PASSWORD );
		allProps.add( "sdl_live" );
		//TODO Find a way to push this down to the IT level.
		allProps.add( "org.apache.slide.debug" );
		allProps.add( "max_small_result_set_upper_size_bound" );
		allProps.add( "request_timeout_seconds" );
		allProps.add( "gzip_mimetypes" );
		allProps.add( "request_size_total_max_mb" );
		return allProps;
	}

	/**
	 * Shared by the subscription set and the server listener's equality check so both use the same
	 * name.
	 */
	private final static String SERVER_PROP_NAME_KEY_STORE_PASSWORD =
			SimplePropertyNameMapper.ns(
					"storepass", "encrypted" );

	/**
	 * Builds a wildcard name that subscribes a listener to a whole namespace rather than one
	 * property.
	 */
	private static final String nsPropertyNamePrefix( String ns ){
		return SimplePropertyNameMapper.ns( ns, "*" );
	}

	/**
	 * Method to initialize the standard set of change listeners.
	 */
	public static final void initAll()
	{
		//The user, project and journal listeners are only registered once a journal is present.
		if( ServerAdmin.hasCurrentJournal() ) {
            // The user, project and journal listeners depend on a journal, while the server
            // listener below is registered in either case.
            Engine.admin.getUserManager().initStandardUserChangeListener( getUserChangeListenerPropertyNames() );
            Engine.admin.getProjectManager().initStandardProjectChangeListener( getProjectChangeListenerPropertyNames() );
            Engine.admin.getJournalManager().initStandardJournalChangeListener( getJournalChangeListenerPropertyNames() );
        }
		Engine.admin.getServerManager().initStandardServerChangeListener( getServerChangeListenerPropertyNames() );
	}

	/**
	 * Each call returns a new anonymous listener; it does no queuing of its own.
	 */
	public static final < D , U extends User_ > UserChangeListener< D , U > getUserChangeListener()
	{
		return new UserChangeListener< D , U >() {

			@Override
			public final void propertyChanged( U source , PropertyChangeEvent< D > event ){}

			@Override
			public final void activeChanged( U source , UserActiveChangeEvent<D> event )
			{
				// Activation status affects the user's cached permissions, so that user's entry is
				// expired.
				ServerAdmin.getJournalInfo().getPermissionsCache()
					.expireUser( source.getId() );

				//Changes to the active list make the active user count stale.
				ServerAdmin.expireActiveUserCount();

				// Only activation counts as user activity; deactivation posts nothing.
				if( event.getNewActive() )
				{
					fireUserActivityEvent( source );
				}

			}

			@Override
			public final void nameChanged( U source , UserRenameEvent< D > event )
			{
				//A user's name change makes the cached user names stale.
				ServerAdmin.clearCaches( EnumSet.of(
					CacheType.PERMISSIONS
					, CacheType.GENERAL
					, CacheType.PRINCIPALS
				) );
			}

			@Override
			public final void passwordChanged( U source , UserPasswordChangeEvent< D > event ){}

			@Override
			public final void principalChanged( final U source
				, final UserPrincipalChangeEvent< D > event )
			{
				//The permissions cache depends upon the principal.
				Debug.logInfo( "The security principal for the user account "
					+ source.getName() + " (" + source.getId() + ") has been set to \""
					+ event.getNewPrincipalEncoding() + "\"." );
				PermissionsCache cache = ServerAdmin.getJournalInfo().getPermissionsCache();
				cache.expireUser( source.getId() );
				// The new principal is created once and reused for both the cache and the
				// profile-picture sync.
				Principal_ newPrincipal = (Principal_) Principal_.create( event.getNewPrincipalEncoding() );
				cache.setPrincipalForUser( source, newPrincipal );

				//Keep the profile pictures in sync between the old and the new principal.
				try {
					PrincipalUtil.syncProfilePictures( source, (Principal_) Principal_.create( event.getOldPrincipalEncoding() ), newPrincipal );
				} catch ( IOException | RuntimeException x ) {
					Debug.logError( x, "Failed to sync profile pictures for new " + source + " principal " + newPrincipal );
				}
				// Reposted on the global event bus only after the cache holds the new principal,
				// so subscribers see the updated state.
				Engine.events.post( event );
			}

			@Override
			public final void created( final U source , final UserCreateEvent< D > event )
			{
				ServerAdmin.expireActiveUserCount();
				// Seeds the last-active time with the creation time.
				ServerAdmin.getJournalInfo().accountActivityTracker().initLastActive( source, new Date() );
				//Try to retrieve a profile picture for the new user from their external principal.
				try {
					// A failure here is logged and does not undo the creation handling above.
					PrincipalUtil.addAndSetProfilePictureForAssociatedUser ( source );
				} catch ( IOException | RuntimeException x ) {
					Debug.logError( x, "Failed to retrieve/set a profile picture for new user " + source + " from their external principal" );
				}
			}

			private final void fireUserActivityEvent( User_ user )
			{
				// A server setting decides whether activating a user counts as activity.
				if( ServerAdmin.getServerDataInterpreter().updateLastUserActivityOnSetActive() )
				{
					Engine.events.post( new UserActivityEvent( user, new Date() ) );
				}
			}
		};
	}

	public static final < D , P extends Project_ > ProjectChangeListener< D , P > getProjectChangeListener()
	{
		return new ProjectChangeListener< D , P >() {
			@Override
			public final void propertyChanged( P source , PropertyChangeEvent< D > event )
			{
				final String name = event.getName();
				// A null name marks the end of a batch of changes, so queued work runs now.
				if( name == null ){ flushQueuedChanges(); return; } //We're done processing that set of changes.
				if( "displayname".equals( name ) ) {
					// Sorting is refreshed at flush time, so several renames in one batch expire
					// the sort order once.
					queuedChanges.enqueueExpireProjectSortOrder();
				} else if( SimplePropertyNameMapper.ns( "acl", "data" ).equals( name ) ){
					// The cache takes project ids as short values, hence the cast.
					ServerAdmin.getJournalInfo().getPermissionsCache()
						.expireProject( (short) source.getId() );
				} else if( SimplePropertyNameMapper.ns( "groups", "data" ).equals( name ) ){
					// Group membership can affect any project, so all permission entries are
					// expired, not just this project's.
					onGroupChanges();
				}
			}

			@Override
			public final void created( P source , ProjectCreateEvent< D > event )
			{
			    JaxoParserAdapter.addNewProject( source );
				onProjectCreatedDeletedActiveStatusChanged( source );
				// A share folder is created for the new project only when WebDAV is enabled.
				if (!ServerAdmin.getDisableWebDAV())
				{
					VerifyProjectShareFolders.createShareFolderIfNecessary( source );
				}
			}

			@Override
			public final void activeChanged( P source , ProjectActiveChangeEvent< D > event )
			{
				onProjectCreatedDeletedActiveStatusChanged( source );
			}

			@Override
			public final void nameChanged( P source, ProjectRenameEvent< D > event )
			{
				// A rename only refreshes the rapid selector; sort order is handled through the
				// "displayname" property change.
				Engine.meta.updateRapidSelector();
			}

			@Override
			public final void deleted( P source , ProjectDeleteEvent< D > event )
			{
			    // The parser adapter drops the project before the shared cleanup runs.
			    JaxoParserAdapter.removeDeletedProject( source );
				onProjectCreatedDeletedActiveStatusChanged( source );
			}

		};
	}

	public static final < D , J extends JournalInfo< J > > JournalChangeListener< D , J > getJournalChangeListener()
	{
		return new JournalChangeListener< D , J >() {

			@Override
			public final void propertyChanged( J source , PropertyChangeEvent< D > event )
			{
				final String name = event.getName();
				if( name == null ){
					// Batch end: runs everything queued by this and the other listeners.
					flushQueuedChanges();
					return;
				} else if( SimplePropertyNameMapper.ns( DefaultProperties.NAMESPACE_USER_DEFAULTS, "timezone" ).equals( name ) ){
					// Log options are requeued only when setUserDefaultTimeZone reports true.
					if( BootstrapUtil.setUserDefaultTimeZone() ) { queuedChanges.enqueueUpdateAllLogOptions(); }
				} else if( name.startsWith( "jdbc_" ) ){
					// JDBC settings apply only after a restart, so only a reminder is queued.
					queuedChanges.enqueueJdbcSettingChangeNotification();
				} else if( name.startsWith( "conn_" ) ){
					// Connection settings clear the JDBC cache at the next flush.
					queuedChanges.enqueueJdbcUpdate();
				} else if( "filter_entry_types_normal".equals( name ) ) {
					// Entry-type filtering changed, so journal-dependent query types are rebuilt
					// at once.
					ConfigurationManager.getIndexEntryTypes().
						initializeJournalDependentQueryTypes();
				} else if( "mailinterval".equals( name ) ){
					MailThread.getInstance().updateInterval();
				} else if( "default_task_estimate_hours".equals(name) ) {
					PMUtil.updateDefaultTaskEstimate();
				} else if( SimplePropertyNameMapper.ns( "acl", "data" ).equals( name ) ){
					// A journal-wide ACL change expires every permission entry, whereas a project
					// ACL change expires one project.
					ServerAdmin.getJournalInfo().getPermissionsCache()
						.expireAll();
				} else if( SimplePropertyNameMapper.ns( "groups", "data" ).equals( name ) ){
					onGroupChanges();
				}
			}

		};
	}

	public static final < D > ServerChangeListener< D > getServerChangeListener()
	{
		return new ServerChangeListener< D >() {

			@Override
			public final void propertyChanged( Server_ target, PropertyChangeEvent<D> event )
			{
				String name = event.getName();
				// Batch end: runs everything queued in this and other listeners.
				if( name == null ){ flushQueuedChanges(); return; } //We're done processing that set of changes.
				if( "max_small_result_set_upper_size_bound".equals( name ) ){
					// The branches up to the token cache act at once; later branches mostly queue
					// work for the flush.
					AbstractJournalImpl.initMaxSmallResultSetUpperSizeBound();
				} else if( SERVER_PROP_NAME_KEY_STORE_PASSWORD.equals( name ) ){
					TractionX509TrustManagerFactory.onKeyStorePasswordChanged();
				} else if( "sdl_live".equals( name ) ){
					ConfigurationManager.getSdlFactory().clearCachedTemplates();
				} else if( "custom_html_tokens".equals( name ) ){
					// The token cache clear is queued, so several token edits clear it once.
					queuedChanges.enqueueCacheClear( CacheType.TOKENS );
				} else if( name.startsWith( "log_" ) ){
					// Each log prefix maps to one built-in log type, and the set dedupes repeated
					// changes.
					queuedChanges.enqueueLogOptionsUpdate( ActivityLogType.getInstance() );
				} else if( name.startsWith( "debug_" ) ){
					queuedChanges.enqueueLogOptionsUpdate( DebugLogType.getInstance() );
				} else if( name.startsWith( "stats_" ) ){
					queuedChanges.enqueueLogOptionsUpdate( StatsLogType.getInstance() );
				} else if( name.startsWith( "w3c_" ) ){
					queuedChanges.enqueueLogOptionsUpdate( W3cLogType.getInstance() );
				} else if( name.startsWith( "usercreation_" ) ){
					queuedChanges.enqueueLogOptionsUpdate( UserCreationLogType.getInstance() );
				} else if( name.startsWith( "jetty_dos_" ) ) {
					// All "jetty_dos_" properties share one flag, so the DoS filter reloads once
					// per batch.
					queuedChanges.enqueueJettyDosFilterUpdate();
				} else if( name.startsWith( "http_policy_csp_" ) ) {
					// CSP is matched by prefix since it spans several properties; the other
					// policies below are single names.
					queuedChanges.enqueueCSPUpdate();
				} else if( "http_policy_cors".equals( name ) ) {
					queuedChanges.enqueueCORSUpdate();
				} else if( "http_policy_corp".equals( name ) ) {
					queuedChanges.enqueueCORPUpdate();
				} else if( "http_policy_coep".equals( name ) ) {
					queuedChanges.enqueueCOEPUpdate();
				} else if( "http_policy_coop".equals( name ) ) {
					queuedChanges.enqueueCOOPUpdate();
				} else if( "http_policy_referrer".equals( name ) ) {
					queuedChanges.enqueueReferrerPolicyUpdate();
				} else if ( "vmmaxheapsize".equals( name ) ||
					"runtime_cache_percentage".equals( name ) ) {
					// Both properties feed the runtime cache size, so they share one flag and the
					// size is recomputed once.
					queuedChanges.enqueueRuntimeCacheUpdate();
				} else if ( "request_timeout_seconds".equals( name ) ) {
					queuedChanges.enqueueRequestTimeoutUpdate();
				} else if ( "ftbuild_interval_seconds".equals( name ) ) {
				    // Full-text build interval and parse locale are applied at once, not queued.
				    Engine.admin.getJournalManager().
                        updateFtBuildInterval();
                } else if ( "ftparselocale".equals( name ) ) {
                    Engine.admin.getJournalManager().
                    updateFtParseLocale();
                } else if( "gzip_mimetypes".equals( name ) ) {
                	// The flush turns this into a GzipMimeTypesChangedEvent on the event bus.
                	queuedChanges.enqueueGzipMimeTypesChange();
                } else if( "request_size_total_max_mb".equals( name ) )  {
                    // The flush turns this into a MaxRequestSizeChangedEvent on the event bus.
                    queuedChanges.enqueueMaxRequestSizeChange();
                }
				else
				{
					//TODO Find a way to not hard code the property name.
					if( "org.apache.slide.debug".equals( name ) ) {
						// Matches the hard-coded name added to the server subscription set.
						SlideLogger.onLogDebugSettingChange();
					}
				}
			}

		};
	}

	/**
	 * Shared by project create, delete and active changes, which all alter the selectable project
	 * list, the active count and that project's permissions.
	 */
	private final static void onProjectCreatedDeletedActiveStatusChanged( Project_ source )
	{
		Engine.meta.updateRapidSelector();
		//Changes to the active list make the active project count stale.
		ServerAdmin.expireActiveProjectCount();
		ServerAdmin.getJournalInfo().getPermissionsCache()
			.expireProject( ( short ) source.getId() );
	}

	/**
	 * Shared by project and journal "groups" data changes; live group definitions are dropped
	 * before permissions are expired.
	 */
	private final static void onGroupChanges()
	{
		LiveGroupDefinition.clearCache();
		ServerAdmin.getJournalInfo().getPermissionsCache()
			.expireAll();
	}

}
