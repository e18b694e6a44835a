package com.bralatix.qm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.config.ServerConfiguration;

import core.traction.sdk.BehindTheLicenceCheck;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;

/**
 * The plug-in folders of the quality, risk, audit, continuous-improvement, signature and meeting parts as the start
 * loads them (a journal opened in this JVM as the server's start opens it): every element that a folder declares is
 * created from its class by the program's factories.
 */
class QualityPluginFoldersTest {

    static final String[] FOLDERS = {"com.bralatix.qm", "com.bralatix.cisystem", "com.bralatix.cisystem.trainingsetup",
        "com.bralatix.sigreq", "com.bralatix.tom", "com.bralatix.standardmeetings"};

    @BeforeAll
    static void start() throws Exception {
        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
    }

    /** The element names (file names less .properties) of a config folder of the plug-ins. */
    static List<String> names(String folder, String configFolder) throws Exception {
        List<String> ret = new ArrayList<>();
        Path dir = Path.of("plugins", folder, "config", configFolder);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".properties"))
                        .map(f -> f.substring(0, f.length() - ".properties".length())).forEach(ret::add);
            }
        }
        return ret;
    }

    static void check(List<String> missing, String configFolder, Predicate<String> created) throws Exception {
        for (String folder : FOLDERS) {
            for (String name : names(folder, configFolder)) {
                if (!created.test(name)) missing.add(folder + ": " + configFolder + "/" + name);
            }
        }
    }

    @Test
    void everyDeclaredElementIsCreated() throws Exception {
        ServerConfiguration config = ServerConfiguration.getInstance();
        List<String> missing = new ArrayList<>();
        check(missing, "entry/classes", n -> n.equals(config.getEntryClassFactory().getEntryClass(n).getName()));
        check(missing, "entry/indextypes", n -> config.getIndexEntryTypeFactory().getIndexEntryType(n) != null);
        check(missing, "entry/fields/props", n -> config.getEntryFieldFactory().getEntryField(n) != null);
        check(missing, "entry/filters", n -> ConfigurationManager.getEntryFilters().getFilter(n) != null);
        check(missing, "data/forms", n -> ConfigurationManager.getDataFactory().getFormFactory(n) != null);
        check(missing, "data/sources", n -> ConfigurationManager.getDataFactory().getDataSourceFactory(n) != null);
        check(missing, "data/field/types", n -> ConfigurationManager.getDataFactory().getFieldType(n) != null);
        check(missing, "actions", n -> ConfigurationManager.getActionFactory().getAction(n) != null);
        check(missing, "events/listeners", n -> ConfigurationManager.getEventListenerFactory().getListenerConfig(n) != null);
        check(missing, "sdl/tags", n -> ConfigurationManager.getSdlFactory().getTagConfig(n) != null);
        assertEquals(List.of(), missing);
        // The tags are created from their classes as templates use them.
        for (String folder : FOLDERS) {
            for (String name : names(folder, "sdl/tags")) {
                assertTrue(ConfigurationManager.getSdlFactory().getTagConfig(name)
                        .createTag(ConfigurationManager.getSdlFactory(), null) != null, name);
            }
        }
    }
}
