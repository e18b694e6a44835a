package tsi.admin.tag;

import com.bralatix.sdk.AuthenticationException;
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

public class ProjectConfigProvider implements ConfigProvider,PropStoreProvider {
    private final static String ATTR_USE_PROJECT_DEFAULTS_ON_MULTI_PROJECTS = "defaultsOnMultiProject";

    public ProjectConfigProvider() {
        super();
    }

    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
        boolean defaultsOnMultiProject = useProjectDefaultsOnMultipleProjects(tag, scope);

        Project project = getProject(tag,scope,defaultsOnMultiProject);
        if (project==null) {
            if (defaultsOnMultiProject) {
                // Without a single project, defaults mode reads the project defaults instead of
                // returning null.
                return MasterPropStore.getDefaultProjectDataInterpreter().getPropertiesWithDefaults();
            } else {
                return null;
            }
        }
        return project.getSettings();
    }

    /**
     * note that only a server admin can modify the project defaults.
     */
    @Override
    public PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
        boolean defaultsOnMultiProject = useProjectDefaultsOnMultipleProjects(tag, scope);

        Project project = getProject(tag,scope,defaultsOnMultiProject);
        if (project==null) {
            if (defaultsOnMultiProject) {
                // check to see we're a server admin
                scope.getContext().getSecurityManager().checkServerAdminX();

                // Assumes the context is a Context_.
                return MasterPropStore.getProjectDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(), ((Context_)scope.getContext()).getUserContext());
            } else {
                return null;
            }
        }
        // Edits go through a project settings change, not straight to the settings object.
        return scope.getContext().getSdkFactory().createProjectSettingsChange(project).getPropStore();
    }

    /**
     * Determines which project to affect or get settings for.
     * <p>
     * This method will NOT return Journal Defaults settings.
     *
     * @param tag
     * @param defaultsOnMultiProject whether to use the only project of the current request
     * @param scope 
     * @return The project specified in the context.
     */
    protected Project getProject(Tag tag, Scope scope, boolean defaultsOnMultiProject) {
        Project currentProject = scope.getCurrentProject();
        // An explicit current project takes priority over the request.
        if (currentProject!=null) { return currentProject; }
        
        if (defaultsOnMultiProject) {
            // In defaults mode a multi-project request yields its only project, or presumably
            // null, which leads to the defaults.
            return scope.getCurrentJournalRequest().getOnlyProject();
        }

        return scope.getCurrentJournalRequest().getProject();
    }

    protected boolean useProjectDefaultsOnMultipleProjects(Tag tag, Scope scope) {
        return NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_USE_PROJECT_DEFAULTS_ON_MULTI_PROJECTS, scope, null), false);
    }
}
