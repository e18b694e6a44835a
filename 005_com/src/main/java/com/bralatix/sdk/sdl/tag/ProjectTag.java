package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Base class for tags which act on a single Project. Allows to specify a project via:
 * <p/>
 * <ul> <li>An explicit project name, using proj="name_of_project" (<b>WARNING:</b> Note that using a literal project
 * name means the querySet published cannot be reused by any other integration.)</li> <li>An explicit project id, using
 * id="2393"</li> <li>The name of a Traction variable (or attribute) whose value should be used to determine the project
 * name</li>. Using the proj_variable="name_of_variable_with_project_name" allows the tag to be used any number of
 * times.
 * <li>The name of a Traction variable (or attribute) whose value should be used to determine the project id</li>
 * Using the id_variable="name_of_variable_with_project_id" similarly allows the tag to be used any number of times. </ul>
 * If a proj attribute is not present, it will fall back on the proj_variable attribute. If an id attribute is not
 * present, it will fall back on the id_variable attribute. <p/> The requireactive boolean indicates if inactive projects
 * should be rejected.
 */
public class ProjectTag extends BooleanScopeTag {
    public ProjectTag(Configuration config) {
        super(config);
    }


  public static final String ATTR_PROJ_NAME = "proj";
  public static final String ATTR_REQUIRE_ACTIVE = "requireactive";
  public static final String ATTR_PROJ_ID = "id";
  public static final String PROP_PROJ_VARIABLE_NAME = "proj_variable";
  public static final String PROP_ID_VARIABLE_NAME = "id_variable";

  public static final String VAR_CURRENT_PROJECT = "current.Project";

  /**
   * Get a project directly from a tag's attributes or attribute variable. Returns null if no project can be
   * created from either the attribute value or an attribute variable.
   */
  public static final Project getProjectFromAttributes( Tag tag, Scope scope ) {
    Project proj = getProjectFromAttributes( scope.getContext(), Tag.getAttributesAsGetProperty( tag, scope ) );
    if ( proj != null )
      return proj;
    return getProjectFromVariable( tag, scope );
  }


  /**
   * Attempts to get a project directly from a property.
   */
  public static final Project getProjectFromAttributes( Context context, GetProperty attributes ) {
    // first see if we can create one with the supplied name.
    String projectName = SimpleProperties.loadString( attributes, ATTR_PROJ_NAME, null );
    Project proj;
    int projID;
    // A proj value that is blank or only whitespace is treated as absent. When the named project
    // fails validation, the id attribute is tried next.
    if ( projectName != null && !"".equals( projectName.trim() ) ) {
      proj = context.getSdkFactory().createProject( context, projectName );
      if ( validateProject( context, attributes, proj ) )
        return proj;
    }
    // When no id attribute is given, -1 is passed to createProject. Whether the result is valid is
    // then left to validateProject.
    projID = SimpleProperties.loadInt( attributes, ATTR_PROJ_ID, -1 );
    proj = context.getSdkFactory().createProject( context, projID );
    if ( validateProject( context, attributes, proj ) )
      return proj;
    // nothing is valid
    return null;
  }


  /**
   * Attempts to get a project from the scope variables named in the tag configuration.
   */
  public static final Project getProjectFromVariable( Tag tag, Scope scope ) {
    Configuration tagConfig = tag.getConfiguration();
    Context context = scope.getContext();
    // first see if we can create one from the property value.
    GetProperty props = scope;
    String varName = SimpleProperties.loadString( tagConfig, PROP_PROJ_VARIABLE_NAME, null );
    String projectName;
    Project proj;
    int projID;
    if ( varName != null ) {
      // An empty or whitespace value in the named variable skips the name lookup, and the id
      // variable is tried next.
      projectName = SimpleProperties.loadString( props, varName, "" ).trim();
      if ( projectName.length() > 0 ) {
        proj = context.getSdkFactory().createProject( context, projectName );
        if ( validateProject( tag, proj, scope ) )
          return proj;
      }
    }
    // next see if we can use the id.
    varName = SimpleProperties.loadString( tagConfig, PROP_ID_VARIABLE_NAME, null );
    if ( varName != null ) {
      // The id variable falls back to -1 when it is unset. Validation rejects the project when
      // that id does not resolve.
      projID = SimpleProperties.loadInt( props, varName, -1 );
      proj = context.getSdkFactory().createProject( context, projID );
      if ( validateProject( tag, proj, scope ) )
        return proj;
    }
    // nothing is valid
    return null;
  }


