/*
 * JAXB root record for erasing entries, reporting the type ENTRY_ERASURE and listing the targeted
 * ids in its target field.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public final class ErasureRecord extends ContentEntryRecord {
	public ArrayList<TractionIdField> target;
	
	@Override public final String toString() {
		return this.recordTypeAndIdToString() + " " + this.erasureTargetsToString() + " " + this.basicRecordToString();
	}
	protected final String erasureTargetsToString() {
		// The list prints in ArrayList form, such as "erased [x, y]", or as "erased null" when no
		// targets were set.
		return "erased " + this.target;
	}
	@Override
	public final JournalRecord.Type getType() {
		return JournalRecord.Type.ENTRY_ERASURE;
	}
}
