/*
 * Checks whether co-occurrence reports are due and, if so, queries the journal for report entries
 * not tagged disabled, then builds and sends a ReportMessage for each one. The call path runs from
 * generate through generate_ to shouldSendReportsNow, then to generateAndSendAllReports, which
 * gets its query from getJournalRequestForReportsQuery. The next report time is scheduled only
 * when the batch counts as a success. A static flag, guarded by the class monitor, stops two runs
 * of this daemon in the same class loader from overlapping.
 */
package com.bralatix.cooccurrencereports.view.daemon;

import com.bralatix.sdk.view.ViewAssembly;
import com.google.common.collect.ImmutableSet;
import com.bralatix.cooccurrencereports.ReportMessage;
import com.bralatix.cooccurrencereports.util.ReporterScheduleManager;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Daemon that generates and sends out co-occurrence reports when they are due.
 */
public final class ScheduledReportSender extends TractionView {

    /**
     * Shared by every instance of this class and read or written only while holding the class
     * monitor.
     */
    private static boolean runningAlready = false;

    public ScheduledReportSender(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public void generate() throws IOException {
        Debug.daemon.println("[co-occurrence reporter] Running...");
        // The check and the set sit in one synchronized block, so two threads can never both see
        // false and run together. A second caller returns at once instead of waiting for the
        // first.
        synchronized (ScheduledReportSender.class) {
            if (runningAlready) {
                Debug.daemon.println("[co-occurrence reporter] Another instance of this daemon is " +
                    "running already. Stopping this one (", Thread.currentThread().getName(), ").");
                return;
            }
            runningAlready = true;
        }
        // The flag is reset in finally, so it is cleared even when generate_ throws. Without that,
        // every later run would see the flag still set and stop.
        try {
            generate_();
        } finally {
            synchronized (ScheduledReportSender.class) {
                runningAlready = false;
            }
        }
    }

    private final void generate_() {
        if (! shouldSendReportsNow()) {
            Debug.daemon.println("[co-occurrence reporter] Not time to send reports.");
            return;
        }
        Debug.daemon.println("[co-occurrence reporter] Time to send reports.");

        // When the batch reports failure, the schedule is not advanced, so the next scheduled time
        // is not moved forward.
        if (generateAndSendAllReports()) {
            ReporterScheduleManager.scheduleNextReportTime(context);
        }
    }

    /**
     * The schedule is checked first, so the forceSendNow property is only loaded when the
     * scheduled time has not been reached.
     */
    private final boolean shouldSendReportsNow() {
        // Either the scheduled time has been reached, or else the "forceSendNow" property has been set "true".
        // This daemon never sets that property "false".
        if (ReporterScheduleManager.isTimeToSend(context))
            return true;

        // Lets other code signal that reports should be sent out immediately.
        if (SimpleProperties.loadBoolean(context.getUrl(), "forceSendNow", false))
            return true;

        return false;
    }

    /**
     * Returns true when there are no entries, when all reports are sent, or when at least one is
     * sent. It returns false on a mail configuration failure or when every entry fails. For
     * example, 5 entries with 2 failures returns true, while 3 entries with 3 failures returns
     * false.
     */
    private final boolean generateAndSendAllReports() {
        int totalEntryCount = 0;
        List<Entry> failedToSend = new ArrayList();

        // Get a list of all the cooccurrencereport entries that we should send out, and loop through it.
        EntryIterator reportEntries = context.getJournal().getEntries(getJournalRequestForReportsQuery());
        if (! reportEntries.hasNext()) {
            Debug.log.println("[co-occurrence reporter] The reporter did not find any enabled cooccurrence report entries for which to send automated reports.");
            return true; // nothing to send counts as success
        }

        while (reportEntries.hasNext()) {
            Entry reportEntry = reportEntries.next();
            totalEntryCount++;
            try {
                // Send the report for this entry.
                ReportMessage message = ReportMessage.forEntry(context, reportEntry);
                message.send();
                Debug.log.println("[co-occurrence reporter] Sent message for " + reportEntry + " to " +
                    message.getRecipients());
                
            } catch (Exception e) {
                Debug.log.println("[co-occurrence reporter] WARNING: Failed to message for " + reportEntry);
                e.printStackTrace(Debug.log);
                // A MailConfigurationException ends the whole loop at once, so the remaining
                // entries are not tried and are not counted in failedToSend. Any other exception
                // only marks this one entry as failed.
                if (e instanceof MailConfigurationException) {
                    Debug.log.println("[co-occurrence reporter] This failure appears to be caused by missing " +
                        "or incorrect SMTP settings for this server. Reporter is quitting and will try again " +
                        "when SMTP settings are corrected (see Server Setup | Email > SMTP).");
                    return false; // repeat when settings corrected
                }
                // keep sending the others
                failedToSend.add(reportEntry);
            }
        }

        if (failedToSend.isEmpty()) {
            Debug.log.println("[co-occurrence reporter] Successfully generated and sent reports for all " +
                totalEntryCount + " enabled cooccurrence report entries.");
            return true;

        } else {
            int failureToSendCount = failedToSend.size();
            
            boolean successfullySentAtLeastOne;
            // The counts are equal only when no send succeeded. For example, totalEntryCount 4 and
            // failureToSendCount 4 gives false, while 4 and 1 logs "Sent 3 reports" and gives
            // true.
            if (failureToSendCount == totalEntryCount) {
                Debug.log.println("[co-occurrence reporter] Failed to send any of the " + totalEntryCount +
                    " reports for these entries:");
                successfullySentAtLeastOne = false;
            } else {
                Debug.log.println("[co-occurrence reporter] Sent " + (totalEntryCount - failureToSendCount) +
                    " reports, but failed to send reports for the following " + failureToSendCount + " entries:");
                successfullySentAtLeastOne = true;
            }
            for (Entry reportEntry : failedToSend) {
                Debug.log.println("                         " + reportEntry.getTractionId() + ": " +
                    reportEntry.getTitle());
            }

            return successfullySentAtLeastOne;
        }
    }

    private final CJournalRequest getJournalRequestForReportsQuery() {
        // The default request is copied, so the type, range and search changes below do not alter
        // the context's shared default request.
        JournalRequest jrequest = context.getDefaultJournalRequest().copy();

        // Only pull in entries of type "cooccurrencereport"
        jrequest.setRequestedIndexEntryTypeNames(ImmutableSet.of("cooccurrencereport"));

        // Use a wide date window around the focus date.
        jrequest.setFocusRange(new StandardDateRange(jrequest.getFocusRange().getFocusDate(), 15));

        // Leave out entries tagged as disabled.
        try {
            // The expression is built against the request's projects. If it cannot be parsed, the
            // request is returned with no search set, and disabled entries are then included in
            // the run.
            SearchExpression exp = context.getSdkFactory().createPrefixExpression(
                "(NOT ::*:disabled)", jrequest.getProjects());
            jrequest.setSearch(exp);
            jrequest.setSearchActive(true);
        } catch (InvalidSearchException e) {
            Debug.log.println("[co-occurrence reporter] No 'disabled' tags to cause omission of certain reports.");
            Debug.daemon.printStackTrace(e);
            // Continue without search
        }

        return jrequest;
    }

    @Override
    public final int getVolumeIndex() {
        // Always reports volume index 0.
        return 0;
    }
}
