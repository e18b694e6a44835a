package tsi.sdk.settings.containers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.BehindTheLicenceCheck;
import tsi.config.ConfigurationManager;
import tsi.config.Configuration_;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.Context_;
import tsi.view.URLspec;

/**
 * The templated-file editor on a page whose files have owners (view setting support_owner), in this JVM on the
 * tests' journal: its journals directory holds the shared file new_file001 (no owner) that the journal's creation saved.
 */
class FileTemplateEditTest {

    /** The editor of the page "ownedfiles" for the URL's request of the user. */
    private static FileTemplateEdit edit(User_ user, Map<String, String> url) throws Exception {
        Context_ ctx = NoHttpServletRequest.createInitializedInstance(new URLspec(url), user).ctx;
        ctx.initWithViewAssembly(ConfigurationManager.getViewFactory()
                .getOrdinaryViewConfig(ctx.getSkinChooser().getSkin(ctx, null), "ownedfiles")
                .createViewAssembly(ctx, ctx.getSkinChooser().getSkin(ctx, null)));
        return new FileTemplateEdit(ctx, new Configuration_("file", Map.of("dir", "settings/config/journals", "template_dir", "config/journals")));
    }

    /** A shared file is deleted only by a manager of the files (by default the server administrator). */
    @Test
    void sharedFileIsDeletedByManagerOnly() throws Exception {
        Path home = TractionServer.newJournalHome();
        Path views = Files.createDirectories(home.resolve("plugins/ownedfiles/config/views/all"));
        Files.writeString(home.resolve("plugins/ownedfiles/plugin.properties"), "name=ownedfiles\n");
        Files.writeString(views.resolve("ownedfiles.properties"), "sdl=config.sdl.pluginedit\nsupport_owner=true\n");
        BehindTheLicenceCheck.openJournal(home.toFile());
        Context admin = BehindTheLicenceCheck.superUserContext();
        BehindTheLicenceCheck.submit((core.traction.sdk.AbstractJournalOperation<?, ?>) admin.getSdkFactory()
                .createNewUser("member", "member-password", true, false, null, null, SimpleProperties.emptyGetProperty()));
        Map<String, String> delete = Map.of("type", "ownedfiles", "name", "new_file001", "operation", "delete");
        FileTemplateEdit byMember = edit(Engine.atoms.getUser("member"), delete);
        assertEquals(AbstractFileTemplateEdit.DeletePermissionStatus.DENIED_SHARED_NO_MANAGEMENT_PERMISSION,
                byMember.getDeletePermissionStatus(byMember.getStore()));
        FileTemplateEdit byAdmin = edit(Engine.atoms.getUserFromIdOrName("admin"), delete);
        assertEquals(AbstractFileTemplateEdit.DeletePermissionStatus.ALLOWED,
                byAdmin.getDeletePermissionStatus(byAdmin.getStore()));
    }
}
