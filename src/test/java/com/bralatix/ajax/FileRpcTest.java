package com.bralatix.ajax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Documents page's file RPC (plug-in com.bralatix.filerpc, view filerpc) as its file grid calls it: a POST to
 * /traction with a same-origin Referer and the browser id of the BrowserID cookie, answered with JSON.
 */
class FileRpcTest {

    private static TractionServer server;

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        // A page of a plug-in that the test puts in the server's home, timed by the plug-in's metric tag.
        Path plugin = home.resolve("plugins/filerpctest/config");
        Files.createDirectories(plugin.resolve("views/all"));
        Files.writeString(plugin.resolve("../plugin.properties"), "name=filerpctest\n");
        Files.writeString(plugin.resolve("views/all/filerpctimed.properties"), "sdl=config.filerpctimed\n");
        Files.writeString(plugin.resolve("filerpctimed.sdl"),
                "<html><body><metertimerdocumentsfilejsongenerate>[timed]</metertimerdocumentsfilejsongenerate></body></html>\n");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
        // The start makes the spaces' share folders in the background (tsi.file.webdav.slide.VerifyProjectShareFolders).
        for (int i = 0; i < 600 && server.get("/db/share/second/").statusCode() == 404; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        assertFalse(server.output().contains("NoSuchMethodError"), server.output());
    }

    private static String browserId() {
        String cookie = ((CookieManager) server.client.cookieHandler().orElseThrow()).getCookieStore().getCookies()
                .stream().filter(c -> c.getName().equals("BrowserID")).findFirst().orElseThrow().getValue();
        return cookie.startsWith("{64}") ? new String(Base64.getDecoder().decode(cookie.substring(4)), StandardCharsets.UTF_8) : cookie;
    }

    private static HttpResponse<String> post(String referer, String contentType, String body) throws Exception {
        return server.send(HttpRequest.newBuilder(server.uri("/traction")).header("Referer", referer)
                .header("Content-Type", contentType).POST(BodyPublishers.ofString(body)));
    }

    /** Posts the form fields (name, value, ...) with the browser id from the Documents page. */
    private static String rpc(String... fields) throws Exception {
        StringBuilder form = new StringBuilder("type=filerpc&browserid=" + browserId());
        for (int i = 0; i < fields.length; i += 2) {
            form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return post(server.uri("/traction?type=files").toString(), "application/x-www-form-urlencoded", form.toString()).body();
    }

    private static void assertContains(String body, String part) {
        assertTrue(body.contains(part), body);
    }

    @Test
    void documentsFileOperationsAnswerJson() throws Exception {
        String mkdir = rpc("method", "mkdir", "path", "/db/share/demo/", "name", "plans");
        assertContains(mkdir, "\"successMessage\":\"Folder /db/share/demo/plans created.\"");
        // Each answer carries the file's metadata (FileViewMetadata; the proxy table TSI_PROXY made when missing).
        assertContains(mkdir, "\"filedata\":{\"url\":\"/db/share/demo/plans\"");
        assertContains(mkdir, "\"dir\":1");
        // The details link names the folder by its path (its parent's path keeps the trailing slash).
        assertContains(mkdir, "path\\u003d/db/share/demo/plans\",\"href\"");

        // The file grid's upload: multipart form data, the file last under its own name.
        String boundary = "filerpcb";
        StringBuilder body = new StringBuilder();
        for (String[] field : new String[][] {{"type", "filerpc"}, {"method", "put"}, {"path", "/db/share/demo/plans"},
                {"browserid", browserId()}, {"filename", "notes.txt"}}) {
            body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n");
        }
        body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"notes.txt\"; filename=\"notes.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nplan notes\r\n--" + boundary + "--\r\n");
        String put = post(server.uri("/traction?type=files").toString(), "multipart/form-data; boundary=" + boundary, body.toString()).body();
        assertContains(put, "\"successMessage\":\"File /db/share/demo/plans/notes.txt saved.\"");
        assertContains(put, "\"filedata\":{\"url\":\"/db/share/demo/plans/notes.txt\"");
        assertContains(put, "\"sz\":10,");

        assertContains(rpc("method", "rename", "path", "/db/share/demo/plans/notes.txt", "name", "minutes.txt"), "/db/share/demo/plans/notes.txt renamed to minutes.txt.");
        assertContains(rpc("method", "lock", "path", "/db/share/demo/plans/minutes.txt"), "\"success\":1");
        assertContains(rpc("method", "unlock", "path", "/db/share/demo/plans/minutes.txt"), "\"success\":1");
        assertContains(rpc("method", "move", "path", "/db/share/demo/plans/minutes.txt", "dest", "/db/share/demo"), "\"success\":1");
        assertEquals("plan notes", server.get("/db/share/demo/minutes.txt").body());
        // Several paths at once answer a list, one result a path.
        assertEquals("[{\"success\":1,\"successMessage\":\"/db/share/demo/minutes.txt deleted.\"},"
                + "{\"success\":1,\"successMessage\":\"/db/share/demo/plans deleted.\"}]",
                rpc("method", "delete", "path0", "/db/share/demo/minutes.txt", "path1", "/db/share/demo/plans"));
        assertEquals(404, server.get("/db/share/demo/minutes.txt").statusCode());
    }

