package com.bralatix.keywordflag;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.User;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.MimeUtility;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.admin.AdminRecord_;

public class SendKeywordFlagReports extends TractionView
{
    public static final String PROJECT_PROP_NAME_REPORT_ENABLED = "keywordflag_report_enabled";
    
    public static final String PROJECT_PROP_NAME_REPORT_MAIL_ADDRESS = "keywordflag_report_mailto";

    public static final String DB_PROP_NAME_MASTER_REPORT_MAIL_ADDRESS = "keywordflag_master_report_mailto";
    
    public static final String PROJECT_PROP_NAME_REPORT_MAIL_SUBJECT = "keywordflag_report_subject";   
    
    public static final String DB_PROP_NAME_MASTER_REPORT_MAIL_SUBJECT = "keywordflag_master_report_subject";

    public static final String PROJECT_PROP_NAME_REPORT_LAST_EDATE = "keywordflag_report_last_edate";
    
    public static final String DB_PROP_NAME_MASTER_REPORT_LAST_EDATE = "keywordflag_master_report_last_edate";
    
    public static final String PROJECT_PROP_NAME_REPORT_SCHEDULED_TIME = "keywordflag_report_scheduled_time";
    
    public static final String PROJECT_PROP_NAME_REPORT_SCHEDULED_TIME_NEXT = "keywordflag_report_scheduled_time_next2";
    
    public static final String DB_PROP_NAME_MASTER_REPORT_SCHEDULED_TIME = "keywordflag_master_report_scheduled_time";

    public static final String DB_PROP_NAME_MASTER_REPORT_SCHEDULED_TIME_NEXT = "keywordflag_report_scheduled_time_next2";

    /**
     * Locking object for locking in order to prevent multiple @link{generate} methods from executing
     * at the same time.  
     */
    private static final Object running = new Object();
    
    /**
     * Whether or not the @link{generate} method is currently executing.
     */
    private static boolean runningAlready = false;
    
    
    /**
     * An empty report will contain this marker text; sending the message will be skipped.
     */
    public static final String EMPTY_REPORT_MARKER_TEXT = "<!-- EMPTY KEYWORD FLAG REPORT -->";
    
    /**
     * The SDL template for generating the keyword search report. 
     */
    public static final String REPORT_SDL_TEMPLATE_SPEC = "com.bralatix.keywordflag.report";
    
    /**
     * The SDL block in the report template that generates the message body.
     */
    public static final String REPORT_HTML_MESSAGE_SDL_FUNCTION_NAME = "message";
    
    
    
    public SendKeywordFlagReports(ViewAssembly assembly)
    {
        super(assembly);
    }

    
    @Override
    public void generate() throws IOException
    {
        Debug.daemon.println("[SendKeywordFlagReports] Running...");
        // Only one run may proceed at a time across all instances, because every instance shares
        // this static lock and flag. A run that finds the flag set returns at once and does not
        // wait, so that tick is skipped rather than queued.
        synchronized (running)
        {
            if (runningAlready)
            {
                Debug.daemon.println("[SendKeywordFlagReports] Another instance of this daemon is running already."
                    + "  Stopping this one (", Thread.currentThread().getName(), ").");
                return;
            }
            runningAlready = true;
        }
        try
        {
            generate_();
        }
        finally
        {
            synchronized (running)
            {
                // The flag is cleared in finally, so an exception from generate_ does not leave
                // later runs locked out for good.
                runningAlready = false;
            }
        }
    }
    
    private void generate_() throws IOException
    {
        List<Project> reportOnProjects = getReportProjects();
        Date endDate = context.getTodaysDate();
        Debug.daemon.println("[SendKeywordFlagReports] End date ", DEBUG_DATE_FORMAT.format(endDate));
        // Project reports go first and the master report second, and both share the same endDate.
        // Each one records its own last end date, so a failure in one does not hold back the
        // other.
        sendProjectReports(reportOnProjects, endDate);
        sendMasterReport(reportOnProjects, endDate);
    }

    
    protected List<Project> getReportProjects()
    {
        // Only active, visible projects with the enable flag set are included. The master report
        // uses this same list, so a project with reporting off never appears in it either.
        return context.getProjects().getActiveVisible().stream().filter(this::reportingEnabled).collect(Collectors.toList());
    }
    
