/*
 * Settings change for a whole journal: it names the journal by UUID and hands the settings map to
 * SettingsChangeRecord. getType reports JOURNAL_SETTINGS_CHANGE.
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
public final class JournalSettingsChangeRecord extends SettingsChangeRecord {

    // constructors
    
    public JournalSettingsChangeRecord() {}

    public JournalSettingsChangeRecord(String journaluuid, HashMap<String, String> settingsMap) {
        super(settingsMap);
        this.journalUuid = journaluuid;
    }


    // other methods
    
    @Override
    public final Type getType() {
        return Type.JOURNAL_SETTINGS_CHANGE;
    }

    
    // fields
    
    public String journalUuid;
}
