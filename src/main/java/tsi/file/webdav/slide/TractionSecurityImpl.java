/*
 * Answers security queries by asking the user's own security manager about the path under "/db".
 * enumeratePermissions tests READ, AUTHOR and EDIT and returns one Slide NodePermission per
 * granted permission, with action "/actions/" plus its name.
 */
package tsi.file.webdav.slide;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.admin.Permission;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.slide.security.AccessDeniedException;
import org.apache.slide.security.NodePermission;
import org.apache.slide.structure.ObjectNotFoundException;

public final class TractionSecurityImpl extends TractionSecurity {
	
	private static final Set<Permission> POSSIBLE_PERMISSIONS = ImmutableSet.of(Permission.READ, Permission.AUTHOR, Permission.EDIT);
	
	public final boolean hasPermission (String uri, TractionUser user, TractionPermission permission) throws ObjectNotFoundException {
	  // Converts to the underlying Permission and reuses the private check.
	  return hasPermission(uri, user, permission.getTractionPermission());
	}
	
	public final Enumeration<NodePermission> enumeratePermissions (String uri, TractionUser user) throws ObjectNotFoundException,AccessDeniedException {
	    return Collections.enumeration(permissions(uri, user));
	}
	
	private final Set<NodePermission> permissions (String uri, TractionUser user) {
		return
			POSSIBLE_PERMISSIONS.stream()
			  .filter(permission -> hasPermission(uri, user, permission))
			  .map(permission -> new NodePermission(uri, user.getUri(), "/actions/" + permission.getName(), false))
			  .collect(Collectors.toCollection(LinkedHashSet::new));
	}
	
	private boolean hasPermission (String uri, TractionUser user, Permission permission) {
	  // Prefixes "/db", so uri "/a.txt" is checked as "/db/a.txt".
	  return user.getTractionUser().createSecurityManager().checkFileQ("/db" + uri, permission);
	}

}
