package core.traction.sdk.mail.input;

import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.client.rpc.InvitationRequest;
import com.bralatix.gwt.traction.server.SubscribeServiceImpl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.edit.IgnoreMailMessageException;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewMailOutEntry;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.form.RequestProperties;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.OpenedMailbox;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.AdminServiceUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.RequestTask;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.BehindTheLicenceCheck;
import core.traction.sdk.InvitationMessage_;
import core.traction.sdk.edit.NewReceivedMailEntry_;
import core.traction.sdk.event.EventContext_;
import core.traction.sdk.event.InitListeners;
import core.traction.sdk.mail.MailboxReader;
import core.traction.sdk.mail.ProjectMailboxReader;
import core.traction.sdk.mail.SimpleMailboxReader;
import core.traction.server.background.MailThread;
import core.traction.util.task.RequestTaskService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;

/**
 * Mail settings of a test journal, and the mail jobs that write or are licensed, in a JVM of its own that runs the
 * server on the home, behind the licence check (the program's steps past it, as BehindTheLicenceCheck does): the
 * admin's address admin@localhost, project Demo's POP mailbox (user demo, password demo-pw, the mail filter
 * configurableheaderfilter), project Second's IMAP mailbox (user second, password second-pw) and project People's POP
 * mailbox (user people, password people-pw) on 127.0.0.1; then the messages of Demo's mailbox are posted, the mail
 * thread reads People's mailbox, admin's digest is sent and the listener notifier notifies admin of the mailed entry;
 * then admin subscribes to project Second, an entry is posted there, and the notifier notifies its subscribers; last
 * admin is invited to project Demo. Arguments: home, POP port, IMAP port.
 */
public final class MailTestData {

    private MailTestData() {}

