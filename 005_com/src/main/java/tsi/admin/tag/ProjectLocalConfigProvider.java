package tsi.admin.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.ConfigTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Gets the 'local' part of a project configuration
 *
 * @see com.bralatix.sdk.props.tag.ConfigTag
 *
 */
public final class ProjectLocalConfigProvider implements ConfigProvider {

    /**
     * Gets the 'local' part of a project configuration
     * @param tag ignored
     * @param scope current state
     * @return local configuration or null if there is no current project.
     */
    @Override public final GetProperty getConfig(Tag tag, Scope scope) {
        // Delegates to the shared project provider so project resolution stays the same.
        ConfigProvider projectProvider = ConfigTag.getOrLoadProvider(ProjectConfigProvider.class.getName(), null);
        if (projectProvider == null) {
        	return null;
        }
        GetProperty props = projectProvider.getConfig(tag, scope);
        if (props == null) {
        	// Without a project there is no local part.
        	return null;
        }
        // Local values only, leaving inherited defaults out.
        return props.getLocals();
    }
}
