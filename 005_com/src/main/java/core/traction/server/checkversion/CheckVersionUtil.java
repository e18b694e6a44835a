package core.traction.server.checkversion;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ConcurrentPropertiesFile;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.httpclient.HttpResult;
import com.bralatix.sdk.util.httpclient.HttpUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.sdk.props.MasterPropStore;

/**
 * Utilities for version management.
 *
 */
public final class CheckVersionUtil {

    /*
     * Names of PropStore properties storing version-related data.
     */
    private static final String SERVER_PROP_NAME_URL = "check_version_url";
    /**
     * Holds the last check time; isTimeToCheck reads it with default 0, so a missing value makes a
     * check due at once.
     */
    private static final String SERVER_PROP_NAME_LAST = "check_version_last";
    private static final String SERVER_PROP_NAME_SKIPPED_VERSION_DATE = "check_version_skipped_version_date";
    private static final String SERVER_PROP_NAME_HIDDEN_VERSION_DATE = "check_version_hidden_version_date";
    private static final String SERVER_PROP_NAME_HIDDEN_VERSION_START = "check_version_hidden_version_start";

    /**
     * Minimum interval between checks or contacts for the latest TeamPage version information in MS.
     */
    private static final long NORMAL_MINIMUM_MS_BETWEEN_CHECKS = 24 * 60 * 60 * 1000 /* 1 day */;

    /**
     * Property file for latest TeamPage version information.
     */
    private static final String LATEST_VERSION_CACHED_PROPERTIES_FILE_NAME = "latest-version.properties";

    /**
     * Path to property file for latest TeamPage version information.
     */
    private static final String LATEST_VERSION_CACHED_PROPERTIES_FILE_PATH =
            "settings/" + LATEST_VERSION_CACHED_PROPERTIES_FILE_NAME;

    /**
     * Lazy initializer to access the latest download available version details cache. Returned value is protected
     * by its own internal lock.
     */
    private static final LazyInitializer<ConcurrentPropertiesFile> LATEST_VERSION_CACHE_PROPS =
            new LazyInitializer<ConcurrentPropertiesFile>() {
        @Override
        protected final ConcurrentPropertiesFile initialize() throws ConcurrentException {
            // The initializer runs once, so the running-version comparison below happens only on
            // first access after startup.
            File cacheFile = Engine.config.getMappedSystemFile(LATEST_VERSION_CACHED_PROPERTIES_FILE_PATH);
            try {
                ConcurrentPropertiesFile ret = ConcurrentPropertiesFile.createInstance(cacheFile, ConcurrentPropertiesFile.EncodingStyle.JSON);

                /* Clear the cached properties if the cache is out of date. */
                TractionTeamPageVersionDetails cachedDetails = loadVersionDetails(ret.getProperties());
                // Cached details no newer than the running build describe no update, so they are
                // wiped; after an upgrade, the old notice disappears.
                if (cachedDetails != null && cachedDetails.isOlderThanOrSameAs(getRunningVersionDetails())) {
                    ret.clear("");
                }

                return ret;
            } catch (IOException e) {
                throw new ConcurrentException("CheckVersionUtil cached deatils could not be successfully initialized.", e);
            }
        }
    };

    /**
     * No instances.
     */
    private CheckVersionUtil() {
        super();
    }

    /**
     * Create a new simple Traction TeamPage version details object.
     *
     * @param name
     * @param id
     * @param date
     * @return
     */
    public static final TractionTeamPageVersionDetails createVersionDetails(String name, double id, long date) {
        return new SimpleTractionTeamPageVersionDetails(name, id, date);
    }

