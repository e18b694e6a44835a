package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.edit.IgnoreMailMessageException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.mail.OpenedMailbox;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.RequestTask;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.BehindTheLicenceCheck;
import core.traction.sdk.edit.NewReceivedMailEntry_;
import core.traction.sdk.event.InitListeners;
import core.traction.sdk.mail.SimpleMailboxReader;
import core.traction.util.task.RequestTaskService;

import java.util.Map;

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
 * configurableheaderfilter) and project Second's IMAP mailbox (user second, password second-pw) on 127.0.0.1; then
 * the messages of Demo's mailbox are posted, admin's digest is sent and the listener notifier notifies admin of the
 * mailed entry. Arguments: home, POP port, IMAP port.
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

        postMailbox((Project_) sdk.createProject("Demo"));
        sendDigest(ctx, (User_) sdk.createUser("admin"));
        notifyOfPost((User_) sdk.createUser("admin"), "Demo", "4");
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
     * a fake event context from the URL's event, entry and profile), from the point past the licence check that
     * ViewFactory_.getListenerViewConfig makes (the listener's view assembly, then its view generated).
     */
    private static void notifyOfPost(User_ user, String project, String rec) throws Exception {
        Exception[] failure = new Exception[1];
        RequestTaskService.runInCurrentThreadAsUser(new RequestTask() {
            @Override public void execute(Context context) {
                try {
                    Context_ listenerContext = (Context_) context;
                    listenerContext.req.fakeEventContext(listenerContext);
                    listenerContext.initWithViewAssembly(ConfigurationManager.getEventListenerFactory()
                            .getListenerConfig("notifier").createViewAssembly(listenerContext,
                                    listenerContext.getViewAssembly().getSkin()));
                    listenerContext.getTractionView().generate();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
            @Override public void onError(Exception e) { failure[0] = e; }
            @Override public String getId() { return "notifier"; }
            @Override public int compareTo(RequestTask o) { return getId().compareTo(o.getId()); }
        }, user, TractionUrlGenerator.getReadWriteFormAction(),
                Map.of("event", "post", "proj", project, "rec", rec, "profile", "preferred-email"));
        if (failure[0] != null) {
            throw failure[0];
        }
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
