package com.bralatix.batchusercreation.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;

/**
 * The batch user creation page of plugins/com.bralatix.batchusercreation (020's view, 021's records tag) on a new
 * journal made by the program's creation code (FileJournalCreationTest: user admin, the space People). Its group list
 * reads the groups of every space, which the program gives each space it makes; the shared test journal's spaces
 * Demo and Second have none, so this test makes a journal of its own.
 */
class BatchUserCreationTest {

    private static TractionServer server;

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newHome();
        Process creation = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                "tsi.admin.FileJournalCreationTest", home.toString(), "admin", "admin-password").inheritIO().start();
        assertTrue(creation.waitFor(120, TimeUnit.SECONDS) && creation.exitValue() == 0);
        TractionServer rebuild = TractionServer.start(home);
        assertTrue(rebuild.waitForExit(180) && rebuild.stop() == 3, rebuild.output());
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** The form's hidden fields (the page's URL, the browser id, the rows) as an urlencoded body. */
    private static String hiddens(String page) {
        StringBuilder body = new StringBuilder();
        Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page);
        while (m.find()) body.append(m.group(1)).append('=').append(java.net.URLEncoder.encode(m.group(2),
                java.nio.charset.StandardCharsets.UTF_8)).append('&');
        return body.toString();
    }

    private static String post(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> answer = server.send(request);
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    /** The CSV's rows are tested on upload (a free name passes, a taken one not); processing them stops at the
     * licence's limit of active spaces, which a server without licence has at 0. */
    @Test
    void uploadTestsTheRowsAndProcessingStopsAtTheLicenceLimit() throws Exception {
        String page = post(HttpRequest.newBuilder(server.uri("/traction?type=batchusercreation")).GET());
        assertTrue(page.contains("No records"), page);
        String csv = Files.readString(Path.of("plugins/com.bralatix.batchusercreation/etc/example-users.csv"))
                + "admin,Ad,Min,,,,false,false,,,\n";
        String boundary = "csvboundary";
        StringBuilder body = new StringBuilder();
        Matcher m = Pattern.compile("([^=&]+)=([^&]*)").matcher(hiddens(page) + "fb_submit=UploadCSV");
        while (m.find()) body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(m.group(1)).append("\"\r\n\r\n").append(java.net.URLDecoder.decode(m.group(2),
                        java.nio.charset.StandardCharsets.UTF_8)).append("\r\n");
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"csv\"; filename=\"users.csv\"\r\n")
                .append("Content-Type: text/csv\r\n\r\n").append(csv).append("\r\n--").append(boundary).append("--\r\n");
        String uploaded = post(HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        assertTrue(uploaded.contains("Added 2 records."), uploaded);
        assertTrue(uploaded.contains("<td class=\"user\">jsmith<") && uploaded.contains(
                "<td class=\"user-result\">This user should be able to be created successfully.</td>"), uploaded);
        assertTrue(uploaded.contains("<td class=\"user\">admin<") && uploaded.contains("The user name admin is in use already."), uploaded);

        // Only the first row goes back: processing needs every row to pass its test.
        String firstRow = hiddens(uploaded).replaceAll("2_[a-z_]+=[^&]*&", "").replace("unprocessed_record_count=2",
                "unprocessed_record_count=1");
        String processed = post(HttpRequest.newBuilder(server.uri("/traction")).header("Content-Type",
                "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(firstRow + "fb_submit=Process")));
        assertTrue(processed.contains("you would exceed the maximum active spaces allowed by this license (2 &gt; 0)")
                || processed.contains("you would exceed the maximum active spaces allowed by this license (2 > 0)"), processed);
    }
}
