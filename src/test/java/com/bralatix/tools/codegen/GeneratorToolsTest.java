package com.bralatix.tools.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The code and configuration generators, each run in its own JVM as a user runs it in the folder it works in, on
 * input the test makes or the repository holds.
 */
class GeneratorToolsTest {

    /** Runs the tool's main in a JVM of its own in the folder given; gives its output, after checking its exit code. */
    private static String run(Path directory, int exitCode, String tool, String... args) throws Exception {
        String classPath = Arrays.stream(TractionServer.classPath().split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        List<String> command = new ArrayList<>(List.of(TractionServer.java(), "-cp", classPath, tool));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(300, TimeUnit.SECONDS), out);
        assertEquals(exitCode, process.exitValue(), tool + ": " + out);
        return out;
    }

    @Test
    void generatorsWriteTheirFiles(@TempDir Path dir) throws Exception {
        // The SDL tag classes of the built SDK, each tag once, with the copyright header, installed in lib/ and
        // config/sdl/tags of an install root.
        Files.createDirectories(dir.resolve("config/sdl/tags"));
        Path copyright = Path.of("internal", "etc", "copyright", "copyright.txt");
        Files.createDirectories(dir.resolve(copyright).getParent());
        Files.copy(copyright, dir.resolve(copyright));
        run(dir, 0, "com.bralatix.tools.codegen.java.sdl.TagCollectionBuilder", "-c", "-");
        String tags = Files.readString(dir.resolve("config/sdl/tags/auto.json"));
        for (String tag : List.of("\"feed.id\":", "\"request.method\":", "\"search.filter.type\":")) {
            assertEquals(1, tags.split(tag, -1).length - 1, tag);
        }
        try (ZipFile jar = new ZipFile(dir.resolve("lib/sdltags.jar").toFile())) {
            String feedId = new String(jar.getInputStream(jar.getEntry("com/bralatix/sdk/sdl/tag/auto/Feed_Id.java"))
                    .readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(feedId.startsWith(Files.readString(copyright)), feedId);
            assertTrue(jar.getEntry("com/bralatix/sdk/sdl/tag/auto/Feed_Id.class") != null);
        }

        // A Core i18n bundle as JavaScript, with the TinyMCE texts of every language; run where html/ is.
        Path core = Files.writeString(dir.resolve("Core.properties"), "title=Title\n");
        run(Path.of("."), 0, "com.bralatix.tools.codegen.js.PropertiesToJavascript", "-i18n", core.toString());
        String coreJs = Files.readString(dir.resolve("Core.js"));
        assertTrue(coreJs.contains("function i18nTinyMce(){" + Files.readString(Path.of("html/js/tinymce4/langs/all_teampage.js")).strip() + "}"), coreJs);

        // A page template as a C# class: quotes and backslashes escaped in its string literals.
        Files.writeString(dir.resolve("hello.html"), """
                <!--TSIFILE class=HelloPage package=Example-->
                <!--TSISTATIC name=Head--><p class="path">C:\\temp</p>
                """);
        run(dir, 0, "tsi.gen.CSharpHtmlCompiler", "hello.html");
        assertTrue(Files.readString(dir.resolve("HelloPage.cs")).contains("o.Write(\"<p class=\\\"path\\\">C:\\\\temp</p>\");"));

        // A configuration folder given by a relative one-part path, as JSON, by both converters.
        Files.createDirectories(dir.resolve("config/views/all"));
        Files.writeString(dir.resolve("config/views/all/projects.properties"), "sdl=config.sdl.projects\n");
        for (String converter : List.of("tsi.config.ConfigConvert", "com.bralatix.tools.codegen.config.ConfigConvert")) {
            run(dir, 0, converter, "config", "config.json");
            String json = Files.readString(dir.resolve("config.json"));
            assertTrue(json.contains("\"config/views/all\"") && json.contains("\"sdl\": \"config.sdl.projects\""), json);
        }
    }

    @Test
    void htmlCompilerKeepsATemplateEndingInAnOpenComment(@TempDir Path dir) throws Exception {
        // A page template as a Java class, its last line a comment left open.
        Files.writeString(dir.resolve("hello.html"), """
                <!--TSIFILE class=HelloPage package=example-->
                <!--TSISTATIC name=Head--><p>Hello</p>
                <!-- to do
                """);
        run(dir, 0, "com.bralatix.tools.HtmlCompiler", "hello.html");
        String page = Files.readString(dir.resolve("HelloPage.java"));
        assertTrue(page.contains("<p>Hello</p>") && page.contains("<!-- to do"), page);
    }

    @Test
    void javascriptCompilerWritesTheWholeBundleWhenSplit(@TempDir Path dir) throws Exception {
        // Two scripts as one bundle in an out folder, with split=2.
        Files.createDirectories(dir.resolve("js"));
        Files.writeString(dir.resolve("js/a.js"), "function a() { return 1; }\n");
        Files.writeString(dir.resolve("js/b.js"), "function b() { return 2; }\n");
        Files.writeString(dir.resolve("all.properties"), "target=out/all.js\nsrc=js\nsplit=2\n");
        run(dir, 0, "com.bralatix.tools.JavascriptCompiler", "all.properties");
        String bundle = Files.readString(dir.resolve("out/all.js"));
        assertTrue(bundle.contains("function a()") && bundle.contains("function b()"), bundle);
    }
}
