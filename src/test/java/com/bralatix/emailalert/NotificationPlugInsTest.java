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
import com.bralatix.sdk.event.EventTransport;
import com.bralatix.sdk.props.SimpleProperties;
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
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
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
 * The plug-ins of the e-mail alerts, the scheduler, the entry and mail filters, the notifiers, the transports and
 * Jabber from the server's start. A writer JVM starts the server on the journal home and, past the licence check: runs
 * the entry filters dehash, removedivs and voicemail over a new entry as a space that selects them does; posts mails to
 * project Demo, whose mail filters it sets to removesignature, converttexttohtml, defaultentryclass and voicemail, as
 * the mail reader posts a message; runs the listeners emailnotifier, emailnotifier2, notifysubscribers, jabbernotifier
 * (through the XMPP stand-in), newaccountfollowup and clearsessionsonstartup, the transport preferredemailnoemptyedit
 * and the daemon cleargeneralcache, mails through GreenMail; queues admin's e-mail alert and schedules the default
 * alert as the alert's start listener does (listeners that require a licence are skipped by an unlicensed server). The server then serves the plug-ins' scheduler page and the Jabber test page, which sends through the XMPP
 * stand-in of stubs/.
 */
class NotificationPlugInsTest {

    private static TractionServer server;
    private static GreenMail greenMail;
    private static Map<String, String> out;