    public static void main(String[] args) throws Exception {
        // The server's threads keep the JVM running: it ends here.
        try {
            run(args);
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        // The server as the README starts it, in this JVM; the writes below are the program's steps past the check.
        Thread server = new Thread(() -> com.bralatix.Traction.main(new String[] {"-home", args[0]}), "server");
        server.setDaemon(true);
        server.start();
        for (long end = System.currentTimeMillis() + 180_000; !InitListeners.didFirstInit(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the server did not start");
            }
        }
        Context ctx = BehindTheLicenceCheck.superUserContext();
        SdkFactory sdk = ctx.getSdkFactory();

        UserSettingsChange admin = sdk.createUserSettingsChange(sdk.createUser("admin"));
        admin.getPropStore().putProperty("emails", "admin@localhost");
        admin.submit();

        ProjectSettingsChange demo = sdk.createProjectSettingsChange(sdk.createProject("Demo"));
        PropStore mailbox = demo.getPropStore();
        mailbox.putProperty("mailactive", "true");
        mailbox.putProperty("mailaddr", "demo@localhost");
        mailbox.putProperty("mailprotocol", "pop");
        mailbox.putProperty("mailhost", "127.0.0.1");
        mailbox.putProperty("mail_pop_port", args[1]);
        mailbox.putProperty("mailuser", "demo");
        SimpleProperties.saveJournalEncrypted(mailbox, "mailpassword", "demo-pw");
        mailbox.putProperty("mailfilters", "configurableheaderfilter");
        demo.submit();

        ProjectSettingsChange second = sdk.createProjectSettingsChange(sdk.createProject("Second"));
        PropStore imap = second.getPropStore();
        imap.putProperty("mailactive", "true");
        imap.putProperty("mailaddr", "second@localhost");
        imap.putProperty("mailprotocol", "imap");
        imap.putProperty("mailhost", "127.0.0.1");
        imap.putProperty("mail_imap_port", args[2]);
        imap.putProperty("mailuser", "second");
        SimpleProperties.saveJournalEncrypted(imap, "mailpassword", "second-pw");
        second.submit();

        ProjectSettingsChange people = sdk.createProjectSettingsChange(sdk.createProject("People"));
        PropStore peopleMailbox = people.getPropStore();
        peopleMailbox.putProperty("mailactive", "true");
        peopleMailbox.putProperty("mailaddr", "people@localhost");
        peopleMailbox.putProperty("mailprotocol", "pop");
        peopleMailbox.putProperty("mailhost", "127.0.0.1");
        peopleMailbox.putProperty("mail_pop_port", args[1]);
        peopleMailbox.putProperty("mailuser", "people");
        SimpleProperties.saveJournalEncrypted(peopleMailbox, "mailpassword", "people-pw");
        people.submit();

        postMailbox((Project_) sdk.createProject("Demo"));
        Project_ peopleProject = (Project_) sdk.createProject("People");
        readWithMailThread(peopleProject, reader -> MailThread.createDefaultProjectMailEntryPoster(reader, peopleProject));

        // People's mailbox then the mbox file people.mbox of the home (its user and password kept), read by the mail
        // thread's reader in two cycles, each message posted past the licence check.
        people = sdk.createProjectSettingsChange(peopleProject);
        people.getPropStore().putProperty("mailprotocol", "mbox");
        people.getPropStore().putProperty("mailhost", "localhost");
        people.getPropStore().putProperty("mailfolder", args[0] + "/people.mbox");
        people.submit();
        for (int cycle = 0; cycle < 2; cycle++) {
            readWithMailThread(peopleProject, reader -> new MailEntryPoster(reader, StandardDirectiveDriver.forSingleProject(peopleProject), false) {
                @Override protected void handleMailEntryData(MailEntryData med) {
                    try {
                        asUser(med.getAuthor(), Map.of(), context -> post(context, peopleProject, med));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                @Override protected boolean hitMax() { return false; }
                @Override public void postProcess() {}
                @Override public void close() {}
            });
        }
        sendDigest(ctx, (User_) sdk.createUser("admin"));
        notifyOfPost((User_) sdk.createUser("admin"), "Demo", "4");
        notifySubscribers(ctx, (User_) sdk.createUser("admin"), sdk.createProject("Second"));

        // An invitation of admin to project Demo, as the invitation service (InvitationUtil) asks for it.
        InvitationRequest invitation = new InvitationRequest();
        invitation.title = "An invitation to Demo";
        invitation.messageText = "Join the harbour planning.";
        sdk.inviteUsers(Set.of(sdk.createUser("admin")), Set.of(), Set.of(sdk.createProject("Demo")),
                new InvitationMessage_(invitation));
        sendMailOut((User_) sdk.createUser("admin"));
        postEmailArticlesPage((User_) sdk.createUser("admin"));
        notifyNewAccount(ctx, (User_) sdk.createUser("admin"));
    }

    /**
     * As admin, past the licence check: entries Demo1 and Demo2 sent by e-mail to crew@localhost with a message (the
     * entry form's "email entries", NewMailOutEntry_), a labelled entry with a comment sent with its labels and
     * comments and again in both formats (text and HTML), and an e-mail reply to the mailed entry Demo4 sent to
     * ann@localhost (MailReply_).
     */
    private static void sendMailOut(User_ admin) throws Exception {
        asUser(admin, Map.of(), context -> {
            SdkFactory sdk = context.getSdkFactory();
            NewMailOutEntry mail = sdk.createNewMailOutEntry(context.getRapidSelector().parseTractionIds("Demo1,Demo2"),
                    sdk.createProject("Demo"), false, Set.of());
            mail.setTitle("Plans by mail");
            mail.setContent("<p>Have a look at these plans.</p>");
            mail.setFrom("admin@localhost");
            mail.addRecipient("crew@localhost", com.bralatix.sdk.mail.Message.SupportedRecipientType.TO);
            BehindTheLicenceCheck.submit(mail);
            // A labelled entry with a comment, sent with its labels and related entries (its comments); its title has a
            // tag, an ampersand and quotes (MailTest's e-mail page of it).
            NewEntry berth = sdk.createNewEntry(sdk.createProject("Demo"));
            berth.setTitle("Berth <b>plan</b> & Tom's \"notes\"");
            berth.setContent("<p>Berths for the autumn.</p><p>Boats in at 9 o'clock &amp; \"quiet\" &lt;please&gt;.</p>"
                    + "<p>Moor at<br>the buoys</p><ul><li>ropes</li><li>nets<ul><li>floats</li></ul></li></ul><table><tr><td>Mon</td><td>Tue</td></tr>"
                    + "<tr><td>Wed</td><td>Thu</td></tr></table>");
            berth.addLabel("+:harbour");
            TractionId berthId = BehindTheLicenceCheck.submit(berth);
            NewEntry comment = sdk.createNewComment(sdk.createProject("Demo"), berthId);
            comment.setTitle("Re: Berth plan");
            comment.setContent("<p>Berth four is free.</p>");
            BehindTheLicenceCheck.submit(comment);
            NewMailOutEntry labelled = sdk.createNewMailOutEntry(Set.of(berthId), sdk.createProject("Demo"), false, Set.of());
            labelled.setTitle("Berth plan by mail");
            labelled.setContent("<p>The berths.</p>");
            labelled.setFrom("admin@localhost");
            labelled.setIncludeLabels(true);
            labelled.setIncludeRelated(true);
            labelled.addRecipient("crew@localhost", com.bralatix.sdk.mail.Message.SupportedRecipientType.TO);
            BehindTheLicenceCheck.submit(labelled);
            // The same entry sent in both formats: a text part and an HTML part.
            NewMailOutEntry both = sdk.createNewMailOutEntry(Set.of(berthId), sdk.createProject("Demo"), false, Set.of());
            both.setTitle("Berth plan in both formats");
            both.setContent("<p>The berths again.</p>");
            both.setFrom("admin@localhost");
            both.setMessageFormat(EmailMessageFormat.BOTH);
            both.addRecipient("crew@localhost", com.bralatix.sdk.mail.Message.SupportedRecipientType.TO);
            BehindTheLicenceCheck.submit(both);
            MailReply reply = sdk.createMailReply(sdk.createTractionId(sdk.createProject("Demo"), 4), sdk.createProject("Demo"));
            reply.setContent("<p>Thanks, the fix is on the list.</p>");
            reply.setFrom("admin@localhost");
            reply.addRecipient("ann@localhost", com.bralatix.sdk.mail.Message.SupportedRecipientType.TO);
            BehindTheLicenceCheck.submit(reply);
        });
    }

    /**
     * As admin, the post of the e-mail page of Demo2 (type=emailarticles, src/com/bralatix/sdl/edit/emailarticles.sdl) to
     * the edit form, past the licence check: its fields as the request's parameters, the entry made and filled by the
     * edit form's steps (EditFormParser.createNewEntry, applyFormData), then submitted as NewRecord_.submit does after
     * its licence condition check.
     */
    private static void postEmailArticlesPage(User_ admin) throws Exception {
        asUser(admin, Map.of("edit_format", "htmledit", "edit_email_entries", "Demo2",
                "edit_email_to", "deck@localhost", "edit_title", "Notes by mail", "edit_content", "<p>Read before Monday.</p>",
                "edit_email_format", "both", "edit_email_logmessage", "false", "edit_project", "Demo"), context -> {
            EditFormData data = new EditFormData(context, new RequestProperties(context));
            NewMailOutEntry mail = context.getSdkFactory().createNewMailOutEntry(data.emailOutIncludeIds, data.project,
                    data.emailLogMessage, data.emailOutExcludeIds);
            Method apply = EditFormParser.class.getDeclaredMethod("applyFormData", Context.class, EditFormData.class,
                    NewNormalContentEntry.class, boolean.class);
            apply.setAccessible(true);
            apply.invoke(null, context, data, mail, false);
            BehindTheLicenceCheck.submit(mail);
        });
    }

    /**
     * A new account, nora (nora@localhost), made past the licence check as AdminServiceUtil.createNewUser makes it, then
     * notified by admin of its creation (AdminServiceUtil.notifyAccountCreation, as the batch user creation does).
     */
    private static void notifyNewAccount(Context ctx, User_ admin) throws Exception {
        com.bralatix.sdk.props.GetPutProperty profile = SimpleProperties.asGetPutProperty(new java.util.HashMap<>());
        profile.putProperty("emails", "nora@localhost");
        profile.putProperty("longname", "Nora Quay");
        BehindTheLicenceCheck.submit((AbstractJournalOperation<?, ?>) ctx.getSdkFactory().createNewUser("nora", "Nora-pw-7",
                true, false, null, null, profile.toReadOnly()));
        asUser(admin, Map.of(), context -> AdminServiceUtil.notifyAccountCreation(context,
                context.getSdkFactory().createUser("nora"), "Nora-pw-7"));
    }

    /**
     * The notifier's init event makes the watch list's table; the user subscribes to the project's posts with the
     * profile "preferred-email" (SubscribeServiceImpl.setSubscription, as the subscribe service does); an entry is
     * posted in the project (by the super user, past the licence check), and for its post event the listener's
     * notify-users (the subscribers, with each subscription's profile in the event's data, as ListenerTaskManager asks
     * before it enqueues the listener's requests) are notified, each by the listener's request with that event
     * (EventListenerTask), from the point past the licence check of ViewFactory_.getListenerViewConfig.
     */
    private static void notifySubscribers(Context ctx, User_ user, com.bralatix.sdk.Project project) throws Exception {
        runNotifier((User_) ctx.getUser(), Map.of("event", "init"), null);
        String projid = String.valueOf(project.getId());
        asUser(user, Map.of(), context -> SubscribeServiceImpl.setSubscription(context,
                new Subscription(3, null, projid, "preferred-email", 8, null)));
        NewEntry entry = ctx.getSdkFactory().createNewEntry(project);
        entry.setTitle("Ferry timetable");
        entry.setContent("<p>The summer timetable of the ferry.</p>");
        TractionId id = BehindTheLicenceCheck.submit(entry);
        EventContext post = EventContext_.forEntryEvent("post", id, new Date(), ctx.getUser());
        Set<User> recipients = new HashSet<>();
        asUser((User_) ctx.getUser(), Map.of(), context -> ConfigurationManager.getEventListenerFactory()
                .getListenerConfig("notifier").getNotifyUsers().addUsersToNotify(context, post, recipients));
        for (User recipient : recipients) {
            runNotifier((User_) recipient, Map.of("event", "post"), post);
        }
    }

    private interface Job {
        void run(Context context) throws Exception;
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
            @Override public String getId() { return "maildata"; }
            @Override public int compareTo(RequestTask o) { return getId().compareTo(o.getId()); }
        }, user, TractionUrlGenerator.getReadWriteFormAction(), params);
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Reads the project's mailbox through its settings and posts each message as MailThread's project reader does
     * (MailEntryDataBuilder, the project's directive driver, NewReceivedMailEntry_ with the mail filters), as the
     * sender's user; the entry is submitted past the licence check, where MailEntryPoster.canHandle stops.
     */
    private static void postMailbox(Project_ project) throws Exception {
        try (OpenedMailbox mailbox = SimpleMailboxReader.createConnectionFactory(
                project.getProjectDataInterpreter().getMailboxSettings()).createOpenedMailbox(Folder.READ_WRITE)) {
            for (Message msg : mailbox.getFolder().getMessages()) {
                MailEntryData med = MailEntryDataBuilder.createInstance((MimeMessage) msg, false).getMailEntryData();
                Exception[] failure = new Exception[1];
                RequestTaskService.runInCurrentThreadAsUser(new RequestTask() {
                    @Override public void execute(Context context) {
                        try {
                            post(context, project, med);
                        } catch (Exception e) {
                            failure[0] = e;
                        }
                    }
                    @Override public void onError(Exception e) { failure[0] = e; }
                    @Override public String getId() { return "resumemailpost"; }
                    @Override public int compareTo(RequestTask o) { return getId().compareTo(o.getId()); }
                }, med.getAuthor(), TractionUrlGenerator.getReadWriteFormAction());
                // As MailEntryPoster.handleFailure: a message a mail filter ignores is discarded, another that is no
                // entry is bounced to its sender and kept in the dead letter file.
                if (failure[0] != null && !(failure[0] instanceof IgnoreMailMessageException)) {
                    ReceivedMessageErrorUtil.bounceAndSaveInDeadLetter(med, failure[0], failure[0].toString());
                }
                msg.setFlags(new Flags(Flags.Flag.DELETED), true);
            }
        }
    }

    /**
     * The mail thread's read of the project's mailbox (MailThread: a ProjectMailboxReader with the poster given, the
     * default project poster being a DeferredMailEntryPoster) from the point past the poster's licence check
     * (MailEntryPoster.canHandle, which leaves the mail of a restricted read-only journal in the mailbox): the reader's
     * step after it (SimpleMailboxReader.loadPropertiesAndReadMailbox), with the poster marked as checked as canHandle
     * marks it. The default poster's post then meets the entry submission's own licence check.
     */
    private static void readWithMailThread(Project_ project, java.util.function.Function<MailboxReader, MailEntryPoster> posters)
            throws Exception {
        MailboxReader reader = ProjectMailboxReader.createInstance(project, mailboxReader -> {
            MailEntryPoster poster = posters.apply(mailboxReader);
            try {
                Field checked = MailEntryPoster.class.getDeclaredField("testedReady");
                checked.setAccessible(true);
                checked.setBoolean(poster, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return poster;
        });
        Method read = SimpleMailboxReader.class.getDeclaredMethod("loadPropertiesAndReadMailbox");
        read.setAccessible(true);
        try (reader) {
            read.invoke(reader);
        }
    }

    /**
     * Sends the user's digest now (Server.sendDigest: DigestUtil renders the views digest_text and digest_html with the
     * user's digest skin and mails them through the server's SMTP settings) and waits for its thread to end.
     */
    private static void sendDigest(Context ctx, User_ user) throws Exception {
        ctx.getServer().sendDigest(ctx, user);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("user-requested-digest".equals(thread.getName())) {
                thread.join(60_000);
            }
        }
    }

    /**
     * Runs the listener "notifier" for a post event of the entry, as the user, with the user's profile
     * "preferred-email": the listener request the program makes for a listener asked for by URL (ViewFactory_:
     * a fake event context from the URL's event, entry and profile).
     */
    private static void notifyOfPost(User_ user, String project, String rec) throws Exception {
        runNotifier(user, Map.of("event", "post", "proj", project, "rec", rec, "profile", "preferred-email"), null);
    }

    /**
     * The listener "notifier"'s request as the user, with the URL's parameters and the event (a listener task's
     * request) or else the fake event context of the URL, from the point past the licence check that
     * ViewFactory_.getListenerViewConfig makes (the listener's view assembly, then its view generated).
     */
    private static void runNotifier(User_ user, Map<String, String> params, EventContext event) throws Exception {
        asUser(user, params, context -> {
            Context_ listenerContext = (Context_) context;
            if (event != null) {
                listenerContext.req.setEventContext(event);
            } else {
                listenerContext.req.fakeEventContext(listenerContext);
            }
            listenerContext.initWithViewAssembly(ConfigurationManager.getEventListenerFactory()
                    .getListenerConfig("notifier").createViewAssembly(listenerContext,
                            listenerContext.getViewAssembly().getSkin()));
            listenerContext.getTractionView().generate();
        });
    }

    /** The steps of MailEntryDataProcessor.process for a message with no directives, up to the submit. */
    private static void post(Context context, Project_ project, MailEntryData med) throws Exception {
        DirectiveData directives = StandardDirectiveDriver.forSingleProject(project).applyDirectives(context, med);
        NewReceivedMailEntry_ entry = NewReceivedMailEntry_.createNewNormalReceivedMailEntry(context,
                directives.getPostProject(), directives.getReplyTarget(),
                new FilterContext_(context, med.origMsg, med.getEmailHeaders(), false, false), med.parts);
        med.mess = entry;
        for (String header : MailUtil.getRawHeaderLines(med.origMsg)) {
            entry.addEmailHeader(header);
        }
        entry.setNewAttachments(med.getAttachments());
        med.parts.setSubject(med.subject);
        entry.addEmailHeader("Subject: " + med.subject);
        entry.addLabels(med.getLabels());
        entry.setTitle(HtmlUtil.getLiteralText(med.parts.getSubject()));
        entry.setContent(med.parts.getBody());
        entry.setAutomaticLineWrappingActive(!med.isHTML);
        entry.setContentFormat(med.isHTML ? NewContentEntry.ContentFormat.HTML : NewContentEntry.ContentFormat.TEXT);
        BehindTheLicenceCheck.submit(entry);
    }
}
