/*
 * Wraps a given user as a context, putting the engine's visitor user in place of a null or invalid
 * user. The user's security manager and project set are built on first request and then reused.
 */
package core.traction.sdk;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

/**
 * UserContext for anything _other_ than {@link CurrentUserContext}
 */
public class OtherUserContext implements UserContext {

	/**
	 * Both null and isValid() false fall back to the visitor atom, so the stored user is never
	 * null.
	 */
	private static final User_ ensureNonNullValidUser(User_ user) {
		if (user == null || !user.isValid()) {
			return Engine.atoms.getVisitorUser();
		} else {
			return user;
		}
	}

	public static final OtherUserContext forUser(User_ user) {
		return new OtherUserContext(ensureNonNullValidUser(user));
	}

	protected final User_ user;

	private TractionSecurityManager_ security = null;

	private ProjectSet_ projects = null;

	private OtherUserContext(User_ user) {
		this.user = user;
	}

	@Override
	public final User_ getUser() {
		return user;
	}

	@Override
	public final TractionSecurityManager_ getSecurityManager() {
		return security();
	}

	@Override
	public final ProjectSet_ getProjects() {
		return projects == null ? (projects = ProjectSet_.createInstance(security())) : projects;
	}

	@Override
	public final Context_ getContext() {
		// Always returns null; no Context_ is attached to this kind of user context.
		return null;
	}

	private final TractionSecurityManager_ security() {
		return security == null ? (security = user.createSecurityManager(this)) : security;
	}
}
