/*
 * Keeps the server-wide static state that the rest of the server queries: version constants, the
 * current server data, WebDAV and visitor-login switches, the initialization failure, license
 * limits, cache clearing and memory cleanup. setServerData must run before anything that reads
 * server data, because getServerData, getServerDataInterpreter, getServerSettings and, through
 * getDbList, hasCurrentJournal all read the server field, which is null until then. Many checks
 * ask hasCurrentJournal first and treat a server with no current journal as a special case. Cache
 * clears are serialized and announced on the events bus. WebDAV status is computed by
 * setWebDAVStatus and then read from an atomic flag.
 */
package tsi.admin;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.bralatix.sdk.LicenseException;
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
import core.traction.journal.atom.Project_;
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

import javax.servlet.http.HttpServletResponse;

import tsi.auth.AuthProvider;
import tsi.auth.AuthProviderSet;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.sdk.admin.AdminRecord_;

public final class ServerAdmin
{
    /**
     * Bundles the three server objects so setServerData can swap them with one volatile write, and
     * readers never see a data object paired with an interpreter or settings built from a
     * different one.
     */
    private static class ServerSingletons
    {
        private final ServerData serverData;
        private final ServerDataInterpreter serverDataInterpreter;
        private final ServerSettings_ serverSettings;


        private ServerSingletons(ServerData sd, ServerDataInterpreter sdi, ServerSettings_ ss)
        {
            serverData = sd;
            serverDataInterpreter = sdi;
            serverSettings = ss;
        }
    }

    /**
     * Guava event bus on which clearCaches posts a CachesClearedEvent after every clear, so
     * listeners can drop state derived from the cleared caches.
     */
    public static final EventBus events = new EventBus("server");

    public static final boolean IS_IMPORT_SERVER = false;

    //A variable to determine if server admin priviledges should override project admin
    public static boolean SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN = true;

    //Shared constants used by both client and server.
    public static final String LICENSE_SETUP_URL = "/traction?type=licensesetup";
    public static final String JOURNAL_SETUP_URL = "/traction?type=journalsetup";
    public static final String JOURNAL_SETUP_FIRST_JOURNAL_URL = "/traction?type=newjournal_first";

    public static final int TRACTION_SERVER_BUILD_NUMBER = 23;

    public static final long TRACTION_SERVER_BUILD_DATE = 1762888656693L;
    public static final Date buildDate = new Date(TRACTION_SERVER_BUILD_DATE);

    public static final double VERSION_SCALE_FACTOR = 1000d;

    public static double TRACTION_SERVER_VERSION_BASE = 7d;
    /**
     * Computed once when the class initializes, from the base and the build number scaled by 1000:
     * (7 * 1000 + 23) / 1000 = 7.023.
     */
    public static double TRACTION_SERVER_VERSION_ID =
        (TRACTION_SERVER_VERSION_BASE*VERSION_SCALE_FACTOR + TRACTION_SERVER_BUILD_NUMBER)/VERSION_SCALE_FACTOR;
    public static final String TRACTION_SERVER_VERSION_NUMBER = "7.0";
    /**
     * Combines the fixed version number, the computed ID and the build date's default
     * Date.toString() form, so it is fixed for the life of the class.
     */
    public static final String TRACTION_SERVER_VERSION_STRING = "Version "+TRACTION_SERVER_VERSION_NUMBER
        +" (ID "+TRACTION_SERVER_VERSION_ID+") "+ServerAdmin.buildDate;
    public static final double BUMPED_VERSION_SCALE_FACTOR = 10000d;

    public static void printVersion()
    {
        System.out.println("Version ID:     "+TRACTION_SERVER_VERSION_ID);
        System.out.println("Version String: "+TRACTION_SERVER_VERSION_STRING);
    }

    public static String getServerVersion(){
        return TRACTION_SERVER_VERSION_STRING;
    }

    /**
     * Scales the same base-plus-build sum by 10000 and truncates to int: (7 * 1000 + 23) * 10000 =
     * 70,230,000, well within int range.
     */
    public static final int DEFAULT_BUMPED_VERSION_NUMBER =
        (int)((TRACTION_SERVER_VERSION_BASE* VERSION_SCALE_FACTOR + TRACTION_SERVER_BUILD_NUMBER)*
              BUMPED_VERSION_SCALE_FACTOR);
    /**
     * Resolves the license path, "lib/" plus the license file name, against the server's mapped
     * system directory through Engine.config.
     */
    public static final File getLicenseFile(){
        return Engine.config.getMappedSystemFile(LICENSE_FILE_PATH);
    }