    /**
     * Loads a version details object.
     *
     * @param props
     * @return Loaded details, or {@code null} if not enough data is available to construct a details object for
     * Traction TeamPage; a bad id, bad date, or missing name will cause {@code null} to be returned.
     */
    public static final TractionTeamPageVersionDetails loadVersionDetails(GetProperty props) {
        /* Load the ID first. */
        double id = SimpleProperties.loadDouble(props, "id", Double.MIN_VALUE);

        /* If the name is missing, use the ID (ID is a minor impediment for end-users). */
        String name = SimpleProperties.loadString(props, "name", String.valueOf(id));

        /* A missing or bad date is marked with Long.MIN_VALUE. */
        long date = SimpleProperties.loadLong(props, "date", Long.MIN_VALUE);

        // These sentinel defaults mark absent or unparsable values; the name falls back to the id
        // text, so it is missing only if stored as null.
        if (name == null || id == Double.MIN_VALUE || date == Long.MIN_VALUE) {
            return null;
        }

        return new SimpleTractionTeamPageVersionDetails(name, id, date);
    }

    /**
     * The version details for this version of Traction TeamPage.
     *
     * @return
     */
    public static final TractionTeamPageVersionDetails getRunningVersionDetails() {
        // The date is a fixed build timestamp in ms and is what stale-cache detection compares
        // against.
        return new SimpleTractionTeamPageVersionDetails(String.valueOf(ServerAdmin.TRACTION_SERVER_VERSION_ID),
                ServerAdmin.TRACTION_SERVER_VERSION_ID, 1762888656693L);
    }

    /**
     * Tells CheckVersionUtil to skip the reminders about getting the update for the latest available version.  This
     * information will be available up until another new version of the software is available, at which point the
     * user will be told about the existence of that update.
     *
     * @param context
     * @param dateOfVersionToSkip The version date of the TeamPage version to be skipped.
     */
    public static final synchronized void skipAvailableUpdate(Context context, Date dateOfVersionToSkip) {
        /* Do this inside a synchronized block so that we are certain about the dates we will be writing. */
        TractionTeamPageVersionDetails details =
                getAvailableUpdateVersionDetails(context.getTodaysDate());
        if (details == null) {
            Debug.logWarning("Cannot skip an available update: no available update known.");
            return;
        }

        // Both times are compared at ms precision, so a date that differs even slightly from the
        // cached version is rejected.
        if (!dateOfVersionToSkip.equals(new Date(details.getDate()))) {
            Debug.logWarning(
                    dateOfVersionToSkip + " is not the latest known available update version "
                            + "(skipAvailableUpdate).");
            return;
        }

        try {
            ServerSettingsChange ssc = context.getSdkFactory().createServerSettingsChange(context);
            SimpleProperties.saveDate(ssc.getPropStore(), SERVER_PROP_NAME_SKIPPED_VERSION_DATE, dateOfVersionToSkip);
            ssc.submit();
        } catch (Exception e) {
            Debug.logSevere(e, "Failed to store property for skipping latest available version");
        }
    }

    /**
     * Tells CheckVersionUtil to hide the reminders about getting the update for the latest available version for the
     * next week.  After a week the notification will reappear up until another new version of the software is
     * available or until the administrator installs the recommended update.
     *
     * @param context
     * @param dateOfVersionToSkip Version date of the TeamPage version to be skipped.
     */
    public static final synchronized void remindMeAvailableUpdateLater(
            Context context, Date dateOfVersionToSkip) {
        /* Do this inside a synchronized block so that we are certain about the dates we will be writing. */
        TractionTeamPageVersionDetails details = getAvailableUpdateVersionDetails(
                context.getTodaysDate());
        if (details == null) {
            Debug.logWarning("Cannot remind later of an available update: no available update known.");
            return;
        }

        if (!dateOfVersionToSkip.equals(new Date(details.getDate()))) {
            Debug.logWarning(
                    dateOfVersionToSkip + " is not the latest known available update version "
                            + "(remindMeLater).");
            return;
        }

        try {
            ServerSettingsChange ssc = context.getSdkFactory().createServerSettingsChange(context);

            SimpleProperties.saveDate(ssc.getPropStore(), SERVER_PROP_NAME_HIDDEN_VERSION_DATE,
                    dateOfVersionToSkip);
            // The snooze start is today, and isHiddenOrSkipped hides the update for seven days
            // counted from it.
            SimpleProperties.saveDate(ssc.getPropStore(), SERVER_PROP_NAME_HIDDEN_VERSION_START,
                    context.getTodaysDate());
            ssc.submit();
        } catch (Exception e) {
            Debug.logSevere(e, "Failed to store property for skipping latest available version");
        }
    }

