package com.bralatix.standardmeetings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bralatix.TractionServer;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.sdk.BehindTheLicenceCheck;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;
import tsi.sdk.data.EntryForm;
import tsi.sdk.data.FormDefinition_;

/**
 * The standard meetings plug-in (plugins/com.bralatix.standardmeetings) through the classes that the start creates: a
 * meeting profile is written behind the licence check (BehindTheLicenceCheck) on a journal opened in this JVM as the
 * server's start opens it, and the meeting form opens for it.
 */
class StandardMeetingsTest {

    private static Context ctx;
    private static TractionId profile;
    private static TractionId notAProfile;

    static TractionId post(String entryClass, String title, TractionId... tags) throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        if (entryClass != null) {
            entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClass));
        }
        entry.setTitle(title);
        entry.setEntryLabels(java.util.Set.of(tags));
        return BehindTheLicenceCheck.submit(entry);
    }

    @BeforeAll
    static void start() throws Exception {
        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        ctx = BehindTheLicenceCheck.superUserContext();
        profile = post("sm_profile", "Weekly production meeting");
        notAProfile = post(null, "Agenda notes");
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
        TractionId task = post("sm_task", "Order spare belts", profile, meeting);
        assertEquals(profile, MeetingsUtil.getMeetingProfileId(ctx.getJournal().getEntry(meeting, ctx.createCleanJournalRequest())));
        Entry taskEntry = ctx.getJournal().getEntry(task, ctx.createCleanJournalRequest());
        assertEquals(profile, MeetingsUtil.getMeetingProfileId(taskEntry));
        assertEquals(meeting, MeetingsUtil.getMeetingId(taskEntry));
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
