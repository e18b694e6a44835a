package tsi.sdk.admin.acl;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.AdminContext;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.journal.admin.acl.AclProvider;

import java.util.ArrayList;
import java.util.Set;

public final class AclPermissions
    implements Permissions
{
    private final Principal principal;
    
    private final AdminContext adminContext;
    
    private final AclProvider aclProvider;
    
    
    
    public AclPermissions(Principal principal, AdminContext adminContext, AclProvider aclProvider)
    {
        this.principal = principal;
        this.adminContext = adminContext;
        this.aclProvider = aclProvider;
    }
    
    
    @Override
    public final boolean hasPermission(Project project, Permission perm) {
        // A null project means the server ACL, including its LOGIN and SERVERADMIN default.
        if (project == null) { return hasPermission(perm); }
        // Invalid projects grant nothing.
        if (! project.isValid()) { return false; }

        // Project ACLs have no default grant; only the ACL decides.
        return aclProvider.getProjectAcl(project).hasPermission(principal, perm);
    }
    
    @Override
    public final boolean hasAnyPermission(Project project, Set<Permission> perms) {
        if (project == null) { return hasAnyPermission(perms); }
        // Invalid projects grant nothing, matching hasPermission.
        if (! project.isValid()) { return false; }

        return aclProvider.getProjectAcl(project).hasPermissions(principal, perms);
    }

    @Override
    public final boolean hasPermission(Permission perm) {
        Acl acl = aclProvider.getServerAcl();        
        if ( acl.hasPermission(principal, perm) ) { return true; }
        
        // LOGIN and SERVERADMIN are granted when the server ACL has no entry for them.
        if ( (Permission.LOGIN.equals(perm))  ||  (Permission.SERVERADMIN.equals(perm)) ) {
            // Missing entries mean allow, so adding any LOGIN or SERVERADMIN rule turns the
            // default off for principals it does not cover.
            return (! acl.hasEntry(perm));
        }
        
        return false;
    }

    
    @Override
    public final Set<Permission> getPermissions(Project project) {
        // Unlike the permission checks, there is no validity check on the project here.
        if (project == null) { return getPermissions(); }
        Acl acl = aclProvider.getProjectAcl(project);        
        return acl.getPermissions(principal);
    }

    @Override
    public final Set<Permission> getPermissions() {
        // This set lists only what the ACL grants, so it leaves out the LOGIN and SERVERADMIN
        // defaults that hasPermission applies.
        Acl acl = aclProvider.getServerAcl();
        return acl.getPermissions(principal);
    }
    
    
    @Override
    public final Project[] getProjects(Set<Permission> perms)
    {
        ArrayList<Project> keep = new ArrayList<Project>();
        for (Project project : adminContext.getProjects()) {
            if ( hasAnyPermission(project, perms) ) { keep.add(project); }
        }
        return keep.toArray( new Project[keep.size()] );
    }
    
    @Override
    public final Project[] getProjects(Set<Permission> perms, ActiveStatusFilter status)
    {
        ArrayList<Project> keep = new ArrayList<Project>();
        for (Project project: adminContext.getProjects()) {
            // The status filter is tested first so inactive projects skip the ACL lookup.
            if ( status.matches( project.isActive() ) ) {
                if ( hasAnyPermission(project, perms) ) { keep.add(project); }
            }
        }
        return keep.toArray( new Project[keep.size()] );
    }
    
    @Override
    public final Project[] getProjects(Permission perm, ActiveStatusFilter status)
    {
        ArrayList<Project> keep = new ArrayList<Project>();
        for (Project project: adminContext.getProjects()) {
            if ( status.matches( project.isActive() ) ) {
                if ( hasPermission(project, perm) ) { keep.add(project); }
            }
        }
        return keep.toArray( new Project[keep.size()] );
    }
    
    
    @Override
    public final Project[] getActiveProjects(Set<Permission> perms) {
        return getProjects(perms, ActiveStatusFilter.ACTIVE);
    }

    @Override
    public final Project[] getActiveProjects(Permission perm) {
        return getProjects(perm, ActiveStatusFilter.ACTIVE);
    }

    
    @Override
    public final boolean hasActiveProject(Permission perm) {
        for (Project project: adminContext.getProjects())
        {
            if (project.isActive()  &&  this.hasPermission(project, perm)) { return true; }
        }
        return false;
    }

    @Override
    public final boolean hasAnyActiveProject(Set<Permission> perms)
    {
        for (Project project: adminContext.getProjects())
        {
            if (project.isActive()  &&  this.hasAnyPermission(project, perms)) { return true; }
        }
        return false;
    }
    
    @Override
    public final boolean isServerAdmin() { return hasPermission(Permission.SERVERADMIN); }
    
}
