package core.traction.journal.admin.acl;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.acl.Acl;

/**
 * Supplies ACLs per project and for the server as a whole; obtained through
 * AclManager.getAclProvider.
 */
public interface AclProvider {
    /**
     * Return the ACL for the given project.
     *
     * @param project the Project of interest.
     * @return an Acl for the project.
     */
    Acl getProjectAcl(Project project);

    /**
     * Return the ACL for the Server.
     *
     * @return the server's Acl.
     */
    Acl getServerAcl();
}
