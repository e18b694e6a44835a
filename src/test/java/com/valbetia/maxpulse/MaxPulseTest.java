package com.valbetia.maxpulse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.view.Section;
import com.bralatix.support.PluginJournal;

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

    public static void main(String[] args) throws Exception {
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
        Path home = TractionServer.newJournalHome();
        PluginJournal.journalSettings(home, Map.of("maxpulse_projects", "1,2", "maxpulse_display_name", "MAxPULSE News"));
        out = PluginJournal.write(home, MaxPulseTest.class, "com.valbetia.maxpulse");
        PluginJournal.journalSettings(home, Map.of("maxpulse_task_summary_group", out.get("group").split(" ")[0]));
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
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
}