    protected String getReportRecipient(GetProperty props, String recipientPropName)
    {
        return SimpleProperties.loadString(props, recipientPropName, "");
    }
    
    protected String getReportMessageSubject(GetProperty props, String subjectPropName)
    {
        return SimpleProperties.loadString(props, subjectPropName, "");
    }
    
    protected void sendProjectReports(List<Project> reportOnProjects, Date endDate)
    {
        for (Project p : reportOnProjects)
        {   
            if (shouldSendProject(p, endDate))
            {
                Debug.daemon.println("[SendKeywordFlagReports] Attempting to send keyword flag report for ", p.getName());
                try
                {
                    ProjectSettings projSettings = p.getSettings();
                    // The start date is the previous report's end date, or the epoch when nothing
                    // is stored. The first report therefore covers everything up to endDate.
                    Date startDate = getLastReportEndDate(p);
                    
                    //Generate the report synchronously.  
                    if (sendReportFor(Collections.singletonList(p), 
                                      getReportRecipient(projSettings, PROJECT_PROP_NAME_REPORT_MAIL_ADDRESS), 
                                      MessageFormat.format(getReportMessageSubject(projSettings, PROJECT_PROP_NAME_REPORT_MAIL_SUBJECT),
                                                           p.getName(), p.getDisplayName(),
                                                           DateFormats.getDateInstance(DateFormat.FULL).format(startDate),
                                                           DateFormats.getDateInstance(DateFormat.FULL).format(endDate)), 
                                      startDate, 
                                      endDate))
                    {
                        // The end date is stored only when sendReportFor returns true, which
                        // includes an empty report that was skipped. On any failure the same range
                        // is tried again on the next run.
                        recordSuccessfulReportGeneration(p, endDate);
                    }
                }
                catch (Exception e)
                {
                    Debug.log.println("[SendKeywordFlagReports] There was an unexpected problem attempting to "
                                        + "set up, generate, or send the keyword flag report for the " + p.getName() + " project:");
                    e.printStackTrace(Debug.log);
                }
            }
            else
            {
                Debug.daemon.println("[SendKeywordFlagReports] Skipping keyword flag report for ", p.getName());
            }        
        }
    }
    
    protected void sendMasterReport(List<Project> reportOnProjects, Date endDate)
    {
        // With no enabled projects the master schedule is not even evaluated, so its hardened date
        // is left untouched.
        if (reportOnProjects.isEmpty())
        {
            Debug.daemon.println("[SendKeywordFlagReports] No projects to include in the master report.");
            return;
        }
        
        GetProperty basicJournalProps = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults();
        if (shouldSendMaster(endDate))
        {
            Debug.daemon.println("[SendKeywordFlagReports] Attempting to send master keyword flag report");
            try
            {
                Date startDate = getLastReportEndDate(basicJournalProps, DB_PROP_NAME_MASTER_REPORT_LAST_EDATE);
                // The subject pattern gets these arguments: {0} database display name, {1} server
                // name, {2} comma-separated project names, {3} start date, {4} end date. Project
                // subjects instead get {0} name, {1} display name, {2} start, {3} end.
                if (sendReportFor(reportOnProjects,
                                  getReportRecipient(basicJournalProps, DB_PROP_NAME_MASTER_REPORT_MAIL_ADDRESS), 
                                  MessageFormat.format(getReportMessageSubject(basicJournalProps, DB_PROP_NAME_MASTER_REPORT_MAIL_SUBJECT),
                                                       ServerAdmin.getDbList().getCurrent().getDisplayName(),
                                                       ServerAdmin.getServerDataInterpreter().getServerName(),
                                                       projNames(reportOnProjects),
                                                       DateFormats.getDateInstance(DateFormat.FULL).format(startDate),
                                                       DateFormats.getDateInstance(DateFormat.FULL).format(endDate)), 
                                  startDate, 
                                  endDate))
                {
                    // Null selects the master-report property store.
                    recordSuccessfulReportGeneration(null, endDate);
                }
            }
            catch (Exception e)
            {
                Debug.log.println("[SendKeywordFlagReports] There was an unexpected problem attempting to "
                                    + "set up, generate, or send the master keyword flag report:");
                e.printStackTrace(Debug.log);
            }
        }
        else
        {
            Debug.daemon.println("[SendKeywordFlagReports] Skipping master keyword flag report");
        }        
    }
    

