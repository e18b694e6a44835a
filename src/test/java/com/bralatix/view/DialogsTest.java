package com.bralatix.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;

/**
 * The dialogs of the classic and modern pages (config/views/all and the classic plug-in's views) on the entry People1
 * of a journal made by the program's own creation code. Without a licence the journal is read-only: the dialogs that
 * write refuse at their licence check.
 */
class DialogsTest {

    private static TractionServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TractionServer.start(TractionServer.newJournalHome());
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String dialog(String type) throws Exception {
        HttpResponse<String> page = server.get("/traction?type=" + type + "&proj=People&rec=1");
        assertEquals(200, page.statusCode(), type + "\n" + page.body());
        return page.body();
    }

    /** The dialogs that only read show the entry's project, its label groups, relationships and readers. */
    @Test
    void readingDialogs() throws Exception {
        assertTrue(dialog("insertlabel").contains(">topic<"));
        assertTrue(dialog("editrelationships").contains("references"));
        assertTrue(dialog("moderncalendar").contains("December"));
        assertTrue(dialog("modernpublishdialog").contains("People"));
        assertTrue(dialog("visibility").contains("admin"));
        assertTrue(dialog("erase").contains("People"));
        assertTrue(dialog("xrefs").contains("<frame src=\"/traction?type=single&proj=People&rec=1\""));
    }

    /** A relationship whose target was left blank gives one target fewer than verbs: the others still show. */
    @Test
    void editRelationshipsWithABlankTarget() throws Exception {
        String page = server.get("/traction?type=editrelationships&proj=People&rec=1&verbs=references,references&targets=People1,").body();
        assertTrue(page.contains("value=\"People1\"") && page.contains("go('done')"), page);
    }

    /** Two relationships with the same verb the project does not know: each row offers that verb once. */
    @Test
    void editRelationshipsWithTheSameUnknownVerbTwice() throws Exception {
        String page = server.get("/traction?type=editrelationships&proj=People&rec=1&verbs=names,names&targets=People1,People1").body();
        assertEquals(2, page.split("<option value=\"names\"", -1).length - 1, page);
    }

    /** The date picker opened without a dialog name shows the default title, and posts back no name of its own. */
    @Test
    void calendarWithoutDialogName() throws Exception {
        String page = dialog("moderncalendar");
        assertTrue(page.contains("<title>Choose a Date</title>") && page.contains("name=\"dialogname\" value=\"\""), page);
    }

    /** The comment and note popups check that the licence lets the journal be written before they show. */
    @Test
    void writingDialogsRefuseWithoutLicence() throws Exception {
        for (String type : new String[] {"comment", "note"}) {
            HttpResponse<String> page = server.get("/traction?type=" + type + "&proj=People&rec=1");
            assertEquals(400, page.statusCode(), type);
            assertTrue(page.body().contains("restricted to read-only access"), page.body());
        }
    }
}
