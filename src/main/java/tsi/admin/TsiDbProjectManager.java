/*
 * Adapts the generic project manager to a tsiDb journal. Counts and ids are read from the static
 * tsiDb.Meta. Atoms come from the server's current journal info, not from the journal passed to
 * the constructor.
 */
package tsi.admin;

import core.traction.journal.admin.AbstractProjectManager;
import core.traction.journal.admin.AtomCounts;
import core.traction.journal.admin.event.AbstractProjectEventManager;
import core.traction.journal.atom.AtomFactory;

import tsi.atom.TsiDbProject;
import tsi.atom.data.TsiDbProjectDataService;
import tsi.tsiDb;

public final class TsiDbProjectManager
extends AbstractProjectManager<TsiDbJournalInfo, NoDbManager, TsiDbProject, TsiDbProjectDataService, AdminRecord> {

	public static TsiDbProjectManager createInstance(final TsiDbJournalInfo journalInfo) {
		return new TsiDbProjectManager(journalInfo);
	}

	protected TsiDbProjectManager(final TsiDbJournalInfo journalInfo) {
		super(journalInfo, new AbstractProjectEventManager<>(),
			TsiDbProjectDataService.createInstance(journalInfo),
			TsiDbJournalInfo.DATA_SERVICE_MANAGER);
	}

	@Override
	public final int getLastProjectId() {
		// Assumes project ids run from 0. For example, 5 projects give a last id of 4, and no
		// projects give -1.
		return tsiDb.Meta.getNumProjects() - 1;
	}

	@Override
	public final int getEntryCount(final int projectId) {
		// The entry count is tsiDb.Meta's last index for that project.
		return tsiDb.Meta.getLastIndex(projectId);
	}

	@Override
	public final AtomCounts getProjectCount() {
		return tsiDb.Meta.getProjectCount();
	}

	@Override
	public final AtomFactory<TsiDbProject,?,?,?,?,?> atoms() {
		// Resolved at each call from the current journal info.
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
	}
}
