package tsi.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.ServiceEnvironmentInitializer;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JavaFileUtil;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.NewJournalRecordBuilder;
import core.traction.util.bootstrap.AbstractTractionServer;
import core.traction.util.bootstrap.ArgumentInterpreter;
import core.traction.util.bootstrap.BootstrapUtil;
import core.traction.util.bootstrap.RunMode;
import core.traction.util.bootstrap.TractionServerType;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tsi.atom.TsiDbUser;
import tsi.config.FileTemplateFactory_;
import tsi.config.FileTemplate_;
import tsi.config.JournalConfig;
import tsi.config.TsiDbFileJournalConfig;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.admin.AdminRecord_;
import tsi.view.URLspec;

/**
 * A new file journal made by the program's own creation code, as the journal setup page
 * (tsi/sdk/settings/containers/JournalCreate.java) does once a licence is installed, called here without that
 * page: its configuration file (the journal template "new_file", config/journals, which writes the journal's guid),
 * the journal data (NewJournalRecordBuilder, the journal type's initializer) and the next start (curdb, rebuild=true,
 * as JournalEdit.setCurrentJournalAndRestart saves them). No licence is made or needed.
 */
public class FileJournalCreationTest {

    /**
     * Creates the file journal "journal" in the server home with the first user (server administrator) and selects
     * it for the next start, which rebuilds its indices. Run once per JVM (it starts the program's environment) with
     * the repository root as working directory (config/).
     */
    static void createFileJournal(File home, String adminName, String adminPassword) throws Exception {
        Engine.config.setHome(home, true);
        ServiceEnvironmentInitializer.createInstance(ArgumentInterpreter.createInstance(new String[] {"-home", home.getPath()})).run();
        // The server's own start on the placeholder journal ("no journal") loads the configuration.
        new AbstractTractionServer(RunMode.getTestingMode()) {
            @Override public TractionServerType getType() { return TractionServerType.TESTING; }
            @Override public boolean isReadyToGenerateViews() { return false; }
            @Override protected void runImpl() {}
        }.run();

        // The journal configuration, saved from the journal template as JournalEdit.createJournalConfig saves it.
        FileTemplate_ template = FileTemplateFactory_.createInstance("config")
                .getTemplate(DbList.JOURNAL_TEMPLATE_DIRECTORY, DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH, "new_file");
        File configFile = template.getNextGeneratedFile();
        PropStore configValues = SimpleProperties.asPropStore(new HashMap<>());
        SimpleProperties.saveString(configValues, "path", "journal");
        SimpleProperties.saveString(configValues, "display_name", "Journal");
        template.save(NoHttpServletRequest.createInitializedInstance(new URLspec(), TsiDbUser.superuser()).ctx, configFile, configValues);
        String configName = JavaFileUtil.stripExtension(configFile.getName());
        DbList.reset();
        JournalConfig<?> config = DbList.getInstance().getRegisteredConfiguration(configName);

        PropStore values = SimpleProperties.asPropStore(new HashMap<>());
        SimpleProperties.saveString(values, "first_user_name", adminName);
        SimpleProperties.saveLicenseEncrypted(values, "first_user_password", adminPassword);
        SimpleProperties.saveString(values, "user_directory", "acl");
        JournalInfo<?> journal = config.getJournalInitializer()
                .createJournal(null, NewJournalRecordBuilder.createJournalRecord(config, values, "Journal"));

        // The next start, as JournalEdit.setCurrentJournalAndRestart saves it.
        PropStore serverProps = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
        SimpleProperties.saveString(serverProps, "curdb", configName);
        SimpleProperties.saveBoolean(serverProps, "rebuild", journal.requiresRebuildAfterCreation());
        serverProps.commitChangesWithExceptionOnError(AdminRecord_.createInstance());
    }

    /** Makes the journal in the home named by the argument, in a JVM of its own (com.bralatix.TractionJournalTest). */
    public static void main(String[] args) throws Exception {
        createFileJournal(new File(args[0]), args[1], args[2]);
        System.exit(0);
    }

    private static Properties load(Path file) throws IOException {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            props.load(in);
        }
        return props;
    }

    @Test
    void createsAFileJournalWithItsConfigurationAndFirstUser(@TempDir Path dir) throws Exception {
        Path home = Files.createDirectories(dir.resolve("home").resolve("lib")).getParent();
        Files.writeString(home.resolve("Traction.properties"), Files.readString(Path.of("home", "Traction.properties"))
                .replace("=logs/", "=" + dir.resolve("logs") + "/"));

        createFileJournal(home.toFile(), "admin", "admin-password");

        Path journal = home.resolve("journal").toRealPath();
        assertTrue(Files.size(journal.resolve("Journal.db")) > 0);
        assertTrue(Files.isDirectory(journal.resolve("drafts")) && Files.isDirectory(journal.resolve("attachments")));
        Properties settings = load(journal.resolve("db.properties"));
        assertEquals("Journal", settings.getProperty("displayname"));
        assertEquals("acl", settings.getProperty("userdirectory"));
        assertEquals("webdav", settings.getProperty("attachmentstore")); // the program's default: a store that takes attachments
        assertEquals("traction:u:1", load(journal.resolve("users").resolve("1.prop")).getProperty("principal"));

        Properties journalConfig = load(home.resolve("settings/config/journals/new_file001.properties"));
        assertEquals(TsiDbFileJournalConfig.class.getName(), journalConfig.getProperty("class"));
        assertEquals("journal", journalConfig.getProperty("path"));
        Properties server = load(home.resolve("Traction.properties"));
        assertEquals("new_file001", server.getProperty("curdb"));
        assertEquals("true", server.getProperty("rebuild"));

        // The journal header, read back as the server reads it.
        DbList.reset();
        TsiDbFileJournalInfo info = (TsiDbFileJournalInfo) DbList.getInstance()
                .getJournalInfoByConfigurationName("new_file001", JournalInfo.Mode.INSPECTION);
        info.loadJournalInfo();
        assertEquals("Journal", info.getCreationDetails().getDisplayName());
        assertEquals("admin", info.getCreationDetails().getUserName());
        assertNotNull(info.getUuid());
    }
}
