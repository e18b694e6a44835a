package com.bralatix.view.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The daemon eraseoldentries (plugins/com.bralatix.eraseoldentries), run at the server's start. The tests' journal is
 * made now: its records up to Demo's first entry (Quarterly plan) are dated four years back, in their order, through
 * the journal tools (j2a, the text's dates, a2j), and the server rebuilds it. (An entry dated 2020 appended after the
 * records made now, as the program never writes one, is listed but not found by the daemon's date range.) With the journal settings erase_old_entries_* (projects Demo, max age 1year, log project
 * Second) the daemon erases that entry, keeps Demo's new ones, and posts one erasure with the log message in Second.
 * Erasures pass without a licence (ConditionTests.checkEraseX), so the daemon's own submit runs as it is.
 */
class EraseOldEntriesTest {

    private static Path home;
    private static TractionServer server;

    /** Runs the journal tool's main in a JVM of its own in the folder, and checks that it ends well. */
    private static void tool(Path dir, String tool, String... args) throws Exception {
        String classPath = Arrays.stream(TractionServer.classPath().split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        List<String> command = new ArrayList<>(List.of(TractionServer.java(), "-cp", classPath, "util.journal." + tool));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0, tool + ": " + out);
    }

    private static int project(String text, String name) {
        Matcher m = Pattern.compile("(?m)^  PROJ (\\d+) \\d+ " + name + "$").matcher(text);
        assertTrue(m.find(), text);
        return Integer.parseInt(m.group(1));
    }

    @BeforeAll
    static void start() throws Exception {
        home = TractionServer.newJournalHome();
        Path dir = Files.createTempDirectory("erase");
        Path journal = home.resolve("journal").resolve("Journal.db");
        tool(dir, "j2a", journal.toString(), "journal.txt");
        String text = Files.readString(dir.resolve("journal.txt"));
        // The journal's records up to Demo's first entry (Quarterly plan) written four years ago, in their order.
        int demo = project(text, "Demo");
        int end = text.indexOf("\nEMSG\n", text.indexOf("\nMSG " + demo + " 1 ")) + 6;
        String old = Pattern.compile("(?m)^(ADM|MSG)( .*? )(\\d{4})/").matcher(text.substring(0, end))
                .replaceAll(m -> m.group(1) + m.group(2) + (Integer.parseInt(m.group(3)) - 4) + "/");
        Files.writeString(dir.resolve("old.txt"), old + text.substring(end));
        tool(dir, "a2j", Files.createDirectory(dir.resolve("old")).toString(), "old.txt");
        Files.copy(dir.resolve("old").resolve("Journal.db"), journal, StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(home.resolve("journal/db.properties"), "\nerase_old_entries_enabled=true\nerase_old_entries_projects=Demo"
                + "\nerase_old_entries_max_age=1year\nerase_old_entries_log_project=" + project(text, "Second")
                + "\nerase_old_entries_log_message=Erased the entries older than a year\n", StandardOpenOption.APPEND);
        Files.writeString(home.resolve("Traction.properties"), "\nrebuild=true\n", StandardOpenOption.APPEND);
        TractionServer rebuild = TractionServer.start(home);
        assertTrue(rebuild.waitForExit(180), rebuild.output());
        assertEquals(3, rebuild.stop(), rebuild.output());
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    void erasesTheOldEntryAndLogsTheErasure() throws Exception {
        // The daemon's run, in the server's log: one erasure, posted in Second.
        Pattern erased = Pattern.compile("Erased a batch of 1 entries. See log entry Second(\\d+)\\.");
        long end = System.currentTimeMillis() + 60_000;
        Matcher log;
        while (!(log = erased.matcher(Files.readString(home.resolve("logs/activity.log")))).find() && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
        }
        assertTrue(log.find(0), Files.readString(home.resolve("logs/activity.log")));
        String projects = server.get("/traction?type=projects").body();
        assertTrue(!projects.contains(">Demo: Quarterly plan<") && projects.contains(">Demo: Meeting notes<"), projects);
        String entry = server.get("/traction?type=single&proj=Second&rec=" + log.group(1)).body();
        assertTrue(entry.contains("Erased the entries older than a year"), entry);
    }
}
