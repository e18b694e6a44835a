/*
 * Supplies the user of the current request context to the UserTag base, which then renders that
 * user.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

public class JournalRequestUser extends UserTag {

	public JournalRequestUser(Configuration config) {
		super(config);
	}

	@Override
    protected User getUser(Scope scope) {
		return scope.getContext().getUser();
    }
}
