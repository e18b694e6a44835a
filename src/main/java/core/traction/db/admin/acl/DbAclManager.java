/*
 * Supplies database-backed ACL access through one shared instance. Each getAclProvider call makes
 * a new provider, and addAclAndGroupChangeEventListeners registers the ACL and group sync
 * listeners.
 */
package core.traction.db.admin.acl;

import com.bralatix.sdk.admin.UserDirectory;

import core.traction.journal.admin.acl.AclManager;
import core.traction.journal.admin.acl.AclProvider;

public final class DbAclManager implements AclManager {
    
    private static final DbAclManager instance = new DbAclManager();
    
    private DbAclManager() {
    }
    
    public static final DbAclManager getInstance() {
        return instance;
    }

    @Override
    public AclProvider getAclProvider( UserDirectory directory ) {
        return new DbAclProvider(directory);
    }

    @Override
    public void addAclAndGroupChangeEventListeners() {
        AclSync.init();
        GroupsSync.init();
    }
}
