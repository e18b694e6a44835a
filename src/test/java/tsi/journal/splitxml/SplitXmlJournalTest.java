package tsi.journal.splitxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.NotQuiteImplementedException;

import core.traction.journal.admin.JournalInfo;
import core.traction.sdk.BehindTheLicenceCheck;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbFileJournalInfo;
import tsi.config.SplitXmlFileJournalConfig;
import tsi.journal.splitxml.admin.SplitXmlFileJournalInfo;

/**
 * The split-XML journal type (118_tsi) from the program's start: its journal configuration in the home's
 * settings/config/journals, loaded by the start (tsi.admin.DbList through tsi.config.JournalFactory) beside the home's
 * file journal, opened in this JVM as the server's start opens it. The type needs the licensed component splitxml: that
 * check stays in force. Behind it, the journal info's creation step (the type's own factory) takes its creation
 * details; the configuration's createJournalInfo and journal initializer are not written yet
 * (NotQuiteImplementedException), so the program itself builds no journal of the type.
 */
class SplitXmlJournalTest {

    private static Path root;
    private static SplitXmlFileJournalConfig config;

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        root = home.resolve("splitxml");
        Path journals = home.resolve("settings/config/journals");
        Files.writeString(journals.resolve("splitxml.properties"),
                "class=tsi.config.SplitXmlFileJournalConfig\ndisplay_name=Split XML\npath=" + root + "\n");
        Files.writeString(journals.resolve("splitxml_nopath.properties"), "class=tsi.config.SplitXmlFileJournalConfig\n");
        BehindTheLicenceCheck.openJournal(home.toFile());
        config = (SplitXmlFileJournalConfig) DbList.getInstance().getRegisteredConfiguration("splitxml");
    }

    @Test
    void theStartLoadsTheJournalConfiguration() throws Exception {
        assertEquals("splitxml_file", config.getTypeAlias());
        assertEquals(root.toString(), config.getPath());
        assertFalse(config.exists());
        Files.createDirectories(root);
        assertTrue(config.exists());
        // The home's file journal stays the current one; a configuration without its path is refused.
        assertInstanceOf(TsiDbFileJournalInfo.class, ServerAdmin.getJournalInfo());
        assertNull(DbList.getInstance().getRegisteredConfiguration("splitxml_nopath"));
        assertThrows(NotQuiteImplementedException.class, () -> config.getJournalInfo(JournalInfo.Mode.INSPECTION));
    }

    @Test
    void theJournalNeedsTheLicensedComponentSplitxml() {
        assertEquals("SplitXml journals require a separate licensed feature.", SplitXmlFileJournalInfo
                .createInstance(config, JournalInfo.Mode.INSPECTION).getUnlicensedFeatureMessage(ServerAdmin.getLicenseInfo()));
    }

    @Test
    void behindTheCheckANewJournalTakesItsCreationDetails() {
        SplitXmlFileJournalInfo journal = SplitXmlFileJournalInfo.newJournalForCreation(config, "Split XML", "admin");
        JournalInfo.CreationDetails details = journal.getCreationDetails();
        assertEquals("Split XML", details.getDisplayName());
        assertEquals("admin", details.getUserName());
        assertEquals(config.getNewJournalFormatVersionIdentifier(), details.getJournalFormatVersion());
        assertEquals(ServerAdmin.getLicenseInfo().getLicenseID(), details.getLicenseId());
        assertEquals(root.toString(), journal.getProperties().getProperty("suppliedpath"));
        assertEquals(root.resolve("attachments").toFile(), journal.getAttachmentsDirectory());
    }
}
