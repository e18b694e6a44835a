package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

import core.traction.Engine;

/**
 * Convenience subclass of {@link TaskTag} that always runs the task
 * as the superuser.  Saves specifying superuser's attributes.
 */
public final class SuperuserTaskTag extends TaskTag {

	public SuperuserTaskTag(Configuration config) {
		super(config);
	}

	/**
	 * Ignores attributes and configuration, so the task always runs as the superuser.
	 */
	@Override
	protected final User getUser(Scope scope) {
		return Engine.atoms.getSuperUser();
	}
}
