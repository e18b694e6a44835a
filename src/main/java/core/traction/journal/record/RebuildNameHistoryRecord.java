/*
 * Journal record asking for one page's name history to be rebuilt, identified by the entry field;
 * its description reads "<type> for <entry> <basic record>".
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class RebuildNameHistoryRecord extends JournalRecord {

	public TractionIdField entry;

	public RebuildNameHistoryRecord() {
		super();
	}

	@Override
	public String toString() {
		return recordTypeToString() + " " + entryToString() + " " + basicRecordToString();
	}

	/**
	 * Calls toString on entry directly, so entry must be set before the record is described.
	 */
	protected final String entryToString() {
		return "for " + entry.toString();
	}

	@Override
	public JournalRecord.Type getType() {
		return JournalRecord.Type.PAGE_NAME_HISTORY_REBUILD;
	}

}
