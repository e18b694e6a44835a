package com.bralatix.support;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.httpclient.HttpResult;
import com.bralatix.sdk.util.httpclient.HttpUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogOptions;
import com.bralatix.sdk.util.log.LogWriter;
import com.bralatix.sdk.util.log.OtherLogOptions;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.server.checkversion.CheckVersionUtil;
import core.traction.server.checkversion.TractionTeamPageVersionDetails;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;

import tsi.admin.ServerAdmin;

/**
 * Shared utility functions for support.
 */
public final class SupportUtil
{
    /**
     * The file (relative to the root directory of the server) where
     * check-version activity is logged. Do not include a leading
     * separator.
     */
    private static final String LOG_FILE_PATH =
        "logs" + File.separator + "checkversion.log";
    
    /**
     * Separator for output log.
     */
    private static final String LOG_FIELD_SEPARATOR = "\t";
    
    /**
     * Server-level property for retrieving the URL for latest version details.
     */
    private static final String SERVER_PROP_NAME_SUPPORT_CHECK_VERSION_LATEST_DETAILS_URL =
        "support_checkversion_latest_details_url";

    /**
     * Journal-level property for getting the id of the Project where
     * changelogs are found. Changelogs are used to provide descriptions of the
     * latest version.
     */
    private static final String JOURNAL_PROP_NAME_SUPPORT_CHECK_VERSION_CHANGELOG_PROJID =
        "support_checkversion_changelog_projid";

    /**
     * Journal-level property for the label name under which changelogs for
     * latest versions of TractionTeamPage are posted.
     */
    private static final String JOURNAL_PROP_NAME_SUPPORT_CHECK_VERSION_CHANGELOG_LABELNAME =
        "support_checkversion_changelog_labelname";
    
    /**
     * Journal-level property for getting the id of the default Project
     * for customer update tasks.
     */
    private static final String JOURNAL_PROP_NAME_IMPI_CUSTOMER_UPDATE_TASK_PROJECT_DEFAULT =
        "support_impi_customer_update_task_default_project";
    
    /**
     * Journal-level property for getting the id of the default Template
     * for customer update tasks.
     */
    private static final String JOURNAL_PROP_NAME_IMPI_CUSTOMER_UPDATE_TASK_TEMPLATE_DEFAULT =
        "support_impi_customer_update_task_default_template";
    
    /**
     * Journal-level property for getting the id of the default assignee
     * for customer update tasks.
     */
    private static final String JOURNAL_PROP_NAME_IMPI_CUSTOMER_UPDATE_TASK_ASSIGNED_DEFAULT =
        "support_impi_customer_update_task_default_assigned";
    
    /**
     * Name of form factory that builds the form for setting up a new
     * customer update task.
     */
    public static final String FORM_FACTORY_NAME_IMPI_CUSTOMER_UPDATE_SETUP =
        "support_impi_customer_update_setup";
    
    /**
     * Name of form factory that displays a form for making an update to a
     * customer over IMPI.
     */
    public static final String FORM_FACTORY_NAME_IMPI_CUSTOMER_UPDATE =
        "support_impi_customer_update";
    

    
    /**
     * Production source of latest-version properties; the toString text shows up when the supplier
     * is logged.
     */
    private static final Supplier<Properties> DEFAULT_PROPERTIES_PROVIDER =
        new Supplier<Properties>() {
            @Override
            public final String toString()
            {
                return "default latest version details from download server";
            }
            @Override
            public final Properties get()
            {
                // Throws ConfigurationException when no URL is configured and MessageException on
                // IO failure.
                return getLatestVersionDetailsPropsFromDownloadServer();
            }
    };
    
    /**
     * The log writer is created on first use, so the log file is not opened until a check-version
     * request is actually logged.
     */
    private static final LazyInitializer<PrintWriter> logWriter =
        new LazyInitializer<PrintWriter>() {
            @Override
            public final PrintWriter initialize()
            {
                return new PrintWriter(new LogWriter(getLogOptions()));
            }};
    
    /**
     * Basic information about the latest available update for
     * download, or null if no information has been loaded.
     */
    private static volatile AvailableUpdateInfo latestVersionDetails;
    