    /**
     * This method returns the cached properties of the latest version of Traction TeamPage, or {@code null} if not
     * available. Please keep in mind that this method cannot check for new versions of Traction TeamPage - you need
     * to use {@link #getAvailableUpdateVersionDetails(Date)} for that.
     *
     * @return
     */
    private static final ConcurrentPropertiesFile getLatestCachedVersionProps() {
        try {
            // Once initialization fails, later calls get the same failure rather than retrying, so
            // every caller sees null.
            return LATEST_VERSION_CACHE_PROPS.get();
        } catch (ConcurrentException e) {
            Debug.logError(e, "Unable to retrieve cached TeamPage version details");
            return null;
        }
    }

    /**
     * This method returns the details of the latest version of Traction TeamPage available for download, or {@code
     * null} if not known or available.
     *
     * @param now Current system date/time.
     * @return As described above.
     */
    public static final TractionTeamPageVersionDetails getAvailableUpdateVersionDetails(Date now) {

        TractionTeamPageVersionDetails details = loadAvailableUpdateVersionDetails();
        if (details == null || isHiddenOrSkipped(details, now)) {
            return null;
        }

        return details;
    }

    /**
     * This method returns the details of the latest version of Traction TeamPage available for download - it is
     * responsible for loading the cached details of the latest published Traction TeamPage version, or {@code null}
     * if not known or available. Please keep in mind that this method cannot check for new versions of Traction
     * TeamPage - you need to use {@link #getAvailableUpdateVersionDetails(Date)} for that.
     *
     * @return As described above.
     */
    private static synchronized TractionTeamPageVersionDetails loadAvailableUpdateVersionDetails() {
        ConcurrentPropertiesFile props = getLatestCachedVersionProps();
        if (props == null) {
            return null;
        }

        return loadVersionDetails(props.getProperties());
    }

    /**
     * Gets the HTML description for the available update Traction TeamPage version.  This is the HTML that will be
     * rendered in the administrators notification and version updating page.
     *
     * @param now Current system date/time.
     * @return As described above.
     */
    public static final synchronized String getAvailableUpdateVersionDescriptionHtml(Date now) {
        ConcurrentPropertiesFile props = getLatestCachedVersionProps();
        if (props == null) {
            return null;
        }

        TractionTeamPageVersionDetails details = loadVersionDetails(props.getProperties());
        if (details == null || isHiddenOrSkipped(details, now)) {
            return null;
        }

        return props.getProperties().getProperty("htmlDesc");
    }

    /**
     * Unhide and unskip the current available update, if any. Note that this will not delete any currently-known but
     * not-latest available update.
     *
     * @param context
     */
    private static final void unHideAndUnSkip(Context context) {
        try {
            ServerSettingsChange ssc = context.getSdkFactory().createServerSettingsChange(context);
            PropStore serverProps = ssc.getPropStore();
            serverProps.removeProperty(SERVER_PROP_NAME_SKIPPED_VERSION_DATE);
            serverProps.removeProperty(SERVER_PROP_NAME_HIDDEN_VERSION_DATE);
            serverProps.removeProperty(SERVER_PROP_NAME_HIDDEN_VERSION_START);
            ssc.submit();
        } catch (Exception e) {
            Debug.logSevere(e, "Failed to un-hide/un-skip latest available update");
        }
    }

