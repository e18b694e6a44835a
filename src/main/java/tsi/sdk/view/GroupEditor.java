/*
 * Edits groups either server-wide or for one project, chosen by the "server" URL flag. The
 * constructor reads that flag and marks it sticky on a copy of the context URL that then replaces
 * the original. Admin type, title and editor all branch on the flag. Server mode edits the current
 * database's journal data and project mode edits the project's data. Both modes open a read-write
 * property store for the current user context.
 */
package tsi.sdk.view;

import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import tsi.admin.ServerAdmin;
import tsi.sdk.props.PropertyEditor;

/**
 * View for editing server or project groups.
*/
public class GroupEditor extends PropertyView {
    public static final String KEY_SERVER = "server";

    private final Project_ project;
    private final boolean isServer;

    public GroupEditor( ViewAssembly assembly )
    {
        super(assembly);
        // The project is read in both modes but used only when isServer is false.
        project = (Project_) jreq.getProject();
        final TractionUrl url = context.getUrl().copy();
        isServer = SimpleProperties.loadBoolean(url, KEY_SERVER, false);
        // The flag is made sticky on the copied URL, and the copy is installed as the context URL.
        url.stickParameter(KEY_SERVER);
        context.setUrl(url);
    }

    @Override
    protected void modifyScopeOther(Scope scope) {
    }

    @Override
    protected AdminView.AdminType getAdminType() {
        return isServer ? AdminView.AdminType.SERVER : AdminView.AdminType.PROJECT;
    }

    @Override
    protected String getTitle() {
        if (isServer) {
            return i18n.core("acladmin_traction_server_groups_title");
        } else {
            final String name = project.getName();
            return i18n.core("acladmin_project_groups_title", new String[] { name });
        }
    }

    @Override
    protected PropertyEditor createPropertyEditor()
    {
        final PropertyEditor pe;
        if (isServer) {
            // Server mode calls getCurrent without checking hasCurrent, so it expects a current
            // database to exist.
            final JournalDataInterpreter journalData = ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter();
            final PropStore propStore = journalData.getPropStoreForReadWrite(ctx().getUserContext());
            pe = new PropertyEditor(journalData.getGroupEditingInterface(), propStore);
        } else {
            final ProjectDataInterpreter projData = project.getProjectDataInterpreter();
            final PropStore propStore = projData.getPropStoreForReadWrite(ctx().getUserContext());
            pe = new PropertyEditor(projData.getGroupEditingInterface(), propStore);
        }
        return pe;
    }

    @Override
    protected void reloadAfterSubmit(PropertyEditor pe)
    {
    }
}
