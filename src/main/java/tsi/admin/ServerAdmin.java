package tsi.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.ServerData;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.ServerSettings_;
import core.traction.sdk.UserContext;
import core.traction.sdk.admin.ConditionTests;
import core.traction.sdk.util.MemoryUsageStatistics;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.auth.AuthProvider;
import tsi.auth.AuthProviderSet;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.sdk.admin.AdminRecord_;

/**
 * Contains server-level settings and options.
 *
 */
@SuppressWarnings("deprecation")
public final class ServerAdmin {

    public static final boolean IS_IMPORT_SERVER = false;

    /**
     * Groups the three related objects so setServerData can publish them together through one
     * volatile write.
     */
    private static class ServerSingletons {
        private final ServerData serverData;
        private final ServerDataInterpreter serverDataInterpreter;
        private final ServerSettings_ serverSettings;

        private ServerSingletons(final ServerData serverData,
                                 final ServerDataInterpreter serverDataInterpreter,
                                 final ServerSettings_ serverSettings) {
            this.serverData = serverData;
            this.serverDataInterpreter = serverDataInterpreter;
            this.serverSettings = serverSettings;
        }
    }

    /**
     * Inform the server admin class that the globals should override the project admin globals.
     */
    public static boolean SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN = true;

    /** Path of the license setup page
     * (which allows the user to upload a new license to replace an unusable existing one). */

    public static final String LICENSE_SETUP_URL = "/traction?type=licensesetup";

    /** If no current journal, the user should be automatically redirected
     * (after a valid license file exists) to a page that allows user to select
     * a current journal.
     */
    public static final String JOURNAL_SETUP_URL = "/traction?type=journalsetup";

    /** If no journals are specified for this Traction instance, then the user may
     * be redirected to this page, which sets up a new journal. */
    public static final String JOURNAL_SETUP_FIRST_JOURNAL_URL = "/traction?type=newjournal_first";

    /**
     * Build number of this server.
     */
    public static final int TRACTION_SERVER_BUILD_NUMBER = 13;

    /**
     * Build date field cached here for convenience.
     */
    public static final long TRACTION_SERVER_BUILD_DATE = 1795536693307L;

    /**
     * Built from the constant build timestamp at class load; it appears in
     * TRACTION_SERVER_VERSION_STRING.
     */
    public static final Date buildDate = new Date(TRACTION_SERVER_BUILD_DATE);

    public static final double VERSION_SCALE_FACTOR = 1000.0;

    /** Version without build number. Do not use this... this is just the version that is displayed. */
    public static double TRACTION_SERVER_VERSION_BASE = 7.1;
    /** Unique id for build. This does NOT represent meaningful version... Version is fixed digits, but version id allows comparison.*/
    public static double TRACTION_SERVER_VERSION_ID = (TRACTION_SERVER_VERSION_BASE * VERSION_SCALE_FACTOR + TRACTION_SERVER_BUILD_NUMBER) / VERSION_SCALE_FACTOR ;
    /** Display version number of current build. */
    public static final String TRACTION_SERVER_VERSION_NUMBER = "7.1";
    /** Most basic human-readable tag for this initialized object. */
    public static final String TRACTION_SERVER_VERSION_STRING = "Version " + TRACTION_SERVER_VERSION_NUMBER + " (ID " + TRACTION_SERVER_VERSION_ID + ") " + buildDate;

    /** Product name of this server. */
    public static final String SERVER_NAME = "Traction TeamPage";

    public static final double BUMPED_VERSION_SCALE_FACTOR = 10000.0;

    /**
     * Returns the identifying header value for this server (product name and version).
     */
    public static final String getVersionIdentifierForHeader() {

        final String productName = ServerAdmin.SERVER_NAME;
        final String versionNumber = ServerAdmin.getServerVersion();
        final String header =
            productName + '/' + versionNumber;
        return header;
    }

    public static void printVersion() {
        System.out.println("Version ID:     " + TRACTION_SERVER_VERSION_ID);
        System.out.println("Version String: " + TRACTION_SERVER_VERSION_STRING);
    }

    public static String getServerVersion() {
        return TRACTION_SERVER_VERSION_STRING;
    }

