/*
 * Config provider that returns the getLocals view of the settings resolved by the
 * ProjectConfigProvider registered for the tag's configuration, so the project is chosen by the
 * same rules.
 */
package tsi.admin.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.ConfigTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class ProjectLocalConfigProvider implements ConfigProvider
{
	public ProjectLocalConfigProvider()
	{ super(); }

	@Override
	public final GetProperty getConfig(Tag tag, Scope scope)
	{
        // The provider is looked up or loaded through ConfigTag rather than created here; null
        // from either this step or getConfig makes the result null.
        ConfigProvider projectProvider = ConfigTag.getOrLoadProvider(tag.getConfiguration(), ProjectConfigProvider.class);
		if (projectProvider==null) { return null; }

        GetProperty props = projectProvider.getConfig(tag,scope);
        if (props==null) { return null; }

        return props.getLocals();
	}
}
