package com.bralatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * A server on a journal made by the program's own creation code (tsi.admin.FileJournalCreationTest, in a JVM of
 * its own): the first start rebuilds the indices and asks for a restart; the next one serves the journal to its
 * administrator.
 */
class TractionJournalTest {

    private static final Pattern BROWSER_ID = Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"");

    private static HttpResponse<String> login(TractionServer server, String password, String browserId) throws Exception {
        return server.send(HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("form=login&login_username=admin&login_password=" + password
                        + "&browserid=" + browserId)));
    }

    @Test
    void servesTheJournalToItsAdministrator() throws Exception {
        Path home = TractionServer.newHome();
        Process creation = new ProcessBuilder(TractionServer.java(), "-cp", "target/test-classes:" + TractionServer.classPath(),
                "tsi.admin.FileJournalCreationTest", home.toString(), "admin", "admin-password").inheritIO().start();
        assertTrue(creation.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, creation.exitValue());

        // The first start rebuilds the new journal's indices, showing its progress on the status servlet, then exits
        // with the restart code. The rebuild of a new journal is short: the status is asked for from the start on.
        int port = TractionServer.port(home);
        java.util.concurrent.atomic.AtomicReference<String> progress = new java.util.concurrent.atomic.AtomicReference<>();
        java.util.concurrent.atomic.AtomicBoolean polling = new java.util.concurrent.atomic.AtomicBoolean(true);
        Thread poller = new Thread(() -> {
            HttpClient client = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofMillis(200)).build();
            while (polling.get() && progress.get() == null) {
                try {
                    HttpResponse<String> status = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/traction/status")).build(),
                            HttpResponse.BodyHandlers.ofString());
                    if (status.statusCode() == 200) progress.set(status.body());
                } catch (Exception notYet) {
                    // not listening yet, or already gone
                }
            }
        });
        poller.start();
        TractionServer rebuild = TractionServer.start(home);
        assertTrue(rebuild.waitForExit(120), rebuild.output());
        polling.set(false);
        poller.join();
        assertEquals(3, rebuild.stop());
        assertTrue(rebuild.output().contains("Rebuild complete"), rebuild.output());
        assertTrue(String.valueOf(progress.get()).contains("Rebuild Indices Progress"), String.valueOf(progress.get()));
        assertTrue(String.valueOf(progress.get()).contains("Metadata index"), String.valueOf(progress.get()));

        TractionServer server = TractionServer.start(home);
        try {
            // A visitor is sent to the login page, and the REST projects list refuses him.
            HttpResponse<String> visitor = server.get("/traction?type=projects");
            assertEquals(302, visitor.statusCode());
            String loginUrl = visitor.headers().firstValue("Location").orElseThrow();
            assertTrue(loginUrl.contains("page=login"), loginUrl);
            assertEquals(401, server.get("/traction/rest/projects").statusCode());

            String loginPage = server.send(HttpRequest.newBuilder(URI.create(loginUrl))).body();
            Matcher browserId = BROWSER_ID.matcher(loginPage);
            assertTrue(browserId.find(), loginPage);
            // A wrong password leads back to the login page with its error; the right one signs the administrator in.
            HttpResponse<String> refused = login(server, "wrong-password", browserId.group(1));
            assertEquals(302, refused.statusCode());
            assertTrue(refused.headers().firstValue("Location").orElse("").contains("login_error=2"), refused.headers().toString());
            HttpResponse<String> login = login(server, "admin-password", browserId.group(1));
            assertEquals(302, login.statusCode());
            assertTrue(!login.headers().firstValue("Location").orElse("").contains("page=login"), login.headers().toString());

            HttpResponse<String> projects = server.get("/traction?type=projects");
            assertEquals(200, projects.statusCode());
            // The project and the first entry that the project template gives it.
            assertTrue(projects.body().contains("<li class=\"project\" id=\"project-0\">People</li>"), projects.body());
            assertTrue(projects.body().contains("People: Welcome to People"), projects.body());
            HttpResponse<String> rest = server.get("/traction/rest/projects");
            assertTrue(rest.body().contains("\"name\":\"People\""), rest.body());
            // The running server holds the journal's lock file.
            assertTrue(Files.exists(home.resolve("journal").resolve("lock")));
        } finally {
            server.stop();
        }
        assertTrue(!Files.exists(home.resolve("journal").resolve("lock")), "the lock file is released at the stop");
    }
}