    /**
     * Example: (7.1 * 1000 + 13) * 10000 is about 71130000; the int cast truncates any fractional
     * part.
     */
    public static final int DEFAULT_BUMPED_VERSION_NUMBER =
        (int) ((TRACTION_SERVER_VERSION_BASE * VERSION_SCALE_FACTOR + TRACTION_SERVER_BUILD_NUMBER) * BUMPED_VERSION_SCALE_FACTOR);

    /**
     * Null until setServerData runs; the getters below require it to have been called first.
     */
    private static volatile ServerSingletons server;
    public static final String CUSTOM_SETTINGS_DIRECTORY_NAME = "settings";
    public static final String PUBLIC_FILES_DIRECTORY_NAME = "pub";
    public static final String SYSTEM_LIB_DIRECTORY_NAME = "lib";
    public static final String DEFAULT_LOGS_DIRECTORY_NAME = "logs";
    public static final String LICENSE_FILE_NAME = "Traction.lic";
    public static final String LICENSE_FILE_PATH = SYSTEM_LIB_DIRECTORY_NAME + "/" + LICENSE_FILE_NAME;
    /**
     * Returns the server's current license file.
     * Despite its return type, does not itself test that the file exists or
     * is readable. 
     */
    public static final File getLicenseFile() {
        return Engine.config.getMappedSystemFile(LICENSE_FILE_PATH);
    }

    public static final ConditionTests conditions = new ConditionTests();

    /** Returns the base bumped version number. */
    public static int getBaseBumpedVersionNumber() {
        return DEFAULT_BUMPED_VERSION_NUMBER;
    }


    /**
     * Returns true if there is no current journal, or if supplied authprovider
     * allows visitor, AND the server allows visitor, AND the Journal's license allows visitor.
     */
    public static boolean getAllowVisitorLogin(final AuthProvider ap, final TsiServletRequest req) {
    	// && binds tighter than ||, so no current journal alone allows visitor login; otherwise
    	// all three checks must pass.
    	return
    			!hasCurrentJournal()
    			||
                    ap.allowVisitor(req)
                && getLicenseInfo().allowVisitor()
                && getServerDataInterpreter().getAllowVisitorLogin();
    }

    public static void checkAllowVisitorX()  throws LicenseException {
    	if (!hasCurrentJournal()){
    		return;
    	}
    	// Throws only when a journal exists and its license disallows visitors.
    	if (!getLicenseInfo().allowVisitor()) throw new LicenseException(i18n.core("visitor_disabled_license"));
    }

    public static boolean checkAllowVisitorQ() {
    	if (!hasCurrentJournal()){
    		return true;
    	}
    	if (getLicenseInfo().allowVisitor()) return true;
    	else return false;
    }

    /**
     * Returns true if there is no current journal, or if current authprovider
     * allows visitor, AND the server allows visitor, AND the Journal's license allows visitor.
     */
    public static boolean getAllowVisitorLogin(final TsiServletRequest req) {
    	return getAllowVisitorLogin(AuthProviderSet.getCurrentProvider(), req);
    }


    /** Used by {@link #setWebDAVStatus} and {@link #getDisableWebDAV}. */
    private static final AtomicBoolean webDavDisabled = new AtomicBoolean(false);


    /**
     * All three objects are built first and then published in one assignment, so readers never see
     * a mix of old and new.
     */
    public static final void setServerData(final ServerData data) {
        final ServerDataInterpreter dataInterpreter = ServerDataInterpreter.getInstance(data);
        final ServerSettings_ settings = ServerSettings_.forServerDataInterpreter(dataInterpreter);
        server = new ServerSingletons(data, dataInterpreter, settings);
    }
    public static final ServerData getServerData() { return server.serverData; }

    /** Returns the server data interpreter. */
    public static final ServerDataInterpreter  getServerDataInterpreter() { return server.serverDataInterpreter; }

    public static final ServerSettings_ getServerSettings() { return server.serverSettings; }


    public static boolean getDisableWebDAV() {
     	return webDavDisabled.get();
    }

    /** Caution! This sets the WebDAV status to disabled if there
     * is no current journal, no matter what we would otherwise set it to.
     * <br>CONSEQUENTLY, to re-enable WebDAV after a current journal is set,
     * it is necessary to call this method again to reset the status. */
    public static void setWebDAVStatus(){
     	// Recomputed on every call; nothing else changes the flag after startup.
     	webDavDisabled.set(getInitWebDAVDisabled());
    }