    public static int getBaseBumpedVersionNumber(){
        return DEFAULT_BUMPED_VERSION_NUMBER;
    }

    /**
     * Short-circuits to true while there is no current journal; otherwise the provider, the
     * license and the server data setting must all allow visitors.
     */
    public static boolean getAllowVisitorLogin(
        final AuthProvider ap, final TsiServletRequest req)
    {
        return
            !hasCurrentJournal() ||
            (ap.allowVisitor(req) && getLicenseInfo().allowVisitor()
             && getServerDataInterpreter().getAllowVisitorLogin());
    }

    /**
     * Throwing form of the license visitor check: it returns quietly without a current journal and
     * throws LicenseException when the license forbids visitors.
     */
    public static void checkAllowVisitorX()
        throws LicenseException
    {
        if (!hasCurrentJournal()) return;

        CLicenseInfo lic = getLicenseInfo();

        if (!lic.allowVisitor()){
            throw new LicenseException(i18n.core("visitor_disabled_license"));
        }
    }

    /**
     * Boolean form of checkAllowVisitorX: true without a current journal, otherwise the license's
     * allowVisitor answer.
     */
    public static boolean checkAllowVisitorQ(){
        if (!hasCurrentJournal()) return true;
        CLicenseInfo lic = getLicenseInfo();

        if (!lic.allowVisitor()){
            return false;
        }
        return true;
    }

    /**
     * Uses whichever auth provider AuthProviderSet reports as current.
     */
    public static boolean getAllowVisitorLogin(final TsiServletRequest req)
    {
        return getAllowVisitorLogin(AuthProviderSet.getCurrentProvider(), req);
    }

    /**
     * Starts false and changes only when setWebDAVStatus stores the result of
     * getInitWebDAVDisabled, so it reads as enabled until that call.
     */
    private static final AtomicBoolean webDavDisabled = new AtomicBoolean(false);

    /**
     * Derives the interpreter from the data and the settings from the interpreter, then publishes
     * all three at once through a new ServerSingletons.
     */
    public static final void setServerData(ServerData serverData)
    {
        ServerDataInterpreter sdi = ServerDataInterpreter.getInstance(serverData);
        ServerSettings_ settings = ServerSettings_.forServerDataInterpreter(sdi);

        server = new ServerSingletons(serverData, sdi, settings);
    }

    public static final ServerData getServerData()
    {
        return server.serverData;
    }

    public static final ServerDataInterpreter getServerDataInterpreter()
    {
        return server.serverDataInterpreter;
    }

    public static final ServerSettings_ getServerSettings()
    {
        return server.serverSettings;
    }

    public static boolean getDisableWebDAV()
    {
        return webDavDisabled.get();
    }

    /**
     * Recomputes the WebDAV state from the journal, the properties and the user directory;
     * getDisableWebDAV only reads the stored result.
     */
    public static void setWebDAVStatus()
    {
        webDavDisabled.set(getInitWebDAVDisabled());
    }