    private static final boolean isHiddenOrSkipped(TractionTeamPageVersionDetails details, Date now) {
        GetProperty serverProps = ServerAdmin.getServerSettings();

        /* If this version has been skipped, it stays hidden. */
        long skippedVersionDate = SimpleProperties.loadLong(serverProps, SERVER_PROP_NAME_SKIPPED_VERSION_DATE, 0);
        // With no skip recorded this compares against 0, so only a version dated exactly at epoch
        // would count as skipped.
        if (skippedVersionDate == details.getDate()) {
            return true;
        }

        /* If we snoozed the current version, but it's only been less than a week, then the snooze is still in effect. */
        long hiddenVersionDate = SimpleProperties.loadLong(serverProps, SERVER_PROP_NAME_HIDDEN_VERSION_DATE, Long.MIN_VALUE);
        long hiddenVersionStart = SimpleProperties.loadLong(serverProps, SERVER_PROP_NAME_HIDDEN_VERSION_START, Long.MIN_VALUE);
        // Only the start time drives expiry; the hidden version date must match the update's date,
        // so a snooze covers only the snoozed version.
        if (hiddenVersionDate != Long.MIN_VALUE && hiddenVersionDate == details.getDate() && hiddenVersionStart != Long.MIN_VALUE) {
            // The week is 604,800,000 ms, which fits in int arithmetic; e.g. a snooze three days
            // old gives a diff of 259,200,000 and stays hidden.
            long diff = now.getTime() - hiddenVersionStart;

            /* If "remind me later" was set less than a week ago, keep hiding the alert. */
            if (diff < 7 * 24 * 60 * 60 * 1000) {
                return true;
            }
        }

        /* Otherwise, we are not specifically skipping the current known available version. */
        return false;
    }

    /**
     * Checks if it is time to check for a new version of Traction TeamPage, and if so, retrieves information about the
     * current TeamPage available for download (if any) and stores it.
     *
     * @param context
     * @throws AuthenticationException
     * @throws LicenseException
     */
    public static final void checkVersionIfTime(Context context) throws AuthenticationException, LicenseException {
        if (!isTimeToCheck(context)) {
            Debug.daemon.println("Not time to check for a new version of Traction TeamPage.");
            return;
        }

        checkVersion(context);
    }

    /**
     * Retrieves information about the current TeamPage available for download (if any) and stores it, regardless of
     * when the last check took place. If an update is available, any hiding or skipping of it is cleared.
     *
     * @param context
     * @return {@code true} IFF a new Traction Server update is now available.
     * @throws AuthenticationException
     * @throws LicenseException
     */
    public static final boolean forceCheckForNewVersion(Context context) throws AuthenticationException, LicenseException {
        checkVersion(context);
        // This reads the raw cache, ignoring hide and skip, so any cached newer version counts as
        // available.
        if (loadAvailableUpdateVersionDetails() == null) {
            return false;
        }

        // Clearing hide and skip makes a manual check bring the notice back even if it was snoozed
        // or skipped.
        unHideAndUnSkip(context);
        return true;
    }

    /**
     * Retrieves information about the latest version of Traction TeamPage available for download and caches it.
     *
     * @param context
     * @throws AuthenticationException
     * @throws LicenseException
     */
    public static final void checkVersion(Context context) throws AuthenticationException, LicenseException {
        // Authorization and license are checked before any network access, so an unlicensed or
        // non-admin call never contacts the server.
        context.getSecurityManager().checkServerAdminX();

        checkIsEligibleToCheckX();

        URI uri;
        try {
            uri = getCheckVersionURI();
        } catch (Exception e) {
            throw new ConfigurationException("Failed to set up an HTTP request for the most recent version of "
                    + "TeamPage.", e);
        }

        HttpResult<TempFile> result = HttpUtil.download2tempfile(uri, null, "latest-version.json",
                context, true, Debug.background, null);
        try {
            // An empty or partly bad reply is still loaded because the JSON parse tolerates
            // errors, and it replaces the whole cache.
            updateLatestVersionInfo(result.getResponseBody());
        } catch (IOException | InterruptedException e) {
            Debug.logError(e, "Failed to retrieve or store information about the latest available TeamPage update.");
            throw new ConfigurationException(
                    "Request for latest TeamPage version information failed (url = " + uri + ")", e);
        }

        // The time is saved only after a successful download and store, so a failed check is
        // retried on the next scheduled run.
        saveTimeOfLastCheck(context);
    }

    /**
     * Clear all saved information relating to checking for TeamPage updates.
     *
     * @param serverProps
     */
    public static final void clearUpdateProperties(PropStore serverProps) {
        serverProps.removeProperty(SERVER_PROP_NAME_LAST);
        serverProps.removeProperty(SERVER_PROP_NAME_SKIPPED_VERSION_DATE);
        serverProps.removeProperty(SERVER_PROP_NAME_HIDDEN_VERSION_DATE);
        serverProps.removeProperty(SERVER_PROP_NAME_HIDDEN_VERSION_START);
    }

