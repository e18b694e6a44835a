/*
 * Writes one line per HTTP request in W3C extended log format through the SDK's w3c debug channel.
 * The configuration file sets which of the fixed fields are active; inactive fields are written as
 * a dash, so every line keeps the same columns. print checks the enabled and request-kind flags,
 * makes sure the header block exists, and then formats the active fields through one index-based
 * dispatch. The nested Manager writes the header and footer and archives the file on rotation.
 * TRACTION_W3C_LOGGER exposes rotation and the flags to the SDK's logging framework.
 */
package tsi.http;

import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogManager;
import com.bralatix.sdk.util.log.W3CLogger;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

public final class w3cLogger
{
    /**
     * Written for inactive fields and for values the request does not have.
     */
    private static final String INACTIVE_OR_EMPTY_FIELD_VALUE = "-";
    /**
     * Appended after every field, including the last, so each line ends with a tab.
     */
    private static final String FIELD_DELIMITER = "\t";
    private static final String QUOTE = "\"";

    /**
     * The header, footer and archive steps all synchronize on the single manager instance, so a
     * header check cannot interleave with a rotation on another thread.
     */
    private static final class Manager
    {

        /**
         * Headers are written only when the log file does not exist yet, so a new or freshly
         * archived file starts with its header block exactly once.
         */
        private final synchronized void writeHeadersIfNecessary()
        {
            if (logFileExists())
            {
                return;
            }

            Debug.w3c.println("#Version: 1.0");

            StringBuilder fields = new StringBuilder(1024);
            fields.append("#Fields: ");
            // Each field name is followed by a space, so the Fields line ends with a trailing
            // space.
            for (String fieldname : FIELDNAMES)
            {
                fields.append(fieldname).append(" ");
            }
            Debug.w3c.println(fields);

            Debug.w3c.println("#Software: Traction TeamPage 7.0 ("
                    + ServerAdmin.TRACTION_SERVER_VERSION_ID + ")");

            DateFormat dateFormat = w3cLogger.getDateFormat();
            DateFormat timeFormat = w3cLogger.getTimeFormat();
            // One timestamp feeds both Start-Date and Date, so the two headers match.
            Date now = new Date();
            Debug.w3c.println("#Start-Date: " + dateFormat.format(now) + " "
                    + timeFormat.format(now));
            Debug.w3c.println("#Date: " + dateFormat.format(now) + " "
                    + timeFormat.format(now));

        }

        /**
         * The footer must be written and the file archived before the headers, because the headers
         * are only written once the log file is absent.
         */
        public final synchronized File rotate()
        {
            File renamed = writeFootersAndArchive();
            writeHeadersIfNecessary();
            return renamed;
        }

        private final synchronized File writeFootersAndArchive()
        {
            // With no log file there is nothing to close, so no footer is written and null is
            // returned.
            if (!logFileExists())
            {
                return null;
            }

            Date d = new Date();

            Debug.w3c.println("#End-Date: " + w3cLogger.getDateFormat().format(d) + " "
                    + w3cLogger.getTimeFormat().format(d));

            return LogManager.archive(ServerAdmin.getServerDataInterpreter()
                    .getExlfLogfile(), d);
        }

    }

    /** Field order in the log file */
    private static final String[] FIELDNAMES = new String[] {
        "DATE", "TIME", "CS-URI", "CS-URI-QUERY", "C-IP", "C-DNS",
        "CS-USERNAME", "BYTES", "CS(USER-AGENT)", "TIME-TAKEN", "CS-VERSION",
        "CS(REFERER)", "SC-STATUS", "CS-METHOD", "CS-BYTES", "CS-FROM", "X-SKIN",
            "CS-URI-STEM"
    };

    /**
     * Set only by initConfiguration; print dereferences it, so initConfiguration must run before
     * logging is enabled.
     */
    private static volatile w3cLogger instance;
    private static volatile boolean enabled_;
    /**
     * Both request-kind flags start false, so self-induced and internal WebDAV requests are
     * skipped until the flags are turned on.
     */
    private static volatile boolean logSelfInduced = false;
    private static volatile boolean logInternalWebdav = false;

    private static final String W3CLOG_CONFIGURATION_FILENAME = "w3c.properties";
    private static final boolean logFileExists()
    {
        return Debug.w3cWriter.logFileExists();
    }

    /**
     * Wraps the value in double quotes and doubles each embedded quote; for example, ab"c becomes
     * "ab""c".
     */
    private static final String getQuotedLiteral(String s)
    {
        return QUOTE + StringUtil.findReplace(s, QUOTE, QUOTE + QUOTE) + QUOTE;
    }

    private static final String getConfigurationFilePath()
    {
        return "config" + File.separator + "logs" + File.separator
                + W3CLOG_CONFIGURATION_FILENAME;
    }

