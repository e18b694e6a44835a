package com.pelvotix.supportrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.support.PluginJournal;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valbetia.ServerInProcess;

import core.traction.sdk.BehindTheLicenceCheck;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;
import tsi.sdk.data.FormDefinition_;

/**
 * The support requests plug-in (plugins/com.pelvotix.supportrequest) from the server's start. The writer JVM runs the
 * server on the home (a settings change needs its task service), makes Demo a support request space with a default
 * assignee, asks the action NewSupportRequest and the form pelvotix_supportrequest what they offer, posts a request
 * behind the licence check and runs the acknowledgement listener past the check, which mails the author through
 * GreenMail; the server then shows the home space and the add menu order through the tags.
 */
class SupportRequestTest {

    private static TractionServer server;
    private static Map<String, String> out;
    private static GreenMail greenMail;

    public static void main(String[] args) throws Exception {
        ServerInProcess.run(args[0], SupportRequestTest::write);
    }

    private static void write(Context ctx) throws Exception {
        String admin = String.valueOf(ctx.getUser().getId());
        Context su = BehindTheLicenceCheck.superUserContext();
        UserSettingsChange user = su.getSdkFactory().createUserSettingsChange(su.getSdkFactory().createUser("admin"));
        user.getPropStore().putProperty("emails", "admin@localhost");
        user.submit();
        ProjectSettingsChange demo = su.getSdkFactory().createProjectSettingsChange(su.getSdkFactory().createProject("Demo"));
        demo.getPropStore().putProperty("pelvotix_supportrequest_enabled", "true");
        demo.getPropStore().putProperty("pelvotix_supportrequest_default_assigned_userid", admin);
        demo.getPropStore().putProperty("pelvotix_supportrequest_notification_subject", "Your support request");
        demo.submit();
        PluginJournal.out("tool", ConfigurationManager.getActionFactory().getAction("NewSupportRequest").createActionDisplay(ctx).showToolMode());
        // With Second a support request space too, a new request goes to it rather than to the home space.
        ProjectSettingsChange second = su.getSdkFactory().createProjectSettingsChange(su.getSdkFactory().createProject("Second"));
        second.getPropStore().putProperty("pelvotix_supportrequest_enabled", "true");
        second.submit();
        com.bralatix.sdk.Project post = com.pelvotix.supportrequest.SupportRequestUtil.getPostProject(ctx);
        PluginJournal.out("postproject", post == null ? null : post.getName());
        second = su.getSdkFactory().createProjectSettingsChange(su.getSdkFactory().createProject("Second"));
        second.getPropStore().putProperty("pelvotix_supportrequest_enabled", "false");
        second.submit();
        HashMap<String, String> form = new HashMap<>(Map.of("form", "pelvotix_supportrequest", "proj", "Demo"));
        ConfigurationManager.getDataFactory().getFormFactory("pelvotix_supportrequest").createForm(ctx,
                FormDefinition_.createForTesting(PluginJournal.props(form), null)).onBeforeCreateSources(PluginJournal.props(form));
        PluginJournal.out("form", form);
        PluginJournal.out("admin", admin);
        PluginJournal.post(ctx, "pelvotix_supportrequest", "Printer jammed", "<p>The printer is jammed.</p>", Map.of(), null, null);
        // The acknowledgement listener of the post, past the licence check.
        ServerInProcess.runListener("pelvotixsupportrequestnotifier", "admin", "post", "Demo", "4");
    }

    @BeforeAll
    static void start() throws Exception {
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Path home = TractionServer.newJournalHome();
        ServerInProcess.freeWebdavPort(home);
        PluginJournal.serverSettings(home, Map.of("smtpserver", "127.0.0.1", "mail_smtp_port", String.valueOf(greenMail.getSmtp().getPort()),
                "digestsender", "traction@localhost"));
        PluginJournal.journalSettings(home, Map.of("pelvotix_supportrequest_home_projid", "1"));
        out = PluginJournal.write(home, SupportRequestTest.class, "com.pelvotix.supportrequest");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        greenMail.stop();
    }

    private static String page(String query) throws Exception {
        HttpResponse<String> page = server.get("/traction?type=pelvotixsupportrequest" + query);
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    @Test
    void supportRequestSpacesComeFirstInTheAddMenu() throws Exception {
        String demo = page("&proj=Demo"), second = page("&proj=Second");
        assertTrue(demo.contains("<p id=\"home\">Home space: Demo</p>") && demo.contains("<p id=\"first\">support request first</p>"), demo);
        // Second takes no support requests.
        assertTrue(second.contains("<p id=\"first\">normal add menu</p>"), second);
    }

    @Test
    void newRequestFormDefaultsToTheSpaceAssigneeAndTheAuthorAsSubscriber() {
        assertEquals("-1", out.get("tool"), out.get(""));
        String admin = out.get("admin");
        assertTrue(out.get("form").contains("default_property_assigned=" + admin) && out.get("form").contains("default_property_subscribed=" + admin),
                out.get("form"));
    }

    @Test
    void newRequestGoesToTheOtherSupportRequestSpace() {
        assertEquals("Second", out.get("postproject"), out.get(""));
    }

    @Test
    void authorGetsTheAcknowledgement() throws Exception {
        jakarta.mail.internet.MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("Your support request", mails[0].getSubject());
        assertEquals("admin@localhost", mails[0].getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mails[0]).contains("Your support request <b>Printer jammed</b> has been received in Demo."),
                GreenMailUtil.getBody(mails[0]));
    }
}
