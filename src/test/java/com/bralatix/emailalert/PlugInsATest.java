package com.bralatix.emailalert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.support.PluginJournal;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.util.RequestTask;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.scheduler.JobDispatcher;
import core.traction.sdk.BehindTheLicenceCheck;
import core.traction.sdk.edit.NewReceivedMailEntry_;
import core.traction.sdk.event.InitListeners;
import core.traction.sdk.mail.input.DirectiveData;
import core.traction.sdk.mail.input.FilterContext_;
import core.traction.sdk.mail.input.MailEntryData;
import core.traction.sdk.mail.input.MailEntryDataBuilder;
import core.traction.sdk.mail.input.StandardDirectiveDriver;
import core.traction.util.task.RequestTaskService;
import core.traction.scheduler.ScheduleManagerImpl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;

/**
 * The plug-ins of the e-mail alerts, the scheduler, the entry filters, the remove-signature mail filter, the e-mail
 * notifier and Jabber from the server's start. A writer JVM starts the server on the journal home and, past the licence
 * check: runs the entry filters dehash and removedivs over a new entry as a space that selects them does; posts a mail
 * to project Demo, whose mail filters it sets to removesignature, as the mail reader posts a message; runs the listener
 * emailnotifier for a post, which mails it through GreenMail; and schedules the default e-mail alert as the alert's
 * start listener does (that listener, like every listener that requires a licence, is skipped by an unlicensed
 * server). The server then serves the plug-ins' scheduler page and the Jabber test page, which sends through the XMPP
 * stand-in of stubs/.
 */
class PlugInsATest {

    private static TractionServer server;
    private static GreenMail greenMail;
    private static Map<String, String> out;

    public static void main(String[] args) throws Exception {
        // The server as the README starts it, in this JVM (the mail reader's user lookup needs its task service); the
        // writes below are the program's steps past the licence check.
        Thread start = new Thread(() -> com.bralatix.Traction.main(new String[] {"-home", args[0]}), "server");
        start.setDaemon(true);
        start.start();
        for (long end = System.currentTimeMillis() + 180_000; !InitListeners.didFirstInit(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the server did not start");
        }
        Context ctx = BehindTheLicenceCheck.superUserContext();
        // Each entry filter as a space that selects it runs it on a new entry before it is written.
        for (String name : new String[] {"dehash", "removedivs"}) {
            NewEntry entry = PluginJournal.newEntry(ctx, null, "Plan #1", "<div><p>Ship #2</p></div>", Map.of(), null, null);
            for (EntryFilter filter : ConfigurationManager.getEntryFilters().getFilters(name)) {
                filter.process(ctx, entry);
            }
            PluginJournal.out(name, entry.getTitle() + " | " + entry.getContent().replace('\n', ' '));
        }
        // A mailed entry in Demo, whose mail filters are set to removesignature: posted as the mail reader posts a
        // message (the project's directives, the received-mail entry with the mail filters), past the licence check.
        ProjectSettingsChange demo = ctx.getSdkFactory().createProjectSettingsChange(ctx.getSdkFactory().createProject("Demo"));
        demo.getPropStore().putProperty("mailfilters", "removesignature");
        demo.submit();
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress("admin@localhost"));
        msg.setRecipients(Message.RecipientType.TO, "demo@localhost");
        msg.setSubject("Harbour report");
        msg.setText("The harbour crane is fixed.\n\nSIGNATURE Admin, harbour office\n");
        msg.saveChanges();
        MailEntryDataBuilder builder = MailEntryDataBuilder.createInstance(msg, false);
        if (builder.hadFatalException()) throw builder.getFatalException();
        MailEntryData med = builder.getMailEntryData();
        Project_ project = (Project_) ctx.getSdkFactory().createProject("Demo");
        DirectiveData directives = StandardDirectiveDriver.forSingleProject(project).applyDirectives(ctx, med);
        NewReceivedMailEntry_ mailed = NewReceivedMailEntry_.createNewNormalReceivedMailEntry(ctx, directives.getPostProject(),
                directives.getReplyTarget(), new FilterContext_(ctx, med.origMsg, med.getEmailHeaders(), false, false), med.parts);
        mailed.setTitle(med.subject);
        mailed.setContent(med.parts.getBody(med.parts.getMimetype()));
        mailed.setAutomaticLineWrappingActive(!med.isHTML);
        mailed.setContentFormat(med.isHTML ? NewContentEntry.ContentFormat.HTML : NewContentEntry.ContentFormat.TEXT);
        PluginJournal.out("mailbody", String.valueOf(mailed.getContent()).replace('\n', ' '));
        Entry posted = ctx.getJournal().getEntry(BehindTheLicenceCheck.submit(mailed), ctx.getDefaultJournalRequest());
        StringWriter body = new StringWriter();
        posted.printBody(new PrintWriter(body, true));
        PluginJournal.out("mailedcontent", String.valueOf(mailed.getContent()).replace('\n', ' '));
        PluginJournal.out("mailed", body.toString().replace('\n', ' '));
        // The e-mail notifier for the post of Demo1, as admin (mail address and notification preferences set): the
        // listener's request as the program makes it for a listener asked for by URL, past ViewFactory_'s licence check.
        UserSettingsChange admin = ctx.getSdkFactory().createUserSettingsChange(ctx.getSdkFactory().createUser("admin"));
        admin.getPropStore().putProperty("emails", "admin@localhost");
        admin.getPropStore().putProperty("emailnotification_on_own_events", "true");
        admin.getPropStore().putProperty("emailnotification_on_others_events", "true");
        admin.submit();
        asUser((User_) ctx.getSdkFactory().createUser("admin"), Map.of("event", "post", "proj", "Demo", "rec", "1"), context -> {
            Context_ listener = (Context_) context;
            listener.req.fakeEventContext(listener);
            listener.initWithViewAssembly(ConfigurationManager.getEventListenerFactory().getListenerConfig("emailnotifier")
                    .createViewAssembly(listener, listener.getViewAssembly().getSkin()));
            listener.getTractionView().generate();
        });
        EmailAlertUtil.scheduleDefault(ctx, EmailAlertUtil.DEFAULT);
        Map<String, String> schedules = new TreeMap<>();
        for (Map.Entry<String, JobDispatcher> e : ScheduleManagerImpl.get().getAllDispatchers()) {
            schedules.put(e.getKey(), String.valueOf(ScheduleManagerImpl.get().getSchedulerTrigger(org.quartz.TriggerKey.triggerKey(e.getKey()))));
        }
        PluginJournal.out("schedules", schedules);
        System.exit(0);
    }

