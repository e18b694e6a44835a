package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.ReadOnlyGetProperty2;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider2;

import core.traction.journal.atom.User_;

/**
 * Provides access to a user's locally stored configuration data.  The scope current user is used,
 * falling back to the context user.
 * @see UserDefaultsConfigProvider
 *
 */
public final class UserLocalConfigProvider extends UserConfigProvider implements ConfigProvider2 {
	@Override
	public final GetProperty getConfig(Tag tag, Scope scope) {
		// Narrows the read-only user store to its local part.
		return getPropertyStoreConfig(scope).getLocalStore();
	}

	@Override
	public final GetProperty2 getConfig2(Tag tag, Scope scope) {
		User_ user = getUser(scope);
		// The unresolved-user and permission checks return null rather than throwing.
		if(user != null && scope.getContext().getSecurityManager().checkUserAdminQ(user)) {
			return new ReadOnlyGetProperty2(user.getUserDataInterpreter().getPropertiesNoDefaults());
		}
		return null;//Otherwise we return a null Configuration...
	}

	@Override
	public final PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
		// The parent call performs the user-admin check before the local store is taken.
		return super.getPropertyStore(tag, scope).getLocalStore();
	}
}
