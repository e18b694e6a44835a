package com.bralatix.support;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.sdk.BehindTheLicenceCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import tsi.http.NoHttpServletRequest;
import tsi.sdk.data.FormDefinition_;
import tsi.view.URLspec;

/**
 * For the tests of the plug-ins (Ringi, labor, timecards, purchase requests, support site, glossary,
 * e-mail reply): a test's own main writes its data behind the licence check in a JVM of its own, on the journal home
 * that the server then serves, and prints what the program's classes give as "OUT key value" lines.
 */
public final class PluginJournal {

    private PluginJournal() {}

    /**
     * Runs the main of the class on the home (and the arguments given), in a JVM of its own with the plug-in's config/ on the class path (as the
     * launcher puts it, for the plug-in's message bundle), and gives its "OUT" lines and, under "", its whole output.
     */
    public static Map<String, String> write(Path home, Class<?> main, String plugin, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(TractionServer.java(), "-cp", TractionServer.testClassPath() + ":plugins/" + plugin + "/config", main.getName(), home.toString()));
        command.addAll(List.of(args));
        Process writer = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A failed start waits for a key press on its input: it gets none, and ends.
        writer.getOutputStream().close();
        Map<String, String> out = new HashMap<>();
        StringBuilder all = new StringBuilder();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(writer.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null;) {
                all.append(line).append('\n');
                if (line.startsWith("OUT ")) {
                    String[] kv = line.substring(4).split(" ", 2);
                    out.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        }
        assertTrue(writer.waitFor(120, TimeUnit.SECONDS) && writer.exitValue() == 0, all.toString());
        out.put("", all.toString());
        return out;
    }

    /** Prints a result of the writer JVM for the test. */
    public static void out(String key, Object value) {
        System.out.println("OUT " + key + " " + value);
    }

    /** Opens the home's journal in this JVM as the server's start does, and gives a context of its user admin. */
    public static Context open(String home) throws Exception {
        BehindTheLicenceCheck.openJournal(new File(home));
        return NoHttpServletRequest.createInitializedInstance(new URLspec(), Engine.atoms.getUserFromIdOrName("admin")).ctx;
    }

    /** Posts an entry of the entry class in project Demo behind the licence check, with a reference of the verb. */
    public static TractionId post(Context ctx, String entryClass, String title, String content, Map<String, String> props,
            String verb, TractionId target) throws Exception {
        return BehindTheLicenceCheck.submit(newEntry(ctx, entryClass, title, content, props, verb, target));
    }

    public static NewEntry newEntry(Context ctx, String entryClass, String title, String content, Map<String, String> props,
            String verb, TractionId target) throws Exception {
        Project demo = ctx.getSdkFactory().createProject("Demo");
        NewEntry entry = ctx.getSdkFactory().createNewEntry(demo);
        if (entryClass != null) {
            entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClass));
        }
        entry.setTitle(title);
        if (content != null) {
            entry.setContent(content);
        }
        props.forEach(entry.getProperties()::putProperty);
        if (verb != null) {
            entry.setRelationships(List.of(ctx.getSdkFactory().createNewRelationship("+:" + verb, target.getName())));
        }
        return entry;
    }

    /** The values as a property store; a HashMap is written through, so that it receives what is put. */
    public static GetPutProperty props(Map<String, String> values) {
        return SimpleProperties.asGetPutProperty(values instanceof HashMap ? values : new HashMap<>(values));
    }

    /** The data source of a form as the program makes it for the form's page. */
    public static DataSource dataSource(Context ctx, String form) throws Exception {
        return ServerConfiguration.getInstance().getDataFactory().getDataSourceFactory(form).createSource(ctx,
                SimpleProperties.emptyGetProperty(), FormDefinition_.createForTesting(props(new HashMap<>(Map.of("form", form))), null));
    }

    /** Adds settings to the journal's settings file (the administrator's journal settings), the server stopped. */
    public static void journalSettings(Path home, Map<String, String> settings) throws Exception {
        append(home.resolve("journal/db.properties"), settings);
    }

    /** Adds settings to the server's settings file, the server stopped. */
    public static void serverSettings(Path home, Map<String, String> settings) throws Exception {
        append(home.resolve("Traction.properties"), settings);
    }

    private static void append(Path file, Map<String, String> settings) throws Exception {
        Properties props = new Properties();
        props.putAll(settings);
        StringWriter text = new StringWriter();
        props.store(text, null);
        Files.writeString(file, "\n" + text.toString().replaceAll("(?m)^#.*\n", ""), StandardCharsets.ISO_8859_1,
                StandardOpenOption.APPEND);
    }
}
