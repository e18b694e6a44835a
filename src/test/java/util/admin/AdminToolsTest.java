package util.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The server administration tools, each run in its own JVM as a user runs it: the start wrapper StartTeamPage on a
 * home without "jvmoptions" (the repository's home has none), and the remote tools ClearCaches and RestartTraction
 * against the server it started: with a wrong password they are refused, with the right one the caches are cleared
 * and the server restarts (the launcher starts it again). The tail follower and ExlfLastUserActivity read the logs that
 * the server writes in its home.
 */
class AdminToolsTest {

    private static Process java(String tool, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(TractionServer.java(), "-cp", TractionServer.classPath(),
                tool.contains(".") ? tool : "util.admin." + tool));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        return process;
    }

    /** Runs a remote tool against the server; gives its exit code and output. */
    private static String tool(String tool, String password, int port) throws Exception {
        Process client = java(tool, "-u", "admin", "-p", password, "127.0.0.1:" + port);
        String answer = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(client.waitFor(60, TimeUnit.SECONDS), answer);
        return client.exitValue() + " " + answer;
    }

    private static void await(StringBuffer out, String text, int times) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 180_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (out.toString().split(java.util.regex.Pattern.quote(text), -1).length > times) return;
        }
        throw new AssertionError("no " + text + " in\n" + out);
    }

    @Test
    void startTeamPageStartsTheServerAndTheRemoteToolsDoTheirJobs() throws Exception {
        Path home = TractionServer.newJournalHome();
        assertTrue(!Files.readString(home.resolve("Traction.properties")).contains("jvmoptions"));
        Files.writeString(home.resolve("Traction.properties"), "\nw3c_enabled=true\n", java.nio.file.StandardOpenOption.APPEND);
        int port = TractionServer.port(home);

        Process launcher = java("StartTeamPage", "-home", home.toString(), "-noExitKeypress");
        List<ProcessHandle> servers = new java.util.ArrayList<>();
        StringBuffer out = new StringBuffer();
        // A server that never gets ready ends the wait below.
        java.util.concurrent.CompletableFuture.delayedExecutor(180, TimeUnit.SECONDS).execute(() -> {
            if (!out.toString().contains("Server ready on")) launcher.destroy();
        });
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(launcher.getInputStream(), StandardCharsets.UTF_8));
            for (String line; !out.toString().contains("Server ready on") && (line = lines.readLine()) != null;) {
                out.append(line).append('\n');
            }
            assertTrue(out.toString().contains("Server ready on"), out.toString());
            launcher.descendants().forEach(servers::add);
            // The server says it is ready before its connector takes connections.
            for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException notYet) {
                    // again
                }
            }
            Thread drain = new Thread(() -> lines.lines().forEach(line -> out.append(line).append('\n')));
            drain.setDaemon(true);
            drain.start();

            for (String tool : List.of("ClearCaches", "RestartTraction")) {
                assertEquals("255 Problem during shutdown: java.lang.Exception: bad login", tool(tool, "wrong-password", port).trim());
            }
            assertTrue(!out.toString().contains("requested via web interface"), out.toString());
            // The tools read the page's browser id first, as a browser has it, and send it back with the action.
            assertEquals("1 Clear Caches successful.", tool("ClearCaches", "admin-password", port));
            await(out, "Clear caches requested via web interface by user admin.", 1);
            // The tail follower of the activity log reads the log the server writes in its home (logs/activity.log).
            Process tail = java("util.helpers.tail.TailFollowActivityLogFile", "-home", home.toString());
            StringBuffer followed = new StringBuffer();
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(tail.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(line -> followed.append(line).append('\n')));
            reader.setDaemon(true);
            reader.start();
            try {
                await(followed, "Clear caches requested via web interface by user admin.", 0);
            } finally {
                tail.destroy();
            }
            // The server's W3C log (logs/w3c.log of its home) names the user of the tools' requests.
            Process exlf = java("ExlfLastUserActivity", home.resolve("logs/w3c.log").toString());
            String activity = new String(exlf.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(exlf.waitFor(60, TimeUnit.SECONDS) && activity.contains("\nadmin\t"), activity);
            // An archive holding no EXLF entry, named before the log, does not end the reading there.
            Path archive = Files.createTempFile("logs", ".zip");
            archive.toFile().deleteOnExit();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(archive))) {
                zip.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
                zip.write("no logs yet".getBytes(StandardCharsets.UTF_8));
            }
            Process exlfAfterArchive = java("ExlfLastUserActivity", archive.toString(), home.resolve("logs/w3c.log").toString());
            String afterArchive = new String(exlfAfterArchive.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(exlfAfterArchive.waitFor(60, TimeUnit.SECONDS) && afterArchive.contains("\nadmin\t"), afterArchive);
            assertEquals("1 Restarting.", tool("RestartTraction", "admin-password", port).trim());
            await(out, "Restart requested via web interface by user admin.", 1);
            await(out, "Server ready on", 2);
        } finally {
            launcher.descendants().forEach(servers::add);
            launcher.destroy();
            servers.forEach(ProcessHandle::destroy);
            launcher.waitFor(60, TimeUnit.SECONDS);
            for (ProcessHandle server : servers) server.onExit().get(60, TimeUnit.SECONDS);
        }
    }
}
