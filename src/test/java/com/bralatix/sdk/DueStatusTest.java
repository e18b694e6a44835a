package com.bralatix.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bralatix.TractionServer;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import core.traction.sdk.BehindTheLicenceCheck;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The due statuses of open entries by their due dates, with the program's messages (the tests' journal opened in this JVM). */
class DueStatusTest {

    @BeforeAll
    static void open() throws Exception {
        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        BehindTheLicenceCheck.superUserContext();
    }

    private static DueStatus dueIn(int days) {
        Date today = new Date();
        return DueStatus.getDueDateRangeStatusName(new SimplestUTCDisplayDate(Entry.STANDARD_DATE_DUE,
                today.getTime() + days * 86_400_000L, false), today);
    }

    /** An open entry due today or tomorrow shows when it is due, not the text of an entry that is not open. */
    @Test
    void dueTodayAndTomorrowShowTheirDueText() {
        assertEquals("Due: Today", dueIn(0).getDisplayText());
        assertEquals("Due: In the next 7 days", dueIn(1).getDisplayText());
    }
}