    /**
     * A field is active only if its property value starts with a lowercase t. For example,
     * CS-URI=true is active, while True, yes or a missing entry leave it inactive.
     */
    private static final w3cLogger createInstance()
    {
        Properties p = Engine.config.loadCumulativeProperties(getConfigurationFilePath());
        boolean[] active = new boolean[FIELDNAMES.length];
        for ( int i=0; i<FIELDNAMES.length; i++ ) {
            String val = p.getProperty(FIELDNAMES[i]);
            if (val != null && val.startsWith("t"))
                active[i] = true;
            else
                active[i] = false;
        }
        return new w3cLogger(active);
    }

    public static final void initConfiguration()
    {
        initConfiguration(false);
    }

    public static final void resetConfiguration()
    {
        initConfiguration(true);
    }

    /**
     * Without force, an existing configuration is kept; resetConfiguration forces a reread of the
     * file.
     */
    private static final void initConfiguration(boolean force)
    {
        if (instance != null && !force)
        {
            return;
        }
        instance = createInstance();
    }


    private static final Manager manager = new Manager();

    /**
     * Indexed in step with FIELDNAMES: position i says whether FIELDNAMES[i] is logged.
     */
    private final boolean[] activeFieldIndices;

    private static final void setEnabled(boolean enabled)
    {
        enabled_ = enabled;
    }

    private static final boolean enabled()
    {
        return enabled_;
    }

    private static final DateFormat getDateFormat()
    {
        return DateFormats.getExlfDateFormat();
    }

    private static final DateFormat getTimeFormat()
    {
        return DateFormats.getExlfTimeFormat();
    }


    /**
     * The entry line is written outside the manager's lock; only the header check is synchronized.
     */
    public static final void print(TsiServletRequest req)
    {
        if (shouldLog(req))
        {
            manager.writeHeadersIfNecessary();
            Debug.w3c.println(instance.getLogEntry(req));
        }
    }


    /**
     * Disabled logging rejects every request. Otherwise self-induced and internal WebDAV requests
     * are rejected only while their own flag is false.
     */
    private static final boolean shouldLog(TsiServletRequest req)
    {
        if (!enabled())
        {
            return false;
        }
        if ((req.isSelfInduced() && !logSelfInduced)
                || (req.isInternalWebdavRequest() && !logInternalWebdav))
        {
            return false;
        }
        return true;
    }

    private w3cLogger(boolean[] active)
    {
        activeFieldIndices = active;
    }

    /**
     * Every field takes one tab-terminated slot. For example, with only CS-METHOD active, a GET
     * request produces 13 dashes, then GET, then 4 more dashes, each followed by a tab.
     */
    public final String getLogEntry(TsiServletRequest req)
    {
        final StringBuilder logEntry = new StringBuilder(1024);
        for ( int index=0; index<activeFieldIndices.length; index++) {
            if (!activeFieldIndices[index]) 
                logEntry.append(INACTIVE_OR_EMPTY_FIELD_VALUE);
            else
                appendField(req, logEntry, index);
            logEntry.append(FIELD_DELIMITER);
        }
        return logEntry.toString();
    }


    /**
     * The case numbers must match the positions in FIELDNAMES; any index outside 0 to 17 writes a
     * question mark.
     */
    private final void appendField(TsiServletRequest req, StringBuilder logEntry, int index)
    {
        switch (index)
        {
        case 0:
            printDate(logEntry, req);
            break;
        case 1:
            printTime(logEntry, req);
            break;
        case 2:
            printCsUri(logEntry, req);
            break;
        case 3:
            printCsUriQuery(logEntry, req);
            break;
        case 4:
            printCIp(logEntry, req);
            break;
        case 5:
            printCDns(logEntry, req);
            break;
        case 6:
            printCsUsername(logEntry, req);
            break;
        case 7:
            printBytes(logEntry, req);
            break;
        case 8:
            printCsUserAgent(logEntry, req);
            break;
        case 9:
            printTimeTaken(logEntry, req);
            break;
        case 10:
            printCsVersion(logEntry, req);
            break;
        case 11:
            printCsReferer(logEntry, req);
            break;
        case 12:
            printScStatus(logEntry, req);
            break;
        case 13:
            printCsMethod(logEntry, req);
            break;
        case 14:
            printCsBytes(logEntry, req);
            break;
        case 15:
            printCsFrom(logEntry, req);
            break;
        case 16:
            printXskin(logEntry, req);
            break;
        case 17:
            printCsUriStem(logEntry, req);
            break;
        default:
            logEntry.append("?");
        }
    }
    

    /**
     * Uses the time at which the entry is written, not the time the request arrived; printTime
     * does the same.
     */
    private final void printDate(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(getDateFormat().format(new Date()));
    }

