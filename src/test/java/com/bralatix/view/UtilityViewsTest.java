package com.bralatix.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;

/** The core's utility views (JSON, text, image and redirect answers of config/views/all) on a journal. */
class UtilityViewsTest {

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

    private static HttpResponse<String> view(String type) throws Exception {
        return server.get("/traction?type=" + type + "&proj=People&rec=1");
    }

    /** The project and user tables, the user completer and the entry controls read the journal. */
    @Test
    void journalData() throws Exception {
        String projects = view("projecttable").body();
        assertTrue(projects.contains("\"name\":\"Demo\"") && projects.contains("\"totalRecords\":3"), projects);
        assertTrue(view("usertable").body().contains("\"username\":\"admin\""));
        assertTrue(server.get("/traction?type=userdetails&username=admin").body().contains("href=\"/traction/profile/1\""));
        String controls = server.get("/traction?type=entrycontrols_&proj=Demo&rec=1").body();
        assertTrue(controls.contains("Demo1: Quarterly plan (1 comments)"), controls);
    }

    /** The entry controls' hide-draft operation without an entry answers that the target is missing. */
    @Test
    void entryControlsWithoutEntry() throws Exception {
        String body = server.get("/traction?type=entrycontrols_&operation=HideDraft").body();
        assertTrue(body.contains("Missing or invalid target."), body);
    }

    /** The captcha is an image; a profile search goes to the user's profile page; a download needs its file. */
    @Test
    void otherAnswers() throws Exception {
        HttpResponse<String> captcha = view("captcha");
        assertEquals(200, captcha.statusCode());
        assertTrue(captcha.headers().firstValue("Content-Type").orElse("").startsWith("image/"), captcha.headers().toString());
        // the user's profile view of the GWT skin, the skin of a user who chose none
        String profile = view("userprofilesearch").headers().firstValue("Location").orElseThrow();
        assertTrue(profile.contains("userprofile") && profile.matches(".*\\brec=1\\b.*"), profile);
        assertEquals(400, view("downloadfile").statusCode());
    }

    /** The projects table's filter finds a project by a part of its name (the unified search source "projects"). */
    @Test
    void projectTableFilter() throws Exception {
        String found = server.get("/traction?type=projecttable&filter=emo").body();
        assertTrue(found.contains("\"totalRecords\":1") && found.contains("\"name\":\"Demo\""), found);
        assertTrue(server.get("/traction?type=projecttable&filter=zzqx").body().contains("\"totalRecords\":0"));
    }

    /** The projects table's filter finds no project for a name none has that holds a character past the BMP (𠮷野). */
    @Test
    void projectTableFilterPastTheBmp() throws Exception {
        String found = server.get("/traction?type=projecttable&filter=%F0%A0%AE%B7%E9%87%8E").body();
        assertTrue(found.contains("\"totalRecords\":0"), found);
    }

    /** A page of the projects table as large as the client asks for runs to the last project. */
    @Test
    void projectTableLargestPage() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=projecttable&startIndex=1&numResults=" + Integer.MAX_VALUE);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("\"recordsReturned\":2"), page.body());
    }

    /** A profile search with no single match (a part of a name) leads to the matching users, each linked to their page. */
    @Test
    void profileSearchListsTheMatchingUsers() throws Exception {
        String results = server.get("/traction?type=userprofilesearch&user=dmi").headers().firstValue("Location").orElseThrow();
        assertTrue(results.contains("type=userprofileresults"), results);
        String body = server.get(results.substring(results.indexOf("/traction"))).body();
        assertTrue(body.contains("<li><a href=\"/traction?type=userprofile&proj=*&rec=1\">admin (admin)</a></li>"), body);
    }

    /** The external sign-in paths without a login method after them are not found. */
    @Test
    void externalLoginPathsWithoutAMethodAreNotFound() throws Exception {
        assertEquals(404, server.get("/traction/login/redirect").statusCode());
        assertEquals(404, server.get("/traction/login/handle").statusCode());
    }

    /** The server's address leads a signed-in user to the start page. */
    @Test
    void rootLeadsToTheStartPage() throws Exception {
        HttpResponse<String> root = server.get("/");
        assertEquals(302, root.statusCode(), root.body());
        HttpResponse<String> start = server.send(HttpRequest.newBuilder(URI.create(root.headers().firstValue("Location").orElseThrow())));
        assertEquals(200, start.statusCode(), start.body());
    }

    /** A byte range of an image: 206, and a Content-Range in the bytes unit. */
    @Test
    void answersAByteRangeOfAnImageWithItsContentRange() throws Exception {
        HttpResponse<String> part = server.send(HttpRequest.newBuilder(server.uri("/images/default-profile.png"))
            .header("Range", "bytes=0-3"));
        assertEquals(206, part.statusCode(), part.body());
        assertEquals("bytes 0-3/" + Files.size(Path.of("images", "default-profile.png")),
            part.headers().firstValue("Content-Range").orElse(""));
    }
}
