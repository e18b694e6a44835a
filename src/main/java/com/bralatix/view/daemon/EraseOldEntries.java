/*
 * Erases old journal entries from configured projects and posts one erasure record describing the
 * batch. generate reads its settings from the "erase_old_entries" property namespace, stopping
 * with a debug message if any is missing. It then builds a journal request whose focus range runs
 * from the epoch to now minus the configured age. Only if the daemon is enabled does it iterate
 * the matching entries, add each one to a single NewErasure, and submit that erasure to the log
 * project with the configured message.
 */
package com.bralatix.view.daemon;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.HistoryEntryFormat;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.admin.ServerAdmin;

public class EraseOldEntries extends TractionView {

    /**
     * Matches the whole max_age value: a positive integer without leading zeros followed by a
     * lowercase unit, such as "6month"; values like "0day", "3 days" or "3Month" fail and stop
     * generate.
     */
    public static final Pattern CALENDAR_SHIFT = Pattern.compile("([1-9][0-9]*)(week|month|year|day)");

    /**
     * Namespace holding every setting below; the PROP_NAME constants are keys inside it.
     */
    public static final String PROP_NS_ERASE_OLD_ENTRIES = "erase_old_entries";
    public static final String PROP_NAME_MAX_AGE = "max_age";
    public static final String PROP_NAME_ENABLED = "enabled";
    public static final String PROP_NAME_LOG_PROJ = "log_project";
    public static final String PROP_NAME_LOG_MESSAGE = "log_message";
    public static final String PROP_NAME_PROJECTS = "projects";
    public static final String PROP_NAME_MAX = "max";

    public EraseOldEntries(ViewAssembly assembly) {
        super(assembly);
    }

