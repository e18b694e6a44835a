package tsi.sdk.admin.acl;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.acl.Acl;

import core.traction.journal.admin.acl.AclProvider;
import core.traction.journal.atom.Project_;

import java.util.Objects;

import tsi.admin.TsiDbJournalInfo;

/**
 * Provides ACLs that are read from an Acl property in project data or server data
 */
public final class TsiDbAclProvider implements AclProvider {
    private final TsiDbJournalInfo journalInfo;

    /**
     * Creates an instance
     * @param journalInfo the journal info object to use
     * @return a new instance of this class
     */
    public static final TsiDbAclProvider createInstance(final TsiDbJournalInfo journalInfo) {
        return new TsiDbAclProvider(journalInfo);
    }

    private TsiDbAclProvider(final TsiDbJournalInfo journalInfo) {
        this.journalInfo = journalInfo;
    }

    @Override
    public final Acl getProjectAcl(final Project project) {
        // Throws NullPointerException with the message "Project" on null; any Project that is not
        // a Project_ fails with ClassCastException.
        Objects.requireNonNull(project, "Project");
        return (
            (Project_) project
        ).getProjectDataInterpreter().getAclProperty().getPropBasedAcl();
    }

    /**
     * Reads the ACL from the journal's server data on every call, so it reflects the current
     * property value.
     */
    @Override
    public final Acl getServerAcl() {
        return journalInfo.getJournalDataInterpreter().getAclProperty().getPropBasedAcl();
    }
}
