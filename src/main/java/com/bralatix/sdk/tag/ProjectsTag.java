package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.tag.PermissionTag;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.StringUtil;

import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * <P>Tag that gets projects named by the <tt>names</tt> attribute or, failing that, identified by the
 * <tt>ids</tt> attribute. Only valid projects are returned; by default they must also be active, and the
 * user must have the requested permission (access by default) on them. Duplicates are removed.</P>
 * <PRE>
 * &LT;project:Projects names=&quot;project1,project2&quot;&GT;
 *   This is one of the projects.
 * &LT;/project:Projects&GT;
 * </PRE>
 * @see AbstractProjectsTag
 * @see ProjectsVariableTag
 *
 */
public final class ProjectsTag extends AbstractProjectsTag {
	
	/**
	 * Constructs the tag
	 * @param config The tag's configuration
	 */
	public ProjectsTag(Configuration config) {
		super(config);
	}

	@Override
	protected final ProjectIterator getProjectIterator(Scope scope) {
		
		// A null stream means neither names nor ids was given; an empty stream means nothing
		// qualified.
		Stream<Project> projects = getProjects(scope);
		if (projects == null) {
			logMissingAttributeWarning(scope, "names/ids");
			return null;
		}
		
		// distinct drops a project named twice, such as "a,a", so the body runs once per project.
		return new CollectionProjectIterator(projects.distinct().toList());
	}
	
	/**
	 * Helper method that obtains the requested projects and filters them by validity, active status
	 * and permission.
	 * @param scope The current scope.
	 * @return The filtered stream of projects, or null if neither names nor ids were given. Note
	 * that if no qualifying project matched, however, the stream is empty, not null.
	 */
	private final Stream<Project> getProjects(Scope scope) {
		
		// Get the natively obtained projects
		
		final Stream<Project> base = getBaseRequestedProjects(scope);
		if (base == null) {
			return null;
		}
		
		// Validity is filtered first so later filters only see valid projects.
		return base
				.filter(Project::isValid)
				.filter(getActiveStatueFilter(scope))
				.filter(getPermissionFilter(scope));
	}
	
	/**
	 * Obtains the base set of all requested projects, that is, take names/ids, get projects and apply no
	 * consistency checks or filters
	 * @param scope The scope providing the project names 
	 * @return The stream of projects, or null if we couldn't get the project names or IDs.
	 */
	private final Stream<Project> getBaseRequestedProjects(Scope scope) {
		
		final Context context = scope.getContext();
		final SdkFactory sdk = context.getSdkFactory();
		final Attribute names = getAttributeByName("names");
		// When both attributes are present, names wins and ids is ignored.
		if (names != null) {
			return StringUtil.getTrimmedNonEmptyListElements(names.eval(scope)).stream().map(sdk::createProject);
		}
		final Attribute ids = getAttributeByName("ids");
		if (ids != null) {
			// Each id string is converted with STRING2INT; how a non-numeric entry is handled
			// depends on that conversion.
			return StringUtil.getTrimmedNonEmptyListElements(ids.eval(scope)).stream()
				.mapToInt(NativeTypeConversion.STRING2INT)
				.mapToObj(sdk::createProject);
		}
		return null;
	}
	
	private final ActiveStatusFilter getActiveStatueFilter(Scope scope) {
		// requireactive defaults to true, matching ProjectTag.
		return getBooleanAttributeValue("requireactive", scope, true) ? ActiveStatusFilter.ACTIVE : ActiveStatusFilter.EITHER;
	}
	
	private final Predicate<Project> getPermissionFilter(Scope scope) {
		
		// permissions
		final Permission permission = PermissionTag.getPermission(getAttributesAsGetProperty(scope), Permission.ACCESS, "char", "perm");
		// A non-project permission is logged and then ignored, leaving every project allowed by
		// this filter.
		if (permission != null) {
			if (permission.isProjectPermission()) {
				return permission.getProjectPermissionTestFilter(scope.getContext().getSecurityManager());
			}
			logWarning(scope, new ConfigurationException(), "Can't apply permission " + permission + " to projects");
		}
		// Accepts all projects when no applicable permission is set.
		return p -> true;
	}

}
