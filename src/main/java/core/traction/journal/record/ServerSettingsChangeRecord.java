/*
 * Admin record of a change to server settings, tying the changed map kept by SettingsChangeRecord
 * to the server named by serverUuid. Its description is the inherited one.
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
public final class ServerSettingsChangeRecord extends SettingsChangeRecord {
	
	public String serverUuid;
	
	public ServerSettingsChangeRecord() {
		super();
	}
	
	public ServerSettingsChangeRecord(String serverUuid, HashMap<String, String> settingsChanges) {
		super(settingsChanges);
		
		this.serverUuid = serverUuid;
	}

	@Override
	public final JournalRecord.Type getType() {
		return JournalRecord.Type.SERVER_SETTINGS_CHANGE;
	}
}