    public static void main(String[] args) throws Exception {
        // The XMPP stand-in of stubs/ that the Jabber transports reach through the server settings jabber_*.
        xmpp.server.XmppServer xmpp = new xmpp.server.XmppServer(0);
        PluginJournal.serverSettings(Path.of(args[0]), Map.of("jabber_server", "127.0.0.1", "jabber_port",
                String.valueOf(xmpp.getPort()), "jabber_username", "traction", "jabber_sdl", "com.bralatix.jabber.sdl.message"));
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
        NewEntry pbx = PluginJournal.newEntry(ctx, null, "[PBX]: new message", "Message for 2125550100 from Ann, on Monday", Map.of(), null, null);
        for (EntryFilter filter : ConfigurationManager.getEntryFilters().getFilters("voicemail")) {
            filter.process(ctx, pbx);
        }
        PluginJournal.out("voicemailentry", pbx.getTitle() + " | " + pbx.getContent());
        // Mailed entries in Demo, whose mail filters are set to removesignature, converttexttohtml, defaultentryclass
        // (the space's default entry class "activity") and voicemail.
        ProjectSettingsChange demo = ctx.getSdkFactory().createProjectSettingsChange(ctx.getSdkFactory().createProject("Demo"));
        demo.getPropStore().putProperty("mailfilters", "removesignature,converttexttohtml,defaultentryclass,voicemail");
        demo.getPropStore().putProperty("defaultentryclass_name", "activity");
        demo.submit();
        Entry posted = mail(ctx, "Harbour report", "The harbour crane is fixed.\n\n> Is it?\n\nSIGNATURE Admin, harbour office\n");
        StringWriter body = new StringWriter();
        posted.printBody(new PrintWriter(body, true));
        PluginJournal.out("mailed", body.toString().replace('\n', ' '));
        PluginJournal.out("mailedclass", posted.getEntryClass().getName());
        Entry voicemail = mail(ctx, "Call", "You have a new message.", "X-Asterisk-CallerID", "6175551234", "X-Asterisk-CallerIDName", "Ann");
        PluginJournal.out("voicemail", voicemail.getTitle());
        Entry noCaller = mail(ctx, "Missed call", "You have a new message.", "X-Asterisk-CallerID", "6175559876");
        PluginJournal.out("voicemailnocaller", noCaller.getTitle());
        // The e-mail notifier for the post of Demo1, as admin (mail address and notification preferences set): the
        // listener's request as the program makes it for a listener asked for by URL, past ViewFactory_'s licence check.
        UserSettingsChange admin = ctx.getSdkFactory().createUserSettingsChange(ctx.getSdkFactory().createUser("admin"));
        admin.getPropStore().putProperty("emails", "admin@localhost");
        admin.getPropStore().putProperty("emailnotification_on_own_events", "true");
        admin.getPropStore().putProperty("emailnotification_on_others_events", "true");
        // The preferences of EmailNotifier2 (its own address) and of JabberNotifier (admin's Jabber address).
        for (String[] pref : new String[][] {{"emailnotifier2_enabled_others", "true"}, {"emailnotifier2_use_sections", "false"},
                {"emailnotifier2_address", "admin2@localhost"}, {"jabber_username", "admin@localhost"},
                {"jabber_enabled_others", "true"}, {"jabber_use_sections", "false"}}) {
            admin.getPropStore().putProperty(pref[0], pref[1]);
        }
        // The subscription sections of EmailNotifier2 (recent entries of Demo) and of JabberNotifier (of Second).
        sections(admin, "emailnotifier2_sections", "Demo");
        sections(admin, "jabber_sections", "Second");
        admin.submit();
        User_ adminUser = (User_) ctx.getSdkFactory().createUser("admin");
        // Whether the sections hold the mailed entry of Demo (template com.bralatix.sdl.admin.settings#sectionlist.hashit).
        listener(adminUser, "emailnotifier2", Map.of("event", "post", "proj", "Demo", "rec", "1"), context -> {
            Entry entry = context.getJournal().getEntry(posted.getTractionId(), context.createCleanJournalRequest());
            PluginJournal.out("hashit", com.bralatix.view.listener.EmailNotifier2.containsHitAroundEntry(context, entry, "user",
                    "emailnotifier2_sections") + " " + com.bralatix.view.listener.JabberNotifier.containsHitAroundEntry(context, entry,
                    "user", "jabber_sections"));
        });
        Map<String, String> post1 = Map.of("event", "post", "proj", "Demo", "rec", "1");
        listener(adminUser, "emailnotifier", post1, null);
        listener(adminUser, "emailnotifier2", post1, null);
        // NotifySubscribers mails the post of an entry of admin to its author.
        com.bralatix.sdk.TractionId[] own = new com.bralatix.sdk.TractionId[1];
        asUser(adminUser, Map.of(), context -> own[0] = PluginJournal.post(context, null, "Crane inspection", "<p>Due.</p>", Map.of(), null, null));
        listener(adminUser, "notifysubscribers", Map.of("event", "post", "proj", "Demo", "rec", String.valueOf(own[0].getEntry())), null);
        // The transport preferredemailnoemptyedit (093) sends the post of the mailed entry to admin's preferred address.
        listener(adminUser, "notifier", Map.of("event", "post", "proj", "Demo", "rec", String.valueOf(posted.getTractionId().getEntry())),
                context -> {
                    EventTransport tx = ConfigurationManager.getEventListenerFactory().getTransport("preferredemailnoemptyedit");
                    tx.send(context, tx.getNotificationProfiles(context, context.getUser()).iterator().next());
                });
        // JabberNotifier sends the post through the transport preferredjabber to admin's Jabber address.
        listener(adminUser, "jabbernotifier", post1, null);
        for (long end = System.currentTimeMillis() + 10_000; xmpp.messages("admin@localhost").isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
            // The message reaches the stand-in after the send.
        }
        PluginJournal.out("jabber", xmpp.messages("admin@localhost"));
        // NewAccountFollowUp for a new user: its follow-up task in Demo stops at the journal's licence check (the
        // listener's own submit), its alert goes to followup@localhost.
        BehindTheLicenceCheck.submit((core.traction.sdk.AbstractJournalOperation<?, ?>) ctx.getSdkFactory()
                .createNewUser("newcomer", "newcomer-password", true, false, null, null, SimpleProperties.emptyGetProperty()));
        com.bralatix.sdk.admin.JournalSettingsChange journal = ctx.getSdkFactory().createJournalSettingsChange();
        journal.getPropStore().putProperty("newaccountfollowup_task_project", String.valueOf(posted.getTractionId().getProject().getId()));
        journal.getPropStore().putProperty("newaccountfollowup_alert_recipients", "followup@localhost");
        journal.submit();
        listener(adminUser, "newaccountfollowup", Map.of("event", "user_create", "rec",
                String.valueOf(ctx.getSdkFactory().createUser("newcomer").getId())), null);
        // ClearSessionsOnStartup at the first init: the session of a sign-in to this server is gone (a visitor's request
        // makes none).
        String base = "http://127.0.0.1:" + TractionServer.port(Path.of(args[0]));
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        String loginPage = browser.send(HttpRequest.newBuilder(URI.create(base + "/traction?type=projects")).build(), HttpResponse.BodyHandlers.ofString()).body();
        browser.send(HttpRequest.newBuilder(URI.create(base + "/traction")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("form=login&login_username=admin&login_password=admin-password&browserid="
                        + loginPage.replaceAll("(?s).*name=\"browserid\" value=\"([0-9a-f]+)\".*", "$1"))).build(), HttpResponse.BodyHandlers.discarding());
        PluginJournal.out("sessionsbefore", sessions());
        listener(adminUser, "clearsessionsonstartup", Map.of("event", "init", "first", "true"), null);
        PluginJournal.out("sessionsafter", sessions());
        // The daemon cleargeneralcache, run twice: its first run is skipped, the second clears the GENERAL cache.
        List<Object> cleared = new java.util.ArrayList<>();
        core.traction.Engine.events.register(new Object() {
            @com.google.common.eventbus.Subscribe public void onCleared(core.traction.event.CachesClearedEvent e) { cleared.add(e.getTypes()); }
        });
        for (int run = 0; run < 2; run++) {
            asUser(adminUser, Map.of(), context -> {
                Context_ daemon = (Context_) context;
                daemon.initWithViewAssembly(ConfigurationManager.getDaemonFactory().getDaemonConfig("cleargeneralcache")
                        .createViewAssembly(daemon, daemon.getViewAssembly().getSkin()));
                daemon.getTractionView().generate();
            });
            PluginJournal.out("cleared" + run, cleared);
        }
        // An e-mail alert sent end to end: admin's alert queued as his schedule queues it, its view emailalert_send run
        // as a task.
        com.bralatix.emailalert.schedule.ScheduleUtil.enqueueForUser(EmailAlertUtil.DEFAULT, adminUser, new java.util.Date());
        EmailAlertUtil.scheduleDefault(ctx, EmailAlertUtil.DEFAULT);
        Map<String, String> schedules = new TreeMap<>();
        for (Map.Entry<String, JobDispatcher> e : ScheduleManagerImpl.get().getAllDispatchers()) {
            schedules.put(e.getKey(), String.valueOf(ScheduleManagerImpl.get().getSchedulerTrigger(org.quartz.TriggerKey.triggerKey(e.getKey()))));
        }
        PluginJournal.out("schedules", schedules);
        Thread.sleep(5_000);
        System.exit(0);
    }