    /** A move with overwrite into the file's own folder keeps the file. */
    @Test
    void moveWithOverwriteIntoItsOwnFolderKeepsTheFile() throws Exception {
        String file = "/db/share/demo/stay.txt";
        assertEquals(201, server.send(HttpRequest.newBuilder(server.uri(file)).PUT(BodyPublishers.ofString("kept"))).statusCode());
        rpc("method", "move", "path", file, "dest", "/db/share/demo", "overwrite", "true");
        assertEquals("kept", server.get(file).body());
    }

    /** A folder made under a path without a trailing slash is reported by its own path. */
    @Test
    void folderMadeUnderPathWithoutSlashAnswersItsPath() throws Exception {
        assertContains(rpc("method", "mkdir", "path", "/db/share/demo", "name", "noslash"),
                "\"successMessage\":\"Folder /db/share/demo/noslash created.\"");
    }

    /** A multi request answers each step's own result; a folder made twice says why the second time fails. */
    @Test
    void multiStepsAnswerTheirOwnResults() throws Exception {
        String answer = rpc("method", "multi", "0_method", "mkdir", "0_path", "/db/share/demo/", "0_name", "twice",
                "1_method", "mkdir", "1_path", "/db/share/demo/", "1_name", "twice");
        assertTrue(answer.matches("\\[\\{\"success\":1,.*\"successMessage\":\"Folder /db/share/demo/twice created\\.\"\\},"
                + "\\{\"success\":0,\"errorMessage\":\"You are not permitted to do this\\.\"\\}\\]"), answer);
    }

    /** The tag renders what it times, and its meter, an MBean of the server (config/jmx/providers), counts it. */
    @Test
    void metricTagRendersThePartItTimes() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=filerpctimed");
        assertEquals("<html><body>[timed]</body></html>", page.body().trim());
        String beans = server.get("/traction?type=jmxjsonview").body();
        com.google.gson.JsonObject meter = com.google.gson.JsonParser.parseString(beans).getAsJsonArray().asList().stream()
                .map(com.google.gson.JsonElement::getAsJsonObject)
                .filter(b -> b.getAsJsonObject("name").get("name").getAsString().equals("documents.fileMetadataJsonGenerate")
                        && b.getAsJsonObject("name").get("type").getAsString().equals("Meter"))
                .findFirst().orElseThrow(() -> new AssertionError(beans));
        assertTrue(meter.getAsJsonObject("attributes").get("TotalCount").getAsInt() >= 1, beans);
    }

    /** Version control of a Documents file: checked out, it is checked in (a new version) or its checkout cancelled. */
    @Test
    void checkedOutFileIsCheckedInOrItsCheckoutCancelled() throws Exception {
        String file = "/db/share/demo/versioned.txt";
        assertEquals(201, server.send(HttpRequest.newBuilder(server.uri(file)).PUT(BodyPublishers.ofString("v1"))).statusCode());
        for (String method : new String[] {"versioncontrol", "checkout", "checkin", "checkout", "uncheckout"}) {
            assertContains(rpc("method", method, "path", file), "\"success\":1");
        }
        String get = rpc("method", "get", "path", file);
        assertContains(get, "\"vc\":1,\"v\":2,");
    }

    /** The CSRF checks: POST only, a Referer of this server, the browser id of the cookie. */
    @Test
    void requestsOtherThanTheDocumentsPagesAreRefused() throws Exception {
        String mkdir = "type=filerpc&method=mkdir&path=/db/share/second/&name=refused&browserid=";
        HttpResponse<String> get = server.get("/traction?" + mkdir + browserId());
        assertEquals(405, get.statusCode(), get.body());
        assertTrue(get.body().startsWith("{\"success\":0"), get.body());
        HttpResponse<String> foreign = post("http://elsewhere.example/page", "application/x-www-form-urlencoded",
                mkdir + browserId());
        assertEquals("{\"success\":0,\"errorMessage\":\"Bad Request\"}", foreign.body());
        HttpResponse<String> otherBrowser = post(server.uri("/traction").toString(), "application/x-www-form-urlencoded",
                mkdir + "0".repeat(64));
        assertEquals("{\"success\":0,\"errorMessage\":\"This form was not sent by the browser that opened it.\"}", otherBrowser.body());
        // None of them made the folder.
        assertContains(rpc("method", "mkdir", "path", "/db/share/second/", "name", "refused"), "Folder /db/share/second/refused created.");
    }
}