    private static final boolean getInitWebDAVDisabled(){

    	// No current journal always disables WebDAV, whatever the properties or user directory
    	// say.
    	if (!hasCurrentJournal()) {
    		return true;
   		}

    	if (SimpleProperties.loadBoolean(getServerDataInterpreter().getPropertiesWithDefaults(),
                                         "disable_webdav", false)){
    		Debug.err.println();
    		Debug.formatWarning(Debug.err, null, "WebDAV disabled by Traction.properties disable_webdav setting.");
    		Debug.err.println("In order to re-enable WebDAV functionality, this setting must");
    		Debug.err.println("be manually modified (while the TeamPage service is not running).");
    		Debug.err.println();
    		return true;
    	}

    	UserDirectory ud = AuthProvider.getCurrentUserDirectory();
    	if (ud.getDisableWebDAV()){
    		Debug.err.println();
    		Debug.formatWarning(Debug.err, null, "WebDAV disabled by UserDirectory disable_webdav setting.");
    		Debug.err.println("In order to re-enable WebDAV functionality, this setting must");
    		Debug.err.println("be modified, and then the TeamPage service must be restarted.");
    		Debug.err.println();
    		return true;
    	}

    	Debug.log.println("WebDAV enabled.");
        return false;
    }



    public static final boolean isReadOnlyJournal() {
        // Reflects the journal manager's current state on every call; nothing is cached here.
        return !Engine.admin.getJournalManager().currentJournalIsWritable();
    }
    public static final boolean isReadOnlyServer() {
        return !Engine.admin.getServerManager().canWriteServerProperties();
    }

    /** Returns the reason we are in restricted read-only mode, or null if we are not.
     *  Delegates task of checking whether we are in restricted read-only to
     *  {@link RestrictedReadOnlyTracker}. */
    public static final String getRestrictedReadOnlyReason() {
    	return RestrictedReadOnlyTracker.getInstance().getReason();
    }

    /** Informs our {@link RestrictedReadOnlyTracker} that the number of active projects
     * may have changed. */
    public static final void expireActiveProjectCount() {
    	RestrictedReadOnlyTracker.getInstance().expire(RestrictedReadOnlyTracker.ExpirationType.PROJECT_COUNT);
    }
    /** Informs our {@link RestrictedReadOnlyTracker} that the number of active users
     * may have changed. */
    public static final void expireActiveUserCount() {
    	RestrictedReadOnlyTracker.getInstance().expire(RestrictedReadOnlyTracker.ExpirationType.USER_COUNT);
    }

    /** Delegates problem of checking whether we are in restricted read-only mode to
     * {@link RestrictedReadOnlyTracker}. */
    public static final boolean isRestrictedReadOnly() {
    	return RestrictedReadOnlyTracker.getInstance().isReadOnly();
    }

    /**
     * Returns true if NO journal is defined and a valid license is available.
     */
    public static final boolean redirectToJournalSetup() {
    	// A valid license with no current journal sends the user to journal setup.
    	CLicenseInfo li = getLicenseInfo();
    	DbList lst = getDbList();
    	return li.isOK() && !lst.hasCurrent();
    }

    /**
     * Returns true if no valid license and no journal is defined.
     */
    public static final boolean redirectToLicenseSetup() {
    	CLicenseInfo li = getLicenseInfo();
    	DbList lst = getDbList();
    	// Without a current journal, an invalid license sends the user to license setup first.
    	return !li.isOK() && !lst.hasCurrent();
    }


    /**
     * Volatile so a failure recorded during startup is seen by request threads calling
     * checkSuccessfulInitializationX.
     */
    private static volatile InitializationFailure initFailure = null;
    private static final class InitializationFailure {
    	private final boolean shouldTryRebuild;
    	private final String reason;

    	private InitializationFailure(final CannotInitializeException e) {
    		this.shouldTryRebuild = e.getSuggestRebuild();
    		this.reason = e.getMessage();
    	}
    }

    public static final void onServerOrJournalInitializationFailure(final CannotInitializeException e) {
        Debug.logSevere(e, "Cannot initialize");
        // Only the latest failure is kept; an earlier one is overwritten.
        initFailure = new InitializationFailure(e);
    }

