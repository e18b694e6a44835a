/*
 * Edits group definitions with a property editor, either server-wide or for the request's project,
 * depending on the "server" URL flag. init reads the flag and makes the parameter sticky on a copy
 * of the URL, installing that copy before super.init. Title, admin type and the source of the
 * group data all follow the flag.
 */
package tsi.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import tsi.admin.ServerAdmin;
import tsi.sdk.props.PropertyEditor;

public class GroupEditor extends PropertyView {

    public static final String KEY_SERVER = "server";
    
    private Project_ project;
    private boolean isServer = false;
    
    protected void init(Context context) {
        // The default project is captured even in server mode, where the title and editor do not
        // use it.
        project = (Project_)context.getDefaultJournalRequest().getProject();
        TractionUrl url = context.getUrl().copy();
        isServer = SimpleProperties.loadBoolean(url, KEY_SERVER, false);
        
        // Making the parameter sticky keeps server mode on URLs built from this context; the copy
        // must be installed before super.init runs.
        url.stickParameter(KEY_SERVER);
        context.setUrl(url);
        super.init(context);
    }
    
    @Override
    protected void modifyScopeOther(Scope scope) {
     
    }

    @Override
    protected AdminType getAdminType() {
        // Server groups require server-level admin; project groups require project-level admin.
        return isServer ? AdminType.SERVER : AdminType.PROJECT;
    }
    
    @Override
    protected String getTitle() {
        if (isServer) {
            return i18n.core("acladmin_traction_server_groups_title");
        } else {
            return i18n.core("acladmin_project_groups_title", new String[]{project.getName()});
        }
    }

    @Override
    protected PropertyEditor getPropertyEditor() {
        if (isServer) {
            // Server mode edits the current database's journal data, so a current database must be
            // set.
            final JournalDataInterpreter journalData = ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter();
            PropStore propStore = journalData.getPropStoreForReadWrite(ctx().getUserContext());
            return new PropertyEditor(journalData.getGroupEditingInterface(), propStore);
        } else {
            final ProjectDataInterpreter projData = project.getProjectDataInterpreter();
            PropStore propStore = projData.getPropStoreForReadWrite(ctx().getUserContext());
            return new PropertyEditor(projData.getGroupEditingInterface(), propStore);
        }
    }
    
    @Override
    protected void reloadAfterSubmit(PropertyEditor pe) {
    }

}