    /**
     * @return True if keyword flag reporting in enabled on the given project.
     */
    protected boolean reportingEnabled(Project p)
    {
        ProjectSettings projSettings = p.getSettings();
        if (!SimpleProperties.loadBoolean(projSettings, PROJECT_PROP_NAME_REPORT_ENABLED, false))
            return false;
        
        return true;
    }
    
    protected boolean shouldSendProject(Project p, Date endDate)
    {   
        Debug.daemon.println("[SendKeywordFlagReports] Determining whether to send report for project ", p.getName());
        // The last end date feeds both the hardened-date calculation and the comparison, so it is
        // read once here and reused.
        Date lastReportEndDate = getLastReportEndDate(p);
        Date scheduledSendDate = getNextHardenedScheduledDate(p, endDate, lastReportEndDate);
        return shouldSend(lastReportEndDate, endDate, scheduledSendDate);
    }
    
    

    
    /**
     * @return True if the master report should be sent now.
     */
    protected boolean shouldSendMaster(Date endDate)
    {
        Debug.daemon.println("[SendKeywordFlagReports] Determining whether to send master report");
        Date lastReportEndDate = getLastMasterReportEndDate();
        Date scheduledSendDate = getNextHardenedScheduledDate(null, endDate, lastReportEndDate);
        return shouldSend(lastReportEndDate, endDate, scheduledSendDate);
    }
    
    protected Date getLastReportEndDate(Project p)
    {
        return getLastReportEndDate(p.getSettings(), PROJECT_PROP_NAME_REPORT_LAST_EDATE);
    }
    
    /**
     * @return The date through which the most recent master report was sent.  Note that it is not the date
     *         intended to be used as the start date for the next report.  It does not need to be incremented
     *         by a second in order to avoid sending repeat information.  The match or compare operation used 
     *         to determine which items to include in the report should include or exclude items with a 
     *         journal edate that is equal to the date recorded by this property.  (This value will be stored in
     *         the JournalInfo for the current database.)  
     */
    protected Date getLastMasterReportEndDate()
    {
        return getLastReportEndDate(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(),
                                    DB_PROP_NAME_MASTER_REPORT_LAST_EDATE);
    }
    
    /**
     * @param projSettings The properties from which to load until when the last report was generated.
     * @param lastEdatePropName The name of the property that records what date the last/most recent report was generated through.
     * @return The date through which the most recent report was sent.  Note that it is not the date intended to be used as the start
     *         date for the next report.  It does not need to be incremented by a second in order to avoid sending repeat information.
     *         The match or compare operation used to determine which items to include in the report should include or exclude items
     *         with a journal edate which is equal to this date.
     */
    protected Date getLastReportEndDate(GetProperty projSettings, String lastEdatePropName)
    {   
        // If no date is stored it falls back to the epoch, which is earlier than any scheduled
        // date. A project that has never reported is therefore due as soon as the scheduled time
        // passes.
        return SimpleProperties.loadDate(projSettings, lastEdatePropName, new Date(0));
    }
    