    /** The number of sessions of the server. */
    private static int sessions() {
        int n = 0;
        for (String id : core.traction.server.WebServer.getInstance().getSessionAdminOperations().getAllSessionIds()) n++;
        return n;
    }

    /** A subscription section list of one section: the recent entries of the space. */
    private static void sections(UserSettingsChange user, String name, String space) {
        tsi.sdk.props.ClassicSectionProperty section = new tsi.sdk.props.ClassicSectionProperty(0);
        section.loadInstance(SimpleProperties.asGetProperty(Map.of("type", "recent", "proj", space)));
        tsi.sdk.props.ClassicSectionListProperty.loadInstance(com.bralatix.sdk.view.SectionList.Type.SUBSCRIPTION, "", null, null, null)
                .getWithNewSections(List.of(section)).saveInstance(user.getPropStore().getNamespace(name));
    }

    /**
     * The listener's request as the user, with the URL's parameters (its fake event context, as the program makes it
     * for a listener asked for by URL, past ViewFactory_'s licence check); the job, else the listener's view.
     */
    private static void listener(User_ user, String name, Map<String, String> params, Job job) throws Exception {
        asUser(user, params, context -> {
            Context_ listener = (Context_) context;
            listener.req.fakeEventContext(listener);
            listener.initWithViewAssembly(ConfigurationManager.getEventListenerFactory().getListenerConfig(name)
                    .createViewAssembly(listener, listener.getViewAssembly().getSkin()));
            if (job != null) job.run(listener);
            else listener.getTractionView().generate();
        });
    }

