/*
 * Admin record of a change to one project: the settings map is held by SettingsChangeRecord, while
 * active and read-only status are nullable Booleans and moderation is a plain flag. The
 * description lists only the parts that are set.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public final class ProjectSettingsChangeRecord extends SettingsChangeRecord {
	
	public ProjectField target;
	
	/**
	 * Null means no active status is given, and the status is then left out of the description;
	 * newReadOnlyStatus works the same way.
	 */
	public Boolean newActiveStatus;
	
	public Boolean newReadOnlyStatus;
	
	public boolean enableModeration;
	
	public ProjectSettingsChangeRecord() {
		super();
	}
	
	public ProjectSettingsChangeRecord(ProjectField target, Boolean newActiveStatus, Boolean newReadOnlyStatus, boolean enableModeration, HashMap<String, String> settingsChanges) {
		super(settingsChanges);
		
		this.target = target;
		this.newActiveStatus = newActiveStatus;
		this.newReadOnlyStatus = newReadOnlyStatus;
		this.enableModeration = enableModeration;
	}
	
	@Override
	public final String toString() {
		return recordTypeToString() + ": " + projectInfoToString() + " " + basicRecordToString();
	}
	
	/**
	 * Each Boolean is written only when non-null and moderation only when true; e.g.
	 * newActiveStatus false, newReadOnlyStatus null and enableModeration true give "<project>[{new
	 * active status: inactive}; {moderation being enabled}]". With nothing set the result is
	 * "<project>[]".
	 */
	protected final String projectInfoToString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append(target);
		ret.append("[");
		
		if(newActiveStatus != null) {
			ret.append("{new active status: ");
			ret.append(newActiveStatus? "active" : "inactive");
			ret.append("}; ");
		}
		
		if(newReadOnlyStatus != null) {
			ret.append("{new read-only status: ");
			ret.append(newReadOnlyStatus? "read-only" : "read-write");
			ret.append("}; ");
		}
		
		if(enableModeration) {
			ret.append("{moderation being enabled}");
		}
		
		ret.append("]");
		
		return ret.toString();
	}

	@Override
	public final JournalRecord.Type getType() {
		return JournalRecord.Type.PROJECT_SETTINGS_CHANGE;
	}

}
