package tsi.gen;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compiling an HTML template file to C#. */
class CSharpHtmlCompilerTest {

    /** A comment left open at the end of a template ends the scan instead of restarting it. */
    @Test
    void unclosedCommentEndsTheScan(@TempDir Path dir) throws Exception {
        final Path template = Files.writeString(dir.resolve("page.html"), "<p>Hello</p><!-- note to self");
        assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
            assertThrows(CSharpHtmlCompilerException.class, () -> CSharpHtmlCompiler.compile(template.toString())));
    }
}
