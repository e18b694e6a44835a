/*
 * Journal data for NoJournalInfo that serves settings through the inherited cached configuration
 * view.
 */
package tsi.atom.data;

import tsi.admin.NoJournalInfo;

public final class NoJournalData extends AbstractJournalConfigurationJournalData<NoJournalInfo> {

	public NoJournalData(NoJournalInfo journalInfo) {
		super(journalInfo);
	}

}
