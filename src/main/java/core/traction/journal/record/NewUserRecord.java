/*
 * Journal record for creating a user, holding the user, an optional password field, initial active
 * and forced-change flags, the principal encoding and settings, serialized by JAXB from the public
 * fields. Its description joins the inherited type and basic-record text around a summary of these
 * flags.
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
public class NewUserRecord extends AdminRecord {
	
	public UserField newUser;
	
	public PasswordField password;
	
	public boolean active;
	
	public String principalEncoding;
	
	public boolean forcePasswordChange;
	
	public HashMap<String, String> settings;

	public NewUserRecord() {
		super();
	}
	
	@Override
	public String toString() {
		return recordTypeToString() + ": " + newUserInfoToString() + " " + basicRecordToString();
	}
	
	/**
	 * Only the presence of a password is written, never its hash; e.g. a password with
	 * forcePasswordChange true and active false gives "<user>[{with password}; {force password
	 * change}; {initial active status: inactive}]".
	 */
	protected final String newUserInfoToString() {
		StringBuilder ret = new StringBuilder();
		
		ret.append(newUser);
		ret.append("[");
		
		if(password != null) {
			ret.append("{with password}; ");
		}
		
		if(forcePasswordChange) {
			ret.append("{force password change}; ");
		}
		
		ret.append("{initial active status: ");
		ret.append(active? "active" : "inactive");
		ret.append("}");
		
		ret.append("]");
		
		return ret.toString();
	}
	
	@Override
	public final JournalRecord.Type getType() {
		return JournalRecord.Type.USER_CREATION;
	}

	/**
	 * Lazily creates the settings map and returns that same map, so puts by the caller land on the
	 * record.
	 */
	public final HashMap<String, String> getSettingsForWrite() {
		if(settings == null) {
			settings = new HashMap<String, String>();
		}
		return settings;
	}

}
