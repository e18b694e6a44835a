/*
 * Base for Permissions implementations that decide access project by project. A null project is
 * routed to the overloads without a project, and an invalid project gets no permission. Only valid
 * projects reach the subclass hooks hasPermissionImpl and hasAnyPermissionImpl. Project listings
 * stream Engine.atoms.projects(filter) and test each project in turn through these checks, keeping
 * the engine's order.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractDirectPermissions implements Permissions
{
    @Override
    public final boolean hasPermission(Project project, Permission perm) {
        if (project == null) {
            return hasPermission(perm);
        }
        // Invalid projects are rejected here, so subclasses never see them in hasPermissionImpl.
        if (!project.isValid()) {
            return false;
        }
        return hasPermissionImpl(project, perm);
    }
    
    protected abstract boolean hasPermissionImpl(Project project, Permission perm);

    @Override
    public final boolean hasAnyPermission(Project project, Set<Permission> perms) {
        if (project == null) {
            return hasAnyPermission(perms);
        }
        if (!project.isValid()) {
            return false;
        }
        return hasAnyPermissionImpl(project, perms);
    }

    /**
     * By default each permission is tried through hasPermission until one matches, so an empty set
     * gives false. Subclasses may override this with a faster check.
     */
    protected boolean hasAnyPermissionImpl(Project project, Set<Permission> perms) {
        for (Permission perm: perms) {
            if (hasPermission(project, perm)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Set<Permission> getPermissions(Project project) {
        if (project == null) {
            // Unlike the has-methods, an invalid project is not screened out here and is passed on
            // to getPermissionsImpl.
            return getPermissions();
        }
        return getPermissionsImpl(project);
    }
    
    protected abstract Set<Permission> getPermissionsImpl(Project project);

    @Override
    public final Set<? extends Project> getProjects(Set<Permission> perms, Predicate<? super Project> filter) {
        // A LinkedHashSet keeps the engine's project order and drops duplicates.
        return projects(filter)
                .filter(p -> hasAnyPermission(p, perms))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
    
    @Override
    public final Set<? extends Project> getProjects(Permission perm, Predicate<? super Project> filter) {
        return projects(filter)
                .filter(p -> hasPermission(p, perm))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public final Set<? extends Project> getActiveProjects(Set<Permission> perms) {
        return getProjects(perms, ActiveStatusFilter.ACTIVE);
    }
    
    @Override
    public final Set<? extends Project> getActiveProjects(Permission perm) {
        return getProjects(perm, ActiveStatusFilter.ACTIVE);
    }
    
    @Override
    public final boolean hasActiveProject(Permission perm) {
        // anyMatch stops at the first active project that grants the permission, so this avoids
        // building the full list.
        return projects(ActiveStatusFilter.ACTIVE)
            .anyMatch(p -> hasPermission(p, perm));
    }

    @Override
    public final boolean hasAnyActiveProject(Set<Permission> perms) {
        return projects(ActiveStatusFilter.ACTIVE)
            .anyMatch(p -> hasAnyPermission(p, perms));
    }

    protected final Stream<? extends Project_> projects(Predicate<? super Project> filter) {
        return Engine.atoms.projects(filter);
    }
} /* class AbstractDirectPermissions */
