/*
 * JAXB root record for an edit of a content entry, reporting the type ENTRY_EDIT and carrying, in
 * its edit field, the id of the entry it updates.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public final class ContentEntryEditRecord extends ContentEntryRecord {
	public TractionIdField edit;
	
	@Override public String toString() {
		// Output order is type and id, then "updates " followed by the edit field, then
		// basicRecordToString.
		return this.recordTypeAndIdToString() + " " + this.editTargetToString() + " " + this.basicRecordToString();
	}
	protected final String editTargetToString() {
		return "updates " + this.edit;
	}
	@Override
	public final JournalRecord.Type getType() {
		return JournalRecord.Type.ENTRY_EDIT;
	}
}
