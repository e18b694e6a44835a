/*
 * Builds the standard listeners for user, project, journal and server administration events, and
 * registers them for the property names each one handles. Cheap reactions such as expiring
 * permission entries or logging run at once inside the listener. Heavier work is recorded in one
 * shared QueuedUpdates instance, as a set entry or a raised flag, and applied together when a
 * property change event with a null name arrives, which calls flushQueuedChanges. initAll
 * registers user, project and journal listeners only when a current journal exists, and the server
 * listener in every case.
 */
package tsi.admin;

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
import core.traction.sdk.AbstractJournal;
import core.traction.sdk.admin.LiveGroupDefinition;
import core.traction.sdk.db.JournalAuxiliaryJdbcParameters;
import core.traction.sdk.util.PMUtil;
import core.traction.server.background.MailThread;
import core.traction.server.jetty.TractionDoSFilter;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.security.ServerPolicies;
import tsi.admin.security.TractionX509TrustManagerFactory;
import tsi.cache.CacheManager;
import tsi.cache.FastProjectSort;
import tsi.cache.PermissionsCache;
import tsi.config.ConfigurationManager;
import tsi.file.webdav.slide.VerifyProjectShareFolders;
import tsi.sdk.Server_;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.DefaultProperties;
import tsi.util.LogCleanupTask;
import tsi.util.ThreadLocalData_;

/**
 * <p>
 * Sets up the standard listeners that get notified of journal administration
 * events.
 * </p>
 */
public final class StandardAdminEventListeners {
    
    /**
     * Collects pending work between flushes so that many property events cause each update at most
     * once. The two sets are plain collections, so they are only touched inside synchronized
     * methods. The boolean flags are atomic, so their enqueue methods take no lock. execute drains
     * everything under this object's monitor.
     */
    private static final class QueuedUpdates {
        
        /**
         * Log types whose options must be reloaded; a HashSet, so queuing the same type twice
         * leaves one entry and one reload.
         */
        private final Set<BuiltInLogType<?>> logOptionsUpdates = new HashSet<>();
        
        /**
         * Whether the runtime cache size needs to be updated.
         */
        private final AtomicBoolean runtimeCacheUpdate = new AtomicBoolean(false);
        /**
         * Raised when a project display name changes, so the cached project sort order is expired
         * once per flush.
         */
        private final AtomicBoolean expireProjectSortOrder = new AtomicBoolean(false);
        private final AtomicBoolean jettyDosFilterUpdate = new AtomicBoolean(false);
        /**
         * Only leads to a logged restart notice in execute; auxiliary JDBC settings are not
         * applied while running.
         */
        private final AtomicBoolean jdbcSettingChangeNotification = new AtomicBoolean(false);
        private final AtomicBoolean cspUpdate = new AtomicBoolean(false);
        private final AtomicBoolean corsUpdate = new AtomicBoolean(false);
        private final AtomicBoolean corpUpdate = new AtomicBoolean(false);
        private final AtomicBoolean coepUpdate = new AtomicBoolean(false);
        private final AtomicBoolean coopUpdate = new AtomicBoolean(false);
        private final AtomicBoolean referrerUpdate = new AtomicBoolean(false);
        /**
         * EnumSet is not thread-safe, so both enqueueCacheClear and enqueueJdbcUpdate add to it
         * only while holding this object's monitor.
         */
        private final Set<CacheType> cachesNeedClearing = EnumSet.noneOf(CacheType.class);
        private final AtomicBoolean requestTimeoutUpdate = new AtomicBoolean(false);
        private final AtomicBoolean gzipMimeTypesChanged = new AtomicBoolean(false);
        private final AtomicBoolean maxRequestSizeChanged = new AtomicBoolean(Boolean.FALSE);
        
        /**
         * Synchronized because logOptionsUpdates is a HashSet that execute iterates and empties
         * under the same monitor.
         */
        public final synchronized void enqueueLogOptionsUpdate(final BuiltInLogType<?> logType) {
            // no-op if already queued
            logOptionsUpdates.add(logType);
        }
        
