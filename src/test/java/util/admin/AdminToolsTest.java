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
 * against the server it started, with a wrong password.
 */
class AdminToolsTest {

    private static Process java(String tool, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(TractionServer.java(), "-cp", TractionServer.classPath(),
                "util.admin." + tool));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        return process;
    }

    @Test
    void startTeamPageStartsTheServerAndTheRemoteToolsRefuseAWrongPassword() throws Exception {
        Path home = TractionServer.newJournalHome();
        assertTrue(!Files.readString(home.resolve("Traction.properties")).contains("jvmoptions"));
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
            Thread drain = new Thread(() -> lines.lines().forEach(line -> {}));
            drain.setDaemon(true);
            drain.start();

            for (String tool : List.of("ClearCaches", "RestartTraction")) {
                Process client = java(tool, "-u", "admin", "-p", "wrong-password", "127.0.0.1:" + port);
                String answer = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(client.waitFor(60, TimeUnit.SECONDS), answer);
                assertEquals(255, client.exitValue(), answer);
                assertTrue(answer.contains("Problem during shutdown: java.lang.Exception: bad login"), answer);
            }
        } finally {
            launcher.destroy();
            servers.forEach(ProcessHandle::destroy);
            launcher.waitFor(60, TimeUnit.SECONDS);
            for (ProcessHandle server : servers) server.onExit().get(60, TimeUnit.SECONDS);
        }
    }
}