    /** Runs the job in a request of the user, with the URL's parameters. */
    private static void asUser(User_ user, Map<String, String> params, Job job) throws Exception {
        Exception[] failure = new Exception[1];
        RequestTaskService.runInCurrentThreadAsUser(new RequestTask() {
            @Override public void execute(Context context) {
                try {
                    job.run(context);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
            @Override public void onError(Exception e) { failure[0] = e; }
            @Override public String getId() { return "emailnotifier"; }
            @Override public int compareTo(RequestTask o) { return getId().compareTo(o.getId()); }
        }, user, TractionUrlGenerator.getReadWriteFormAction(), params);
        if (failure[0] != null) throw failure[0];
    }

    private interface Job {
        void run(Context context) throws Exception;
    }

    @BeforeAll
    static void start() throws Exception {
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Path home = TractionServer.newJournalHome();
        // The default alert at 09:00 from Monday to Friday (Calendar days 2-6); removedivs applies to new entries.
        PluginJournal.journalSettings(home, Map.of("emailalert_schedule_default_ms", "32400000",
                "emailalert_schedule_default_days", "2,3,4,5,6"));
        PluginJournal.serverSettings(home, Map.of("removedivs_apply_to_new", "true", "removesignature_rexexp", "SIGNATURE [^<]*",
                "smtpserver", "127.0.0.1", "mail_smtp_port", String.valueOf(greenMail.getSmtp().getPort()),
                "digestsender", "traction@localhost"));
        out = PluginJournal.write(home, PlugInsATest.class, "com.bralatix.emailalert");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        greenMail.stop();
    }

    @Test
    void emailNotifierMailsThePostToTheUser() throws Exception {
        jakarta.mail.internet.MimeMessage[] mails = greenMail.getReceivedMessagesForDomain("admin@localhost");
        assertEquals(1, mails.length, out.get(""));
        String mail = GreenMailUtil.getWholeMessage(mails[0]);
        assertTrue(mail.contains("X-Traction-Notification-Event: post Demo1"), mail);
        assertTrue(mail.contains("Quarterly plan (Demo1, ") && mail.contains("): post</p>"), mail);
    }

    @Test
    void entryFiltersRewriteANewEntry() {
        assertEquals("Plan &num;1 | <div><p>Ship &num;2</p></div>", out.get("dehash"), out.get(""));
        assertEquals("Plan #1 | <p>Ship #2</p>", out.get("removedivs"), out.get(""));
    }

    @Test
    void removeSignatureMailFilterCutsTheSignatureOfAMailedEntry() {
        assertTrue(out.get("mailed").contains("The harbour crane is fixed."), out.get(""));
        assertFalse(out.get("mailed").contains("SIGNATURE"), out.get("mailed"));
    }

    @Test
    void defaultAlertIsScheduledThroughTheSchedulerPlugIn() {
        assertTrue(out.get("schedules").contains("emailalert"), out.get(""));
        assertTrue(out.get("schedules").contains("CronTrigger") || out.get("schedules").contains("Trigger"), out.get("schedules"));
    }

    @Test
    void pluginsLoadAndSchedulerPageAnswers() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=scheduler");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("com-traction-scheduler"), page.body());
        for (String plugin : new String[] {"com.bralatix.emailalert", "com.bralatix.scheduler", "com.bralatix.jabber",
                "com.bralatix.dehash", "com.bralatix.removedivs", "com.bralatix.voicemail", "com.bralatix.emailnotifier",
                "com.bralatix.notifysubscribers", "com.bralatix.texttohtml", "com.bralatix.removesignature",
                "com.bralatix.defaultentryclass", "com.bralatix.newaccountfollowup", "com.bralatix.clearsessionsonstartup",
                "tsi.cleargeneralcache"}) {
            assertFalse(server.output().contains("(plugins/" + plugin + "/"), server.output());
        }
    }

    @Test
    void jabberTestPageSendsItsMessageThroughTheXmppServer() throws Exception {
        // The XMPP server stand-in of stubs/ on a free port, named in the page's connection fields as an administrator
        // tries the Jabber settings.
        try (xmpp.server.XmppServer xmpp = new xmpp.server.XmppServer(0)) {
            HttpResponse<String> page = server.get("/traction?type=jabbertest&recipient=admin@localhost&server=127.0.0.1&port="
                    + xmpp.getPort() + "&username=traction&password=x");
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains("Test message successfully sent to admin@localhost."), page.body());
            for (long end = System.currentTimeMillis() + 10_000; xmpp.messages("admin@localhost").isEmpty()
                    && System.currentTimeMillis() < end; Thread.sleep(100)) {
                // The message may reach the server just after the page's answer.
            }
            assertEquals(List.of("This is a test of TeamPage's connection with the Jabber server."), xmpp.messages("admin@localhost"));
        }
    }
}