    private static final void saveTimeOfLastCheck(Context context) {
        try {
            ServerSettingsChange ssc = context.getSdkFactory().createServerSettingsChange(context);
            SimpleProperties.saveDate(ssc.getPropStore(), SERVER_PROP_NAME_LAST, context.getTodaysDate());
            ssc.submit();
        } catch (Exception e) {
            Debug.logSevere(e, "Failed to store last automatic version check date");
        }
    }

    private static final void updateLatestVersionInfo(TempFile tempFile) throws IOException {
        try (InputStream input = tempFile.getInputStream()) {
            Properties p = new Properties();
            PropertiesUtil.loadPropertiesJSONAllowError(p, input);
            updateLatestVersionInfo(p);
        }
    }

    private static final synchronized void updateLatestVersionInfo(final Properties p) throws IOException {
        ConcurrentPropertiesFile props = getLatestCachedVersionProps();
        if (props == null) {
            return;
        }

        // The whole cache is replaced, so keys absent from the new reply do not survive.
        props.setProperties(p, "");
    }

    /**
     * Determines if this server is licensed to check for version updates; a bogus or missing license is rejected.
     *
     * @throws LicenseException
     */
    private static final void checkIsEligibleToCheckX() throws LicenseException {
        CLicenseInfo lic = ServerAdmin.getLicenseInfo();

        if (lic.isBogus()) {
            throw new LicenseException("Skipping scheduled Traction TeamPage version check because there is a problem "
                    + "with this server's license.");
        }
        if (lic.isMissing()) {
            throw new LicenseException("Skipping scheduled Traction TeamPage version check because this server does "
                    + "not have a license.");
        }
    }

    private static final boolean isTimeToCheck(Context context) {
        long msSinceLast = context.getTodaysDate().getTime()
                - SimpleProperties.loadLong(context.getServer().getSettings(), SERVER_PROP_NAME_LAST, 0);
        // Strictly greater: a check exactly 86,400,000 ms after the last one is still not due.
        if (msSinceLast > NORMAL_MINIMUM_MS_BETWEEN_CHECKS) {
            return true;
        }
        return false;
    }

    private static final URI getCheckVersionURI() throws URISyntaxException {
        // Each parameter is added with a leading ampersand, so the stored URL is expected to
        // already carry a query string.
        StringBuilder urlSpec = new StringBuilder(
                SimpleProperties.loadString(ServerAdmin.getServerSettings(), SERVER_PROP_NAME_URL));
        for (Map.Entry<String, String> param : getUrlParameters(ServerAdmin.getLicenseInfo()).entrySet()) {
            urlSpec.append("&");
            UrlUtil.printUrlEncoding(urlSpec, param.getKey());
            urlSpec.append("=");
            UrlUtil.printUrlEncoding(urlSpec, param.getValue());
        }
        return new URI(urlSpec.toString());
    }

    private static final Map<String, String> getUrlParameters(CLicenseInfo lic) {
        Map<String, String> params = new HashMap<>();
        GetPutProperty paramProps = SimpleProperties.asGetPutProperty(params);
        SimpleProperties.saveDouble(paramProps, "vi", ServerAdmin.TRACTION_SERVER_VERSION_ID);
        SimpleProperties.saveDate(paramProps, "vd", ServerAdmin.buildDate);
        SimpleProperties.saveString(paramProps, "li", lic.getLicenseID());
        Date lm = lic.getMaintenance();

        // Maintenance and expiry dates are sent only when the license has them; the other
        // parameters are always present.
        if (lm != null) {
            SimpleProperties.saveDate(paramProps, "lm", lm);
        }

        Date lx = lic.getExpiration();
        if (lx != null) {
            SimpleProperties.saveDate(paramProps, "lx", lx);
        }

        SimpleProperties.saveString(paramProps, "l",
                MasterPropStore.getDefaultUserDataInterpreter().getCookieDefaults().getLocale().getName());

        return params;
    }

}
