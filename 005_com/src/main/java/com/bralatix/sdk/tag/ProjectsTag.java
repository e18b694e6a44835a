/*
 * Builds the project list that the inherited projects loop iterates, from a names or ids
 * attribute. getBaseRequestedProjects turns each trimmed, non-empty list element into a project.
 * getProjects keeps only projects that are valid and pass the requireactive and permission
 * filters. getProjectIterator then removes duplicates and collects the rest. When neither
 * attribute is present, a warning is logged and no iterator is returned.
 */
package com.bralatix.sdk.tag;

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

import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class ProjectsTag extends AbstractProjectsTag {

    /** Instantiates this object. */
    public ProjectsTag() {
        super();
    }

    @Override
    protected final ProjectIterator getProjectIterator(final Scope scope) {
        final Stream<Project> projects = getProjects(scope);
        if (projects == null) {
            logMissingAttributeWarning(scope, "names/ids");
            return null;
        }
        // distinct compares by equals, so an element listed twice gives one project. The list is
        // built eagerly, so every filter runs here, before iteration starts.
        return new CollectionProjectIterator(projects.distinct().toList());
    }

    private final Stream<Project> getProjects(final Scope scope) {
        final Stream<Project> base = getBaseRequestedProjects(scope);
        return base == null ? null : base
                .filter(Project::isValid)
                .filter(getActiveStatueFilter(scope))
                .filter(getPermissionFilter(scope));
    }

    private final Stream<Project> getBaseRequestedProjects(final Scope scope) {
        final Context context = scope.getContext();
        final SdkFactory sdk = context.getSdkFactory();
        // names takes precedence: when it is present, ids is never read, even if it is set.
        final Attribute names = getAttributeByName("names");
        if(names != null) {
            final Function<String, Project> name2proj = name -> sdk.createProject(context, name);
            return StringUtil.getTrimmedNonEmptyListElements(names.eval(scope)).map(name2proj);
        }
        final Attribute ids = getAttributeByName("ids");
        if(ids != null) {
            final IntFunction<Project> id2proj = id -> sdk.createProject(context, id);
            // Each element is converted to an int with STRING2INT and then looked up by id.
            return StringUtil.getTrimmedNonEmptyListElements(ids.eval(scope)).mapToInt(NativeTypeConversion.STRING2INT).mapToObj(id2proj);
        }
        return null;
    }

    private final ActiveStatusFilter getActiveStatueFilter(final Scope scope) {
        // requireactive defaults to true, so inactive projects are dropped unless it is set to
        // false.
        if (getBooleanAttributeValue("requireactive", scope, true)) {
            return ActiveStatusFilter.ACTIVE;
        }
        return ActiveStatusFilter.EITHER;
    }

    private final Predicate<Project> getPermissionFilter(final Scope scope) {
        // The permission is read from the char or perm attributes, with ACCESS as the default.
        final Permission permission = PermissionTag.getPermission(getAttributesAsGetProperty(scope),
                Permission.ACCESS, "char", "perm");
        if(permission != null) {
            // Only a project permission can filter. Any other permission is logged as a warning
            // and, like a null one, falls through to the pass-all filter below.
            if(permission.isProjectPermission()) {
                return permission.getProjectPermissionTestFilter(scope.getContext().getSecurityManager());
            } else {
                logWarning(scope, new ConfigurationException(), "Can't apply permission " + permission + " to projects");
            }
        }
        return p -> true;
    }

}
