package tsi.atom.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.BehindTheLicenceCheck;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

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

    /** A new project gets its invited group: named in its ACL and kept as its members group. */
    @Test
    void newProjectsGetTheirInvitedGroup() throws Exception {
        Properties demo = new Properties();
        try (Reader in = Files.newBufferedReader(TractionServer.newJournalHome().resolve("journal/Demo.prop"))) {
            demo.load(in);
        }
        String members = demo.getProperty("project_members");
        assertEquals("0_id=" + members + ",0_name=__invited", demo.getProperty("groups_data"));
        assertTrue(demo.getProperty("acl_data").contains("principal=traction:g:" + members + ","), demo.toString());
    }

    /** A project named beyond ASCII keeps its name in the stored project list (projinfo) for the next start. */
    @Test
    void aProjectNameBeyondAsciiComesBackAtTheNextStart() throws Exception {
        Path home = TractionServer.newJournalHome();
        Process made = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                TsiDbProjectDataTest.class.getName(), home.toString()).inheritIO().start();
        assertTrue(made.waitFor(120, TimeUnit.SECONDS) && made.exitValue() == 0);
        TractionServer server = TractionServer.start(home);
        try {
            server.login("admin", "admin-password");
            String page = server.get("/traction?skin=simple&type=projects").body();
            assertTrue(page.contains("Caf\u00e9"), page);
        } finally {
            server.stop();
        }
    }

    /** Makes the project "Caf\u00e9" in the journal of the home given, in a JVM of its own. */
    public static void main(String[] args) throws Exception {
        BehindTheLicenceCheck.openJournal(new File(args[0]));
        Context ctx = BehindTheLicenceCheck.superUserContext();
        BehindTheLicenceCheck.submit((AbstractJournalOperation<?, ?>) ctx.getSdkFactory().createNewProject("Caf\u00e9", null, null,
                false, false, true, SimpleProperties.asGetPutProperty(new HashMap<>()).toReadOnly()));
        System.exit(0);
    }
}
