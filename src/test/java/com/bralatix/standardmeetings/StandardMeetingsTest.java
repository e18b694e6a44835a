package com.bralatix.standardmeetings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.support.PluginJournal;

import core.traction.sdk.BehindTheLicenceCheck;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;
import tsi.sdk.data.EntryForm;
import tsi.sdk.data.FormDefinition_;

/**
 * The standard meetings plug-in (plugins/com.bralatix.standardmeetings) through the classes that the start creates: a
 * meeting profile is written behind the licence check (BehindTheLicenceCheck) on a journal opened in this JVM as the
 * server's start opens it, and the meeting form opens for it. The server serves a journal whose profile has three
 * meetings (written out of the order of their starts) and a task, read through a page of the sequence tags that the
 * test puts in the server's home (plug-in "smtest": view "smsequence").
 */
class StandardMeetingsTest {

    private static Context ctx;
    private static TractionId profile;
    private static TractionId notAProfile;
    private static TractionServer server;
    private static Map<String, String> served;

    /** Writes the served meetings in a JVM of its own (with the plug-in's message bundle) and prints their ids. */
    public static void main(String[] args) throws Exception {
        ctx = PluginJournal.open(args[0]);
        TractionId servedProfile = post("sm_profile", "Crane crew meeting");
        long day = 86_400_000L, start = 1_796_083_200_000L; // 2026-12-01 UTC
        TractionId second = post("sm_meeting", "Crane crew 2", Map.of("start", String.valueOf(start + 7 * day)), servedProfile);
        TractionId first = post("sm_meeting", "Crane crew 1", Map.of("start", String.valueOf(start)), servedProfile);
        post("sm_meeting", "Crane crew 3", Map.of("start", String.valueOf(start + 14 * day)), servedProfile);
        post("sm_task", "Grease the winch", Map.of(), servedProfile, first);
        PluginJournal.out("second", second.getName());
        PluginJournal.out("report", tsi.config.ConfigurationManager.getActionFactory().getAction("showontimemeetingtaskcompletionreport")
                .createActionDisplay(ctx).getGwtActionProperties().getProperty("html"));
        System.exit(0);
    }

    static TractionId post(String entryClass, String title, TractionId... tags) throws Exception {
        return post(entryClass, title, Map.of(), tags);
    }

    static TractionId post(String entryClass, String title, Map<String, String> props, TractionId... tags) throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        if (entryClass != null) {
            entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClass));
        }
        entry.setTitle(title);
        props.forEach(entry.getProperties()::putProperty);
        entry.setEntryLabels(java.util.Set.of(tags));
        return BehindTheLicenceCheck.submit(entry);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        Path plugin = home.resolve("plugins/smtest/config");
        Files.createDirectories(plugin.resolve("views/all"));
        Files.writeString(plugin.resolve("../plugin.properties"), "name=smtest\n");
        Files.writeString(plugin.resolve("views/all/smsequence.properties"), "sdl=config.smsequence\n");
        Files.writeString(plugin.resolve("smsequence.sdl"), "<entries><p id=\"sequence\">[<entry.title/>|<sm.hasnextmeeting>next"
                + "<else/>last</sm.hasnextmeeting>|<sm.nextmeeting><entry.title/></sm.nextmeeting>|<sm.previousmeeting><entry.title/>"
                + "</sm.previousmeeting>|<sm.previousmeetings><entry.title/>;</sm.previousmeetings>]</p></entries>\n");
        served = PluginJournal.write(home, StandardMeetingsTest.class, "com.bralatix.standardmeetings");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());

        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        ctx = BehindTheLicenceCheck.superUserContext();
        profile = post("sm_profile", "Weekly production meeting");
        notAProfile = post(null, "Agenda notes");
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    /** The sequence tags on the second meeting: the meetings of its profile by their starts. */
    @Test
    void sequenceTagsFollowTheMeetingsStarts() throws Exception {
        String page = server.get("/traction?type=smsequence&proj=Demo&rec=" + served.get("second").substring("Demo".length())).body();
        assertTrue(page.contains("<p id=\"sequence\">[Crane crew 2|next|Crane crew 3|Crane crew 1|Crane crew 1;]</p>"), page);
    }

    /** The plug-in's messages (its @standardmeetings bundle): a new profile's content, the report's name. */
    @Test
    void profileFormAndReportHaveTheirMessages() throws Exception {
        String form = server.formsRpc(false, Map.of("form", "sm_profile", "proj", "Demo"), Map.of());
        assertTrue(form.startsWith("//OK") && form.contains("Purpose of the meetings:"), form);
        assertEquals("On-time completion of the meeting's tasks", served.get("report"), served.get(""));
    }

    /** The values with which the meeting form opens, for the form properties given (as the NewMeeting action sets them). */
    static Map<String, String> openMeetingForm(Map<String, String> formProperties) throws Exception {
        Map<String, String> props = new HashMap<>(formProperties);
        props.put("form", "sm_meeting");
        FormDefinition definition = FormDefinition_.createForTesting(SimpleProperties.asGetPutProperty(props), null);
        Map<String, String> values = new HashMap<>();
        ((EntryForm) ConfigurationManager.getDataFactory().getFormFactory("sm_meeting").createForm(ctx, definition))
                .onBeforeCreateSources(SimpleProperties.asGetPutProperty(values));
        return values;
    }

    @Test
    void aNewMeetingBelongsToItsProfile() throws Exception {
        assertEquals(String.valueOf(profile.getFqid()),
                openMeetingForm(Map.of("sm_profile_fqid", String.valueOf(profile.getFqid()))).get("sm_profile"));
        assertEquals(profile, MeetingsUtil.getMeetingProfileId(ctx.getJournal().getEntry(profile, ctx.createCleanJournalRequest())));
    }

    /** A meeting is tagged with its profile, its task with both: the label name buckets sm_profile and sm_meeting find them. */
    @Test
    void meetingsAndTasksFindTheirProfileAndMeeting() throws Exception {
        TractionId meeting = post("sm_meeting", "Weekly production meeting 1", profile);
        TractionId task = post("sm_task", "Order spare belts", Map.of("due", "1798675200000"), profile, meeting);
        assertEquals(profile, MeetingsUtil.getMeetingProfileId(ctx.getJournal().getEntry(meeting, ctx.createCleanJournalRequest())));
        Entry taskEntry = ctx.getJournal().getEntry(task, ctx.createCleanJournalRequest());
        assertEquals(profile, MeetingsUtil.getMeetingProfileId(taskEntry));
        assertEquals(meeting, MeetingsUtil.getMeetingId(taskEntry));
        // Its due date (entry property due) is the standard date due that the on-time report reads.
        assertEquals(1798675200000L, taskEntry.getDueDate().getDate().getTime());
    }

    @Test
    void aMeetingNeedsAProfile() throws Exception {
        assertEquals("No meeting profile has been specified for this meeting.",
                assertThrows(ConfigurationException.class, () -> openMeetingForm(Map.of())).getMessage());
        ConfigurationException notProfile = assertThrows(ConfigurationException.class,
                () -> openMeetingForm(Map.of("sm_profile_fqid", String.valueOf(notAProfile.getFqid()))));
        assertEquals("The entry given as the meeting profile for this new meeting (" + notAProfile + ") is not a profile.",
                notProfile.getMessage());
    }
}