    /** Throws error message if we failed to startup. */
    public static final void checkSuccessfulInitializationX() {
    	// No-op after a successful start; otherwise it always throws.
    	if (initFailure == null) return;
    	StringBuilder message = new StringBuilder();
    	// The message is assembled as HTML, unlike the plain-text console version in
    	// getFailedToInitText.
    	message.append(i18n.core("server_you_are_trying_to_contact_did_not_start_message"))
    	       .append("<br><br>");
    	message.append("<i>");
    	message.append(initFailure.reason);
    	message.append("</i>");
    	if (initFailure.shouldTryRebuild) {
    		try {
        		// Tries to store the rebuild flag so a plain restart rebuilds; if storing fails,
        		// the user is told to restart with rebuild manually.
        		setRebuildOnNextStartup(true, OtherUserContext.forSuper());
        		message.append("<br><br>").append(i18n.core("resetting_server_to_start_with_rebuild_option_message"))
        		       .append("<br>").append(i18n.core("restart_the_server_message"));
			} catch (Exception e) {
				message.append("<br><br>").append(i18n.core("restart_server_using_rebuild_option_message"));
			}
    		// Reads the current journal's location, so this path relies on a current journal being
    		// set.
    		message.append("<br><br>").append(i18n.core("restart_with_rebuild_fails_message",new String[] { getDbList().getCurrent().getLocation() }));
    	}
    	else {
    		message.append("<br><br>").append(i18n.core("correct_problem_and_restart_message"));
    	}
    	throw new TractionRuntimeException(
    			message.toString(), 3);
    }
    public static final String getFailedToInitText() {
    	// Callable only after an initialization failure has been recorded.
    	if (initFailure == null) throw new IllegalStateException();
    	StringBuilder ret = new StringBuilder();
    	ret.append(i18n.core("server_did_not_start_message_console")).append("\n");
    	ret.append(initFailure.reason);
    	if (initFailure.shouldTryRebuild) {
    		try {
    			setRebuildOnNextStartup(true, OtherUserContext.forSuper());
    			ret.append("\n\n").append(i18n.core("resetting_server_to_start_with_rebuild_option_message_console"))
    				.append("\n").append(i18n.core("restart_the_server_message_console"));
			} catch (Exception e) {
				ret.append("\n\n").append(i18n.core("restart_server_using_rebuild_option_message_console"));
			}
    		ret.append("\n\n").append(i18n.core("restart_with_rebuild_fails_message_console", new String[] { getDbList().getCurrent().getLocation() }));
    	}
    	return ret.toString();
    }

    /**
     * Returns a string describing the server version and binary build date,
     * in display-worthy format.
     */
    public static final String getVersionString() {
        return TRACTION_SERVER_VERSION_STRING;
    }

    /** Returns the current journal information. */
    public static final JournalInfo<?>
    	getJournalInfo() {
    		return getDbList().getCurrent();
    	}

    /** Returns true if a current journal is specified.
     * Does not test whether journal is usable by server. */
    public static final boolean hasCurrentJournal() {
        return getDbList().hasCurrent();
    }

    final public static DbList getDbList() {
        return DbList.getInstance(getServerData());
    }

    public static CLicenseInfo getLicenseInfo() {
        return LicenseCache.get();
    }

    /**
     * Restart this server.
     * @param rebuild whether to rebuild the database on restart
     */
    public static void restart(final boolean rebuild) {
        // Exit code 4 requests a rebuild and 3 a plain restart.
        Engine.shutdown.shutdown(rebuild, rebuild ? 4 : 3);
    }

    /**
     * Saves the rebuild setting used on the next startup.
     * @param rebuild whether to rebuild the database on the next restart
     * @throws IOException if the properties file is not writable
     * @throws SettingsChangeException if the settings change cannot be committed
     */
    public static void setRebuildOnNextStartup(final boolean rebuild, final UserContext adminUserContext) throws IOException, SettingsChangeException {
        final PropStore sp = getServerDataInterpreter().getPropStoreForReadWrite(adminUserContext);
        SimpleProperties.saveBoolean(sp, "rebuild", rebuild);
        sp.commitChanges(AdminRecord_.createInstance());
    }

    /**
     * Clears all caches (without forcing garbage collection).
     */
    public static void clearAllCaches() {
        // Every cache type except GC, so no forced collection happens.
        clearCaches(EnumSet.complementOf(EnumSet.of(CacheType.GC)), true);
    }

