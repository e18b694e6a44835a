/*
 * Supplies one TsiDbAclProvider, built from the journal info when the manager is constructed, for
 * every getAclProvider call. It registers no ACL or group change listeners of its own.
 */
package tsi.admin;

import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.admin.acl.AclManager;
import core.traction.journal.admin.acl.AclProvider;

import tsi.sdk.admin.acl.TsiDbAclProvider;

/**
 * An implementation of {@link AclManager} for use in TSI DB.
 */
public final class TsiDbAclManager implements AclManager {
    
    /**
     * The constructor is private, so this factory is the way to obtain a manager.
     */
    public static final TsiDbAclManager createInstance(final TsiDbJournalInfo journalInfo) {
        return new TsiDbAclManager(journalInfo);
    }
    
    private final TsiDbAclProvider acls;
    
    private TsiDbAclManager(final TsiDbJournalInfo journalInfo) {
        this.acls = TsiDbAclProvider.createInstance(journalInfo);
    }
    
    @Override
    public final AclProvider getAclProvider(final UserDirectory directory, final GetProperty settings) {
        // The directory and settings arguments are ignored; every call returns the same provider
        // instance.
        return acls;
    }

    @Override
    public final void addAclAndGroupChangeEventListeners() {
        // no-op
    }
    
}
