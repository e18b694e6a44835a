package util.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The journal conversion and repair tools, each run in its own JVM as a user runs it, on a journal made by the
 * program's own creation code (and rebuilt by the server), with a project and an entry added as text through a2j.
 */
class JournalToolsTest {

    /**
     * A project Added (id P, its first category P << 16) with one entry (title Hello), as j2a writes them; user 1 is
     * the journal's administrator.
     */
    private static final String ADDED = """
            ADM 1 2020/01/01 10:00:00:000 +0000
              PROJ P 0 Added
                PROP acl_data
                PVAL 0_allow=0adehorwBCDFLORW,0_principal=system:g:everyone,0_v=15
              EPROJ
              CAT C 0 unrecognized
              ECAT
            EADM
            MSG P 0 1 2020/01/01 10:01:00:000 +0000
              TYPEBODY 1 0
                TOK8\s
                TOK0 ~ Hello ~
                TOK9\s
                TOK8\s
                TOK0 ~ body ~
                TOK9\s
                TOK255
            EMSG
            """;

    private Path dir;

    /** Runs the tool's main in a JVM of its own in the test's folder; gives its output, after checking its exit code. */
    private String run(int exitCode, String tool, String... args) throws Exception {
        String classPath = Arrays.stream(TractionServer.classPath().split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        List<String> command = new ArrayList<>(List.of(TractionServer.java(), "-cp", classPath, "util.journal." + tool));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), out);
        assertEquals(exitCode, process.exitValue(), tool + ": " + out);
        return out;
    }

    private void assertSameBytes(Path expected, Path actual) throws Exception {
        assertEquals(-1L, Files.mismatch(expected, actual), actual + " differs from " + expected);
    }

    /** Starts the server on the home, which rebuilds the journal's indices and ends with exit code 3. */
    private static void rebuild(Path home) throws Exception {
        TractionServer rebuild = TractionServer.start(home);
        assertTrue(rebuild.waitForExit(180), rebuild.output());
        assertEquals(3, rebuild.stop(), rebuild.output());
    }

    private static void copyTree(Path from, Path to) throws Exception {
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else if (!file.getFileName().toString().equals("lock")) Files.copy(file, target);
            }
        }
    }

    @Test
    void a2jReportsATextThatEndsInsideARecord(@TempDir Path dir) throws Exception {
        this.dir = dir;
        // The text stops inside the entry, before the rest of its body and its EMSG line.
        String text = ADDED.replace(" P ", " 5 ").replace(" C ", " " + (5 << 16) + " ");
        Files.writeString(dir.resolve("cut.txt"), text.substring(0, text.indexOf("    TOK9")));
        // 6: the input's format problem (a2j.CompletionStatus.ASCII_JOURNAL_FORMAT_PROBLEM), not a success.
        run(6, "a2j", Files.createDirectory(dir.resolve("cut")).toString(), "cut.txt");
    }

    @Test
    void convertsRepairsAndExtractsAJournalThatTheServerReads(@TempDir Path dir) throws Exception {
        this.dir = dir;
        // A journal of its own (the shared one's SDK-made projects are not rebuilt here): created, then rebuilt.
        Path home = TractionServer.newHome();
        Process creation = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                "tsi.admin.FileJournalCreationTest", home.toString(), "admin", "admin-password").inheritIO().start();
        assertTrue(creation.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, creation.exitValue());
        rebuild(home);
        Path journal = home.resolve("journal").resolve("Journal.db");

        // j2a and back through a2j gives the journal byte for byte, its header included.
        run(0, "j2a", journal.toString(), "journal.txt");
        String text = Files.readString(dir.resolve("journal.txt"));
        assertTrue(text.contains("  JINFO 0307Journal04"), text);
        assertTrue(text.contains("  PROJ 0 0 People"), text);
        run(0, "a2j", Files.createDirectory(dir.resolve("back")).toString(), "journal.txt");
        assertSameBytes(journal, dir.resolve("back").resolve("Journal.db"));
        // j2aFix writes the same text over a longer output left from an earlier run, without its tail.
        Files.writeString(dir.resolve("fixed.txt"), text + "STALE\n");
        run(0, "j2aFix", journal.toString(), "fixed.txt");
        assertTrue(!Files.readString(dir.resolve("fixed.txt")).contains("STALE"));

        // A project after the journal's last and an entry, written as text, turned into journal records and appended.
        int project = java.util.regex.Pattern.compile("(?m)^  PROJ (\\d+) ").matcher(text).results()
                .mapToInt(m -> Integer.parseInt(m.group(1))).max().orElseThrow() + 1;
        Files.writeString(dir.resolve("added.txt"), ADDED.replace(" P ", " " + project + " ").replace(" C ", " " + (project << 16) + " "));
        run(0, "a2j", Files.createDirectory(dir.resolve("added")).toString(), "added.txt");
        Path full = Files.createDirectory(dir.resolve("full")).resolve("Journal.db");
        run(0, "concat", journal.toString(), dir.resolve("added").resolve("Journal.db").toString(), full.toString());

        // The repair tools read every record of it, body fields included, and copy or keep it unchanged.
        run(0, "fixjournal", "-n", "full", "fixed");
        assertSameBytes(full, dir.resolve("fixed").resolve("Journal.db"));
        run(0, "parsejournal", full.toString(), Files.createDirectory(dir.resolve("parsed")).toString());
        assertSameBytes(full, dir.resolve("parsed").resolve("Journal.db"));
        run(0, "cleangrammar", full.toString(), Files.createDirectory(dir.resolve("cleaned")).toString());
        assertSameBytes(full, dir.resolve("cleaned").resolve("Journal.db"));
        Path dated = Files.copy(full, dir.resolve("dated.db"));
        run(0, "fixdate", dated.toString());
        assertSameBytes(full, dated);
        // fixuid cuts user ids to 16 bits (the program's own system user, -126, among them) and reads every record.
        Path uids = Files.copy(full, dir.resolve("uids.db"));
        java.util.regex.Matcher adjusted = java.util.regex.Pattern.compile("uid adjusted \\d+ (\\d+) .*? to (\\d+)")
                .matcher(run(0, "fixuid", uids.toString()));
        while (adjusted.find()) {
            assertEquals(Long.parseLong(adjusted.group(1)) & 0xFFFF, Long.parseLong(adjusted.group(2)), adjusted.group());
        }
        run(0, "j2a", uids.toString(), "uids.txt");
        assertTrue(Files.readString(dir.resolve("uids.txt")).contains("MSG " + project + " 0 1 2020/01/01 10:01:00"));

        // removelic replaces the header's first two fields (licence id and owner) by its sample field.
        Files.writeString(dir.resolve("licensed.txt"), text.replace("  JINFO 03", "  JINFO 0103L-10205owner03"));
        run(0, "a2j", Files.createDirectory(dir.resolve("licensed")).toString(), "licensed.txt");
        run(0, "removelic", dir.resolve("licensed").resolve("Journal.db").toString());
        run(0, "j2a", dir.resolve("licensed").resolve("Journal.db.new").toString(), "unlicensed.txt");
        assertTrue(Files.readString(dir.resolve("unlicensed.txt")).contains("  JINFO 0112ABC Sample Journal0307Journal04"));

        // getproj takes the project Added out of the journal, whose attachments are in WebDAV (attachmentstore=webdav).
        Path webdavJournal = dir.resolve("webdav");
        copyTree(journal.getParent(), webdavJournal);
        Files.copy(full, webdavJournal.resolve("Journal.db"), StandardCopyOption.REPLACE_EXISTING);
        run(0, "getproj", "webdav", "addedproject", "Added");
        run(0, "j2a", dir.resolve("addedproject").resolve("Journal.db").toString(), "addedproject.txt");
        String extracted = Files.readString(dir.resolve("addedproject.txt"));
        assertTrue(extracted.contains("  PROJ 0 0 Added") && extracted.contains("TOK0 ~ Hello ~"), extracted);
        assertTrue(!extracted.contains("People"), extracted);

        // mergeproj joins it with the journal of the project People that getproj takes out.
        run(0, "getproj", "webdav", "peopleproject", "People");
        run(0, "mergeproj", "addedproject", "peopleproject", "merged");
        run(0, "j2a", dir.resolve("merged").resolve("Journal.db").toString(), "merged.txt");
        String merged = Files.readString(dir.resolve("merged.txt"));
        assertTrue(merged.contains(" 0 Added") && merged.contains(" 0 People") && merged.contains("TOK0 ~ Hello ~"), merged);

        // The server rebuilds the journal with the appended records, its attachments in WebDAV
        // (config/file/repositories/webdav), and serves the new entry.
        Files.copy(full, journal, StandardCopyOption.REPLACE_EXISTING);
        Path properties = home.resolve("Traction.properties");
        Files.writeString(properties, Files.readString(properties).replaceAll("(?m)^rebuild=.*$", "") + "rebuild=true\n");
        rebuild(home);
        TractionServer server = TractionServer.start(home);
        try {
            server.login("admin", "admin-password");
            String projects = server.get("/traction?type=projects").body();
            assertTrue(projects.contains("Added: Hello"), projects);
            assertTrue(projects.contains("People: Welcome to People"), projects);
        } finally {
            server.stop();
        }
    }
}
