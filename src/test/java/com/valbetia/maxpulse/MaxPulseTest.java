package com.valbetia.maxpulse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.view.Section;
import com.bralatix.support.PluginJournal;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.Configuration_;
import tsi.sdk.props.GroupsProperty;

/**
 * The MAxPULSE e-mail alert plug-in (plugins/com.valbetia.maxpulse) from the server's start, with the e-mail alerts of
 * 035_emailalert: its writer JVM prints the alert's sections (one of recent entries a target project of the journal
 * setting maxpulse_projects) and the user schedule setting's editor, and puts admin into the task summary group; the
 * server's maxpulse view then shows through the plug-in's tags that admin sees the task summary.
 */
class MaxPulseTest {

    private static TractionServer server;
    private static Map<String, String> out;
    private static GreenMail greenMail;

    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            // admin's mail address: its check of unique addresses needs the running server's task service.
            com.valbetia.ServerInProcess.run(args[0], ctx -> {
                UserSettingsChange admin = ctx.getSdkFactory().createUserSettingsChange();
                admin.getPropStore().putProperty("emails", "admin@localhost");
                admin.submit();
            });
        }
        Context ctx = PluginJournal.open(args[0]);
        List<String> titles = new ArrayList<>();
        for (Section section : MaxPulseUtil.RECENT.getSections(ctx)) {
            titles.add(section.getTitle() + " " + section.getSearch());
        }
        PluginJournal.out("sections", titles);
        Setting schedule = ServerConfiguration.getInstance().getSettingFactory().getUserSettingType().getSetting("maxpulse_schedule");
        PluginJournal.out("editor", schedule.getEditor(ctx.getSdkFactory().createUserSettingsContainer(
                new Configuration_("maxpulse", Map.of("user_type", "user", "user_settings", "maxpulse_schedule")), "user")).getClass().getSimpleName());
        String group = ((Project_) Engine.atoms.getProject("People")).getProjectDataInterpreter().getGroupsProperty().getPrincipals().iterator().next().getId();
        PluginJournal.out("group", group + " " + GroupsProperty.addUsersToGroup(((tsi.sdk.Context_) ctx).getUserContext(), group, Set.of(Engine.atoms.getUserFromIdOrName("admin"))));
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Path home = TractionServer.newJournalHome();
        PluginJournal.serverSettings(home, Map.of("smtpserver", "127.0.0.1", "mail_smtp_port",
                String.valueOf(greenMail.getSmtp().getPort()), "digestsender", "traction@localhost"));
        PluginJournal.journalSettings(home, Map.of("maxpulse_projects", "1,2", "maxpulse_display_name", "MAxPULSE News"));
        out = PluginJournal.write(home, MaxPulseTest.class, "com.valbetia.maxpulse");
        PluginJournal.journalSettings(home, Map.of("maxpulse_task_summary_group", out.get("group").split(" ")[0]));
        PluginJournal.write(home, MaxPulseTest.class, "com.valbetia.maxpulse", "mail");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        greenMail.stop();
    }

    @Test
    void alertSectionsAreTheRecentEntriesOfItsTargetProjects() {
        assertEquals("[Recent entries in Demo x(normal) and not x(comment), Recent entries in Second x(normal) and not x(comment)]",
                out.get("sections"), out.get(""));
        assertEquals("MaxPulseUserScheduleSettingEditor", out.get("editor"));
    }

    @Test
    void taskSummaryShowsForTheMembersOfItsGroup() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=maxpulse");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("<p id=\"tasksummary\">task summary shown</p>"), page.body());
        assertTrue(page.body().contains("<p id=\"alert\">alert task summary: false</p>"), page.body());
    }

    @Test
    void enqueuedAlertIsMailedThroughItsSendView() throws Exception {
        // The alert queued for the users on the default schedule (admin, with a mail address) runs its view maxpulse_send.
        assertEquals(200, server.get("/traction?type=maxpulseenqueuedefaults").statusCode());
        assertTrue(greenMail.waitForIncomingEmail(60_000, 1), server.output());
        String mail = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessagesForDomain("admin@localhost")[0]);
        assertTrue(mail.contains("Subject: MAxPULSE News") && mail.contains("<h2>Recent entries in Demo</h2>"), mail);
    }

    @Test
    void pluginSettingsPagesShowThePlugInsSettings() throws Exception {
        String serverPage = server.get("/traction?type=pluginedit_server&plugin=com.garvalin.request").body();
        assertTrue(serverPage.contains(">Approval request types (CSV file)</label>"), serverPage);
        String userPage = server.get("/traction?type=pluginedit_user&plugin=com.valbetia.maxpulse&user=admin").body();
        assertTrue(userPage.contains(">MAxPULSE alert schedule</label>"), userPage);
        // The schedule's editor: its subscription, time and days, saved by Apply through the editor (admin stays on
        // the default subscription).
        assertTrue(userPage.contains("<option value=\"Default\" selected>"), userPage);
        java.util.regex.Matcher browserId = java.util.regex.Pattern.compile("name=\"browserid\" value=\"(\\w+)\"").matcher(userPage);
        assertTrue(browserId.find(), userPage);
        String saved = server.send(java.net.http.HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("type=pluginedit_user&plugin=com.valbetia.maxpulse&userid=1"
                        + "&browserid=" + browserId.group(1) + "&user_maxpulse_schedule_subscription=Default"
                        + "&user_maxpulse_schedule_time_ms=34200000&user_maxpulse_schedule_day_2=true&Apply.=Apply"))).body();
        assertTrue(saved.contains("<option value=\"34200000\" selected>")
                && saved.contains("name=\"user_maxpulse_schedule_day_2\" value=\"true\" checked>"), saved);
    }
}
