package com.lantelin.hrquestion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.support.PluginJournal;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valbetia.ServerInProcess;

import core.traction.journal.atom.Project_;
import core.traction.sdk.BehindTheLicenceCheck;
import core.traction.sdk.edit.NewReceivedMailEntry_;
import core.traction.sdk.mail.input.DirectiveData;
import core.traction.sdk.mail.input.FilterContext_;
import core.traction.sdk.mail.input.MailEntryData;
import core.traction.sdk.mail.input.MailEntryDataBuilder;
import core.traction.sdk.mail.input.StandardDirectiveDriver;
import core.traction.util.task.RequestTaskService;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HR question desk plug-in (plugins/com.lantelin.hrquestion) from the server's start. The writer JVM runs the
 * server on the home, selects the mail filter identifyhrquestions for Demo (which receives HR questions), posts a
 * message to Demo as the program posts a message of a project mailbox (its mail filters applied) behind the licence
 * check, and runs the acknowledgement listener past the licence check, which mails the sender through GreenMail; the
 * server's hrquestion view then shows the question, titled by its requester, with its sender, and, once it is referred
 * to the SME project Second ("refer to" label), that project and who referred it.
 */
class HRQuestionTest {

    private static GreenMail greenMail;
    private static TractionServer server;

    /** The steps of MailEntryDataProcessor.process for a message with no directives, up to the submit (as MailTestData). */
    private static void post(Context context, Project_ project, MailEntryData med) throws Exception {
        DirectiveData directives = StandardDirectiveDriver.forSingleProject(project).applyDirectives(context, med);
        NewReceivedMailEntry_ entry = NewReceivedMailEntry_.createNewNormalReceivedMailEntry(context,
                directives.getPostProject(), directives.getReplyTarget(),
                new FilterContext_(context, med.origMsg, med.getEmailHeaders(), false, false), med.parts);
        med.mess = entry;
        for (String header : MailUtil.getRawHeaderLines(med.origMsg)) {
            entry.addEmailHeader(header);
        }
        // MessageParts_.setSubject, as the processor sets the subject of the message's parts.
        java.lang.reflect.Method setSubject = med.parts.getClass().getDeclaredMethod("setSubject", String.class);
        setSubject.setAccessible(true);
        setSubject.invoke(med.parts, med.subject);
        entry.addEmailHeader("Subject: " + med.subject);
        entry.setTitle(HtmlUtil.getLiteralText(med.subject));
        entry.setContent(med.parts.getBody(med.mainBodyContentType));
        entry.setContentFormat(NewContentEntry.ContentFormat.TEXT);
        BehindTheLicenceCheck.submit(entry);
    }

