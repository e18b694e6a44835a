package core.traction.db.admin.acl;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.acl.Acl;

import core.traction.db.DbEngine;
import core.traction.db.jpa.JpaPrincipal;
import core.traction.db.jpa.JpaPrincipalPermission;
import core.traction.db.manager.PermissionManager;
import core.traction.journal.admin.acl.AclProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tsi.sdk.admin.acl.Acl_;
import tsi.sdk.props.AclEntryProperty;

/**
 * Provides an ACL to Traction, but it is only a readonly, so the permissions
 * are actually managed elsewhere.
 */
public class DbAclProvider implements AclProvider {
			
    
    /**
     * Never assigned; the ACL is always built from database permissions.
     */
    private UserDirectory directory;

    public DbAclProvider(UserDirectory directory) {
        // the directory is not used; permissions are read from the database
    }
    
    @Override
    public Acl getProjectAcl( Project project ) {
        return getDBProjectAcl( project );
    }
    
    @Override
    public Acl getServerAcl() {
        return getDBServerAcl();
    }
    
    /**
     * This returns the ACL for a project.
     * @param project The project being used
     * @return The ACL list
     */
    private Acl getDBProjectAcl( Project project )
    {
		String projectName = project.getName();
		PermissionManager permgr = DbEngine.getRepositoryQueryManager().getPermissionManager();
		List<JpaPrincipalPermission> perms = permgr.getProjectPermissions(projectName);

        return convertPermissions(perms);
    }
    
    /**
     * This returns the ACL for the server.
     * @return The ACL list
     */
    private Acl getDBServerAcl()
    {
		PermissionManager permgr = DbEngine.getRepositoryQueryManager().getPermissionManager();
		List<JpaPrincipalPermission> perms = permgr.getServerPermissions();

        return convertPermissions(perms);
    }
    
    /**
     * Builds one ACL entry per principal. Map iteration order decides the entry order, which is
     * therefore not stable.
     */
    private Acl convertPermissions(List<JpaPrincipalPermission> perms)
    {
        // now consolidate each user/group into a single entry
        Map<JpaPrincipal,BuffHolder> consolidated = consolidatePrincipalPerms(perms);
        
        // now convert to Acl format.
        List<AclEntryProperty> entries = new ArrayList<>();
        for (Map.Entry<JpaPrincipal,BuffHolder> me : consolidated.entrySet()) 
        {
			JpaPrincipal p = me.getKey();
			if (null == p)
			{
				throw new IllegalStateException("Principal key was null");
			}
			
			String encoding = p.getEncoding();
			if (null == encoding)
			{
				// A principal with no encoding still gets an entry, labeled "Not Defined", so that
				// its permissions are not dropped.
				encoding = "Not Defined";
			}

			BuffHolder hld = me.getValue();

            AclEntryProperty acent = new AclEntryProperty( encoding, hld.allow.toString(), hld.deny.toString() );
            entries.add(acent);
        }
        
        return new Acl_( entries.stream().map( AclEntryProperty::toAclEntry ).collect( Collectors.toList() ) );
    }

    /**
     * Holds the concatenated permission codes per principal. For example, allow codes a and b with
     * deny code c give allow "ab" and deny "c".
     */
    public static class BuffHolder {
        public StringBuffer allow = new StringBuffer();
        public StringBuffer deny = new StringBuffer();
    }
    
    /**
     * This utility method converts the list of JpaPrincipalPermission objects
     * to a Map of principal to allow and deny permission strings.  This
     * makes the output of all the permissions easier to calculate.
     * @param permlist The permission list to consolidate
     * @return The consolidated output map
     */
    private Map<JpaPrincipal,BuffHolder> consolidatePrincipalPerms( List<JpaPrincipalPermission> permlist ) {
        
        Map<JpaPrincipal,BuffHolder> perms = new HashMap<>();
        
        for ( JpaPrincipalPermission perm : permlist ) {
            BuffHolder hld = perms.get(perm.getPrincipal());
            if (hld == null) {
                hld = new BuffHolder();
                perms.put(perm.getPrincipal(),hld);
            }
            if (perm.isDenied())
                hld.deny.append(perm.getPermission().getCode());
            else
                hld.allow.append(perm.getPermission().getCode());
            
        }
        
        return perms;
    }
}
