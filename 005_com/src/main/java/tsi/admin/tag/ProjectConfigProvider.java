/*
 * Picks the project whose settings a configuration tag reads or edits: the scope's current
 * project, else the request's project, or with defaultsOnMultiProject set, the request's only
 * project, falling back to the project defaults when none is found. getConfig returns the settings
 * for reading and getPropertyStore returns a writable store for the same choice, so both methods
 * must resolve the project the same way.
 */
package tsi.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.PropStoreProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;

/**
 * Gets a project configuration
 *
 */
public class ProjectConfigProvider implements ConfigProvider, PropStoreProvider {

    private static final String ATTR_USE_PROJECT_DEFAULTS_ON_MULTI_PROJECTS = "defaultsOnMultiProject";

    @Override public final GetProperty getConfig(Tag tag, Scope scope) {
        // The flag is computed first because it decides both how the project is found and what
        // happens when none is.
        boolean defaultsOnMultiProject = this.useProjectDefaultsOnMultipleProjects(tag,scope);
        Project project = getProject(tag, scope, defaultsOnMultiProject);

        if (project == null) {
            if (defaultsOnMultiProject) {
                // There is no current project and multi projects are requesting defaults
                return MasterPropStore.getDefaultProjectDataInterpreter().getPropertiesWithDefaults();
            } else {
                // There is no current project, and a project was requested
                return null;
            }
        } else {
            return project.getSettings();
        }
    }

    @Override public PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
        boolean defaultsOnMultiProject = this.useProjectDefaultsOnMultipleProjects(tag,scope);
        Project project = getProject(tag, scope, defaultsOnMultiProject);
        if (project == null) {
            if (defaultsOnMultiProject) {
                // There is no current project and multi projects are requesting defaults
                scope.getContext().getSecurityManager().checkServerAdminX();
                // Editing defaults needs server-admin rights, checked before the store is built;
                // the context is cast to Context_ to reach its user context.
                return MasterPropStore.getProjectDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(), ((Context_) scope.getContext()).getUserContext());
                
            } else {
                // There is no current project, and a project was requested
                return null;
            }
        } else {
            Context context = scope.getContext();
            // Project edits go through a settings change created by the SDK factory, and that
            // change's prop store is returned.
            return context.getSdkFactory().createProjectSettingsChange(context, project).getPropStore();
        }
    }

    protected Project getProject(Tag tag, Scope scope, boolean defaultsOnMultiProject) {
        Project project = scope.getCurrentProject();
        if (project != null)
            return project;
        // getOnlyProject is used when defaults are allowed; a null result there leads callers to
        // the project defaults.
        if (defaultsOnMultiProject) {
            return scope.getCurrentJournalRequest().getOnlyProject();
        } else {
            return scope.getCurrentJournalRequest().getProject();
        }

    }

    protected boolean useProjectDefaultsOnMultipleProjects(Tag tag, Scope scope) {
        // The attribute counts as false when absent, since stringToBoolean gets false as its
        // fallback.
        return NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_USE_PROJECT_DEFAULTS_ON_MULTI_PROJECTS, scope, null), false);
    }
}
