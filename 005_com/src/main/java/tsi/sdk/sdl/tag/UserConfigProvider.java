package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider;
import com.bralatix.sdk.sdl.tag.PropStoreProvider;

import core.traction.journal.atom.User_;

import tsi.sdk.Context_;

/**
 * Provides access to a user's configuration data.  The scope current user is used, falling back
 * to the context user.
 *
 */
public class UserConfigProvider implements ConfigProvider, PropStoreProvider {

	@Override
	public GetProperty getConfig(Tag tag, Scope scope) {
		// Plain config reads use the store that is not saved on commit, and no admin check is
		// made.
		return getPropertyStoreConfig(scope);
	}

	@Override
	public PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
		User_ user = getUser(scope);
		Context_ ctx = (Context_) scope.getContext();
		// Write access requires user-admin rights over the resolved user and throws on failure.
		ctx.getSecurityManager().checkUserAdminX(user);
		return getUserStore(ctx, user, true);
	}

	protected PropStore getPropertyStoreConfig(Scope scope) {
		return getUserStore((Context_) scope.getContext(), getUser(scope), false);
	}

	/**
	 * The scope's current user is preferred, and the context user is used only when it is null.
	 */
	protected final User_ getUser(Scope scope) {
		User_ user = (User_) scope.getCurrentUser();
		if(user == null) {
			user = (User_) scope.getContext().getUser();
		}
		return user;
	}

	protected final PropStore getUserStore(Context_ ctx, User_ user, boolean saveOnCommit) {
		// Null is returned rather than thrown when no user can be resolved.
		if(user == null) {
			return null;//We can not navigate to a url without a user so should never happen...
		}
		if(saveOnCommit) {//It is an admin/setting function so it should edit the edit store e.g. local.
			// The read-write store comes from the user argument.
			return user.getUserDataInterpreter().getPropStoreForReadWrite(ctx);
		}
		else {//Otherwise it is a read only usage and should use the cookie (over stored) local
			// Read-only access takes the user's cookie properties and their prop store.
			return user.getUserDataInterpreter().getCookieProperties(ctx).getPropStore();
		}
	}
}