    /**
     * Returns the scheduled date and, if needed, stores it to the appropriate property.
     * 
     * @param p The Project for which to return the scheduled report send date/time, or null to use the master report data. 
     * @param newEndDate The end date of the new report; its day is used when calculating a new scheduled date.
     * @param lastEndDate The date through which the most recent report was sent.
     * @return The scheduled date, never null.
     */
    protected Date getNextHardenedScheduledDate(Project p, Date newEndDate, Date lastEndDate)
    {
        ProjectDataInterpreter projData; 
        PropStore store;
        String hardenedScheduleDatePropName; 
        String scheduleSpecPropName;
        
        //Repository-attached property interpreters to hold the prop store (one for master reporting)
        if (p == null)
        {
            //For master reports:
            projData = null;
            store = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropStoreForReadWrite(((Context_)context).getUserContext());
            hardenedScheduleDatePropName = DB_PROP_NAME_MASTER_REPORT_SCHEDULED_TIME_NEXT;
            scheduleSpecPropName = DB_PROP_NAME_MASTER_REPORT_SCHEDULED_TIME;
        }
        else
        {
            projData = ((Project_)p).getProjectDataInterpreter();
            store = projData.getPropStoreForReadWrite(((Context_)context).getUserContext());
            hardenedScheduleDatePropName = PROJECT_PROP_NAME_REPORT_SCHEDULED_TIME_NEXT;
            scheduleSpecPropName = PROJECT_PROP_NAME_REPORT_SCHEDULED_TIME;
        }

        //Load the hardened schedule time, or -1 if none is stored.
        long scheduledDateL = SimpleProperties.loadLong(store, hardenedScheduleDatePropName, -1L);

        Calendar cLastEndDate = DateFormats.getGregorianCalendar();
        cLastEndDate.setTime(lastEndDate);

        
        //The relevant scheduled date, either stored or generated freshly this call.
        Date scheduledDate;
        
        //Locally track whether using a stored hardened date, or calculating a new one.
        boolean useNew = (scheduledDateL == -1); 
        
        //Set the scheduledDate.
        Calendar cScheduledDate;
        if (useNew)
        {
            // A missing schedule spec loads as 0, which means midnight of endDate's day.
            scheduledDate = getTimeTodayFrom24HourSpec(newEndDate, SimpleProperties.loadInt(store, scheduleSpecPropName, 0)).getTime();
            cScheduledDate = DateFormats.getGregorianCalendar();
            cScheduledDate.setTime(scheduledDate);
        }
        else //Hardened date was loaded
        {
            scheduledDate = new Date(scheduledDateL);
            cScheduledDate = DateFormats.getGregorianCalendar();
            cScheduledDate.setTime(scheduledDate);
        }
        
        //If the last end date is before the scheduled date, use and store the scheduled date.
        if (cLastEndDate.before(cScheduledDate))
        {
            printScheduledDateDebug(p, scheduledDate, (useNew ? "Using and hardening" : "Using existing"));
            storeSomeDates(store, context.getUser(),
                           new String[]{hardenedScheduleDatePropName}, new Date[]{scheduledDate}, 
                           projData);
        }
        else //the scheduled date is not after the last end date, so clear any stored one.
        {
            printIgnoreHardenedDateDebug(p, scheduledDate, lastEndDate, (useNew ? "Not hardening" : "Removing existing"));
            // A freshly computed date is never stored, so there is nothing to clear for it.
            if (!useNew)
                storeSomeDates(store, context.getUser(),
                               new String[]{hardenedScheduleDatePropName}, new Date[]{null}, 
                               projData);
        }

        return scheduledDate;
    }
    
    /**
     * @return "master report" when project is null, the name of the project otherwise. 
     */
    private final String getDebugTarget(Project p)
    {
        return (p == null ? "master report" : p.getName());
    }

    /**
     * For debug
     */
    private final void printScheduledDateDebug(Project p, Date scheduledDate, String start)
    {
        Debug.daemon.println("[SendKeywordFlagReports] ", start, " schedule date for ", getDebugTarget(p), 
                             " ", DEBUG_DATE_FORMAT.format(scheduledDate), ".");
    }

    /**
     * For debug
     */
    private final void printIgnoreHardenedDateDebug(Project p, Date scheduledDate, Date lastEndDate, String start)
    {
        Debug.daemon.println("[SendKeywordFlagReports] ", start, " today's scheduled date for ", getDebugTarget(p), 
                             " ", DEBUG_DATE_FORMAT.format(scheduledDate), 
                             " because that date is before the last report time ", DEBUG_DATE_FORMAT.format(lastEndDate), ".");
    }
    
