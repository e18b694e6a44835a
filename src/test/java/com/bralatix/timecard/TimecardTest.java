package com.bralatix.timecard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.support.PluginJournal;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.traction.list.ListMessageService;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.sdk.props.GroupProperty;

/**
 * The timecards plug-in (plugins/com.bralatix.timecard) from the server's start: a timecard's total time token,
 * the new-timecard action for the members of the group of the journal setting timecard_allowed_group, and the
 * timecard tags on the plug-in's timecard view. The writer JVM posts a timecard behind the licence check and gives
 * the journal settings (the administrators' group, which holds the user admin; the timecard project Second), then
 * checks the action again.
 */
class TimecardTest {

    private static TractionServer server;
    private static Map<String, String> data, check;

    /** Run "data": a timecard, its token, the action before any setting, and the settings; run "check": the action. */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        PluginJournal.out("tool", ConfigurationManager.getActionFactory().getAction("NewTimecard").createActionDisplay(ctx).showToolMode());
        if (args[1].equals("data")) {
            TractionId card = PluginJournal.post(ctx, "timecard", "Monday", null,
                    Map.of("timecard_hours", "1.5", "timecard_minutes", "15"), null, null);
            // The lists of a new entry, which an entry form's source reads after its submission (EntrySource), and the worklist.
            ListMessageService.getInstance().addToWorklist(ctx, ctx.getUser(), card.getFqid(), false, false);
            PluginJournal.out("lists", ctx.getJournal().getEntry(card, ctx.createCleanJournalRequest()).getMemberOfLists() + " "
                    + ctx.getJournal().getWorklist(ctx.createCleanJournalRequest(), ctx.getUser()).iterator().next().getTitleText());
            TractionId other = PluginJournal.post(ctx, null, "Not a timecard", null, Map.of("timecard_hours", "2"), null, null);
            PluginJournal.out("total", ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField("timecard_total_time")
                    .getValues(ctx.getJournal().getEntry(card, ctx.createCleanJournalRequest())).getFullRawValue()
                    + " " + ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField("timecard_total_time")
                    .getValues(ctx.getJournal().getEntry(other, ctx.createCleanJournalRequest())).isEmpty());
            // The journal's group of its administrators, which holds the user admin.
            GroupProperty admins = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty().getGroups()
                    .stream().filter(g -> g.getMemberEncodings().contains("traction:u:" + ctx.getUser().getId())).findFirst().orElseThrow();
            PluginJournal.out("group", admins.getId());
            PluginJournal.out("second", ctx.getSdkFactory().createProject("Second").getId());
        }
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        data = PluginJournal.write(home, TimecardTest.class, "com.bralatix.timecard", "data");
        PluginJournal.journalSettings(home, Map.of("timecard_allowed_group", data.get("group"), "timecard_default_project",
                data.get("second")));
        check = PluginJournal.write(home, TimecardTest.class, "com.bralatix.timecard", "check");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    void totalTimeOfATimecardInMilliseconds() {
        // 1.5 hours and 15 minutes; an entry of another class has no total time.
        assertEquals("6300000 true", data.get("total"), data.get(""));
        assertEquals("[worklist:1/admin] Monday", data.get("lists"), data.get(""));
    }

    @Test
    void newTimecardOnlyForTheAllowedGroup() {
        assertEquals("0", data.get("tool"), data.get(""));
        assertEquals("-1", check.get("tool"), check.get(""));
    }

    @Test
    void timecardViewShowsTheTimecardProjectAndUser() throws Exception {
        String page = server.get("/traction?type=timecard").body();
        assertTrue(page.contains("<p id=\"project\">Second</p>"), page);
        assertTrue(page.contains("<p id=\"formproject\">Second</p>"), page);
        assertTrue(page.contains("<p id=\"user\">timecard user</p>"), page);
    }
}