    private static final LogOptions getLogOptions()
    {
        // The relative path is mapped into the server's home, where its other logs lie.
        return OtherLogOptions.createInstanceForCustomLogFile("checkversion", Engine.config.getMappedSystemFile(LOG_FILE_PATH), true);
    }
    
    private SupportUtil()
    {
    }
    
    /**
     * See {@link #latestVersionDetails}.
     */
    public static final TractionTeamPageVersionDetails getLatestVersionDetails()
    {
        // Read the volatile field once into a local so the null check and the access use the same
        // instance.
        AvailableUpdateInfo use = latestVersionDetails;
        if (use == null) return null;
        return use.getDetails();
    }
    
    /**
     * See {@link #latestVersionDetails}.
     */
    public static final String getLatestVersionDescription()
    {
        // Single volatile read, as in getLatestVersionDetails.
        AvailableUpdateInfo use = latestVersionDetails;
        if (use == null) return null;
        return use.getDescription();
    }
    
    /**
     * See {@link #latestVersionDetails}.
     */
    public static final String getLatestVersionChangeLogUrl()
    {
        // Single volatile read, as in getLatestVersionDetails.
        AvailableUpdateInfo use = latestVersionDetails;
        if (use == null) return null;
        return use.getChangeLogUrl();
    }
    
    private static final String formatDateForData(Date date)
    {
        if (date == null) {
            // Keeps a column in the tab-separated log line when the request omitted the date.
            return "?";
        }
        // The zone is set on each call, so the formatter must not be shared with callers expecting
        // another zone.
        DateFormat fmt = DateFormats.getExlfDateFormat();
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(date);
    }
    
    /**
     * Unlike formatDateForData, a null date is not handled here; callers must pass a non-null
     * timestamp.
     */
    private static final String formatDateForRequestTimestamp(Date date)
    {
        DateFormat fmt = DateFormats.getLogFileDateFormat();
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(date);
    }
    
    private static final PrintWriter log()
    {
        try {
            // Falls back to the debug log if the custom log file cannot be set up, so the request
            // line is still recorded.
            return logWriter.get();
        }
        catch (ConcurrentException e) {
            Debug.logError(e, "Failed to initialize check version log.");
            return Debug.log;
        }
    }
    
    /**
     * Creates a {@link TractionTeamPageVersionDetails} object from the properties
     * passed in the check-version request.
     */
    public static final TractionTeamPageVersionDetails getRequestVersionDetails(GetProperty reqProps)
    {
        // A missing "vi" gives -1.0, and the name then falls back to "-1.0", its text form.
        double reqId = SimpleProperties.loadDouble(reqProps, "vi", -1.0);
        String reqName = SimpleProperties.loadString(reqProps, "vn", String.valueOf(reqId));
        // A missing "vd" gives -1, which later formats as a date just before the epoch rather than
        // "?".
        long reqDate = SimpleProperties.loadLong(reqProps, "vd", -1L);
        return CheckVersionUtil.createVersionDetails(reqName, reqId, reqDate);
    }
    
    /**
     * Builds one tab-separated line: timestamp, license id, expiration, maintenance, version date,
     * version id.
     */
    public static final String getCheckVersionRequestLogLine(Date now, TractionTeamPageVersionDetails reqVersionDetails, GetProperty reqProps)
    {
        TractionLocale curLocale = ThreadLocalData.getLocale();
        // The line is formatted in the server's default locale so log entries look the same
        // whatever the requester's locale is.
        ThreadLocalData.setLocale(ServerConfiguration.getInstance().getI18nFactory().getDefaultLocale());
        try {
            return getCheckVersionRequestLogLine_(now, reqVersionDetails, reqProps);
        }
        finally {
            // Always restores the caller's locale, even if formatting throws.
            ThreadLocalData.setLocale(curLocale);
        }
    }
    
