/*
 * Gives server administrators the user directory's configuration; for anyone else getConfig
 * returns null, which callers must handle.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider;

import tsi.auth.AuthProvider;

public final class UserDirectoryConfigProvider implements ConfigProvider
{

	@Override
	public final GetProperty getConfig(Tag tag, Scope scope)
	{
		if(scope.getContext().getSecurityManager().checkServerAdminQ())
		{
			return AuthProvider.getUserDirectory().getConfiguration();
		}
		return null;//Otherwise we return a null Configuration...
	}
}
