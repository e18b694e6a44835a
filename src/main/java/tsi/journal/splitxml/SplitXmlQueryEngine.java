/*
 * Holds the SplitXmlJournalInfo given to createInstance in a final field; the constructor is
 * private, so createInstance is the only way to build one.
 */
package tsi.journal.splitxml;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;

public final class SplitXmlQueryEngine  {
	
	private final SplitXmlJournalInfo journalInfo;
	
	public static final SplitXmlQueryEngine createInstance(SplitXmlJournalInfo journalInfo) {
		return (new SplitXmlQueryEngine(journalInfo));
	}
	
	private SplitXmlQueryEngine(SplitXmlJournalInfo journalInfo) {
		this.journalInfo = journalInfo;
	}

}
