package tsi.admin.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import tsi.auth.AuthProvider;

/**
 * A simple {@code ConfigProvider} for the current {@link UserDirectory} configuration settings.
 * <p>
 * <strong>Security:</strong> If the current user is authorized to be a
 * {@link SecurityManager_#checkServerAdminQ()}, then
 * {@link #getConfig(Tag, Scope)}  will return
 * {@link com.bralatix.sdk.users.UserDirectory#getConfiguration() thedirectory.getConfiguration()}.
 * Otherwise, this may return {@code null}.
 */
public final class UserDirectoryConfigProvider implements ConfigProvider 
{
	/** Create a new {@code UserDirectoryConfigProvider}. */
	public UserDirectoryConfigProvider() 
	{
		// intentionally empty
	}

	/**
	 * Implements {@link ConfigProvider#getConfig(Tag, Scope)} to return the configuration object
	 * from {@link AuthProvider#getCurrentUserDirectory()}.
	 * If the current user is authorized to be a
	 * {@link SecurityManager_#checkServerAdminQ()}, then
	 * {@link com.bralatix.sdk.users.UserDirectory#getConfiguration() thedirectory.getConfiguration()}
	 * is returned. Otherwise, {@code null} is returned.
	 */
	@Override
	public final GetProperty getConfig(Tag caller, Scope scope) 
	{
		// Non-admins get null rather than an exception, so callers must handle a null config.
		if (scope.getContext().getSecurityManager().checkServerAdminQ()) {
			return AuthProvider.getCurrentUserDirectory().getConfiguration();
		}
			
		return null;
	}
}
