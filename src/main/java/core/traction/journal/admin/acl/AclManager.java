package core.traction.journal.admin.acl;

import com.bralatix.sdk.admin.UserDirectory;

/**
 * Interface for interacting with the server's ACL system. Provides access to an AclProvider.
 */
public interface AclManager {
    /** Access to the AclProvider for retrieving an acl for a given project or the server. */
    AclProvider getAclProvider(final UserDirectory userDirectory);

    /**
     * Declared without a contract here; what registering these listeners does is left to the
     * implementation.
     */
    void addAclAndGroupChangeEventListeners();
}
