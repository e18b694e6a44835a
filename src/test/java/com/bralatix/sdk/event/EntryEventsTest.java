package com.bralatix.sdk.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;

import core.traction.sdk.BehindTheLicenceCheck;
import core.traction.sdk.event.EventContext_;

/**
 * The entry events as a listener reads them, in this JVM on the tests' journal (BehindTheLicenceCheck: the writes run
 * the program's own steps after the licence check), with the server's super user.
 */
class EntryEventsTest {

    private static Context ctx;

    @BeforeAll
    static void open() throws Exception {
        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        ctx = BehindTheLicenceCheck.superUserContext();
    }

    /** An edit's event gives the entry as it was before the edit and as it is after it. */
    @Test
    void editEventGivesPreviousAndCurrentVersion() throws Exception {
        TractionId plan = ctx.getSdkFactory().createTractionId(ctx.getSdkFactory().createProject("Demo"), 1);
        NewEdit edit = ctx.getSdkFactory().createNewEntryEdit(plan);
        edit.setTitle("Quarterly plan, revised");
        TractionId edited = BehindTheLicenceCheck.submit(edit);
        EditEvent event = new EditEvent(ctx, EventContext_.forEntryEvent(Event.EDIT, edited, new Date(), ctx.getUser()), edited);
        assertEquals("Quarterly plan, revised", event.getCurrentVersion(null).getTitle());
        assertEquals("Quarterly plan", event.getPreviousVersion(null).getTitle());
    }

    /** A reclassify event whose record cannot be loaded (no such entry) has no reclassified entries. */
    @Test
    void reclassifyEventWithoutItsRecordHasNoEntries() throws Exception {
        TractionId missing = ctx.getSdkFactory().createTractionId(ctx.getSdkFactory().createProject("Demo"), 999);
        ReclassifyEvent event = new ReclassifyEvent(ctx,
                EventContext_.forEntryEvent(Event.RECLASSIFY, missing, new Date(), ctx.getUser()), missing);
        assertFalse(event.getReclassifiedEntries(ctx.getDefaultJournalRequest()).hasNext());
    }
}
