/*
 * Base for the project and server records that change a map of settings; the constructor keeps the
 * given map as is, and the write accessors let callers fill it in place.
 */
package core.traction.journal.record;

import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public abstract class SettingsChangeRecord extends AdminRecord {
	
	public HashMap<String, String> settingsChanges;
	
	/**
	 * Defaults to false, and neither constructor changes it.
	 */
	public boolean clearUnchanged = false;
	
	public SettingsChangeRecord() {
		super();
	}
	
	public SettingsChangeRecord(HashMap<String, String> settingsChanges) {
		super();
		
		this.settingsChanges = settingsChanges;
	}
	
	/**
	 * Creates the map on the first call and then always returns that one map; the GetPutProperty
	 * view below wraps the map returned here, so writes through it are meant to reach
	 * settingsChanges.
	 */
	public final HashMap<String, String> getSettingsChangesForWrite() {
		if(settingsChanges == null) {
			settingsChanges = new HashMap<String, String>();
		}
		return settingsChanges;
	}
	
	public final GetPutProperty getSettingsChangesForWriteAsGetPutProperty() {
		return SimpleProperties.asGetPutProperty(getSettingsChangesForWrite());
	}

}
