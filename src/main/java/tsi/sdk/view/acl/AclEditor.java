/*
 * Builds the access control list editing view in one of three modes read from the request url: the
 * server ACL, the default ACL given to new projects, or the ACL of the current project. The
 * constructor fixes the mode once, and every overridden hook (admin type, title, help text,
 * property editor) branches on the same two flags in the same order: server first, then project
 * default, then the current project. The returned PropertyEditor pairs an ACL editing interface
 * with a read-write property store opened for the current user.
 */
package tsi.sdk.view.acl;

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
import tsi.sdk.view.AdminView;
import tsi.sdk.view.PropertyView;

/**
 * Editor view for Access Control Lists (both project and server)
 */
public class AclEditor extends PropertyView
{
    /**
     * Url parameter names for the two mode flags; both default to false, so a url with neither
     * edits the current project's ACL.
     */
    public static final String KEY_SERVER = "server";
    public static final String KEY_PROJECT_DEFAULT = "project_default";

    /**
     * Taken from the default journal request and cast to Project_; only the title and the
     * project-mode editor read it, so the server modes do not depend on it.
     */
    private final Project_          project;
    private final boolean           isServer;
    private final boolean           isProjectDefault;

    public AclEditor(ViewAssembly view)
    {
        super(view);
        this.project = (Project_)context.getDefaultJournalRequest().getProject();
        // Works on a copy of the url, marks both flags with stickParameter, and only then installs
        // the copy on the context with setUrl.
        TractionUrl url = context.getUrl().copy();
        boolean isServer = SimpleProperties.loadBoolean(url, KEY_SERVER, false);
        this.isProjectDefault = SimpleProperties.loadBoolean(url, KEY_PROJECT_DEFAULT, false);
        // A url with both KEY_SERVER and KEY_PROJECT_DEFAULT set is treated as
        // KEY_PROJECT_DEFAULT, with KEY_SERVER cleared.
        if (isProjectDefault && isServer) {
            this.isServer = false;
        } else {
            this.isServer = isServer;
        }
        url.stickParameter(KEY_SERVER);
        url.stickParameter(KEY_PROJECT_DEFAULT);
        context.setUrl(url);
    }

    @Override
    protected AdminView.AdminType getAdminType()
    {
        // Both server and project-default editing count as server administration; only plain
        // project editing uses the project admin type.
        return isServer || isProjectDefault ? AdminView.AdminType.SERVER : AdminView.AdminType.PROJECT;
    }

    @Override
    protected String getTitle()
    {
        if (isServer) {
            return i18n.core("acladmin_server_access_control_list_title");
        }
        if (isProjectDefault) {
            return i18n.core("acladmin_projectdefault_access_control_list_title");
        }
        // The project's display name is passed as the single argument to the localized title.
        return i18n.core("acladmin_project_access_control_list_title", new String[]{project.getDisplayName()});
    }

    @Override
    protected void modifyScopeOther(Scope scope)
    {
        // The help text comes from the view configuration under a mode-specific key and stays null
        // when that key is absent; the template always receives a "help" variable, possibly null.
        String help;
        if (isServer) {
            help = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(),"help_server",null);
        } else if (isProjectDefault) {
            help = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(),"help_project_default",null);
        } else {
            help = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(),"help_project",null);
        }
        scope.setVariable("help", help);
    }

    @Override
    protected PropertyEditor createPropertyEditor()
    {
        if (isServer) {
            // The server and project-default modes share the current database's journal
            // interpreter and property store, and differ only in the editing interface handed to
            // the PropertyEditor.
            JournalDataInterpreter journal = ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter();
            PropStore propStore = journal.getPropStoreForReadWrite(ctx().getUserContext());
            return new PropertyEditor(journal.getAclEditingInterface(), propStore);
        }
        if (isProjectDefault) {
            JournalDataInterpreter journal = ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter();
            PropStore propStore = journal.getPropStoreForReadWrite(ctx().getUserContext());
            return new PropertyEditor(journal.getNewProjectAclEditingInterface(), propStore);
        }
        ProjectDataInterpreter projdata = project.getProjectDataInterpreter();
        PropStore propStore = projdata.getPropStoreForReadWrite(ctx().getUserContext());
        return new PropertyEditor(projdata.getAclEditingInterface(), propStore);
    }

    /**
     * Deliberately empty: nothing is reloaded after a submit.
     */
    @Override
    protected void reloadAfterSubmit(PropertyEditor pe)
    {
    }
}
