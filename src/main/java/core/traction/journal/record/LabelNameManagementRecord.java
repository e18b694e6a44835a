/*
 * Admin record that groups a project's label name settings changes and new label names into one
 * journal entry.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LabelNameManagementRecord extends AdminRecord {
    
    // constructors

    public LabelNameManagementRecord() {}
    
    public LabelNameManagementRecord(ProjectField project, ArrayList<NewLabelNameRecord> additions, ArrayList<LabelNameSettingsChangeRecord> changes) {
        // Both lists are stored as passed, not copied, so later changes to them show in the
        // record.
        this.project = project;
        this.changes = changes;
        this.additions = additions;
    }

    
    // other methods
    
    @Override
    public JournalRecord.Type getType() {
        return Type.LABEL_NAME_MANAGEMENT;
    }
    
    
    // fields

    public ProjectField project;
    public ArrayList<LabelNameSettingsChangeRecord> changes;
    public ArrayList<NewLabelNameRecord> additions;
}