        /**
         * Queues every built-in log type at once; the journal listener uses this after the user
         * default time zone changes.
         */
        public final synchronized void enqueueUpdateAllLogOptions() {
            logOptionsUpdates.addAll(BuiltInLogType.getAllTypes());
        }
        
        /**
         * Needs no lock: setting an already raised flag again changes nothing, so repeated events
         * before a flush still give one runtime cache resize.
         */
        public final void enqueueRuntimeCacheUpdate() {
            runtimeCacheUpdate.set(true);
        }
        
        public final synchronized void enqueueCacheClear(final CacheType cacheType) {
            cachesNeedClearing.add(cacheType);
        }
        
        /**
         * This adds to the EnumSet under the monitor, like enqueueCacheClear.
         */
        public final synchronized void enqueueJdbcUpdate() {
            // Sent for journal properties starting with "conn_", which lead to the JDBC cache
            // being cleared at the next flush.
            cachesNeedClearing.add(CacheType.JDBC);
        }
        
        /**
         * Raised for journal properties starting with "jdbc_"; execute only compares values and
         * logs, and applies nothing.
         */
        public final void enqueueJdbcSettingChangeNotification() {
            jdbcSettingChangeNotification.set(true);
        }
        
        public void enqueueExpireProjectSortOrder() {
            expireProjectSortOrder.set(true);
        }
        
        public final void enqueueJettyDosFilterUpdate() {
            jettyDosFilterUpdate.set(true);
        }
        
        public final void enqueueCSPUpdate() {
            cspUpdate.set(true);
        }
        
        public final void enqueueCORSUpdate() {
            corsUpdate.set(true);
        }
        
        public final void enqueueCORPUpdate() {
            corpUpdate.set(true);
        }
        
        public final void enqueueCOEPUpdate() {
            coepUpdate.set(true);
        }
        
        public final void enqueueCOOPUpdate() {
            coopUpdate.set(true);
        }
        
        public final void enqueueReferrerPolicyUpdate() {
            referrerUpdate.set(true);
        }
        
        public final void enqueueRequestTimeoutUpdate() {
            requestTimeoutUpdate.set(true);
        }
        
        public final void enqueueGzipMimeTypesChange() {
            gzipMimeTypesChanged.set(true);
        }
        
        public final void enqueueMaxRequestSizeChange() {
            maxRequestSizeChanged.set(true);
        }
        
