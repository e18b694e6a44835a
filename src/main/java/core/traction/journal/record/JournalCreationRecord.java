/*
 * Admin record for what a new journal starts with: environment metadata, display name, settings,
 * the visitor, super and owner users, the global project, and the first named user, project and
 * entry. getType returns JOURNAL_CREATION, which JournalRecord.Type maps back to this class.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Map;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class JournalCreationRecord extends AdminRecord {
    
    // constructors

    public JournalCreationRecord() {}
    

    // other methods
    
    @Override
    public Type getType() {
        return Type.JOURNAL_CREATION;
    }
    

    // fields
    
    public TractionEnvironmentJournalCreationMetadata tractionMetadata;
    public String displayName;
    public Map<String, String> journalSettings;

    public NewUserRecord visitorUser;
    public NewUserRecord superUser;
    public NewUserRecord ownerUser;

    public NewProjectRecord globalProject;
    
    public NewUserRecord firstNamedUser;
    public NewProjectRecord firstNamedProject;
    public NewContentEntryRecord firstProjectInitialEntryRecord;
}