  /**
   * Returns true if the given project exists and the currently logged in user has the desired permission on it, which
   * specified via either the perm="char" or perm="word" attributes.
   */
  public static final boolean validateProject( Tag tag, Project proj, Scope scope ) {
    // Validation uses the tag's own attributes, so requireactive and perm on the tag apply here
    // too.
    return validateProject( scope.getContext(), Tag.getAttributesAsGetProperty( tag, scope ), proj );
  }

  /**
   * Returns true if the given project exists and the currently logged in user has the desired permission on it, which
   * specified via either the perm="char" or perm="word" attributes.
   */
  public static final boolean validateProject( Context context, GetProperty tagProps, Project proj ) {
    // A project that does not exist is rejected before any permission check. With no perm
    // attribute, the required permission defaults to ACCESS.
    if ( !proj.isValid() )
      return false;
    Permission perm = SecurityTag.getPermission( tagProps, Permission.ACCESS, "char", "perm" );
    // inactive projects are rejected unless requireactive is turned off.
    if ( SimpleProperties.loadBoolean( tagProps, ATTR_REQUIRE_ACTIVE, true ) && !proj.isActive() )
      return false;
    // the administer permission is checked through the admin check for this project
    if ( Permission.ADMINISTER.equals( perm ) )
      return context.getSecurityManager().checkAdminQ( proj );
    return context.getSecurityManager().checkPermissionQ( proj, perm );
  }


  /** Stores the given {@link Project} in the scope as the current project. */
  public static final void setCurrentProject( Scope scope, Project proj ) {
    scope.setVariable( VAR_CURRENT_PROJECT, proj );
  }


  /**
   * Returns null when no tag has set the current project in this scope.
   */
  public static final Project getCurrentProject( Scope scope ) {
    return scope.getVariable( VAR_CURRENT_PROJECT, Project.class );
  }


  /**
   * Get's the current Project from scope or journal request. Returns null if no project is available in the passed
   * scope or journal request.
   */
  public static Project getProjectFromScopeOrJournalRequest( Scope scope ) {
    Project proj = getCurrentProject( scope );
    if ( proj == null )
      proj = scope.getCurrentJournalRequest().getProject();
    return proj;
  }


  /**
   * Get's the current Project from scope, or else the only project of the journal request.
   */
  public static Project getProjectFromScopeOrJournalRequestOnly( Scope scope ) {
    Project proj = getCurrentProject( scope );
    if ( proj == null )
      proj = scope.getCurrentJournalRequest().getOnlyProject();
    return proj;
  }

  /**
   * The project is stored in the scope that was passed in, not a child scope. Tags that are
   * evaluated after this one in the same scope also see it.
   */
  public final boolean isTrue( Scope scope ) {
    // this looks sort of like a template method - the getProject() does the hard work.
    Project proj = getProject( scope );
    if ( proj != null ) {
      // set the current project before continuing
      setCurrentProject( scope, proj );
      return true;
    }
    return false;
  }

  /**
   * Get the project by using an external method and dependencies (such as Entries tags or a project name passed in by
   * the user). Uses getProjectFromAttributes(scope) by default, but doesn't have to.
   */
  protected Project getProject( Scope scope ) {
    return getProjectFromAttributes( this, scope );
  }

}