        /**
         * Order matters: log options are reloaded first, then caches are cleared, then log cleanup
         * is requested, then each raised flag is handled once. Example: three "log_" events and
         * one "custom_html_tokens" event before a flush give one ActivityLogType reload, one
         * TOKENS clear and one cleanup request.
         */
        public final synchronized void execute() {
            // Read before the loop below, because the loop empties the set and would otherwise
            // hide that any log option changed.
            final boolean logCleanup = !logOptionsUpdates.isEmpty();
            
            // queued log option changes are applied before any requested log cleanup
            for (final Iterator<BuiltInLogType<?>> iter = logOptionsUpdates.iterator(); iter.hasNext();) {
                // Each queued type reloads its own options; removing the entry through the
                // iterator leaves the set empty for the next round of events.
                iter.next().updateOptionsSafe();
                iter.remove();
            }
            logOptionsUpdates.clear();
            
            if (!cachesNeedClearing.isEmpty()) {
                // The set is emptied only after clearCaches returns, so caches queued during this
                // flush are cleared exactly once.
                ServerAdmin.clearCaches(cachesNeedClearing);
                cachesNeedClearing.clear();
            }
            
            // Cleanup is requested only after the new log options are in place.
            if (logCleanup) {
                LogCleanupTask.requestCleanup();
            }
            
            // compareAndSet lowers the flag while testing it, so each request runs once; a flag
            // raised again by a concurrent enqueue, which takes no lock, stays up for the next
            // flush.
            if (runtimeCacheUpdate.compareAndSet(true, false)) {
                CacheManager.updateRuntimeCacheSize();
            }
            
            if (expireProjectSortOrder.compareAndSet(true, false)) {
                FastProjectSort.expire();
            }
            
            if (jettyDosFilterUpdate.compareAndSet(true, false)) {
                TractionDoSFilter.updateConfiguration();
            }
            
            // Compares the journal's current auxiliary JDBC value with a freshly loaded one and
            // logs the restart notice only if they differ; equal values log nothing.
            if (jdbcSettingChangeNotification.compareAndSet(true, false)) {
                /*
                 * Changed auxiliary JDBC properties are not applied live; the
                 * administrator is only notified that a restart is needed.
                 */
                if (!Engine.journal.getAuxiliaryJdbcVal().equals(JournalAuxiliaryJdbcParameters.loadInstance(Engine.journal)))
                    Debug.logImportantInfo("Changes are pending for the JDBC properties used for auxiliary tables. " + "Restart TeamPage to apply them.");
            }
            
            // Each HTTP policy has its own flag, so a change to one policy refreshes only that
            // policy.
            if (cspUpdate.compareAndSet(true, false)) {
                ServerPolicies.getInstance().refreshCSP();
            }
            
            if (corsUpdate.compareAndSet(true, false)) {
                ServerPolicies.getInstance().refreshCORS();
            }
            
            if (corpUpdate.compareAndSet(true, false)) {
                ServerPolicies.getInstance().refreshCORP();
            }
            
            if (coepUpdate.compareAndSet(true, false)) {
                ServerPolicies.getInstance().refreshCOEP();
            }
            
            if (coopUpdate.compareAndSet(true, false)) {
                ServerPolicies.getInstance().refreshCOOP();
            }
            
            if (referrerUpdate.compareAndSet(true, false)) {
                ServerPolicies.getInstance().refreshReferrerPolicy();
            }
            
            if (requestTimeoutUpdate.compareAndSet(true, false)) {
                ThreadLocalData_.initRequestTimeoutDuration();
            }
            
            // Gzip and request-size changes are not applied here; an event is posted through
            // ServerAdmin.events for whoever subscribes to it.
            if (gzipMimeTypesChanged.compareAndSet(true, false)) {
                ServerAdmin.events.post(new GzipMimeTypesChangedEvent());
            }
            
            if (maxRequestSizeChanged.compareAndSet(true, false)) {
                ServerAdmin.events.post(new MaxRequestSizeChangedEvent());
            }
        }
        
    }
    
    /** Updates queued until the next flush. */
    private static final QueuedUpdates queuedChanges = new QueuedUpdates();
    
    /**
     * Applies the queued updates.
     * <p>
     * Called when a property change event without a property name arrives.
     * </p>
     */
    private static final synchronized void flushQueuedChanges() {
        // Runs under the class monitor and then the queue's monitor, so two null-name events from
        // different listeners never run execute at the same time.
        queuedChanges.execute();
    }
    
    /**
     * The user listener is registered with no property names.
     */
    private static final String[] getUserChangeListenerPropertyNames() {
        return new String[0];
    }
    
    /**
     * Property names the project change listener is registered for.
     */
    private static final String[] getProjectChangeListenerPropertyNames() {
        // Must match the names tested in the project listener's propertyChanged; a name handled
        // there but missing here is never delivered.
        return new String[] {
              "displayname",
              SimplePropertyNameMapper.ns("acl", "data"),
              SimplePropertyNameMapper.ns("groups", "data")
        };
    }
    
    /**
     * The "jdbc" and "conn" entries are namespace wildcards, which pair with the "jdbc_" and
     * "conn_" prefix tests in the journal listener.
     */
    private static final String[] getJournalChangeListenerPropertyNames() {
        return new String[] {
              SimplePropertyNameMapper.ns(DefaultProperties.NAMESPACE_USER_DEFAULTS, "timezone"),
              nsPropertyNamePrefix("jdbc"),
              nsPropertyNamePrefix("conn"),
              "filter_entry_types_normal",
              "mailinterval",
              "default_task_estimate_hours",
              SimplePropertyNameMapper.ns("acl", "data"),
              SimplePropertyNameMapper.ns("groups", "data")
        };
    }
    
