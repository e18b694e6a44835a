package tsi.atom.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A project made through the SDK (the tests' journal: Demo, Second) keeps its settings, its ACL among them, when the
 * journal is rebuilt from its records: they are written with the project's admin record.
 */
class TsiDbProjectDataTest {

    @Test
    void newProjectsKeepTheirSettingsAcrossARebuild() throws Exception {
        Path home = TractionServer.newJournalHome();
        Path props = home.resolve("Traction.properties");
        Files.writeString(props, Files.readString(props).replaceAll("(?m)^rebuild=.*\\n?", "") + "rebuild=true\n");
        TractionServer rebuild = TractionServer.start(home);
        assertTrue(rebuild.waitForExit(180), rebuild.output());
        assertEquals(3, rebuild.stop());

        TractionServer server = TractionServer.start(home);
        try {
            server.login("admin", "admin-password");
            String page = server.get("/traction?proj=Demo").body();
            assertTrue(page.contains("Quarterly plan"), page);
        } finally {
            server.stop();
        }
    }
}