    public void generate() throws IOException {

        // Without a current journal there are no properties to read, so the method returns without
        // logging.
        if (!ServerAdmin.hasCurrentJournal()) {
            return;
        }

        GetProperty eraseEntriesJournalProps = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults().getNamespace(PROP_NS_ERASE_OLD_ENTRIES);
        // The log project is required because the erasure record is posted there; an unresolvable
        // value stops the run.
        Project logProject = context.getSdkFactory().createProject(SimpleProperties.loadShort(eraseEntriesJournalProps, PROP_NAME_LOG_PROJ));
        if (!logProject.isValid()) {
            Debug.daemon.println("[EraseOldEntries] This daemon requires an administrator to specify a project in which to log the erasure message.");
            return;
        }

        String logMsg = SimpleProperties.loadString(eraseEntriesJournalProps, PROP_NAME_LOG_MESSAGE, null);
        if (logMsg == null) {
            Debug.daemon.println("[EraseOldEntries] This daemon requires an administrator to specify the log message to be posted as a description of each erasure.");
            return;
        }

        // The empty default separates "not set" from a value whose ids or names resolve to no
        // projects, which is caught at the next check.
        String projsProp = SimpleProperties.loadString(eraseEntriesJournalProps, PROP_NAME_PROJECTS, "");
        if ("".equals(projsProp)) {
            Debug.daemon.println("[EraseOldEntries] No projects have been targeted.");
            return;
        }
        Set<? extends Project> projs = context.getSdkFactory().createProjectsFromIdsOrNames(projsProp);
        if (projs.isEmpty()) {
            Debug.daemon.println("[EraseOldEntries] This daemon requires an administrator to specify the projects from which entries should be erased.");
            return;
        }

        // "none" is the default that marks max_age as unset.
        String maxAge = SimpleProperties.loadString(eraseEntriesJournalProps, PROP_NAME_MAX_AGE, "none");
        if ("none".equals(maxAge)) {
            Debug.daemon.println("[EraseOldEntries] This daemon requires an administrator to specify the maximum age for articles can reach before they can be erased.");
            return;
        }

        // Copied so the settings below do not alter the context's default request.
        JournalRequest jreq = context.getDefaultJournalRequest().copy();
        jreq.setProjects(projs);
        // Caps how many entries one call erases; the default is 5.
        jreq.setMaxResults(SimpleProperties.loadInt(eraseEntriesJournalProps, PROP_NAME_MAX, 5));
        jreq.setIncludeHiddenArticles(true);
        jreq.setDraftPreviewMode(true);
        jreq.setIncludeHiddenArticles(true);
        // The context gets the same hidden and draft flags as the request, so entries read through
        // it include hidden articles and drafts too.
        context.setIncludeHiddenArticles(true);
        context.setDraftPreviewMode(true);
        jreq.setEntryFormat(new StackedEntryFormat());

        // Now set up the date range for the request
        Date now = new Date();
        Calendar c = DateFormats.getGregorianCalendar();
        c.setTime(now);
        Matcher m = CALENDAR_SHIFT.matcher(maxAge);
        if (!m.matches()) {
            Debug.daemon.println("[EraseOldEntries] The maximum age property '" + maxAge + "' could not be recognized.");
            return;
        }
        // The regex has already limited the unit to the four names getCalendarField maps, so its
        // -1 result is not reached here.
        int field = getCalendarField(m.group(2));
        int amount = NativeTypeConversion.stringToInt(m.group(1), 0);
        // Worked example: on day 100 of the year, "30day" subtracts 30 from DAY_OF_YEAR, giving
        // day 70; "2week" steps back two weeks. Calendar carries the change into earlier years.
        c.add(field, -amount);
        // Starting at the epoch means the range covers every entry older than the cutoff, not just
        // those in a recent window.
        StandardDateRange focus = new StandardDateRange(new Date(0l), c.getTime());
        jreq.setFocusRange(focus);

        // The project list is only built when daemon debugging is on, since it is used only in
        // this message.
        if (Debug.daemon.enabled()) {
            StringBuilder projsStr = new StringBuilder();
            for (Project p : jreq.getProjects()) {
                if (projsStr.length() != 0)
                    projsStr.append(", ");
                projsStr.append(p.getName());
            }
            Debug.daemon.println("[EraseOldEntries] Targeting ", DateFormats.getUrlDateTimeFormat().format(jreq.getFocusRange().getBeginDate()), " to ", DateFormats.getUrlDateTimeFormat().format(jreq.getFocusRange().getEndDate()), " in the projects " + projsStr);
        }

        // Iterate through the entries using the SDK ...
        if (!SimpleProperties.loadBoolean(eraseEntriesJournalProps, PROP_NAME_ENABLED, false)) {
            Debug.daemon.println("[EraseOldEntries] This daemon requires an administrator to explicitly enable it using the plug-in settings.");
            return;
        }

        EntryIterator entries = context.getJournal().getEntries(jreq);

        try {
            // One erasure collects every matched entry and is submitted once, so a batch produces
            // a single log record in the log project.
            NewErasure nr = context.getSdkFactory().createNewErasure(logProject);

            int count = 0;
            while (entries.hasNext()) {

                JournalRequest historyJreq = context.getDefaultJournalRequest().copy();
                historyJreq.setEntryFormat(new HistoryEntryFormat());
                historyJreq.setIncludeHiddenArticles(true);
                historyJreq.setDraftPreviewMode(true);
                historyJreq.setIncludeHiddenArticles(true);

                Entry e = entries.next();
                // All versions of the entry are marked, not only the version returned by the
                // iterator.
                nr.eraseAllVersions(e.getTractionId());

                count++;
                Debug.erase.println("Erasing entry ", e.getTractionId());
            }

            // Nothing is submitted when no entry matched, so no empty log record is posted.
            if (count == 0) {
                Debug.daemon.println("[EraseOldEntries] No articles to erase in this time slice.");
                return;
            }

            // The configured message becomes the erasure record's content; submit returns that
            // record's id for the log line.
            nr.setContent(logMsg);
            TractionId eraseRecID = nr.submit();

            Debug.log.println("[EraseOldEntries] Erased a batch of " + count + " entries. See log entry " + eraseRecID + ".");

        } catch (AuthenticationException ae) {

            // Raised when the daemon's user may not erase the matched entries; the trace goes to
            // the daemon debug stream.
            Debug.log.println("[EraseOldEntries] The user " + context.getUser().getName() + " configured for this daemon does not have permission to erase the specified articles.");
            ae.printStackTrace(Debug.daemon);
        } catch (SubmitException se) {

            // A failed submit leaves the batch unerased; the trace goes to the daemon debug
            // stream.
            Debug.log.println("[EraseOldEntries] Unable to complete the erase operation performed by " + context.getUser().getName() + ".");
            se.printStackTrace(Debug.daemon);
        }
    }

    public int getVolumeIndex() {
        return 0;
    }

    /**
     * Prints the current date and the date 50 weeks earlier, using the same Calendar.add step as
     * generate.
     */
    public static final void main(String[] args) {

        Calendar c = new GregorianCalendar();
        Date d = new Date();
        System.out.println("date = " + DateFormats.getExlfDateFormat().format(d));

        c.setTime(d);
        int field = Calendar.WEEK_OF_YEAR;
        int amount = 50;
        c.add(field, -amount);
        System.out.println("new  = " + DateFormats.getExlfDateFormat().format(c.getTime()));
    }

    /**
     * Maps a unit name to a Calendar field, ignoring case; any other string returns -1.
     */
    public static final int getCalendarField(String fieldStr) {

        if (fieldStr.equalsIgnoreCase("week"))
            return Calendar.WEEK_OF_YEAR;
        else if (fieldStr.equalsIgnoreCase("month"))
            return Calendar.MONTH;
        else if (fieldStr.equalsIgnoreCase("year"))
            return Calendar.YEAR;
        else if (fieldStr.equalsIgnoreCase("day"))
            return Calendar.DAY_OF_YEAR;

        return -1;
    }
}