    /**
     * The names registered here decide which server property events get through.
     */
    private static final String[] getServerChangeListenerPropertyNames() {
        // Each entry must line up with a branch in the server listener's propertyChanged, either
        // as an exact name or as a namespace wildcard paired with a prefix test.
        final List<String> allProps = new ArrayList<>();
        allProps.add("custom_html_tokens");
        allProps.add("vmmaxheapsize");
        allProps.add("runtime_cache_percentage");
        
        // One wildcard per log namespace; the listener maps each prefix to its own log type, such
        // as "debug_" to DebugLogType.
        allProps.add(nsPropertyNamePrefix("log"));
        allProps.add(nsPropertyNamePrefix("debug"));
        allProps.add(nsPropertyNamePrefix("stats"));
        allProps.add(nsPropertyNamePrefix("w3c"));
        allProps.add(nsPropertyNamePrefix("usercreation"));
        allProps.add(nsPropertyNamePrefix("jetty_dos"));
        
        // CSP is registered as a whole namespace and matched by prefix, while the other HTTP
        // policies are single exact names.
        allProps.add(nsPropertyNamePrefix("http_policy_csp"));
        allProps.add("http_policy_cors");
        allProps.add("http_policy_corp");
        allProps.add("http_policy_coep");
        allProps.add("http_policy_coop");
        allProps.add("http_policy_referrer");
        
        allProps.add("ftbuild_interval_seconds");
        allProps.add("ftparselocale");
        allProps.add(SERVER_PROP_NAME_KEY_STORE_PASSWORD);
        allProps.add("max_small_result_set_upper_size_bound");
        allProps.add("request_timeout_seconds");
        allProps.add("gzip_mimetypes");
        allProps.add("request_size_total_max_mb");
        
        return allProps.toArray(new String[allProps.size()]);
    }
    
    /**
     * Set during class initialization, so getServerChangeListenerPropertyNames, although written
     * above it, sees the value when called at run time.
     */
    private static final String SERVER_PROP_NAME_KEY_STORE_PASSWORD = SimplePropertyNameMapper.ns("storepass", "encrypted");
    
    /**
     * Builds a wildcard name for every property in the given namespace, using the "*" local name.
     */
    private static final String nsPropertyNamePrefix(String ns) {
        return SimplePropertyNameMapper.ns(ns, "*");
    }
    
    /**
     * Without a current journal only the server listener is registered, so user, project and
     * journal events get no standard handling.
     */
    public static final void initAll() {
        if (ServerAdmin.hasCurrentJournal()) {
            Engine.admin.getUserManager().initStandardUserChangeListener(getUserChangeListenerPropertyNames());
            Engine.admin.getProjectManager().initStandardProjectChangeListener(getProjectChangeListenerPropertyNames());
            Engine.admin.getJournalManager().initStandardJournalChangeListener(getJournalChangeListenerPropertyNames());
        }
        Engine.admin.getServerManager().initStandardServerChangeListener(getServerChangeListenerPropertyNames());
    }
    
