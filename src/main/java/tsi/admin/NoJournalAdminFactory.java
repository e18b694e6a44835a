package tsi.admin;

import core.traction.journal.admin.AdminFactory;
import core.traction.journal.admin.IdCollectionManager;
import core.traction.journal.admin.LabelManager;
import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.admin.ProjectManager;
import core.traction.journal.admin.ServerManager;
import core.traction.journal.admin.acl.AclManager;

import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbProject;
import tsi.atom.TsiDbUser;

/**
 * Admin factory of the placeholder journal used while no journal is configured. Only the built-in
 * users, the journal manager and the server data (the server's settings file) exist; the managers
 * for stored projects, labels, profile pictures, ACLs and ID collections need a journal and throw
 * UnsupportedOperationException, as the other no-journal managers do for such operations.
 */
public final class NoJournalAdminFactory
    implements AdminFactory<NoDbManager, TsiDbUser, TsiDbProject, TsiDbLabelName, NoJournalInfo>
{
    private static final NoJournalAdminFactory instance = new NoJournalAdminFactory();

    /**
     * Stateless, so one shared instance serves every caller.
     */
    public static final NoJournalAdminFactory getInstance()
    {
        return instance;
    }

    private final TsiDbServerManager serverManager = new TsiDbServerManager();

    private NoJournalAdminFactory()
    {
    }

    @Override
    public final NoJournalUserManager getUserManager()
    {
        return NoJournalUserManager.getInstance();
    }

    @Override
    public final NoJournalManager getJournalManager()
    {
        return NoJournalManager.getInstance();
    }

    @Override
    public final ProjectManager<NoDbManager, TsiDbProject> getProjectManager()
    {
        throw noJournal("projects");
    }

    @Override
    public final LabelManager<NoDbManager, TsiDbLabelName> getLabelManager()
    {
        throw noJournal("labels");
    }

    /**
     * The server data are the server's own settings file, which needs no journal.
     */
    @Override
    public final ServerManager<NoDbManager> getServerManager()
    {
        return serverManager;
    }

    @Override
    public final ProfilePictureManager<TsiDbUser> getProfilePictureManager()
    {
        throw noJournal("profile pictures");
    }

    @Override
    public final AclManager getAclManager()
    {
        throw noJournal("ACLs");
    }

    @Override
    public final IdCollectionManager<TsiDbUser> getIdCollectionManager()
    {
        throw noJournal("ID collections");
    }

    /**
     * Without a journal no data caches are built, so there are no statistics to register.
     */
    @Override
    public final void registerDataCacheStats()
    {
    }

    /**
     * Without a journal no data caches are built, so there is nothing to clear.
     */
    @Override
    public final void clearDataCaches()
    {
    }

    private static final UnsupportedOperationException noJournal(String what)
    {
        return new UnsupportedOperationException("No journal is configured, so there are no " + what + ".");
    }
}