    /**
     * Calculates whether now is a time to send the report, based on when the report was last sent and the scheduled
     * time at which it should be sent.
     * @param lastEndDate The most recent date through which the report has already been generated.
     * @param scheduledSendDate The {@link Date} to use as the scheduled send date for this day.
     * @param newEndDate The date to which the end date of the report would be set if the report is sent successfully. 
     */
    protected boolean shouldSend(Date lastEndDate, Date newEndDate, Date scheduledSendDate)
    {
        Calendar cLastEndDate = DateFormats.getGregorianCalendar();
        cLastEndDate.setTime(lastEndDate);
        
        Calendar cNewEndDate = DateFormats.getGregorianCalendar();
        cNewEndDate.setTime(newEndDate);
        
        Calendar cScheduledSend = DateFormats.getGregorianCalendar();
        cScheduledSend.setTime(scheduledSendDate);
        
        if (Debug.daemon.enabled())
            Debug.daemon.println(
                DEBUG_DATE_FORMAT.format(cLastEndDate.getTime()) + " < "
                + DEBUG_DATE_FORMAT.format(cScheduledSend.getTime()) + " < "
                + DEBUG_DATE_FORMAT.format(cNewEndDate.getTime()) + " ?");
                
        // Both comparisons are strict. The report is due only when last end < scheduled < new end.
        // A run that lands exactly on the scheduled minute does not send; the next run will.
        return (cLastEndDate.before(cScheduledSend) && cScheduledSend.before(cNewEndDate));
    }
        
    /**
     * @param today The day for which to return a date suitable for comparing.  Its hour and minute are replaced.
     * @param timeSpec The time, expressed as an int in HHMM form.
     */
    public static final Calendar getTimeTodayFrom24HourSpec(Date today, int timeSpec)
    {
        //24-hour schedule bit
        int reqHour = (timeSpec == 0 ? 0 : (timeSpec/100) % 24);
        int reqMin = (timeSpec == 0 ? 0 : (timeSpec - (timeSpec/100)*100) % 60);
        Calendar cTodaysScheduledSend = DateFormats.getGregorianCalendar();
        cTodaysScheduledSend.setTime(today);
        cTodaysScheduledSend.set(Calendar.HOUR_OF_DAY, reqHour);
        cTodaysScheduledSend.set(Calendar.MINUTE, reqMin);
        return cTodaysScheduledSend;
    }

