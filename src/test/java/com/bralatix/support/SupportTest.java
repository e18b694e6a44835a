package com.bralatix.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.support.data.ImpiCustomerUpdateTaskEntrySource;
import com.sun.net.httpserver.HttpServer;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.BehindTheLicenceCheck;
import core.traction.sdk.edit.NewReceivedMailEntry_;
import core.traction.sdk.mail.input.FilterContext_;
import core.traction.sdk.mail.input.IncomingMessage_;
import core.traction.sdk.mail.input.MessageParts_;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.data.FormDefinition_;
import tsi.view.URLspec;

/**
 * The support site plug-ins (plugins/com.bralatix.support, com.bralatix.supportrequest) from the server's start:
 * the daemon that reads the latest version's details from a download server (here one of this test, on this
 * machine, named by the server setting), the update check that installations send and its log of their licence
 * id and expiry, the Impi customer update task's setup and content, the spam filter for BugTracker's feedback
 * reports, and the support request super user tag. The writer JVM runs the Impi setup form's source and the mail
 * filter on the journal, with the journal settings made.
 */
class SupportTest {

    private static Path home;
    private static TractionServer server;
    private static HttpServer downloads;
    private static Map<String, String> data, check;
    private static final long LATEST = 1797000000000L, EXPIRY = 1814400000000L, BUILD = 1762888656693L;

    /** Run "data": the ids for the settings; run "check": the Impi setup source and task content with the settings. */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        if (args[1].equals("data")) {
            PluginJournal.out("second", ctx.getSdkFactory().createProject("Second").getId());
            // The account that mails feedback reports in.
            BehindTheLicenceCheck.submit((AbstractJournalOperation<?, ?>) BehindTheLicenceCheck.superUserContext().getSdkFactory()
                    .createNewUser("BugTracker", "bug-password", true, false, null, null, SimpleProperties.emptyGetProperty()));
            PluginJournal.out("admins", ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty().getGroups()
                    .stream().filter(g -> g.getMemberEncodings().contains("traction:u:" + ctx.getUser().getId())).findFirst().orElseThrow().getId());
            System.exit(0);
        }
        // The Impi setup form hands the instance, the default project and a heading to the task form.
        Map<String, String> setup = new HashMap<>(Map.of("form", "support_impi_customer_update_setup"));
        DataSource impiSetup = ConfigurationManager.getDataFactory().getDataSourceFactory("support_impi_customer_update_setup").createSource(ctx,
                SimpleProperties.emptyGetProperty(), FormDefinition_.createForTesting(PluginJournal.props(setup), null));
        impiSetup.setValues(PluginJournal.props(Map.of("support_impi_customer_update_name", "acme", "support_impi_customer_update_volume",
                        "vol2", "support_impi_customer_update_host", "impi.acme.example", "support_impi_customer_update_projects",
                        "teampage")).toReadOnly(), PluginJournal.props(new HashMap<>()));
        PluginJournal.out("next", new java.util.TreeMap<>(setup));
        // The name field changed to no value: the journal and host fields follow it.
        try {
            PluginJournal.out("noname", new java.util.TreeMap<>(impiSetup.getUpdatedDependentValues(
                    PluginJournal.props(new HashMap<>()).toReadOnly(), "support_impi_customer_update_name")));
        } catch (RuntimeException e) {
            PluginJournal.out("noname", e);
        }
        ImpiCustomerUpdateTaskEntrySource.TargetCustomerInstance instance = new ImpiCustomerUpdateTaskEntrySource.TargetCustomerInstance();
        instance.loadInstance(PluginJournal.props(setup).toReadOnly().getNamespace("next_instance"));
        PluginJournal.out("content", ImpiCustomerUpdateTaskEntrySource.getTemplatedContent(ctx, instance));
        // The spam filter on a feedback report mailed in by BugTracker, with a link in its subject and no attachments,
        // and on the same message from another user.
        PluginJournal.out("spam", spamCheck(Engine.atoms.getUserFromIdOrName("BugTracker")));
        PluginJournal.out("notspam", spamCheck(Engine.atoms.getUserFromIdOrName("admin")));
        // The action that opens the setup form is a tool of the server administrators.
        PluginJournal.out("impitool", ConfigurationManager.getActionFactory().getAction("NewImpiCustomerJournalUpdateTask")
                .createActionDisplay(ctx).showToolMode());