    private static final String getCheckVersionRequestLogLine_(Date now, TractionTeamPageVersionDetails reqVersionDetails, GetProperty reqProps)
    {
        // Absent license fields are written as "?" so every line has the same number of columns.
        String licenseId = SimpleProperties.loadString(reqProps, "li", "?");
        String expirationDateStr = formatDateForData(SimpleProperties.loadDate(reqProps, "lx", null));
        String maintenanceDateStr = formatDateForData(SimpleProperties.loadDate(reqProps, "lm", null));
        StringBuilder line = new StringBuilder();
        line.append(formatDateForRequestTimestamp(now));
        line.append(LOG_FIELD_SEPARATOR);
        line.append(licenseId);
        line.append(LOG_FIELD_SEPARATOR);
        line.append(expirationDateStr);
        line.append(LOG_FIELD_SEPARATOR);
        line.append(maintenanceDateStr);
        line.append(LOG_FIELD_SEPARATOR);
        // reqVersionDetails must not be null.
        line.append(formatDateForData(new Date(reqVersionDetails.getDate())));
        line.append(LOG_FIELD_SEPARATOR);
        line.append(reqVersionDetails.getId());
        return line.toString();
    }
    
    public static final void logCheckVersionRequest(Context context, TractionTeamPageVersionDetails reqVersionDetails, GetProperty reqProps)
    {
        logCheckVersionRequest(context.getTodaysDate(), reqVersionDetails, reqProps);
    }
    
    private static final void logCheckVersionRequest(Date now, TractionTeamPageVersionDetails reqVersionDetails, GetProperty reqProps)
    {
        // Println on a PrintWriter swallows IO errors, so a logging failure never fails the
        // request.
        final PrintWriter log = log();
        log.println(getCheckVersionRequestLogLine(now, reqVersionDetails, reqProps));
    }
    
    /**
     * Returns the server-level property setting for the URL that provides the
     * details about the latest version of TractionTeamPage that is available on
     * the download site. Returns null if no URL has been configured.
     */
    public static final String getUrlForLatestVersionDetails()
    {
        return SimpleProperties.loadString(
            ServerAdmin.getServerSettings(),
            SERVER_PROP_NAME_SUPPORT_CHECK_VERSION_LATEST_DETAILS_URL);
    }
    
    public static final Properties getLatestVersionDetailsPropsFromDownloadServer()
            throws MessageException
    {
        // A null URL means the property is unset; the check turns that into a configuration error
        // shown to the admin.
        String url = getUrlForLatestVersionDetails();
        if (url == null) {
            throw new ConfigurationException(
                    "No URL has been configured to provide the latest available version details.");
        }
        
        try {
            Debug.daemon.println("Requesting latest available version details from ", url);
            
            // The whole response is read into memory and parsed in Java properties format,
            // "key=value" per line.
            HttpResult<String> result = HttpUtil.download2string(java.net.URI.create(url), null);
            StringReader reader = new StringReader(result.getResponseBody());
            Properties p = new Properties();
            p.load(reader);
            Debug.daemon.println("Retrieved latest TeamPage version information from ", url, " -> ", p);
            return p;
        }
        catch (IOException | InterruptedException e) {
            Debug.logError(e, "Failed to retrieve " + url);
            // The IO failure is logged with the URL and rethrown wrapped so callers only handle
            // MessageException.
            throw new MessageException(e);
        }
    }
    
    /**
     * Attempts to load information about the latest version of TractionTeamPage on
     * the direct download server. Requires server administrator rights.
     * <p/>
     * Caution: this method will throw errors that should only be shown to
     * end-users. This method should <EM>not</EM> be invoked from a
     * daemon job.
     */
    public static final void updateLatestAvailableVersionInfo(Context context) throws AuthenticationException
    {
        // Throws before any network access when the caller is not a server admin.
        context.getSecurityManager().checkServerAdminX();
        try {
            tryToUpdateLatestAvailableVersionInfo(context, DEFAULT_PROPERTIES_PROVIDER);
        }
        catch (IOException e) {
            // Only IOException is wrapped here; configuration and message exceptions from the
            // refresh reach the caller unchanged.
            Debug.logError(e, "Unexpected error attempting to refresh latest version details");
            throw new ConfigurationException(
                "An unexpected error was encountered attempting to load the details about the latest available" +
                " version. Please try again later.");
        }
    }
    
