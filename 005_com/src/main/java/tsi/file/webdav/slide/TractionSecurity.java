package tsi.file.webdav.slide;

import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.slide.common.Namespace;
import org.apache.slide.common.NamespaceConfig;
import org.apache.slide.common.ServiceAccessException;
import org.apache.slide.common.SlideToken;
import org.apache.slide.security.AccessDeniedException;
import org.apache.slide.security.NodePermission;
import org.apache.slide.security.Security;
import org.apache.slide.structure.ActionNode;
import org.apache.slide.structure.ObjectNode;
import org.apache.slide.structure.ObjectNotFoundException;
import org.apache.slide.structure.SubjectNode;

/**
 * Slide security service that answers permission checks from Traction rights; every grant, deny,
 * revoke and set call is accepted and ignored, and no roles are ever reported.
 */
public abstract class TractionSecurity implements Security {
	
	protected Namespace namespace;
	
	protected NamespaceConfig namespaceConfig;

	/**
	 * Initializes the security helper by remembering the namespace and its configuration.
	 * 
	 * @param namespace Namespace this service will be associated with
	 * @param namespaceConfig Configuration of the namespace
	 */
	public void init (Namespace namespace, NamespaceConfig namespaceConfig) {
		this.namespace = namespace;
		this.namespaceConfig = namespaceConfig;
	}
	
  /**
   * Checks whether a subject is permitted to perform an action on an object.
   * 
   * @param slideToken Credentials Token for checking permissions
   * @param object Object that the permission is checked for.
   * @param action Action that is requested.
   * @exception ServiceAccessException Problems while establishing connection
   * @exception AccessDeniedException Access was denied.
   */
  @Override
	public void checkCredentials (SlideToken slideToken, ObjectNode object, ActionNode action) throws ServiceAccessException, AccessDeniedException {
    try {
      checkPermission(slideToken, object, action);
    } catch ( ObjectNotFoundException ex ) {
			// A missing object is reported as an access denial, so callers of checkCredentials
			// only ever see ServiceAccessException or AccessDeniedException; the subject is passed
			// as null here.
			throw new AccessDeniedException(object.getUri(), null, action.getUri());
    }
  }

	@Override
	@Deprecated
	public void checkPermission (ObjectNode object, SubjectNode subject, ActionNode action) throws ServiceAccessException, AccessDeniedException, ObjectNotFoundException {
	  if ( !hasPermission(object, subject, action) ) {
		  throw new AccessDeniedException(object.getUri(), subject.getUri(), action.getUri());
	  }
	}
	
	/**
   * Checks whether a subject is permitted to perform an action on an object.
   * 
   * @param slideToken Credentials Token for checking permissions
   * @param object Object that the permission is checked for.
   * @param action Action that is requested.
   * @exception ServiceAccessException Problems while establishing connection
   * @exception AccessDeniedException Access was denied.
   * @throws ObjectNotFoundException 
   */
	@Override
	public void checkPermission (SlideToken slideToken, ObjectNode object, ActionNode action) throws ServiceAccessException, AccessDeniedException, ObjectNotFoundException {
	  if ( !hasPermission(slideToken, object, action) ) {
		  // Resolves the principal a second time only to build the message; with no authenticated
		  // principal this names the placeholder user "-1".
		  throw new AccessDeniedException(object.getUri(), getPrincipal(slideToken).getUri(), action.getUri());
	  }
	}

	@Override
	@Deprecated
	public boolean hasPermission (ObjectNode object, SubjectNode subject, ActionNode action)
    throws ServiceAccessException, ObjectNotFoundException {
		
	  // Traction actions are checked against the real rights; any other action only passes on the
	  // fixed list of structural URIs below.
	  if ( action instanceof TractionPermission ) {
	  	return hasPermission(object.getUri(), (TractionUser)subject, (TractionPermission)action);
	  }
	  String uri = object.getUri();
	  // Exact string matches only, so "/files/" or "/files/share/x" with a non-Traction action is
	  // refused.
	  if ( uri.equals("/") || uri.equals("/users") || uri.equals("/actions") || uri.equals("/files") || uri.equals("/files/share") || uri.equals("/files/attachments") || uri.equals("/test") || uri.equals("/share") || uri.equals("/attachments") || uri.equals("/history") || uri.equals("/workspace") || uri.equals("/workingresource") ) {
	  	return true;
	  } else {
	  	return false;
	  }
	}

  /**
   * Implemented by subclasses; path is the object URI as Slide sees it, without any store prefix.
   */
  public abstract boolean hasPermission (String path, TractionUser user, TractionPermission permission) throws ObjectNotFoundException;

  /**
   * Check permission for a subject and an object, context of current session.
   * 
   * @param slideToken Credentials Token for checking permissions
   * @param object Object that the permission is checked for.
   * @exception ServiceAccessException Problems while establishing connection
   * @throws ObjectNotFoundException 
   */
  @Override
	public boolean hasPermission (SlideToken slideToken, ObjectNode object, ActionNode action) throws ServiceAccessException, ObjectNotFoundException {
    // The cast holds because getPrincipal here always returns a TractionUser, which is a
    // SubjectNode.
    return hasPermission(object, (SubjectNode)getPrincipal(slideToken), action);
  }

  /**
   * Enumerate permissions.
   * 
   * @param slideToken Credentials Token for checking permissions
   * @param object Object that is enumerated
   * @exception ServiceAccessException Problems while establishing connection
   * @exception ObjectNotFoundException Objetc was not found.
   */
  @Override
	public Enumeration enumeratePermissions (SlideToken slideToken, ObjectNode object) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {
    return enumeratePermissions(slideToken, object.getUri());
  }