        System.exit(0);
    }

    /** The mail filter on a new received mail entry of project Demo, as the mail input makes it for the sender. */
    private static String spamCheck(User_ sender) throws Exception {
        Context superUser = BehindTheLicenceCheck.superUserContext();
        FilterContext_ filterContext = new FilterContext_(NoHttpServletRequest.createInitializedInstance(new URLspec(), sender).ctx,
                null, null, false, false);
        MessageParts_ parts = new MessageParts_();
        parts.addBody("text/plain", "Great offers.");
        NewReceivedMailEntry_ entry = NewReceivedMailEntry_.createNewNormalReceivedMailEntry(superUser,
                superUser.getSdkFactory().createProject("Demo"), null, filterContext, parts);
        IncomingMessage_ message = (IncomingMessage_) parts.getIncomingMessage(entry);
        message.setSubject("Feedback: [url=http://spam.example/]offers[/url]");
        ConfigurationManager.getMailFilters().getFilter("identifyspamfeedbackreports").process(filterContext, message);
        return entry.getLabels() + " " + new java.util.TreeMap<>(entry.getProperties().getNamespace("identifyspamfeedbackreports").getAllProperties());
    }

    @BeforeAll
    static void start() throws Exception {
        // The download server of the latest version's details.
        downloads = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        downloads.createContext("/latest", exchange -> {
            byte[] body = ("id=7.2\nname=7.2 Update\ndate=" + LATEST + "\ndesc=Faster pages\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        downloads.start();
        home = TractionServer.newJournalHome();
        data = PluginJournal.write(home, SupportTest.class, "com.bralatix.support", "data");
        PluginJournal.journalSettings(home, Map.of("support_impi_customer_update_task_default_project", data.get("second"),
                "supportrequest_normal_task_form_allowed_group", data.get("admins")));
        PluginJournal.serverSettings(home, Map.of("support_checkversion_latest_details_url",
                "http://127.0.0.1:" + downloads.getAddress().getPort() + "/latest", "daemon_updatelatestavailableversioninfo_user", "admin"));
        check = PluginJournal.write(home, SupportTest.class, "com.bralatix.support", "check");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        if (downloads != null) downloads.stop(0);
    }

    private static HttpResponse<String> updateCheck(String version, long build) throws Exception {
        return server.get("/traction?type=updatecheck&vi=" + version + "&vn=" + version + "&vd=" + build + "&li=LIC-42&lx=" + EXPIRY);
    }

    @Test
    void updateCheckAnswersFromTheLatestDetailsAndLogsTheLicence() throws Exception {
        // The daemon runs at the start; until it has read the details the check is unavailable (503).
        HttpResponse<String> older = updateCheck("7.0", BUILD);
        for (int i = 0; i < 100 && older.body().contains("(HTTP response code 503)"); i++) {
            Thread.sleep(200);
            older = updateCheck("7.0", BUILD);
        }
        assertEquals(200, older.statusCode(), older.body());
        assertTrue(older.body().contains("<p id=\"update\">7.2 Update</p><p id=\"description\">Faster pages</p>"), older.body());
        HttpResponse<String> latest = updateCheck("7.2", LATEST);
        assertTrue(!latest.body().contains("id=\"update\""), latest.body());
        String log = Files.readString(home.resolve("logs/checkversion.log"));
        assertTrue(log.contains("\tLIC-42\t") && log.contains("\t7.0\n"), log);
        assertTrue(!log.contains("\tLIC-42\t?\t"), log);
    }

    @Test
    void impiSetupLeadsToTheTaskForm() {
        String next = check.get("next");
        assertTrue(next.contains("next_form=support_impi_customer_update"), check.get(""));
        assertTrue(next.contains("next_instance_name=acme") && next.contains("next_instance_journal=acme"), next);
        assertTrue(next.contains("next_project=" + data.get("second")), next);
        assertTrue(next.contains("next_html=New Task: Update acme with latest teampage"), next);
        assertEquals("<p>Update the journal acme of acme (volume vol2, host impi.acme.example) with the latest teampage.</p>",
                check.get("content").trim());
        assertEquals("-1", check.get("impitool"));
        assertEquals("{support_impi_customer_update_host=.impi.solutions, support_impi_customer_update_journal=}", check.get("noname"));
    }

    @Test
    void spamFeedbackReportsOfBugTrackerAreTagged() {
        String spam = check.get("spam");
        assertTrue(spam.startsWith("[::Server:spam] {") && spam.contains("scanned=true"), check.get(""));
        assertTrue(spam.contains("subject contains [url=...]...[/url] markup") && spam.contains("Wrong number of attachments (0)"), spam);
        assertEquals("[] {}", check.get("notspam"));
    }

    @Test
    void superUserOfTheConfiguredGroup() throws Exception {
        assertTrue(server.get("/traction?type=supportrequest").body().contains("<p id=\"superuser\">super user</p>"));
    }
}