    /**
     * A message to Demo's address, posted as the mail reader posts it (the project's directives, the received-mail
     * entry with the mail filters), past the licence check.
     */
    private static Entry mail(Context ctx, String subject, String text, String... headers) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress("admin@localhost"));
        msg.setRecipients(Message.RecipientType.TO, "demo@localhost");
        msg.setSubject(subject);
        msg.setText(text);
        for (int i = 0; i < headers.length; i += 2) msg.setHeader(headers[i], headers[i + 1]);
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
        com.bralatix.sdk.TractionId id = BehindTheLicenceCheck.submit(mailed);
        PluginJournal.out("content-" + subject.split(" ")[0], String.valueOf(mailed.getContent()).replace('\n', ' ') + " " + mailed.getContentFormat());
        return ctx.getJournal().getEntry(id, ctx.getDefaultJournalRequest());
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
                "emailalert_schedule_default_days", "2,3,4,5,6", "emailalert_display_name", "Harbour alert"));
        PluginJournal.serverSettings(home, Map.of("removedivs_apply_to_new", "true", "removesignature_rexexp", "SIGNATURE [^<]*",
                "smtpserver", "127.0.0.1", "mail_smtp_port", String.valueOf(greenMail.getSmtp().getPort()),
                "digestsender", "traction@localhost", "notifier_sdl", "com.bralatix.sdl.notify.email"));
        out = PluginJournal.write(home, NotificationPlugInsTest.class, "com.bralatix.emailalert");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        greenMail.stop();
    }

    /** The mail to the address that holds the text, as its raw text. */
    private static String received(String to, String text) {
        for (jakarta.mail.internet.MimeMessage mail : greenMail.getReceivedMessagesForDomain(to)) {
            if (GreenMailUtil.getWholeMessage(mail).contains(text)) return GreenMailUtil.getWholeMessage(mail);
        }
        throw new AssertionError("no mail to " + to + " with " + text + "\n" + out.get(""));
    }

    @Test
    void notifiersMailThePost() {
        String mail = received("admin@localhost", "X-Traction-Notification-Event: post Demo1");
        // The paragraph of emailnotifier's template, once.
        assertEquals(2, mail.split("Quarterly plan \\(Demo1, ").length, mail);
        assertTrue(mail.contains("): post</p>"), mail);
        assertTrue(received("admin2@localhost", "emailnotifier2: Quarterly plan (Demo1): post").contains("To: admin2@localhost"));
        assertTrue(received("admin@localhost", "Notice of Crane inspection (Demo").contains("Subject: Crane inspection"));
        // The transport preferredemailnoemptyedit (093).
        assertTrue(received("admin@localhost", "<p>Harbour report (Demo").contains("): post</p>"));
        assertEquals("[Quarterly plan (Demo1): post]", out.get("jabber"), out.get(""));
    }

    /** A hit for the section of the entry's space, none for another space's. */
    @Test
    void subscriptionSectionsMatchTheEntry() {
        assertEquals("true false", out.get("hashit"), out.get(""));
    }

    @Test
    void newAccountFollowUpPostsATaskAndAlerts() {
        assertTrue(received("followup@localhost", "New User Account: newcomer").contains("New user account newcomer"));
    }

    @Test
    void emailAlertIsMailedToTheUser() {
        // Queued for admin by the writer as his schedule queues it; the view emailalert_send ran as a task.
        assertTrue(received("admin@localhost", "Subject: Harbour alert").contains("<h1>Harbour alert</h1>"));
    }

    @Test
    void sessionsClearedAtTheFirstInitAndDaemonClearsTheGeneralCache() {
        assertTrue(Integer.parseInt(out.get("sessionsbefore")) > 0, out.get(""));
        assertEquals("0", out.get("sessionsafter"), out.get(""));
        assertEquals("[]", out.get("cleared0"), out.get(""));
        assertEquals("[[general]]", out.get("cleared1"), out.get(""));
    }

    @Test
    void entryFiltersRewriteANewEntry() {
        assertEquals("Plan &num;1 | <div><p>Ship &num;2</p></div>", out.get("dehash"), out.get(""));
        assertEquals("Plan #1 | <p>Ship #2</p>", out.get("removedivs"), out.get(""));
        assertEquals("Voicemail from Ann, | [[ /quicktime @1 ]]", out.get("voicemailentry"), out.get(""));
    }

    @Test
    void removeSignatureMailFilterCutsTheSignatureOfAMailedEntry() {
        assertTrue(out.get("mailed").contains("The harbour crane is fixed."), out.get(""));
        assertFalse(out.get("mailed").contains("SIGNATURE"), out.get("mailed"));
        // converttexttohtml, defaultentryclass, and the mail filter voicemail on a message with the caller's headers.
        assertEquals("The harbour crane is fixed. <blockquote class=\"mailquote\">Is it?</blockquote>  HTML", out.get("content-Harbour"), out.get(""));
        assertEquals("activity", out.get("mailedclass"), out.get(""));
        assertEquals("Voicemail from Ann &lt;(617) 555-1234&gt;", out.get("voicemail"), out.get(""));
    }

    /** The mail filter voicemail on a message with one caller header and no caller text in its body. */
    @Test
    void voicemailMailFilterWithoutCallerTextKeepsTheSubject() {
        assertEquals("Missed call", out.get("voicemailnocaller"), out.get(""));
        assertEquals("[[01]][[ /quicktime @1 ]] HTML", out.get("content-Missed"), out.get(""));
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