    /**
     * Handles user events by expiring affected permission and count caches, posting some events
     * onward, and syncing profile pictures.
     */
    public static final <D, U extends User_> UserChangeListener<D, U> getUserChangeListener() {
        return new UserChangeListener<D, U>() {
            
            // Does nothing; no user property change is handled here.
            @Override
            public final void propertyChanged(final U source, final PropertyChangeEvent<D> event) {
            }
            
            @Override
            public final void activeChanged(final U source, final UserActiveChangeEvent<D> event) {
                // Both the user's cached permissions and the active user count depend on the
                // active state, so both are expired.
                ServerAdmin.getJournalInfo().getPermissionsCache().expireUser(source.getId());
                ServerAdmin.expireActiveUserCount();
                
                // Only activation may count as activity; deactivation never posts a
                // UserActivityEvent.
                if (event.getNewActive()) {
                    fireUserActivityEvent(source);
                }
            }
            
            @Override
            public final void nameChanged(final U source, final UserRenameEvent<D> event) {
                // A rename clears the permission, general and principal caches wholesale, not just
                // entries for this user.
                ServerAdmin.clearCaches(EnumSet.of(CacheType.PERMISSIONS, CacheType.GENERAL, CacheType.PRINCIPALS));
            }
            
            @Override
            public final void passwordChanged(final U source, final UserPasswordChangeEvent<D> event) {
                // Password changes need no cache or event work here.
                return;
            }
            
            @Override
            public final void principalChanged(final U source, final UserPrincipalChangeEvent<D> event) {
                Debug.logInfo("The security principal for the user account " + source.getName() + " (" + source.getId() + ") has been set to \"" + event.getNewPrincipalEncoding()
                        + "\".");
                
                // The user's cached permissions are expired before the new principal is stored, so
                // nothing computed for the old principal is kept.
                final PermissionsCache cache = ServerAdmin.getJournalInfo().getPermissionsCache();
                cache.expireUser(source.getId());
                
                // Both old and new principals are rebuilt from their encodings in the event.
                final Principal_ newPrincipal = (Principal_) Principal_.create(event.getNewPrincipalEncoding());
                cache.setPrincipalForUser(source, newPrincipal);
                
                // A failed picture sync is logged and does not stop the principal change event
                // from being posted below.
                try {
                    // sync the user's profile pictures from the old principal to the new one
                    PrincipalUtil.syncProfilePictures(source, (Principal_) Principal_.create(event.getOldPrincipalEncoding()), newPrincipal);
                }
                // any failure to sync the pictures is caught and logged
                catch (final IOException | RuntimeException x) {
                    // Catches IOException and any RuntimeException; an Error still propagates.
                    Debug.logError(x, "Failed to sync profile pictures for new " + source + " principal " + newPrincipal);
                }
                
                // notify other listeners of the principal change
                ServerAdmin.events.post(event);
            }
            
            @Override
            public final void created(final U source, final UserCreateEvent<D> event) {
                // A new account changes the active user count, and its last-active time starts at
                // the moment of creation.
                ServerAdmin.expireActiveUserCount();
                ServerAdmin.getJournalInfo().accountActivityTracker().initLastActive(source, new Date());
                
                try {
                    // The account is already created and counted when this runs, so a picture
                    // failure only leads to an error log.
                    PrincipalUtil.addAndSetProfilePictureForAssociatedUser(source);
                }
                // any failure in acquiring or setting avatar for user will be caught here and logged instead of visibly propagating up
                catch (final IOException | RuntimeException x) {
                    Debug.logError(x, "Failed to retrieve/set a profile picture for new user " + source + " from their external principal");
                }
            }
            
            /**
             * Posts a user activity event if activation is configured to count as user activity.
             */
            private final void fireUserActivityEvent(final User_ user) {
                // The server setting decides whether activation counts as activity; when it is
                // off, activation posts no activity event.
                if (ServerAdmin.getServerDataInterpreter().updateLastUserActivityOnSetActive()) {
                    // notify listeners there was activity on a user
                    ServerAdmin.events.post(new UserActivityEvent(user, new Date()));
                }
            }
            
        };
    }
    
    /**
     * Handles project events; all of creation, deletion and activation go through the shared
     * helper below.
     */
    public final static <D, P extends Project_> ProjectChangeListener<D, P> getProjectChangeListener() {
        return new ProjectChangeListener<D, P>() {
            @Override
            public final void propertyChanged(final P source, final PropertyChangeEvent<D> event) {
                // A null name marks the end of a batch of changes, so the queued work is applied
                // now; named events below either act at once or only queue work.
                final String name = event.getName();
                if (name == null) {
                    flushQueuedChanges();
                    return;
                }
                
                // Queued rather than applied, so many renames in one batch expire the project sort
                // order once.
                if ("displayname".equals(name)) {
                    queuedChanges.enqueueExpireProjectSortOrder();
                    return;
                }
                
                if (SimplePropertyNameMapper.ns("acl", "data").equals(name)) {
                    // Only this project's permission entries are expired; the cache takes the id
                    // as a short, so the project id is narrowed.
                    ServerAdmin.getJournalInfo().getPermissionsCache().expireProject((short) source.getId());
                    return;
                }
                
                if (SimplePropertyNameMapper.ns("groups", "data").equals(name)) {
                    // Group data affects every project's permissions, so the group cache and all
                    // permission entries are cleared.
                    onGroupChanges();
                    return;
                }
            }
            
            @Override
            public final void created(final P source, final ProjectCreateEvent<D> event) {
                // The parser adapter learns of the project before the selector, counts and
                // permissions are refreshed.
                JaxoParserAdapter.addNewProject(source);
                
                onProjectCreatedDeletedActiveStatusChanged(source);
                
                // A share folder is created only while WebDAV is enabled.
                if (!ServerAdmin.getDisableWebDAV()) {
                    VerifyProjectShareFolders.createShareFolderIfNecessary(source);
                }
            }
            
            @Override
            public final void activeChanged(final P source, final ProjectActiveChangeEvent<D> event) {
                onProjectCreatedDeletedActiveStatusChanged(source);
            }
            
            @Override
            public final void nameChanged(final P source, final ProjectRenameEvent<D> event) {
                // Only the rapid selector is refreshed on rename; the sort order expiry is handled
                // through the displayname property.
                Engine.meta.updateRapidSelector();
            }
            
            @Override
            public final void deleted(final P source, final ProjectDeleteEvent<D> event) {
                // Mirrors creation: the project leaves the parser adapter, then the shared refresh
                // runs.
                JaxoParserAdapter.removeDeletedProject(source);
                onProjectCreatedDeletedActiveStatusChanged(source);
            }
        };
    }
    