    /**
     * The supplier is a parameter so the property source can be swapped; latestVersionDetails is
     * changed only when every step succeeds.
     */
    private static final void tryToUpdateLatestAvailableVersionInfo(
            Context context,
            Supplier<Properties> propertiesProvider) throws IOException, MessageException, ConfigurationException
    {
        Debug.daemon.println("Trying to update latest available TeamPage version details.");
        GetProperty latestVersionProps = MapPropertyStore.fromUnknownMap(
                "latest version details properties", propertiesProvider.get());
        TractionTeamPageVersionDetails details = CheckVersionUtil.loadVersionDetails(latestVersionProps);
        Debug.daemon.println("Latest available TeamPage version details: ", details);
        
        // Null from loadVersionDetails means required properties were missing, and the previous
        // value stays in place.
        if (details == null) {
            throw new ConfigurationException(
                    "The latest version details did not include one or more required properties.");
        }
        
        Entry matchingChangeLog = getMatchingChangeLog(context, details.getName());
        
        // The "desc" property from the download server is used only when no changelog description
        // is found; absent, it is "".
        String desc = getDescriptionFromChangeLog(
                matchingChangeLog,
                SimpleProperties.loadString(latestVersionProps, "desc", ""));
        
        String changeLogUrl = getChangeLogUrl(matchingChangeLog);
        
        // A single volatile write publishes the new info to all threads at once.
        latestVersionDetails = new AvailableUpdateInfo(details, desc, changeLogUrl);
    }

    /**
     * Attempts to load the latest customer changelog and returns it only if
     * its title contains the name of the latest version of TeamPage.
     * Returns null if no changelog project or label is configured, or if
     * the latest changelog does not match the version name.
     */
    private static final Entry getMatchingChangeLog(
            Context context,
            String versionName)
    {
        // Copies the default request so the sort, project and paging changes below do not alter
        // the context's own request.
        JournalRequest jrequest = context.getDefaultJournalRequest().copy();
        
        Project_ changeLogProj = Engine.atoms.getProject(getChangeLogProjectId());
        // A project id of -1 (property unset) yields an invalid project here.
        if (!changeLogProj.isValid()) {
            Debug.logWarning("Not retrieving latest customer changelog because no changelog space has been" +
                " selected.");
            return null;
        }
        
        LabelName changeLogTag = getChangeLogLabelName(changeLogProj);
        if (changeLogTag == null) {
            Debug.logWarning("Not retrieving latest customer changelog because no valid changelog label" +
                " name has been supplied.");
            return null;
        }
        
        // Only the single newest labeled entry is examined; older changelogs are never searched
        // for a match.
        jrequest.setSortOrder(2);
        jrequest.setSearchActive(false);
        jrequest.setProject(changeLogProj);
        jrequest.setMaxResults(1);
        jrequest.setVolume('n');
        jrequest.setRenderer("html");
        // The search is limited to a window of 15 around today's date, so a changelog outside that
        // range is not found.
        jrequest.setFocusRange(
            new StandardDateRange(
                context.getTodaysDate(),
                15));
        EntryIterator changeLogs = context.getJournal().getLabeledEntries(changeLogTag, jrequest);
        Debug.daemon.println("Looking for changelog in " + changeLogProj + " tagged " + changeLogTag);
        if (changeLogs.hasNext()) {
            Entry latestChangeLog = changeLogs.nextEntry();
            
            // Plain substring test: version name "5.1" also matches a title containing "5.10".
            if (latestChangeLog.getTitleText().contains(versionName)) {
                Debug.daemon.println("Latest changelog matches version name '", versionName, "'");
                return latestChangeLog;
            }
            else {
                Debug.daemon.println("Latest changelog does not match version name '", versionName, "'");
            }
        }
        return null;
    }
    