    private final void printTime(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(getTimeFormat().format(new Date()));
    }

    private final void printCsUri(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(req.getRequestURI());
    }

    /**
     * A request without a query string logs a dash.
     */
    private final void printCsUriQuery(StringBuilder logentry, final TsiServletRequest req)
    {
        String qstring = req.getQueryString();
        if (qstring != null)
            logentry.append(qstring);
        else
            logentry.append(INACTIVE_OR_EMPTY_FIELD_VALUE);
    }

    private final void printCsUriStem(StringBuilder logentry, final TsiServletRequest req)
    {
        // The stem is the request URI without any query part
        String uri = StringUtils.defaultString(req.getRequestURI());
        int offset = uri.indexOf("?");
        if (offset != -1) uri = uri.substring(0,offset);
        logentry.append(uri);
    }

    private final void printCIp(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(req.getRemoteIpAddress());
    }

    /**
     * The remote host is logged only when the server's getLogIPaddress setting is true; otherwise
     * a dash is written.
     */
    private final void printCDns(StringBuilder logentry, final TsiServletRequest req)
    {
        if (ServerAdmin.getServerDataInterpreter().getLogIPaddress())
        {
            logentry.append(req.getRemoteHost());
        }
        else
        {
            logentry.append(INACTIVE_OR_EMPTY_FIELD_VALUE);
        }
    }

    /**
     * Uses the user already cached on the request; with none, an empty quoted literal is written.
     */
    private final void printCsUsername(StringBuilder logentry, final TsiServletRequest req)
    {
        final User_ theUser = req.getCachedUser();
        final String userName = (theUser != null) ? theUser.getName() : "";
        logentry.append(getQuotedLiteral(userName));
    }

    /**
     * Bytes the response has written, as reported when the entry is built.
     */
    private final void printBytes(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(req.getResponse().getBytesWritten());
    }

    private final void printCsUserAgent(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(getQuotedLiteral(req.getHeader("User-Agent")));
    }

    /**
     * Converts requestDuration to seconds by dividing by 1000, so 1534 is logged as 1.534. A dash
     * is written when timing is off.
     */
    private final void printTimeTaken(StringBuilder logentry, final TsiServletRequest req) 
    {
        if (req.isTimingEnabled()) {
            double secs = ((double) req.requestDuration) /1000.0;
            logentry.append(secs);
        } else
            logentry.append(INACTIVE_OR_EMPTY_FIELD_VALUE);
    }
    

    private final void printCsVersion(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(getQuotedLiteral(req.getProtocol()));
    }

    /**
     * Unlike the user agent, the referrer is written unquoted, and a dash is written when the
     * header is absent.
     */
    public static final void printCsReferer(StringBuilder logentry,
            final TsiServletRequest req)
    {
        String ref = req.getHeader("referer");
        if (ref != null)
            logentry.append(ref);
        else
            logentry.append(INACTIVE_OR_EMPTY_FIELD_VALUE);
    }

    private final void printScStatus(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(req.getResponse().getStatus());
    }

    private final void printCsMethod(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(req.getMethod());
    }

    /**
     * Bytes read from the request, as opposed to the response bytes in the BYTES field.
     */
    private final void printCsBytes(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(req.getBytesRead());
    }

    /**
     * This field has no data source, so an active CS-FROM column always holds a dash.
     */
    private final void printCsFrom(StringBuilder logentry, final TsiServletRequest req)
    {
        logentry.append(INACTIVE_OR_EMPTY_FIELD_VALUE);
    }

    /**
     * Writes the current skin name quoted, or an empty quoted literal when there is no context or
     * no skin name.
     */
    private final void printXskin(StringBuilder logentry, final TsiServletRequest req)
    {
        if (req.ctx != null && req.ctx.curSkinName != null)
            logentry.append(getQuotedLiteral(req.ctx.curSkinName));
        else
            logentry.append(getQuotedLiteral(""));
    }
    

    /**
     * Adapter through which the SDK's log management rotates this log and sets the enabled and
     * request-kind flags. The flags are volatile, so request threads see the changes.
     */
    public static final W3CLogger TRACTION_W3C_LOGGER = new W3CLogger()
    {
        @Override
        public final File rotate()
        {
            return manager.rotate();
        }

        @Override
        public final void setEnabled(boolean enabled)
        {
            w3cLogger.setEnabled(enabled);
        }

        @Override
        public final boolean enabled()
        {
            return w3cLogger.enabled();
        }

        @Override
        public final void setLogSelfInduced(boolean log)
        {
            logSelfInduced = log;
        }

        @Override
        public final void setLogInternalWebdav(boolean log)
        {
            logInternalWebdav = log;
        }

    };

}