    /**
     * Handles journal property events; a name matches at most one branch because each branch
     * returns.
     */
    public final static <D, J extends JournalInfo<J>> JournalChangeListener<D, J> getJournalChangeListener() {
        return new JournalChangeListener<D, J>() {
            @Override
            public final void propertyChanged(final J source, final PropertyChangeEvent<D> event) {
                final String name = event.getName();
                if (name == null) {
                    flushQueuedChanges();
                    return;
                }
                
                if (SimplePropertyNameMapper.ns(DefaultProperties.NAMESPACE_USER_DEFAULTS, "timezone").equals(name)) {
                    // Every log type is queued only when setUserDefaultTimeZone returns true;
                    // otherwise the time zone change queues nothing.
                    if (BootstrapUtil.setUserDefaultTimeZone()) {
                        queuedChanges.enqueueUpdateAllLogOptions();
                    }
                    return;
                }
                
                // The "jdbc_" prefix only raises the restart notice, while "conn_" below clears
                // the JDBC cache at the next flush.
                if (name.startsWith("jdbc_")) {
                    queuedChanges.enqueueJdbcSettingChangeNotification();
                    return;
                }
                
                if (name.startsWith("conn_")) {
                    queuedChanges.enqueueJdbcUpdate();
                    return;
                }
                
                if ("filter_entry_types_normal".equals(name)) {
                    // Filter, mail interval and task estimate changes are applied at once rather
                    // than queued.
                    ConfigurationManager.getIndexEntryTypes().initializeJournalDependentQueryTypes();
                    return;
                }
                
                if ("mailinterval".equals(name)) {
                    MailThread.getInstance().updateInterval();
                    return;
                }
                
                if ("default_task_estimate_hours".equals(name)) {
                    PMUtil.updateDefaultTaskEstimate();
                    return;
                }
                
                if (SimplePropertyNameMapper.ns("acl", "data").equals(name)) {
                    // A journal-wide ACL change expires every permission entry, unlike a project
                    // ACL change, which expires one project.
                    ServerAdmin.getJournalInfo().getPermissionsCache().expireAll();
                    return;
                }
                
                if (SimplePropertyNameMapper.ns("groups", "data").equals(name)) {
                    StandardAdminEventListeners.onGroupChanges();
                    return;
                }
            }
        };
    }
    