    /** Clears all caches from the list.
     * @param cacheTypes the types of the caches to clear
     */
    public static synchronized void clearCaches(final Set<CacheType> cacheTypes) {
        clearCaches(cacheTypes, true);
    }

    /**
     * Synchronized so concurrent clears do not interleave the statistics snapshots and factory
     * resets.
     */
    public static synchronized void clearCaches(final Set<CacheType> cacheTypes,
                                               final boolean recordStats) {
        // Statistics are written before clearing and again afterwards, so the second sample is the
        // new baseline.
        if (recordStats && ServerAdmin.hasCurrentJournal()) {
            // Record the statistics gathered before clearing.
        	Debug.stats.println(Stats.renderText());
        }

        ConfigurationManager.resetFactories(cacheTypes);

        if (cacheTypes.contains(CacheType.PRINCIPALS)) {
            AuthProvider.resetServiceCallStatistics();
        }

        if (cacheTypes.contains(CacheType.GC))  {
            forceGc();
        }

        if (recordStats && ServerAdmin.hasCurrentJournal()) {
            // Re-sample, to reset baseline.
            Debug.stats.println(Stats.renderText());
        }

        // Posted after every reset so listeners observe caches that are already cleared.
        Engine.events.post(new CachesClearedEvent(ImmutableSet.copyOf(cacheTypes)));
    }
    private static final void forceGc() {
        final long startTime = Stats.forceGC.enter();
        Debug.logImportantInfo("Explicit garbage collection requested (clearing caches). The server may be unresponsive during this process.");
        long durationMs;
        try {
            // The finally block records the elapsed time even if collection throws.
            System.gc();
        } finally {
            durationMs = Stats.forceGC.exit(startTime);
        }
        Debug.logImportantInfo("Forced garbage collection completed in "
                               + DurationFormats.getFormattedDuration(durationMs) + '.');
    }


    public static final boolean licenseAllowsMoreActiveProjects(){
    	final CLicenseInfo licenseInfo = getLicenseInfo();
        if (licenseInfo.hasProjectLimit()) {
            // Too many projects?
            final int count = Engine.admin.getProjectManager().getProjectCount().getActive();
            // At or above the limit, no further project can become active; compare the strict >
            // test in the read-only tracker.
            if (count >= licenseInfo.getNumProjects()) {
            	return false;
            }
        }
        return true;
    }

    /** Returns (number of active projects allowed based on license) minus (number of active projects).
     * Returns {@link Integer#MAX_VALUE} if license has no project restriction. */
    public static final int licensedActiveProjectsDelta() {
        final CLicenseInfo li = getLicenseInfo();
        if (li.hasProjectLimit()) {
            // Negative when more projects are active than the license allows.
            return li.getNumProjects()
                   - Engine.admin.getProjectManager().getProjectCount().getActive();
        }
        else {
            return Integer.MAX_VALUE;
        }
    }


    public static final boolean canSeeInternet() {
        return ServerAdmin.getServerDataInterpreter().canAssumeInternetConnection();
    }


    /**
     * Performs memory usage cleanup, if usage exceeds the cleanup threshold
     * (taking into account the current server settings).
     * @return true if a cleanup action was performed or failed with an exception.
     */
    public static final boolean doMemoryCleanupIfNecessary() {
        final ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        MemoryUsageStatistics stats = MemoryUsageStatistics.createInstance(serverData);

        if (stats.readyForCleanup()) {
            Debug.log.println("Memory usage was found to be above cleanup threshold: " + stats);
            boolean didCleanup;
            try {
                // A RuntimeException from the cleanup action is logged and reported as true, like
                // a completed cleanup.
                didCleanup = serverData.getMemoryCleanupAction().run();
            } catch (RuntimeException e) {
                Debug.logSevere(e, "Memory cleanup failed");
                return true;
            }
            if (didCleanup) {
                // Now that we have done a cleanup, just for logging,
                // get the new statistics and report on what actually happened.
                stats = MemoryUsageStatistics.createInstance(serverData);
                Debug.log.println("Memory cleanup complete: " + stats);
                return true;
            }
            else {
                Debug.log.println("No memory cleanup action was performed.");
            }
        }
        return false;
    }


}
