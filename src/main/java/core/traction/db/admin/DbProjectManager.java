/*
 * Gives the shared project manager a database backend for one DbJournalInfo. Construction wires in
 * a new event manager, a project data service for the same journal and the journal's data service
 * manager. Ids and counts are read from the repository query manager, and atoms come from the
 * journal.
 */
package core.traction.db.admin;

import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbProject;
import core.traction.db.atom.data.DbProjectDataService;
import core.traction.db.manager.ProjectManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.AbstractProjectManager;
import core.traction.journal.admin.AtomCounts;
import core.traction.journal.admin.SimpleAtomCounts;
import core.traction.journal.admin.event.AbstractProjectEventManager;
import core.traction.journal.atom.AtomFactory;

public class DbProjectManager extends AbstractProjectManager<DbJournalInfo, RepositoryManager, DbProject, DbProjectDataService, Void> {

	/**
	 * The only way to build an instance, since the constructor is private; each call gives a
	 * separate manager.
	 */
	public static final DbProjectManager createInstance(DbJournalInfo journalInfo)
	{
		return new DbProjectManager(journalInfo);
	}

	private DbProjectManager(DbJournalInfo journalInfo)
	{
		// The data service is built from the same journalInfo, so manager and service work on one
		// journal.
		super(journalInfo, new AbstractProjectEventManager(), DbProjectDataService.createInstance(journalInfo), journalInfo.dataServiceManager);
	}

	@Override
	public final int getLastProjectId() {

		// Uses the query manager from the no-argument call, not one chosen by this manager's
		// journalInfo.
		return DbEngine.getRepositoryQueryManager().getProjectManager().getLastProjectId();
	}

	@Override
	public final int getEntryCount(int projectId) {

		return DbEngine.getRepositoryQueryManager().getEntryManager().getEntryCount(projectId);
	}

	@Override
	public final AtomCounts getProjectCount() {

		ProjectManager projMan = DbEngine.getRepositoryQueryManager().getProjectManager();

		// Active and inactive projects are counted by two separate queries and passed to
		// SimpleAtomCounts in that order.
		return new SimpleAtomCounts(projMan.getProjectCount(ActiveStatusFilter.ACTIVE), projMan.getProjectCount(ActiveStatusFilter.INACTIVE));
	}

	@Override
	public final AtomFactory<DbProject, ?, ?, ?, ?, ?> atoms() {

		// Atoms come from the journalInfo handed to the superclass at construction.
		return journalInfo.atoms();
	}
}
