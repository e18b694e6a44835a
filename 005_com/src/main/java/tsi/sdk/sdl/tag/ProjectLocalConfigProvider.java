package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.ReadOnlyGetProperty2;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider2;

import core.traction.journal.atom.Project_;

/**
 * Config Provider used to get or change the local Project settings.
 */
public final class ProjectLocalConfigProvider
    extends ProjectConfigProvider
    implements ConfigProvider2
{

    /* no-arg constructor, no initialization needed */

    /**
     * Implement ConfigProvider.getConfig.  Return a GetProperty.
     */
    public final GetProperty getConfig(Tag container, Scope scope) {
        // Gives only the local layer of the project property store, without values inherited from
        // defaults.
        return this.getPropertyStoreConfig(scope).getLocalStore();
    }

    public final GetProperty2 getConfig2(Tag container, Scope scope) {
        // A null project falls through to the null return below.
        Project_ project = getProject(scope);
        // Raw local settings are shown only to project admins; others, and a missing project, get
        // null.
        if (project != null && scope.getContext().getSecurityManager().checkAdminQ(project)) {
            // The no-defaults view keeps inherited values out, so only settings set locally on the
            // project show.
            return new ReadOnlyGetProperty2(project.getProjectDataInterpreter().getPropertiesNoDefaults());
        }
        return null;
    }

    /**
     * Returns the local store of the project property store.
     */
    public final PropStore getPropertyStore(Tag container, Scope scope) throws AuthenticationException {
        // Writes through this store land only in the project's local layer, never in the inherited
        // defaults.
        return super.getPropertyStore(container, scope).getLocalStore();
    }

} /* end class ProjectLocalConfigProvider */