    /**
     * Maps each server property to an immediate update or a queued one; checks run in order and
     * the first match returns. Unmatched names do nothing.
     */
    public static final <D> ServerChangeListener<D> getServerChangeListener() {
        return new ServerChangeListener<D>() {
            @Override
            public final void propertyChanged(final Server_ target, final PropertyChangeEvent<D> event) {
                final String name = event.getName();
                if (name == null) {
                    flushQueuedChanges();
                    return;
                }
                
                // The result set bound and keystore password are applied at once, not at the next
                // flush.
                if ("max_small_result_set_upper_size_bound".equals(name)) {
                    AbstractJournal.initMaxSmallResultSetUpperSizeBound();
                    return;
                }
                
                if (SERVER_PROP_NAME_KEY_STORE_PASSWORD.equals(name)) {
                    TractionX509TrustManagerFactory.onKeyStorePasswordChanged();
                    return;
                }
                
                if ("custom_html_tokens".equals(name)) {
                    // Custom tokens clear the TOKENS cache at the next flush, together with any
                    // other queued cache clears.
                    queuedChanges.enqueueCacheClear(CacheType.TOKENS);
                    return;
                }
                
                // Each log namespace queues its own log type; several "log_" changes in one batch
                // reload ActivityLogType once.
                if (name.startsWith("log_")) {
                    queuedChanges.enqueueLogOptionsUpdate(ActivityLogType.getInstance());
                    return;
                }
                
                if (name.startsWith("debug_")) {
                    queuedChanges.enqueueLogOptionsUpdate(DebugLogType.getInstance());
                    return;
                }
                
                if (name.startsWith("stats_")) {
                    queuedChanges.enqueueLogOptionsUpdate(StatsLogType.getInstance());
                    return;
                }
                
                if (name.startsWith("w3c_")) {
                    queuedChanges.enqueueLogOptionsUpdate(W3cLogType.getInstance());
                    return;
                }
                
                if (name.startsWith("usercreation_")) {
                    queuedChanges.enqueueLogOptionsUpdate(UserCreationLogType.getInstance());
                    return;
                }
                
                if (name.startsWith("jetty_dos_")) {
                    queuedChanges.enqueueJettyDosFilterUpdate();
                    return;
                }
                
                // Any property under the CSP namespace triggers one CSP refresh.
                if (name.startsWith("http_policy_csp_")) {
                    queuedChanges.enqueueCSPUpdate();
                    return;
                }
                
                if (name.equals("http_policy_cors")) {
                    queuedChanges.enqueueCORSUpdate();
                    return;
                }
                
                if ("http_policy_corp".equals(name)) {
                    queuedChanges.enqueueCORPUpdate();
                    return;
                }
                
                if ("http_policy_coep".equals(name)) {
                    queuedChanges.enqueueCOEPUpdate();
                    return;
                }
                
                if ("http_policy_coop".equals(name)) {
                    queuedChanges.enqueueCOOPUpdate();
                    return;
                }
                
                if ("http_policy_referrer".equals(name)) {
                    queuedChanges.enqueueReferrerPolicyUpdate();
                    return;
                }
                
                // Both heap size and cache percentage feed the runtime cache size, so either
                // raises the same flag.
                if ("vmmaxheapsize".equals(name) || "runtime_cache_percentage".equals(name)) {
                    queuedChanges.enqueueRuntimeCacheUpdate();
                    return;
                }
                
                if ("request_timeout_seconds".equals(name)) {
                    queuedChanges.enqueueRequestTimeoutUpdate();
                    return;
                }
                
                // Full-text build interval and parse locale are pushed to the journal manager at
                // once.
                if ("ftbuild_interval_seconds".equals(name)) {
                    Engine.admin.getJournalManager().updateFtBuildInterval();
                    return;
                }
                
                if ("ftparselocale".equals(name)) {
                    Engine.admin.getJournalManager().updateFtParseLocale();
                    return;
                }
                
                if ("gzip_mimetypes".equals(name)) {
                    queuedChanges.enqueueGzipMimeTypesChange();
                    return;
                }
                
                if ("request_size_total_max_mb".equals(name)) {
                    queuedChanges.enqueueMaxRequestSizeChange();
                    return;
                }
            }
        };
    }
    
    /**
     * Creation, deletion and activation change the rapid selector, the active project count and
     * the project's permission entries, so all three are refreshed.
     */
    private static final void onProjectCreatedDeletedActiveStatusChanged(final Project_ project) {
        Engine.meta.updateRapidSelector();
        ServerAdmin.expireActiveProjectCount();
        // The project id is narrowed to short for the permissions cache, as in the project ACL
        // branch.
        ServerAdmin.getJournalInfo().getPermissionsCache().expireProject((short) project.getId());
    }
    
    /**
     * The group definition cache is cleared before all permission entries are expired.
     */
    private static final void onGroupChanges() {
        LiveGroupDefinition.clearCache();
        ServerAdmin.getJournalInfo().getPermissionsCache().expireAll();
    }
}
