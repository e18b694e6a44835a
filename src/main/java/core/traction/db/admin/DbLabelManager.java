/*
 * Database-backed label manager whose only behaviour in the code is handing out the label event
 * manager it creates on construction. Instances come only from createInstance, because the
 * constructor is private.
 */
package core.traction.db.admin;

import core.traction.db.atom.DbLabelName;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.LabelManager;
import core.traction.journal.admin.event.AbstractLabelEventManager;
import core.traction.journal.admin.event.LabelEventManager;

/**
 * Database implementation of a {@link LabelManager}.
 */
public final class DbLabelManager
	implements
		LabelManager<RepositoryManager, DbLabelName>
{

	public static final DbLabelManager createInstance(
		final DbJournalInfo journalInfo
	) {
		return new DbLabelManager(journalInfo);
	}
	
	private final DbJournalInfo journalInfo;
	private final LabelEventManager<RepositoryManager, DbLabelName>
		events;
	
	private DbLabelManager(final DbJournalInfo journalInfo) {
		this.journalInfo = journalInfo;
		// Each manager gets its own event manager, so listeners registered on one instance are not
		// shared with another.
		this.events = new AbstractLabelEventManager();
	}
	
	@Override
	public final LabelEventManager<RepositoryManager, DbLabelName>
		events()
	{
		return this.events;
	}
}
