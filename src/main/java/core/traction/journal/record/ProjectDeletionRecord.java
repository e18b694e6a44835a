/*
 * Admin record of a project deletion, naming the project being deleted and a second project held
 * as transplantAdminDestination; it adds only these fields and the PROJECT_DELETION type to
 * AdminRecord.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class ProjectDeletionRecord extends AdminRecord {

	public ProjectField target;
	
	public ProjectField transplantAdminDestination;
	
	public ProjectDeletionRecord() {
		super();
	}

	@Override
	public JournalRecord.Type getType() {
		return JournalRecord.Type.PROJECT_DELETION;
	}
}