    /** Writes the settings and the mailed question, and runs the acknowledgement listener. */
    public static void main(String[] args) {
        ServerInProcess.run(args[0], ctx -> {
            Context su = BehindTheLicenceCheck.superUserContext();
            UserSettingsChange admin = su.getSdkFactory().createUserSettingsChange(su.getSdkFactory().createUser("admin"));
            admin.getPropStore().putProperty("emails", "admin@localhost");
            admin.submit();
            ProjectSettingsChange demo = su.getSdkFactory().createProjectSettingsChange(su.getSdkFactory().createProject("Demo"));
            demo.getPropStore().putProperty("mailfilters", "identifyhrquestions");
            demo.submit();

            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress("admin@localhost"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress("demo@localhost"));
            message.setSubject("Vacation policy");
            message.setText("Name: Jane Doe\nHow many vacation days do I have left?");
            message.saveChanges();
            MailEntryData med = MailEntryDataBuilder.createInstance(message, false).getMailEntryData();
            Exception[] failure = new Exception[1];
            RequestTaskService.runInCurrentThreadAsUser(new RequestTask() {
                @Override public void execute(Context context) {
                    try {
                        post(context, (Project_) context.getSdkFactory().createProject("Demo"), med);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
                @Override public void onError(Exception e) { failure[0] = e; }
                @Override public String getId() { return "hrquestionpost"; }
                @Override public int compareTo(RequestTask o) { return getId().compareTo(o.getId()); }
            }, med.getAuthor(), TractionUrlGenerator.getReadWriteFormAction());
            if (failure[0] != null) {
                throw failure[0];
            }
            ServerInProcess.runListener("hrquestionacknowledge", "admin", "post", "Demo", "4");

            // The question referred to the SME project Second: its "refer to" label, made on an entry there.
            com.bralatix.sdk.Project second = ctx.getSdkFactory().createProject("Second");
            com.bralatix.sdk.edit.NewEntry desk = ctx.getSdkFactory().createNewEntry(second);
            desk.setTitle("SME desk");
            desk.setContent("<p>Questions referred to us.</p>");
            desk.setLabels(java.util.List.of("+:refer to"));
            com.bralatix.sdk.TractionId deskId = BehindTheLicenceCheck.submit(desk);
            com.bralatix.sdk.LabelName referTo = ctx.getJournal().getEntry(deskId, ctx.createCleanJournalRequest())
                    .getTitleItem().getLabels().getNormal().next().getLabelName();
            com.bralatix.sdk.edit.NewSingleReclassify refer = ctx.getJournal().getEntry(
                    ctx.getSdkFactory().createTractionId(ctx.getSdkFactory().createProject("Demo"), 4), ctx.createCleanJournalRequest())
                    .createNewSingleReclassify();
            refer.add(0, referTo);
            BehindTheLicenceCheck.submit(refer);
        });
    }

    @BeforeAll
    static void start() throws Exception {
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Path home = TractionServer.newJournalHome();
        ServerInProcess.freeWebdavPort(home);
        PluginJournal.serverSettings(home, Map.of("smtpserver", "127.0.0.1", "mail_smtp_port", String.valueOf(greenMail.getSmtp().getPort()),
                "digestsender", "traction@localhost"));
        // Demo (1) receives HR questions, Second (2) is the SME project.
        PluginJournal.journalSettings(home, Map.of("hrquestion_received_projects", "1", "hrquestion_projects", "2",
                "hrquestion_notification_subject", "We received your question"));
        PluginJournal.write(home, HRQuestionTest.class, "com.lantelin.hrquestion");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        greenMail.stop();
    }

    @Test
    void mailToAnHRProjectBecomesAQuestionTitledByItsRequester() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=hrquestion&proj=Demo&rec=4");
        assertEquals(200, page.statusCode(), page.body());
        String body = page.body();
        assertTrue(body.contains("<p id=\"receives\">receives HR questions</p>") && body.contains("<ul id=\"projects\"><li>Second</li></ul>"), body);
        assertTrue(body.contains("<h1 id=\"question\">Jane Doe - Vacation policy</h1>"), body);
        assertTrue(body.contains("<p id=\"sentby\">admin@localhost</p>"), body);
        // Second receives no questions.
        assertTrue(server.get("/traction?type=hrquestion&proj=Second").body().contains("<p id=\"receives\">receives no HR questions</p>"));
    }

    @Test
    void referralGivesTheSmeProjectAndWhoReferredIt() throws Exception {
        String body = server.get("/traction?type=hrquestion&proj=Demo&rec=4").body();
        assertTrue(body.contains("<p id=\"sme\">Second</p>\n<p id=\"smeassigner\">admin</p>"), body);
        // An entry that is no HR question has no SME project.
        assertTrue(server.get("/traction?type=hrquestion&proj=Demo&rec=2").body().contains("<p id=\"sme\">not referred</p>"));
    }

    @Test
    void senderGetsTheAcknowledgement() throws Exception {
        jakarta.mail.internet.MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("We received your question", mails[0].getSubject());
        assertEquals("admin@localhost", mails[0].getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mails[0]).contains("Your question <b>Jane Doe - Vacation policy</b> has been received by Demo."),
                GreenMailUtil.getBody(mails[0]));
    }
}