    /**
     * Returns the LabelName in the given Project under which customer
     * changelogs are posted, or null if no label name has been configured
     * or the label name cannot be loaded.
     */
    private static final LabelName getChangeLogLabelName(Project_ changeLogProj)
    {
        String lnStr = getChangeLogLabelNameString();
        // Blank or unset label name is treated as not configured.
        if (StringUtils.isBlank(lnStr)) {
            Debug.logWarning("Not retrieving latest customer changelog because no changelog space has been" +
                " selected.");
            return null;
        }
        try {
            return changeLogProj.getLabelName(lnStr);
        }
        catch (RuntimeException e) {
            Debug.logError(e, "Unable to load the customer changelog for the latest release");
            return null;
        }
    }
    
    /**
     * Returns the journal property that gives the id of the Project
     * where the latest customer changelogs are posted, or -1.
     */
    private static final int getChangeLogProjectId()
    {
        // Returns -1 when the property is absent.
        return SimpleProperties.loadInt(
            ServerAdmin.getJournalInfo().getJournalProperties(),
            JOURNAL_PROP_NAME_SUPPORT_CHECK_VERSION_CHANGELOG_PROJID,
            -1);
    }
    
    /**
     * Returns the journal property that gives the label name under
     * which the latest customer changelogs are posted.
     */
    private static final String getChangeLogLabelNameString()
    {
        return SimpleProperties.loadString(
            ServerAdmin.getJournalInfo().getJournalProperties(),
            JOURNAL_PROP_NAME_SUPPORT_CHECK_VERSION_CHANGELOG_LABELNAME);
    }

    /**
     * Gets the HTML content of the second item of the changelog, or returns
     * the given default value if no changelog exists or it has no such
     * non-empty item.
     */
    private static final String getDescriptionFromChangeLog(
            Entry changeLogEntry,
            String defaultValue)
    {
        String ret = null;
        if (changeLogEntry != null) {
            ItemIterator items = changeLogEntry.getItems();
            // The first item is skipped; the description comes from the second item only.
            if (items.hasNext()) {
                // skip the first item
                items.next();
                if (items.hasNext()) {
                    Item item = items.next();
                    Debug.daemon.println("Using ", item.getTractionId(), " for changelog description.");
                    // Trimmed so whitespace-only content counts as empty below.
                    ret = StringUtils.trim(item.getContentHtmlText());
                }
            }
        }
        
        // Empty or missing content falls back to defaultValue; e.g. "  " trims to "" and becomes
        // defaultValue.
        return ObjectUtils.defaultIfNull(
            StringUtils.defaultIfEmpty(ret, null),
            defaultValue);
    }
    
    /**
     * Gets the permalink for the latest changelog, or returns null.
     */
    private static final String getChangeLogUrl(Entry changeLogEntry)
    {
        if (changeLogEntry == null) {
            return null;
        }
        
        // Fully qualified mode makes the permalink usable outside the current page.
        return changeLogEntry.getPermalink(
            changeLogEntry.getJournalRequest().getContext().getUrl().getUrlGenerator().setFullyQualifyMode(
                1));
    }
    
    /**
     * Returns the Project that receives new posts about customer updates
     * made over IMPI, as configured in the current journal's properties.
     * 
     * @return the Project, or null
     */
    public static final Project getDefaultImpiCustomerUpdateTaskProject(Context context)
    {
        int projId = context.getJournal().getJournalProperties().getIntProperty(
                JOURNAL_PROP_NAME_IMPI_CUSTOMER_UPDATE_TASK_PROJECT_DEFAULT);
        // invalidToNull maps an unset or bad project id to null.
        return HasBasicProperties.invalidToNull(context.getSdkFactory().createProject(projId));
    }
    
    /**
     * Returns the user that by default is assigned customer update tasks
     * posted over IMPI.
     * 
     * @return the user to assign, or null if no valid default has been specified
     */
    public static final User getDefaultImplCustomerUpdateAssignee(Context context)
    {
        int userId = context.getJournal().getJournalProperties().getIntProperty(
                JOURNAL_PROP_NAME_IMPI_CUSTOMER_UPDATE_TASK_ASSIGNED_DEFAULT);
        // Unset, invalid or built-in users all yield null, so callers need not check for them.
        return User.invalidOrBuiltInToNull(context.getSdkFactory().createUser(userId));
    }
}