    /**
     * @param startDate The date from which the report was last generated by this method.  The date from which this method will
     *                 generate the report.
     */
    protected boolean sendReportFor(Collection<Project> projects,
                                    String recipientAddresses,
                                    String messageSubject, 
                                    Date startDate,
                                    Date endDate)
    {
        Debug.daemon.println("[SendKeywordFlagReports] Report requested for ", projNames(projects), " sent to ", recipientAddresses);
        SmtpMessage msg;
        try
        {
            msg = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
        }
        catch (MailConfigurationException mce)
        {   
            Debug.log.println("[SendKeywordFlagReports] There is a problem with SMTP configuration.  Unable to create a message to send the keyword flag report for " + projNames(projects) 
                             + ".");
            mce.printStackTrace(Debug.log);
            return false;
        }
        try
        {
            msg.addRecipients(recipientAddresses, Message.SupportedRecipientType.TO);
        }
        catch (AddressException e)
        {
            Debug.log.println("[SendKeywordFlagReports] There was a problem with the keyword report recipient addresses \"" + recipientAddresses 
                    + "\".  Unable to send the keyword flag report for " + projNames(projects) + ".");
            e.printStackTrace(Debug.log);
            return false;
        }
        String fromAddr = ServerAdmin.getServerDataInterpreter().getDigestSender();
        try
        {
            msg.setFrom(fromAddr);
        }
        catch (AddressException ae)
        {
            Debug.log.println("[SendKeywordFlagReports] There was a problem with the keyword report from address " 
                    + fromAddr + ".  Unable to send the keyword flag report for " + projNames(projects) 
                    + ".  Please ensure that the digest sender address is configured on the Server Setup | Email page.");
            ae.printStackTrace(Debug.log);
            return false;
        }
        String subject = messageSubject;
        try
        {
            // Only the header is MIME-encoded. If encoding fails the raw subject is used, and the
            // unencoded subject is still passed to the template as its title.
            subject = MimeUtility.encodeText(subject, "utf-8", null);
        }
        catch (UnsupportedEncodingException uee)
        {
            uee.printStackTrace(Debug.log);
        }
        msg.setSubject(subject);

        String htmlBody;
        try
        {
            Debug.daemon.println("[SendKeywordFlagReports] Attempting to generate report...");
            StringWriter sw = new StringWriter();
            PrintWriter pw = SingleThreadPrintWriter.createInstance(sw);
            generateReportBody(context, projects, startDate, endDate, messageSubject, pw);
            htmlBody = sw.toString();
            Debug.daemon.println("[SendKeywordFlagReports] ...successfully generated report.");
        }
        catch (IOException ioe)
        {
            Debug.log.println("[SendKeywordFlagReports] Unable to create a the body of the keyword flag report message for " 
                                  + projNames(projects) + ".");
            ioe.printStackTrace(Debug.log);
            return false;
        }
        catch (ConfigurationException ce)
        {
            Debug.log.println("There is a configuration problem with the SendKeywordFlagReports daemon.  Unable to create a the body of the keyword flag report message for " 
                                  + projNames(projects) + ".");
            ce.printStackTrace(Debug.log);
            return false;
        }
        
        //If the report is empty, do not send it.
        if (isEmptyReport(htmlBody))
        {
            Debug.daemon.println("[SendKeywordFlagReports] The report was successfully generated for ", projNames(projects), 
                                 " but was empty.");
            return true;
        }
        
        //Otherwise, send it.
        msg.setBodyHtml(htmlBody);
        try
        {
            Debug.daemon.println("[SendKeywordFlagReports] Attempting to send report...");
            msg.send();
            Debug.daemon.println("[SendKeywordFlagReports] ...successfully sent report.");
            return true;
        }
        catch (MessagingException me)
        {
            Debug.log.println("[SendKeywordFlagReports] There was a problem sending the message containing the keyword flag report message for " 
                                  + projNames(projects) + ".");
            me.printStackTrace(Debug.log);
            return false;
        }
    }
    
    /**
     * @param reportBody
     * @return True if this is an empty report
     */
    protected boolean isEmptyReport(String reportBody)
    {
        return reportBody.contains(EMPTY_REPORT_MARKER_TEXT);
    }
    
    /**
     * Updates the stored dates after a report has been successfully generated: records the end date and clears
     * the hardened scheduled date.
     * @param p The project, or null for the master report.
     * @param endDate The date through which the report was generated.
     */
    protected void recordSuccessfulReportGeneration(Project p, Date endDate)
    {
        ProjectDataInterpreter projData; 
        PropStore store;
        String lastEDatePropName; 
        String hardenedScheduleDatePropName; 
        
        //Repository-attached property interpreters to hold the prop store (one for master reporting)
        if (p == null)
        {
            //For master reports:
            projData = null;
            store = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropStoreForReadWrite(((Context_)context).getUserContext());
            lastEDatePropName = DB_PROP_NAME_MASTER_REPORT_LAST_EDATE;
            // The master path clears the project's hardened-date property name, which has the same
            // value as the master one, so the key written here matches the one read in
            // getNextHardenedScheduledDate.
            hardenedScheduleDatePropName = PROJECT_PROP_NAME_REPORT_SCHEDULED_TIME_NEXT;
            Debug.daemon.println("[SendKeywordFlagReports] Storing next master report start date ", 
                                 DEBUG_DATE_FORMAT.format(endDate), ".");
        }
        else
        {
            projData = ((Project_)p).getProjectDataInterpreter();
            store = projData.getPropStoreForReadWrite(((Context_)context).getUserContext());
            lastEDatePropName = PROJECT_PROP_NAME_REPORT_LAST_EDATE;
            hardenedScheduleDatePropName = PROJECT_PROP_NAME_REPORT_SCHEDULED_TIME_NEXT;
            Debug.daemon.println("[SendKeywordFlagReports] Storing next report start date for ", p.getName(), 
                                 " ", DEBUG_DATE_FORMAT.format(endDate), ".");
        }
        
        storeSomeDates(store, context.getUser(), 
                       new String[]{lastEDatePropName, hardenedScheduleDatePropName}, new Date[]{endDate, null}, 
                       projData);
    }

