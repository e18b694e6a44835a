package tsi.file;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;
import com.bralatix.sdk.admin.FilePermission;

import core.traction.Engine;
import core.traction.sdk.BehindTheLicenceCheck;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.Context_;
import tsi.view.URLspec;

/**
 * A local file reference on the tests' journal, for a user without rights to the file.
 */
class FileRef_Test {

    private static Context_ ctx;

    @BeforeAll
    static void open() throws Exception {
        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        ctx = (Context_) NoHttpServletRequest.createInitializedInstance(new URLspec(), Engine.atoms.getUser("outsider")).ctx;
    }

    /** A reference made with special permissions grants them, as the reference made for a missing parent folder needs. */
    @Test
    void grantsItsSpecialPermissions() {
        FileRef_ ref = FileRef_.getInstance(ctx, "/newfolder/sub/", EnumSet.of(FilePermission.CREATE_DIRECTORY));
        assertTrue(ref.getFilePermissions().canCreateDirectory());
    }
}
