/*
 * Lists the login methods the current user directory's authenticator publishes for this request.
 * The optional "roles" attribute can narrow that list to certain roles. The loop base class first
 * asks getValues for the sequence. It then calls modifyScope once per entry, which copies that
 * entry's details into the loop variables below.
 */
package tsi.sdk.sdl.tag;

import com.google.common.annotations.Beta;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.admin.LoginMethod.PublishedDetails;
import com.bralatix.sdk.admin.LoginMethod.Role;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.EnumSet;
import java.util.Set;

import tsi.auth.AuthProvider;

/**
 * Loops over the published login methods of the current user directory,
 * optionally limited to the roles given in the "roles" attribute.
 */
@Beta
public final class LoginMethods extends SimpleIteratorLoopTag<PublishedDetails> {

    /**
     * These names are the scope variables that templates read inside the loop. Each pass
     * overwrites them with the current login method's values.
     */
    public static final String VAR_NAME = "loginmethod.name";
    public static final String VAR_DISPLAY_NAME = "loginmethod.displayname";
    public static final String VAR_LOGIN_PAGE_URL = "loginmethod.loginpageurl";
    public static final String VAR_LINK_TEXT = "loginmethod.linktext";
    public static final String VAR_LINK_DESCRIPTION = "loginmethod.linkdescription";
    public static final String VAR_ROLE = "loginmethod.role";
    public static final String ATTR_ROLES = "roles";

	@Override
	protected final Iterable<? extends PublishedDetails> getValues(final Scope scope) {
		final Iterable<? extends LoginMethod.PublishedDetails> all = AuthProvider.getCurrentUserDirectory().
			getAuthenticator().
			getPublishedLoginMethods(scope.getContext());
		final Set<Role> requestedRoles = getRequestedRoles(scope);
		// An empty role set means no filtering. That covers both a missing "roles" attribute and
		// one whose names all fail to match a Role.
		if (requestedRoles.isEmpty()) {
			return all;
		} else {
			// Guava's filter returns a lazy view, so role matching happens during iteration rather
			// than here.
			return Iterables.filter(all, details -> requestedRoles.contains(details.getRole()));
		}
	}

	@Override
	protected final void modifyScope(final Scope scope, final Iterable<? extends PublishedDetails> values,
			final PublishedDetails current, final int loopCounter) {
		scope.setVariable(VAR_LOGIN_PAGE_URL, current.getUrl());
		scope.setVariable(VAR_NAME, current.getName());
		scope.setVariable(VAR_DISPLAY_NAME, current.getDisplayName());
		scope.setVariable(VAR_LINK_TEXT, current.getLinkText());
		scope.setVariable(VAR_LINK_DESCRIPTION, current.getLinkDescription());
		// The role is exposed as its enum constant name in lower case, so templates compare
		// against lower-case text.
		scope.setVariable(VAR_ROLE, current.getRole().name().toLowerCase());
	}

	/**
	 * Builds the role set from the "roles" attribute. Each name goes through enumFromString with a
	 * null default, and addIfNotNull then drops the names that do not match. An EnumSet holds each
	 * role once, so a repeated name is counted once.
	 */
	private final Set<Role> getRequestedRoles(final Scope scope) {
		final EnumSet<Role> roles = EnumSet.noneOf(Role.class);
		for (final String roleName : SimpleProperties.loadSet(getAttributesAsGetProperty(this, scope), ATTR_ROLES)) {
			CollectionsUtil.addIfNotNull(
				ObjectsUtil.enumFromString(Role.class, roleName, null), roles);
		}
		return roles;
	}

}