  /**
   * Enumerate permissions, context of current principal (slide token).
   * 
   * @param slideToken Credentials Token for checking permissions
   * @param object Object that is enumerated
   * @exception ServiceAccessException Problems while establishing connection
   * @exception ObjectNotFoundException Objetc was not found.
   * @exception AccessDeniedException Access was denied.
   */
  @Override
	public Enumeration enumeratePermissions (SlideToken slideToken, String object) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {
    try {
    	// A principal that is not a TractionUser yields an empty enumeration instead of an error,
    	// which can only come from an overriding getPrincipal.
    	return enumeratePermissions(object, (TractionUser)getPrincipal(slideToken));
  	} catch ( ClassCastException cce ) {
  	  return Collections.emptyEnumeration();
  	}
  }

  /**
   * Enumerate permissions optionally including permissions inherited from ancestors. Permissions
   * are enumerated for current principal (slide token).
   * 
   * @param slideToken Credentials Token for checking permissions
   * @param objectUri Object that is enumerated, must not be <code>null</code>.
   * @param includeInherited Indicating if inherited permissions are to be included in the
   *            enumeration.
   * @return Enumeration of <code>NodePermission</code>s.
   * @exception ServiceAccessException Problems while establishing connection
   * @exception ObjectNotFoundException Object was not found.
   */
  @Override
	public Enumeration enumeratePermissions (SlideToken slideToken, String objectUri, boolean includeInherited) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {
    // includeInherited is ignored; the result always comes from the single-URI lookup.
    return enumeratePermissions(slideToken, objectUri);
  }

  /**
   * Enumerate permissions optionally including permissions inherited from ancestors. Permissions
   * are enumerated for current principal (slide token).
   * 
   * @param slideToken Credentials Token for checking permissions
   * @param object Object that is enumerated
   * @param includeInherited Indicating if inherited permissions are to be included in the
   *            enumeration.
   * @exception ServiceAccessException Problems while establishing connection
   * @exception ObjectNotFoundException Object was not found.
   * @exception AccessDeniedException Access was denied.
   */
  @Override
	public Enumeration enumeratePermissions (SlideToken slideToken, ObjectNode object, boolean includeInherited) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {
    return enumeratePermissions(slideToken, object);
  }

  /**
   * Implemented by subclasses; returns only the permissions the user holds on objectUri.
   */
  public abstract Enumeration enumeratePermissions (String objectUri, TractionUser user) throws ObjectNotFoundException, AccessDeniedException;

  @Override
	public void setPermissions (SlideToken slideToken, String objectUri, Enumeration perEnum) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {/*ignore*/}

  @Override
	public void grantPermission (SlideToken slideToken, ObjectNode object, SubjectNode subject, ActionNode action) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {/*ignore*/}

  @Override
	public void grantPermission (SlideToken slideToken, NodePermission permission) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {/*ignore*/}

  @Override
	public void grantPermission (SlideToken slideToken, ObjectNode object, SubjectNode subject, ActionNode action, boolean isGrant) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {/*ignore*/}

  @Override
	public void denyPermission (SlideToken slideToken, ObjectNode object, SubjectNode subject, ActionNode action) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {/*ignore*/}

  @Override
	public void denyPermission (SlideToken slideToken, NodePermission permission) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {/*ignore*/}

  @Override
	public void denyPermission (SlideToken slideToken, ObjectNode object, SubjectNode subject, ActionNode action, boolean isDeny) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {/*ignore*/}

  @Override
	public void revokePermission (SlideToken slideToken, ObjectNode object, SubjectNode subject, ActionNode action) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {/*ignore*/}

  @Override
	public void revokePermission (SlideToken slideToken, NodePermission permission) throws ServiceAccessException, ObjectNotFoundException, AccessDeniedException {/*ignore*/}

  @Override
	public boolean hasRole (SlideToken slideToken, String roleUri) throws ServiceAccessException, ObjectNotFoundException {return false;}

  @Override
	public boolean hasRole (ObjectNode object, String roleUri) throws ServiceAccessException, ObjectNotFoundException {return false;}

  @Override
	public Enumeration getRoles (ObjectNode object) {return Collections.emptyEnumeration();}

  @Override
	public Enumeration getRoles (SlideToken slideToken) throws ServiceAccessException, ObjectNotFoundException {return Collections.emptyEnumeration();}

  @Override
	public Enumeration getRoles (SlideToken slideToken, SubjectNode actions) throws ServiceAccessException, ObjectNotFoundException {return Collections.emptyEnumeration();}

  @Override
	public ObjectNode getPrincipal (SlideToken slideToken) throws ServiceAccessException, ObjectNotFoundException {
  	// Builds a new TractionUser on every call, so the user lookup runs again each time.
  	Principal p = slideToken.getCredentialsToken().getPrincipal();
  	// no authenticated principal: fall back to the placeholder id "-1"
  	if ( p == null ) return new TractionUser("-1");
    return new TractionUser(p.getName());
  }

  @Override
	public boolean matchAction (SlideToken slideToken, ActionNode checkAction, ActionNode permAction) throws ServiceAccessException {
    // Actions match only when equal; no hierarchy of actions is considered.
    return checkAction.equals(permAction);
  }

  @Override
	public boolean matchPrincipal (SlideToken slideToken, SubjectNode checkSubject, SubjectNode permSubject) throws ServiceAccessException {
    // Subjects match by equality, which for TractionUser compares the underlying users.
    return checkSubject.equals(permSubject);
  }

}
