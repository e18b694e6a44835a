/*
 * Journal record for creating a project: the project, its display name, initial active and
 * moderation flags, settings, label names and section map, all serialized by JAXB straight from
 * the public fields. toString joins the inherited type and basic-record text around a short
 * summary of the project and its two flags.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.HashMap;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class NewProjectRecord extends AdminRecord {

	public ProjectField newProject;
	
	public String displayName;
	
	public boolean active;
	
	public boolean isDraftEnabled;

	public HashMap<String, String> settings;

	public ArrayList<NewLabelNameRecord> labelNames;
	
	public HashMap<String, String> newspageSections;
	
	public NewProjectRecord() {
		super();
	}
	
	@Override
	public final String toString() {
		return recordTypeToString() + ": " + newProjectInfoToString() + " " + basicRecordToString();
	}
	
	/**
	 * Builds "<project>[{initial active status: X}{moderation support: Y}]"; for example active
	 * true and isDraftEnabled false give "<project>[{initial active status: active}{moderation
	 * support: disabled}]". Settings, label names and sections are left out.
	 */
	protected final String newProjectInfoToString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append(newProject);
		ret.append("[");

		ret.append("{initial active status: ");
		ret.append(active? "active" : "inactive");
		ret.append("}");
		
		ret.append("{moderation support: ");
		ret.append(isDraftEnabled? "enabled" : "disabled");
		ret.append("}");
		
		ret.append("]");
		
		return ret.toString();
	}

	@Override
	public final JournalRecord.Type getType() {
		return JournalRecord.Type.PROJECT_CREATION;
	}

	/**
	 * Creates the map on the first call and returns that same map afterwards, so entries the
	 * caller puts are stored on the record.
	 */
	public final HashMap<String, String> getSettingsForWrite() {
		if(settings == null) {
			settings = new HashMap<String, String>();
		}
		return settings;
	}

}