    /**
     * Checks in a fixed order and stops at the first reason to disable: no current journal, then
     * the disable_webdav property (default false), then the user directory's flag; only when all
     * three pass is WebDAV logged as enabled.
     */
    private static final boolean getInitWebDAVDisabled()
    {
        // WebDAV stays disabled while there is no current journal.
        if (!hasCurrentJournal()) {
            return true;
        }

        // disabled by Traction.properties, otherwise check the UserDirectory
        if (SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "disable_webdav", false)) {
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

    /**
     * Asks the journal manager whether the current journal is writable and negates the answer.
     */
    public static final boolean isReadOnlyJournal()
    {
        return !Engine.admin.getJournalManager().currentJournalIsWritable();
    }

    /**
     * Read-only has more than one meaning, so refer to this question as
     * "readOnlyServer", rather than just "readOnly".  The server is read-only
     * when its server properties cannot be written.
     **/
    public static final boolean isReadOnlyServer()
    {
        return !Engine.admin.getServerManager().canWriteServerProperties();
    }

    /**
     * Reads the reason from the shared RestrictedReadOnlyTracker instance.
     */
    public static final String getRestrictedReadOnlyReason(){
        return RestrictedReadOnlyTracker.getInstance().getReason();
    }

    /**
     * Expires the tracker's project-count state so the next read-only check does not reuse it.
     */
    final public static void expireActiveProjectCount(){
        RestrictedReadOnlyTracker.getInstance().expire(RestrictedReadOnlyTracker.ExpirationType.PROJECT_COUNT);
    }

    /**
     * Expires the tracker's user-count state in the same way as the project count.
     */
    final public static void expireActiveUserCount(){
        RestrictedReadOnlyTracker.getInstance().expire(RestrictedReadOnlyTracker.ExpirationType.USER_COUNT);
    }

    /**
     * Restricted Read only has to do with the number of projects or the number of users
     */
    final public static boolean isRestrictedReadOnly(){
        return RestrictedReadOnlyTracker.getInstance().isReadOnly();
    }

    /**
     * Whether a new browser window should be redirected to the journal setup
     * page: the license is valid, but there is no current journal.
     */
    final public static boolean redirectToJournalSetup()
    {
        // Together with redirectToLicenseSetup, splits the no-journal case by license validity: a
        // valid license leads here, an invalid one there, and with a current journal both return
        // false.
        final CLicenseInfo li = getLicenseInfo();
        final DbList lst =  getDbList();
        return (li.isOK() && (!lst.hasCurrent()));
    }

    final public static boolean redirectToLicenseSetup()
    {
        final CLicenseInfo li =  getLicenseInfo();
        final DbList lst = getDbList();
        return (!li.isOK() && (!lst.hasCurrent()));
    }

    /**
     * Immutable record of why startup failed and whether a rebuild should be offered; it lives in
     * initFailure, where null means no failure.
     */
    private static final class InitializationFailure
    {
        private final boolean shouldTryRebuild;
        private final String  reason;


        private InitializationFailure(boolean shouldTryRebuild, String reason)
        {
            this.shouldTryRebuild = shouldTryRebuild;
            this.reason = reason;
        }
    }

    /**
     * Volatile so a failure recorded on one thread is seen by threads rendering the failure page;
     * readers copy it into a local before using it.
     */
    private static volatile InitializationFailure initFailure = null;

    /**
     * A null reason clears the failure and marks the server as ready; any other reason prints a
     * stack trace to the debug error stream and replaces any earlier failure.
     */
    public static final void cannotInitialize(String reason, boolean tryRebuild)
    {
        if (reason == null) {
            // Mark server as ready.
            initFailure = null;
        }else {
            new Throwable("Cannot initialize "+reason).printStackTrace(Debug.err);
            initFailure = new InitializationFailure(tryRebuild, reason);
        }
    }

    public static final boolean getFailedToInit()
    {
        if(initFailure == null){
            return false;
        }else{
            return true;
        }
    }
    public static final String getFailedToInitReason()
    {
        // Reads the volatile field once so the null check and the reason come from the same
        // failure object.
        final InitializationFailure failure = initFailure;
        if(failure == null){
            return null;
        }else{
            return failure.reason;
        }
    }

    /**
     * Requires a recorded failure and throws IllegalStateException otherwise. As a side effect,
     * when a rebuild is advised it turns on rebuild at next startup as the super user, and the
     * message text depends on whether that worked.
     */
    public static final String getFailedToInitHtml(HttpServletResponse res)
    {
        final InitializationFailure failure = initFailure;
        if(failure == null){
            throw new IllegalStateException();
        }

        StringBuilder ret = new StringBuilder();

        ret.append(i18n.core("server_you_are_trying_to_contact_did_not_start_message")).append("<br><br>");
        ret.append("<i>").append(failure.reason).append("</i>");

        if (failure.shouldTryRebuild) {
            // Any exception from setting the flag is caught and swapped for a message asking for a
            // manual restart with rebuild, so the page still renders.
            try {
                // Go ahead and turn on rebuild.
                setRebuildOnNextStartup(true, OtherUserContext.forUser(Engine.atoms.getSuperUser()));
                ret.append("<br><br>")
                    .append(i18n.core("resetting_server_to_start_with_rebuild_option_message"))
                   .append("<br>")
					.append(i18n.core("restart_the_server_message"));
            }catch (Exception e) {
                ret.append("<br><br>")
					.append(i18n.core("restart_server_using_rebuild_option_message"));
            }
            // Appended whether or not setting the flag worked, and names the current journal's
            // location from getDbList.
            ret.append("<br><br>").append(i18n.core("restart_with_rebuild_fails_message", new String[]{getDbList().getCurrent().getLocation()}));
        }else {
            ret.append("<br><br>")
				.append(i18n.core("correct_problem_and_restart_message"));
        }

        return ret.toString();
    }

    /**
     * Console form of getFailedToInitHtml with plain newlines and the same rebuild side effect;
     * when no rebuild is advised it adds nothing after the reason.
     */
    public static final String getFailedToInitText()
    {
        final InitializationFailure failure = initFailure;
        if(failure == null){
            throw new IllegalStateException();
        }

        StringBuilder ret = new StringBuilder();

        ret.append(i18n.core("server_did_not_start_message_console")).append("\n");
        ret.append(failure.reason);

        if (failure.shouldTryRebuild) {
            try {
                // Go ahead and turn on rebuild.
                setRebuildOnNextStartup(true, OtherUserContext.forUser(Engine.atoms.getSuperUser()));
                ret.append("\n\n")
                    .append(i18n.core("resetting_server_to_start_with_rebuild_option_message_console"))
                   .append("\n")
					.append(i18n.core("restart_the_server_message_console"));
            }catch (Exception e) {
                ret.append("\n\n")
					.append(i18n.core("restart_server_using_rebuild_option_message_console"));
            }
            ret.append("\n\n").append(i18n.core("restart_with_rebuild_fails_message_console", new Object[]{getDbList().getCurrent().getLocation()}));
        }

        return ret.toString();
    }

    public static final String getVersionString(){
        return TRACTION_SERVER_VERSION_STRING;
    }

    public static final JournalInfo<?> getJournalInfo() {
        return getDbList().getCurrent();
    }

    final public static boolean hasCurrentJournal(){
        return ServerAdmin.getDbList().hasCurrent();
    }

    public static DbList getDbList(){
        return DbList.getInstance(ServerAdmin.getServerData());
    }

    public static CLicenseInfo getLicenseInfo(){
        return LicenseCache.get();
    }

    public static String getDefaultProjectName(){
        return Engine.atoms.getProject(0).getName();
    }

    /**
     * Scans project ids from 0 through the last id inclusive and returns the first that is
     * non-null, valid, active and visible to the user. For example, with ids 0 to 2, where 0 is
     * inactive and 1 is hidden, it returns 2; if none qualifies, it returns null.
     */
    public static Project_ getDefaultProject(UserContext userContext) {
        int max = Engine.admin.getProjectManager().getLastProjectId();
        for (int id = 0; id <= max; id++) {
            Project_ candidate = Engine.atoms.getProject(id);
            if (
                    candidate != null
                    && candidate.isValid()
                    && candidate.isActive()
                    && candidate.userCanSee(userContext)
            ) {
                return candidate;
            }
        }
        // if get here, return null
        return null;
    }

    public static void restart(boolean rebuild)
    {
        // Passes 4 as the second argument when rebuilding and 3 otherwise.
        Engine.shutdown.shutdown(rebuild, (rebuild) ? 4 : 3);
    }

    /**
     * <p>Set rebuild on next startup.</p>
     *
     * <p>This method mods the ServerProperties.
     */
    public static void setRebuildOnNextStartup(boolean rebuild, UserContext adminUserContext)
        throws IOException, SettingsChangeException
    {
        // Gets a writable property store for the given admin context; this and commitChanges may
        // throw IOException or SettingsChangeException to the caller.
        PropStore sp = getServerDataInterpreter().getPropStoreForReadWrite(adminUserContext);

        SimpleProperties.saveBoolean(sp, "rebuild", rebuild);

        // Commits the saved flag under a new admin record.
        sp.commitChanges(AdminRecord_.createInstance());
    }

    public static final ConditionTests conditions = new ConditionTests();

    public static void clearAllCaches() {
        // Clears every cache type except GC, so no forced garbage collection runs, and records
        // stats.
        clearCaches(EnumSet.complementOf(EnumSet.of(CacheType.GC)), true);
    }

    /**
     * Records statistics by default.
     */
    synchronized public static void clearCaches(final Set<CacheType> cacheTypes) {
        clearCaches(cacheTypes, true);
    }

    /**
     * Synchronized so concurrent clears run one at a time. Stats are dumped before and after only
     * when recordStats is set and a journal exists, factories are reset for the given types,
     * PRINCIPALS also resets auth call statistics, and GC forces a collection.
     */
    synchronized public static void clearCaches(final Set<CacheType> cacheTypes, boolean recordStats) {
        if (recordStats && hasCurrentJournal()) {
            Debug.stats.println(Stats.renderText());
        }

        ConfigurationManager.resetFactories(cacheTypes);

        if (cacheTypes.contains(CacheType.PRINCIPALS)) {
            AuthProvider.resetServiceCallStatistics();
        }

        if (cacheTypes.contains(CacheType.GC)) {
            forceGc();
        }

        if (recordStats && hasCurrentJournal()) {
            Debug.stats.println(Stats.renderText());
        }

        // Posts an immutable copy of the requested types, so later changes to the caller's set
        // cannot reach listeners.
        events.post(new CachesClearedEvent(ImmutableSet.copyOf(cacheTypes)));
    }

    /**
     * Wraps System.gc() in the forceGC stats timer. Exit runs in finally so the timer is closed
     * even if the call throws; durationMs stays -1 only when exit is not reached.
     */
    private static final void forceGc() {
        final long startTime = Stats.forceGC.enter();
        Debug.logImportantInfo("Explicit garbage collection requested (clearing caches). The server may be unresponsive during this process.");
        long durationMs = -1;
        try {
            System.gc();
        }finally {
            durationMs = Stats.forceGC.exit(startTime);
        }
        Debug.logImportantInfo("Forced garbage collection completed in " + DurationFormats.getFormattedDuration(durationMs) + ".");
    }

    /**
     * With a project limit, refuses once the active count reaches the limit: limit 5 with 5 active
     * gives false and 4 active gives true. Without a limit it is always true.
     */
    final public static boolean licenseAllowsMoreActiveProjects(){
        final CLicenseInfo licenseInfo = getLicenseInfo();

        if(licenseInfo.hasProjectLimit()){
            final int count = Engine.admin.getProjectManager().getProjectCount().getActive();
            if(count >= licenseInfo.getNumProjects()){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the limit minus the active count, such as 5 - 3 = 2, which goes negative when more
     * projects are active than licensed; with no limit it returns Integer.MAX_VALUE.
     */
    final public static int licensedActiveProjectsDelta() {
        final CLicenseInfo licenseInfo = getLicenseInfo();

        if(licenseInfo.hasProjectLimit()){
            return licenseInfo.getNumProjects() - Engine.admin.getProjectManager().getProjectCount().getActive();
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Defers to the server data interpreter's setting on assuming an internet connection.
     */
    final public static boolean canSeeInternet() {
        final ServerDataInterpreter serverData = getServerDataInterpreter();

        return serverData.canAssumeInternetConnection();
    }

    /**
     * Takes an immutable statistics snapshot of the server's allocated JVM
     * memory.  If the snapshot's
     * {@link MemoryUsageStatistics#readyForCleanup()} indicates cleanup is
     * indicated, the action specified in the server data will be run.
     * @return If cleanup was performed, or was attempted and failed
     */
    final public static boolean doMemoryCleanupIfNecessary() {
        final ServerDataInterpreter serverData = getServerDataInterpreter();
        MemoryUsageStatistics stats = MemoryUsageStatistics.createInstance(serverData);
        // Nothing is run unless the snapshot reports it is ready for cleanup; in that case the
        // method returns false.
        if (stats.readyForCleanup()) {
            Debug.log.println("Memory usage was found to be above cleanup threshold: " + stats);
            final boolean didCleanup;
            try {
                // NB: cleanup action returns boolean to signal whether it
                // executed or not
                didCleanup = serverData.getMemoryCleanupAction().run();
            } catch (RuntimeException e) {
                Debug.logSevere(e, "Memory cleanup failed");
                // Avoid triggering another cleanup run
                return true;
            }
            if (didCleanup) {
                // Takes a new snapshot so the log shows memory after the cleanup rather than the
                // reading that triggered it.
                stats = MemoryUsageStatistics.createInstance(serverData);
                Debug.log.println("Memory cleanup complete: " + stats);
                return true;
            } else {
                Debug.log.println("No memory cleanup action was performed.");
            }

        }
        return false;
    }

    // server singletons, replaced as a whole by setServerData
    private static volatile ServerSingletons server;


    /**
     * Directory names are resolved inside the server's mapped system tree, as the license path
     * built from lib and the license file name shows.
     */
    public static final String CUSTOM_SETTINGS_DIRECTORY_NAME = "settings";

    /**
     * This directory in the server's "mapped system" tree is the location
     * where files may be placed for public (unauthenticated) retrieval.
     */
    public static final String PUBLIC_FILES_DIRECTORY_NAME = "pub";
    public static final String SYSTEM_LIB_DIRECTORY_NAME   = "lib";
    public static final String DEFAULT_LOGS_DIRECTORY_NAME = "logs";
    public static final String LICENSE_FILE_NAME           = "Traction.lic";
    public static final String LICENSE_FILE_PATH           =
    "lib/" + LICENSE_FILE_NAME;
}
