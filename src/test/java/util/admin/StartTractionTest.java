package util.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher in its own JVM: it starts the class named first in its arguments in a child JVM
 * with its own class path, relays the child's output and starts it again on exit code 3.
 */
class StartTractionTest {

    /** Stands in for the server: asks for one restart, then ends. Found only through the class path the launcher hands on. */
    public static final class Child {
        public static void main(String[] args) throws Exception {
            Path restarted = Path.of(args[0]);
            int run = Files.exists(restarted) ? 2 : 1;
            System.out.println("child out " + run + ": " + String.join(" ", args));
            System.err.println("child err " + run);
            if (run == 1) {
                Files.createFile(restarted);
                System.exit(3);
            }
            System.exit(0);
        }
    }

    @Test
    void relaysTheChildAndRestartsItOnExitCode3(@TempDir Path dir) throws Exception {
        // A copy of the repository's home folder: its settings and its lib folder.
        Path home = Files.createDirectories(dir.resolve("home").resolve("lib")).getParent();
        Files.copy(Path.of("home", "Traction.properties"), home.resolve("Traction.properties"));
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString())
                .collect(Collectors.joining(File.pathSeparator));
        Process launcher = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath,
                StartTraction.class.getName(), Child.class.getName(), dir.resolve("restarted").toString(),
                "-home", home.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        launcher.getOutputStream().close();
        String out = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(launcher.waitFor(120, TimeUnit.SECONDS), out);
        assertEquals(0, launcher.exitValue(), out);
        assertTrue(out.contains("child out 1: " + dir.resolve("restarted") + " -home " + home + " -ignored -ignored -ignored"), out);
        assertTrue(out.contains("child err 1"), out);
        assertTrue(out.contains("Traction exit code 3"), out);
        assertTrue(out.contains("Restarting server..."), out);
        assertTrue(out.contains("child out 2"), out);
        assertTrue(out.contains("child err 2"), out);
    }
}