    protected static final void storeSomeDates(PropStore store, User user, 
                                               String[] propNames, Date[] dates,
                                               ProjectDataInterpreter projData)
    {
        for (int i = 0; i < propNames.length; i++)
        {
            // A null date is saved as a null string, which removes the stored value. All the
            // changes are committed together in a single commit afterwards.
            if (dates[i] == null)
                SimpleProperties.saveString(store, propNames[i], null);
            else
                SimpleProperties.saveDate(store, propNames[i], dates[i]);
        }
        AdminRecord_ rec = new AdminRecord_();
        store.commitChanges(rec);
        
    }
    
    /**
     * Generates the report for the given projects within the date range
     * directly onto the given PrintWriter.
     * 
     * @throws ConfigurationException If the report SDL template cannot be found.
     */
    public static final void generateReportBody(Context context,
                                                Collection<Project> forProjects, 
                                                Date startDate, 
                                                Date endDate, 
                                                String title,
                                                PrintWriter out)
        throws IOException, ConfigurationException
    {
        // The default request is copied so that setting projects and a focus range does not change
        // the context's shared request.
        JournalRequest jreq = context.getDefaultJournalRequest().copy();
        jreq.setProjects(forProjects);
        StandardDateRange newRange = new StandardDateRange(startDate, endDate);
        jreq.setFocusRange(newRange);
        Debug.daemon.println("[SendKeywordFlagReports] Focus range for this report is ", newRange);
        SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.getCompiledTemplate(REPORT_SDL_TEMPLATE_SPEC);
        if (template == null)
            throw new ConfigurationException("The SDL template " + REPORT_SDL_TEMPLATE_SPEC + ", required to create the keyword flag report, cannot be found.");
        Tag block = template.getBlock(REPORT_HTML_MESSAGE_SDL_FUNCTION_NAME);
        Scope scope = sdl.createScope(template, context, block);
        scope.setCurrentJournalRequest(jreq);
        scope.setVariable("htmltitle", title);
        scope.setVariable("pagetitle", title);
        block.eval(scope, out);
        // The writer is flushed so the caller's StringWriter holds the whole body before it is
        // read.
        out.flush();
    }

    /**
     * The daemon always uses volume 0.
     */
    @Override
    public int getVolumeIndex()
    {
        return 0;
    }
    
    
    /////////////////
    // Debug tools //
    /////////////////
    private static final SimpleDateFormat DEBUG_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd @ HH:mm");
    /**
     * @return Comma-delimited list of project names in a single {@link String}
     */
    private static final String projNames(Collection<Project> projects)
    {
        StringBuilder sb = new StringBuilder();
        Iterator<Project> projs = projects.iterator();
        if (projs.hasNext())
        {
            sb.append(projs.next().getName());
            while (projs.hasNext())
            {
                sb.append(", ");
                sb.append(projs.next().getName());
            }
        }
        else
            sb.append("no projects");
        return sb.toString();
    }
        
    public static final void main(String[] args)
    {
        Date now = new Date();
        long hrAgo = 23, minAgo = 35;
        long something = hrAgo * 60 * 60 * 1000;
        something += minAgo * 60 * 1000;
        Date nowEarlier = new Date(now.getTime() - something);

    }
}
