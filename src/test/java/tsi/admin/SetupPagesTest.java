package tsi.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;

/**
 * The setup pages (handlers serversetup, personalsetup and admin, config/handlers) and the admin views
 * (config/views/all), as the server administrator uses them: a page shows the current settings, and its submitted
 * form saves a change.
 */
class SetupPagesTest {

    private static final Pattern INPUT = Pattern.compile("<input type=\"(?:hidden|text)\"[^>]*? name=\"([^\"]*)\" value=\"([^\"]*)\">");

    private static Path home;
    private static TractionServer server;

    @BeforeAll
    static void start() throws Exception {
        home = TractionServer.newJournalHome();
        Files.writeString(home.resolve("Traction.properties"), "\nw3c_enabled=true\n", java.nio.file.StandardOpenOption.APPEND);
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String page(String query) throws Exception {
        return page(server, query);
    }

    private static String page(TractionServer server, String query) throws Exception {
        HttpResponse<String> answer = server.get("/traction?" + query);
        assertEquals(200, answer.statusCode(), query + "\n" + answer.body());
        return answer.body();
    }

    /** The value shown in the page's form field. */
    private static String field(String page, String name) {
        Matcher m = INPUT.matcher(page);
        while (m.find()) {
            if (m.group(1).equals(name)) return m.group(2);
        }
        throw new AssertionError("no field " + name + " in\n" + page);
    }

    /** Submits the page's form as a browser does: its fields, with the values and the button given. */
    private static String submit(String query, String... nameValues) throws Exception {
        return submit(server, query, nameValues);
    }

    private static String submit(TractionServer server, String query, String... nameValues) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        Matcher m = INPUT.matcher(page(server, query));
        while (m.find()) form.put(m.group(1), m.group(2).replace("&amp;", "&"));
        for (int i = 0; i < nameValues.length; i += 2) form.put(nameValues[i], nameValues[i + 1]);
        StringBuilder body = new StringBuilder();
        form.forEach((k, v) -> body.append(body.isEmpty() ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        HttpResponse<String> answer = server.send(HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    /** Server setup saves a server setting in the server's file, Traction.properties. */
    @Test
    void serverSetup() throws Exception {
        String query = "handler=serversetup&page=general";
        assertEquals("", field(page(query), "server_contact_link"));
        submit(query, "server_contact_link", "http://example.org/contact", "Apply Changes.", "Apply Changes");
        assertEquals("http://example.org/contact", field(page(query), "server_contact_link"));
        assertTrue(Files.readString(home.resolve("Traction.properties")).contains("contact_link=http\\://example.org/contact"));
        // A journal-wide setting (the user defaults, a change of the journal named by its configuration's guid).
        submit("handler=serversetup&page=defaults", "userdefaults_defaults_u_timezone", "Europe/Berlin", "Apply Changes.", "Apply Changes");
        assertEquals("Europe/Berlin", field(page("handler=serversetup&page=defaults"), "userdefaults_defaults_u_timezone"));
        // The people page shows its settings' defaults; the files page its controls, whose buttons run the page's actions.
        assertEquals("true", field(page("handler=serversetup&page=people"), "server_allowvisitorlogin"));
        assertTrue(submit("handler=serversetup&page=files", "temp_ndaysold", "0", "Delete Temp Files.", "Delete Temp Files")
                .contains("id=\"deletedTemps\""));
    }

    /** A new maximum request size saved on the files page holds at once, without a restart. */
    @Test
    void maxRequestSizeTakesEffectAtOnce() throws Exception {
        String query = "handler=serversetup&page=files";
        submit(query, "files_request_size_total_max_mb", "1", "Apply Changes.", "Apply Changes");
        try {
            HttpResponse<String> answer = null;
            try {
                answer = server.send(HttpRequest.newBuilder(server.uri("/traction"))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("type=projects&x=" + "a".repeat(2 * 1024 * 1024))));
            } catch (java.io.IOException cut) {
                // The refusing server may close the connection before the rest of the body is read.
            }
            assertTrue(answer == null || answer.statusCode() != 200 && answer.body().contains("Unable to parse form content"),
                    answer == null ? "" : answer.body());
        } finally {
            submit(query, "files_request_size_total_max_mb", "8192", "Apply Changes.", "Apply Changes");
        }
    }

    /** Without a licence and a journal, the server setup page "files" alone is served (OneModule), and saves. */
    @Test
    void serverFilesWithoutJournal() throws Exception {
        Path bare = TractionServer.newHome();
        TractionServer noJournal = TractionServer.start(bare);
        try {
            assertEquals("/traction?type=licensesetup",
                    noJournal.get("/traction?handler=serversetup&page=general").headers().firstValue("Location").orElseThrow()
                            .replaceFirst("^http://[^/]*", ""));
            String query = "handler=serversetup&page=files";
            assertEquals("10240", field(page(noJournal, query), "files_maxattachsize"));
            submit(noJournal, query, "files_maxattachsize", "4096", "Apply Changes.", "Apply Changes");
            assertTrue(Files.readString(bare.resolve("Traction.properties")).contains("maxattachsize=4096"));
        } finally {
            noJournal.stop();
        }
    }

    /** Personal setup saves a user's setting. */
    @Test
    void personalSetup() throws Exception {
        String query = "handler=personalsetup&page=prefs&userid=1";
        assertEquals("25", field(page(query), "user_default_chunksize"));
        submit(query, "user_default_chunksize", "40", "Apply Changes.", "Apply Changes");
        assertEquals("40", field(page(query), "user_default_chunksize"));
    }

    /** The password page changes the password only when the current one is given right. */
    @Test
    void passwordChangeChecksTheCurrentPassword() throws Exception {
        String query = "handler=personalsetup&page=password&userid=1";
        assertTrue(submit(query, "password_password_current", "wrong", "password_password", "New-pass-1",
                "password_password_confirm", "New-pass-1", "Apply Changes.", "Apply Changes").contains("The current password is not correct."));
        assertTrue(submit(query, "password_password_current", "admin-password", "password_password", "New-pass-1",
                "password_password_confirm", "New-pass-1", "Apply Changes.", "Apply Changes").contains("Your password has been changed."));
        // The new password is now the current one.
        assertTrue(submit(query, "password_password_current", "New-pass-1", "password_password", "admin-password",
                "password_password_confirm", "admin-password", "Apply Changes.", "Apply Changes").contains("Your password has been changed."));
    }

    /**
     * The admin view fileinspect shows the logs the server writes (logs/ of its home): the W3C extended log's line of a
     * request carries the request's fields (config/logs/w3c.properties).
     */
    @Test
    void fileInspectShowsTheW3cLogLineOfARequest() throws Exception {
        assertEquals(200, server.send(HttpRequest.newBuilder(server.uri("/traction?type=projects&probe=w3c"))
                .header("User-Agent", "SetupPagesTest")).statusCode());
        String line = null;
        for (long end = System.currentTimeMillis() + 10_000; line == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            line = java.util.Arrays.stream(page("type=fileinspect&path=/logs/w3c.log").split("&#10;"))
                    .filter(l -> l.contains("probe=w3c")).findFirst().orElse(null);
        }
        assertTrue(line != null, "no line of the request in the W3C log");
        String[] fields = line.replace("&amp;", "&").replace("&quot;", "\"").split("\t");
        // CS-URI, CS-URI-QUERY, C-IP, CS-USERNAME, CS(USER-AGENT), SC-STATUS, CS-METHOD of the #Fields header
        assertEquals(List.of("/traction", "type=projects&probe=w3c", "127.0.0.1", "\"admin\"", "\"SetupPagesTest\"", "200", "GET"),
                List.of(fields[2], fields[3], fields[4], fields[6], fields[8], fields[12], fields[13]), line);
    }

    /**
     * The file inspector pages through a log: its form sends the chunk's offsets back with the trigger the view reads
     * (next, last, find), and the page prints the chunk's line count.
     */
    @Test
    void fileInspectPagesThroughALog() throws Exception {
        assertEquals(200, server.get("/traction?type=projects&probe=inspected").statusCode());
        String query = "type=fileinspect&path=/logs/activity.log&chunk_size=20";
        String first = page(query);
        assertTrue(first.contains("Lines: 20 (bytes 1 to " + field(first, "end_offset") + ")"), first);
        String next = submit(query, "NEXT.", "Next");
        assertEquals(Long.parseLong(field(first, "end_offset")) + 1, Long.parseLong(field(next, "begin_offset")));
        long size = Files.size(home.resolve("logs/activity.log"));
        assertTrue(Long.parseLong(field(submit(query, "LAST.", "Last"), "end_offset")) >= size);
        String found = submit(query, "search_text", "probe=inspected", "FINDFIRST.", "Find");
        assertTrue(found.contains("<span id=\"mainsearchhit\">probe=inspected</span> on port"), found);
    }

    /** Project setup saves a project's setting. */
    @Test
    void projectSetup() throws Exception {
        String query = "handler=admin&page=settings&proj=Demo";
        assertEquals("Demo", field(page(query), "project_displayname"));
        submit(query, "project_sdesc", "The demo project", "Apply Changes.", "Apply Changes");
        assertEquals("The demo project", field(page(query), "project_sdesc"));
    }

    /** The admin views render inside com.bralatix.sdl.admin.adminview; the logo manager stores an uploaded image. */
    @Test
    void adminViews() throws Exception {
        assertTrue(page("type=cachemanager").contains("name=\"clearcaches.\""));
        assertTrue(page("type=principaldetails&principal=traction:u:1").contains("admin (traction:u:1)"));
        String logos = page("type=logomanager");
        assertTrue(!logos.contains("test-logo.png"), logos);
        String boundary = "setup-test-boundary";
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\nlogomanager\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"browserid\"\r\n\r\n" + field(logos, "browserid") + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"Upload.\"\r\n\r\nUpload\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"test-logo.png\"\r\nContent-Type: image/png\r\n\r\n";
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(head.getBytes(StandardCharsets.UTF_8));
        body.write(png);
        body.write(tail);
        HttpResponse<String> answer = server.send(HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        assertEquals(200, answer.statusCode(), answer.body());
        assertTrue(page("type=logomanager").contains("test-logo.png"));
        assertTrue(Files.exists(home.resolve("share/tsi/logos/test-logo.png")));
        // A property view: the group editor's form creates a group in the project.
        assertTrue(!page("type=groupeditor&proj=Demo").contains("Reviewers ("));
        submit("type=groupeditor&proj=Demo", "groups_groups", "*", "groups_new", "Reviewers", "groups_members", "traction:u:1",
                "Apply.", "Apply");
        assertTrue(page("type=groupeditor&proj=Demo").contains("Reviewers ("));
    }

    /** Renaming a project to its own name says the name was not changed. */
    @Test
    void renameProjectToItsOwnName() throws Exception {
        String body = submit("type=renameproject&projid=1", "newname", "Demo", "Apply.", "Apply");
        assertTrue(body.contains("You did not change the name of the project."), body);
    }

    /** The organization set in Personal Info shows on the user's page among the profile fields the reader may see. */
    @Test
    void usersPageShowsTheProfileFields() throws Exception {
        submit("handler=personalsetup&page=info&userid=1", "user_profile_org_name", "Harbour Board & Pilots", "Apply Changes.", "Apply Changes");
        String body = server.get("/traction/profile/1").body();
        assertTrue(body.contains("<dl class=\"profile\"><dt>Organization</dt><dd>Harbour Board &amp; Pilots</dd>"), body);
    }
}
